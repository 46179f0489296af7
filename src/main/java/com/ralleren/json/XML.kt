/*
 * Converts a JSONObject into a compact XML string by walking it recursively. toString starts
 * objectToXml, which hands each key/value pair to valueToXml. valueToXml recurses into nested
 * objects, repeats the tag for array items and writes scalars as escaped text. Tag names are
 * cleaned by escapeName and text by escapeText. No root element is added, so an object with
 * several keys yields several sibling elements in the JSONObject's key order.
 */
package com.ralleren.json

import org.json.JSONArray
import org.json.JSONObject

object XML {

    /**
     * Convertit un JSONObject en String XML sans indentation ni pretty-print.
     */
    @JvmStatic
    fun toString(json: JSONObject?): String {
        // A null object gives an empty string instead of an exception.
        if (json == null) return ""
        val sb = StringBuilder()
        objectToXml(json, sb)
        return sb.toString()
    }

    private fun objectToXml(obj: JSONObject, out: StringBuilder) {
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = obj.opt(key)
            valueToXml(key, value, out)
        }
    }

    private fun valueToXml(key: String?, value: Any?, out: StringBuilder) {
        // Only a null key falls back to "item" here; escapeName also maps an empty key to "item".
        val tag = escapeName(key ?: "item")

        when {
            // Both a Kotlin null and JSONObject.NULL become an empty self-closing element, so
            // {"a":null} gives <a/>.
            value == null || value == JSONObject.NULL -> {
                out.append('<').append(tag).append("/>")
            }

            value is JSONObject -> {
                out.append('<').append(tag).append('>')
                objectToXml(value, out)
                out.append("</").append(tag).append('>')
            }

            // Arrays get no wrapper element: {"n":[1,2]} gives <n>1</n><n>2</n>, and an empty
            // array writes nothing at all.
            value is JSONArray -> {
                val len = value.length()
                for (i in 0 until len) {
                    val item = value.opt(i)
                    // répétition du même tag pour chaque élément
                    valueToXml(tag, item, out)
                }
            }

            else -> {
                out.append('<').append(tag).append('>')
                // Numbers and booleans are written through toString(), so true becomes the text
                // "true".
                out.append(escapeText(value.toString()))
                out.append("</").append(tag).append('>')
            }
        }
    }

    /**
     * All five predefined XML entities are escaped, quotes included; the 16 extra chars of
     * capacity leave room for a few entity expansions.
     */
    private fun escapeText(s: String?): String {
        if (s == null) return ""
        val sb = StringBuilder(s.length + 16)
        for (i in s.indices) {
            when (val c = s[i]) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&apos;")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * Variante XML 1.0 pour les noms de balises.
     * Les clés JSON peuvent contenir espaces, accents, etc.
     * On conserve les caractères valides et on remplace le reste par '_'.
     */
    private fun escapeName(name: String?): String {
        val s = name.orEmpty()
        if (s.isEmpty()) return "item"

        val sb = StringBuilder(s.length)
        val first = s[0]

        // A key such as "1a" becomes "_1a", because a digit may follow a name start but may not
        // begin a name; a leading space is dropped after the '_', so " x" gives "_x".
        if (!isNameStartChar(first)) {
            sb.append('_')
            if (isNameChar(first)) sb.append(first)
        } else {
            sb.append(first)
        }

        for (i in 1 until s.length) {
            val c = s[i]
            sb.append(if (isNameChar(c)) c else '_')
        }

        return sb.toString()
    }

    private fun isNameStartChar(c: Char): Boolean {
        // isLetter accepts any Unicode letter, so accented keys keep their characters.
        return c.isLetter() || c == '_' || c == ':'
    }

    private fun isNameChar(c: Char): Boolean {
        return c.isLetterOrDigit() || c == '.' || c == '-' || c == '_' || c == ':'
    }
}
