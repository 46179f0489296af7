package npi.sdk.common;

/**
 * Stand-in for the printer SDK's NWriteCustom (not served by any registry): only the members this
 * project's files use. Holds the USB send settings kept in NWriteCustom.inf: SIZE, the largest
 * chunk sent in one transfer (0 sends the rest in one go), and INTERVAL, the pause in
 * milliseconds after each chunk.
 *
 * No call site fixes the defaults; this stand-in picks SIZE 4096 and INTERVAL 0.
 */
public class NWriteCustom {
    private static final int DEFAULT_SIZE = 4096;
    private static final int DEFAULT_INTERVAL = 0;

    private int size = DEFAULT_SIZE;
    private int interval = DEFAULT_INTERVAL;

    public int getSize() {
        return size;
    }

    public int getInterval() {
        return interval;
    }

    /** Takes the INI text; a missing, non-numeric or negative value keeps the current size. */
    public void setSize(String value) {
        size = parse(value, size);
    }

    /** Takes the INI text; a missing, non-numeric or negative value keeps the current interval. */
    public void setInterval(String value) {
        interval = parse(value, interval);
    }

    public String getSizeStr() {
        return Integer.toString(size);
    }

    public String getIntervalStr() {
        return Integer.toString(interval);
    }

    private static int parse(String value, int current) {
        if (value == null) {
            return current;
        }
        try {
            int v = Integer.parseInt(value.trim());
            return v >= 0 ? v : current;
        } catch (NumberFormatException e) {
            return current;
        }
    }
}
