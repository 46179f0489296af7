package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ksoap2-android's SoapObject (not served by any registry here): only the members this
 * project calls. An element with a namespace, a name and an ordered list of named properties. In a
 * request each property becomes a child element; an answer is read into SoapObjects (elements with
 * child elements) and SoapPrimitives (leaf elements), in document order.
 */
public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject() {
        this("", "");
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace == null ? "" : namespace;
        this.name = name == null ? "" : name;
    }

    /** Adds a property; a null value is sent as xsi:nil, or left out when the envelope skips nulls. */
    public void addProperty(String name, Object value) {
        properties.add(new PropertyInfo(name, value, value == null ? null : value.getClass()));
    }

    public void addProperty(PropertyInfo info) {
        properties.add(info);
    }

    /** Adds a nested element, named after the SoapObject's own name. */
    public void addSoapObject(SoapObject child) {
        properties.add(new PropertyInfo(child.name, child, SoapObject.class));
    }

    /** The value of the first property with that name; throws RuntimeException when there is none. */
    public Object getProperty(String name) {
        return find(name).getValue();
    }

    /** The text of the property at that index (null for a nil value); throws when out of range. */
    public String getPropertyAsString(int index) {
        return asString(properties.get(index).getValue());
    }

    /** The text of the first property with that name; throws RuntimeException when there is none. */
    public String getPropertyAsString(String name) {
        return asString(find(name).getValue());
    }

    /** A copy of the property at that index (name, value, type); throws when out of range. */
    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index).copy();
    }

    String namespace() {
        return namespace;
    }

    String name() {
        return name;
    }

    int count() {
        return properties.size();
    }

    PropertyInfo info(int index) {
        return properties.get(index);
    }

    private PropertyInfo find(String name) {
        for (PropertyInfo p : properties) {
            if (p.getName() != null && p.getName().equals(name))
                return p;
        }
        throw new RuntimeException("no property " + name + " in " + this.name);
    }

    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    /** name{prop=value; prop=value; }, nested objects written the same way. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (PropertyInfo p : properties)
            sb.append(p.getName()).append('=').append(p.getValue()).append("; ");
        return sb.append('}').toString();
    }
}
