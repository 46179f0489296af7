package npi.sdk.data;

/**
 * Stand-in for the printer SDK's NByte (not served by any registry): only the members this
 * project's files use. A mutable byte holder that callers pass in to get a value back.
 */
public class NByte {
    private byte value;

    public NByte() {
        this.value = (byte) 0;
    }

    public byte getValue() {
        return value;
    }

    public void setValue(byte value) {
        this.value = value;
    }
}
