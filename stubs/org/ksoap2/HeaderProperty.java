package org.ksoap2;

/**
 * Stand-in for ksoap2-android's HeaderProperty (not served by any registry here): only the members
 * this project calls. One HTTP request header that the transport adds to the SOAP POST.
 * getKey/getValue are read by this stand-in's own transport.
 */
public class HeaderProperty {
    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
