package npi.sdk.data;

/**
 * Stand-in for the printer SDK's NString (not served by any registry): only the members this
 * project's files use. A mutable String holder that callers pass in to get a value back.
 */
public class NString {
    private String value;

    public NString() {
        this.value = "";
    }

    public NString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
