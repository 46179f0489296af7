package npi.sdk.data;

/**
 * Stand-in for the printer SDK's NShort (not served by any registry): only the members this
 * project's files use. A mutable short holder that callers pass in to get a value back.
 */
public class NShort {
    private short value;

    public NShort() {
        this.value = (short) 0;
    }

    public short getValue() {
        return value;
    }

    public void setValue(short value) {
        this.value = value;
    }
}
