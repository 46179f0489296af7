package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2-android's SoapPrimitive (not served by any registry here): only the members
 * this project calls. A leaf element of a SOAP answer: its text, exactly as the server sent it.
 */
public class SoapPrimitive {
    private final String namespace;
    private final String name;
    private final String value;

    SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value == null ? "" : value;
    }

    /** The element's text (a String). */
    public Object getValue() {
        return value;
    }

    String namespace() {
        return namespace;
    }

    String name() {
        return name;
    }

    @Override
    public String toString() {
        return value;
    }
}
