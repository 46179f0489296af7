package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2-android's PropertyInfo (not served by any registry here): only the members this
 * project calls. One named property of a SoapObject or KvmSerializable: its element name, its value
 * and its type (a Class, or a type name as a String, as the callers give it).
 */
public class PropertyInfo {
    private String name;
    private Object value;
    private Object type;

    public PropertyInfo() {
    }

    PropertyInfo(String name, Object value, Object type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setType(Object type) {
        this.type = type;
    }

    Object type() {
        return type;
    }

    PropertyInfo copy() {
        return new PropertyInfo(name, value, type);
    }
}
