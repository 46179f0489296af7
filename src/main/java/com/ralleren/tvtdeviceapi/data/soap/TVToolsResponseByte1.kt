/*
 * Holds a fourteen-slot record that ksoap2 reads and fills by index through KvmSerializable. Every
 * method uses the same index order: 0 is res, 1–6 are s1–s6, 7–11 are v1–v5, and 12–13 are d1 and
 * d2. getPropertyCount bounds that range. Serialization asks getPropertyInfo for each slot's wire
 * name, type and value, and parsing writes slots back through setProperty. Adding a field means
 * changing the count and all three when blocks together.
 */
package com.ralleren.tvtdeviceapi.data.soap

import java.util.Hashtable

import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo

class TVToolsResponseByte1: KvmSerializable {
    var res: String? = null
    var s1: String? = null
    var s2: String? = null
    var s3: String? = null
    var s4: String? = null
    var s5: String? = null
    var s6: String? = null
    /**
     * Integer slots at indexes 7 to 11. They are declared as Int to match the INTEGER_CLASS type
     * reported in getPropertyInfo.
     */
    var v1: Int? = null
    var v2: Int? = null
    var v3: Int? = null
    var v4: Int? = null
    var v5: Int? = null
    /**
     * String slots at indexes 12 and 13, after the integers.
     */
    var d1: String? = null
    var d2: String? = null


    /**
     * Maps an index to its field; for example, index 7 returns v1. Any index outside 0..13 falls
     * through and returns null.
     */
    override fun getProperty(index: Int): Any? {
        when (index) {
            0 -> return res
            1 -> return s1
            2 -> return s2
            3 -> return s3
            4 -> return s4
            5 -> return s5
            6 -> return s6
            7 -> return v1
            8 -> return v2
            9 -> return v3
            10 -> return v4
            11 -> return v5
            12 -> return d1
            13 -> return d2
        }
        return null
    }

    /**
     * Must equal the number of branches in the three when blocks. A higher count would expose
     * slots that return null and have no name; a lower one would hide d2 and earlier fields.
     */
    override fun getPropertyCount(): Int {
        return 14
    }

    /**
     * Each cast is to a non-null type, so a null value or one of the other type makes the
     * assignment throw. An out-of-range index is ignored.
     */
    override fun setProperty(index: Int, value: Any?) {
        when (index) {
            0 -> res = value as String
            1 -> s1 = value as String
            2 -> s2 = value as String
            3 -> s3 = value as String
            4 -> s4 = value as String
            5 -> s5 = value as String
            6 -> s6 = value as String
            // Slots 7 to 11 need an Int here; passing a String throws ClassCastException.
            7 -> v1 = value as Int
            8 -> v2 = value as Int
            9 -> v3 = value as Int
            10 -> v4 = value as Int
            11 -> v5 = value as Int
            12 -> d1 = value as String
            13 -> d2 = value as String
        }
    }

    /**
     * Fills info with the field's name, its type (STRING_CLASS or INTEGER_CLASS) and its current
     * value. These types match the casts in setProperty. An index outside 0..13 leaves info as it
     * was.
     */
    override fun getPropertyInfo(index: Int, table: Hashtable<Any, Any>?, info: PropertyInfo) {
        when (index) {
            0 -> {
                info.name = "res"
                info.type = PropertyInfo.STRING_CLASS
                info.setValue(res)
            }
            1 -> {
                info.name = "s1"
                info.type = PropertyInfo.STRING_CLASS
                info.setValue(s1)
            }
            2 -> {
                info.name = "s2"
                info.type = PropertyInfo.STRING_CLASS
                info.setValue(s2)
            }
            3 -> {
                info.name = "s3"
                info.type = PropertyInfo.STRING_CLASS
                info.setValue(s3)
            }
            4 -> {
                info.name = "s4"
                info.type = PropertyInfo.STRING_CLASS
                info.setValue(s4)
            }
            5 -> {
                info.name = "s5"
                info.type = PropertyInfo.STRING_CLASS
                info.setValue(s5)
            }
            6 -> {
                info.name = "s6"
                info.type = PropertyInfo.STRING_CLASS
                info.setValue(s6)
            }
            7 -> {
                info.name = "v1"
                info.type = PropertyInfo.INTEGER_CLASS
                info.setValue(v1)
            }
            8 -> {
                info.name = "v2"
                info.type = PropertyInfo.INTEGER_CLASS
                info.setValue(v2)
            }
            9 -> {
                info.name = "v3"
                info.type = PropertyInfo.INTEGER_CLASS
                info.setValue(v3)
            }
            10 -> {
                info.name = "v4"
                info.type = PropertyInfo.INTEGER_CLASS
                info.setValue(v4)
            }
            11 -> {
                info.name = "v5"
                info.type = PropertyInfo.INTEGER_CLASS
                info.setValue(v5)
            }
            12 -> {
                info.name = "d1"
                info.type = PropertyInfo.STRING_CLASS
                info.setValue(d1)
            }
            13 -> {
                info.name = "d2"
                info.type = PropertyInfo.STRING_CLASS
                info.setValue(d2)
            }
        }
    }
}
