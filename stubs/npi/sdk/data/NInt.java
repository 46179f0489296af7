package npi.sdk.data;

/**
 * Stand-in for the printer SDK's NInt (not served by any registry): only the members this
 * project's files use. A mutable int holder that callers pass in to get a value back.
 */
public class NInt {
    private int value;

    public NInt() {
        this.value = 0;
    }

    public NInt(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /** Adds n to the held value (used as a running counter by the callers). */
    public void plusCount(int n) {
        this.value += n;
    }
}
