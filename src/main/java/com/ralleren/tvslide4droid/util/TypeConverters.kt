package com.ralleren.tvslide4droid.util

/**
 *   Static converters, simple wrappers to resist to numbering format exceptions
 */
object TypeConverters {
    /**
     * Returns def for null or unparsable input, e.g. "1,5" gives def because only a dot is
     * accepted as the decimal mark.
     */
    @JvmStatic
    fun getFloatFromString(str: String?, def: Float): Float {
        if (str != null) {
            try {
                return str.toFloat()
            } catch (e: NumberFormatException) {// Loading error, we do nothing, next return default value
            } catch (e: Exception) {
            }
        }
        return def
    }

    /**
     * Surrounding spaces and values beyond Int range give def, e.g. " 12" or "3000000000".
     */
    @JvmStatic
    fun getIntFromString(str: String?, def: Int): Int {
        if (str != null) {
            try {
                return str.toInt()
            } catch (e: NumberFormatException) {// Loading error, we do nothing, next return default value
            } catch (e: Exception) {
            }
        }
        return def
    }

    @JvmStatic
    fun getLongFromString(str: String?, def: Long): Long {
        if (str != null) {
            try {
                return str.toLong()
            } catch (e: NumberFormatException) {// Loading error, we do nothing, next return default value
            } catch (e: Exception) {
            }
        }
        return def
    }

    /**
     * Only "true" and "yes" in any case, or exactly "1", give true; null and everything else give
     * false.
     */
    @JvmStatic
    fun getBooleanFromString(str: String?): Boolean {
        if (str != null) {
            return str.equals("true", ignoreCase = true) || str == "1" || str.equals("yes", ignoreCase = true)
        }
        return false
    }
}
