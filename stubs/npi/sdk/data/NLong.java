package npi.sdk.data;

/**
 * Stand-in for the printer SDK's NLong (not served by any registry): only the members this
 * project's files use. A mutable long holder that callers pass in to get a value back.
 */
public class NLong {
    private long value;

    public NLong() {
        this.value = 0L;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
