package npi.sdk.data;

/**
 * Stand-in for the printer SDK's NBoolean (not served by any registry): only the members this
 * project's files use. A mutable boolean holder that callers pass in to get a value back.
 */
public class NBoolean {
    private boolean value;

    public NBoolean() {
        this.value = false;
    }

    public NBoolean(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
