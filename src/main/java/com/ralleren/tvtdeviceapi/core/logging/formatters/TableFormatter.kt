/*
 * Renders key/value pairs as a two-column box-drawing table: long values may be shortened with an
 * ellipsis, column widths come from headers and rows, then borders and padded rows are joined with
 * newlines.
 */
package com.ralleren.tvtdeviceapi.core.logging.formatters

object TableFormatter {


    @JvmStatic
    fun format(
        headers: List<String>,
        rows: List<Pair<String, String>>,
        maxValueLength: Int? = null
    ): String {
        val processedRows = rows.map { (key, value) ->
            key to if (maxValueLength != null && value.length > maxValueLength) {
                // With maxValueLength 10, half is 5, so a 20-character value keeps its first 5 and
                // last 2 characters around "...", exactly 10 in all.
                val half = maxValueLength / 2
                "${value.take(half)}...${value.takeLast(maxValueLength - half - 3)}"
            } else value
        }

        // Headers needs at least two entries; with no rows each width falls back to its header
        // length.
        val colWidths = listOf(
            maxOf(headers[0].length, processedRows.maxOfOrNull { it.first.length } ?: 0),
            maxOf(headers[1].length, processedRows.maxOfOrNull { it.second.length } ?: 0)
        )

        // Each segment is two wider than its column to cover the space on both sides of a cell in
        // buildRow.
        fun buildBorder(left: String, fill: Char, middle: String, right: String): String =
            left + colWidths.joinToString(middle) { fill.toString().repeat(it + 2) } + right

        val topBorder = buildBorder("┌", '─', "┬", "┐")
        val midBorder = buildBorder("├", '─', "┼", "┤")
        val botBorder = buildBorder("└", '─', "┴", "┘")


        fun buildRow(first: String, second: String): String =
            "│ $first │ $second │"

        val headerRow = buildRow(headers[0].padEnd(colWidths[0]), headers[1].padEnd(colWidths[1]))
        val bodyRows = processedRows.joinToString("\n") { (k, v) ->
            buildRow(k.padEnd(colWidths[0]), v.padEnd(colWidths[1]))
        }

        return listOf(topBorder, headerRow, midBorder, bodyRows, botBorder).joinToString("\n")
    }
}
