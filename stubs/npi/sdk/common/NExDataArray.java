package npi.sdk.common;

/**
 * Stand-in for the printer SDK's NExDataArray (not served by any registry): only the members this
 * project's files use. The extended information items of one printer, indexed by item number;
 * item n holds NCommon.EXTEND_DATA_SIZE[n] bytes. Readers and setData lock {@link #objLock}.
 */
public class NExDataArray {
    public final Object objLock = new Object();

    private final NExData[] items;

    public NExDataArray() {
        items = new NExData[NCommon.EXTEND_DATA_SIZE.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new NExData(NCommon.EXTEND_DATA_SIZE[i]);
        }
    }

    /** Item {@code itemNo}; a number outside the table throws ArrayIndexOutOfBoundsException. */
    public NExData getData(int itemNo) {
        return items[itemNo];
    }

    /** Stores {@code data} (cut to the item size) as item {@code itemNo}, received at {@code time}. */
    public void setData(int itemNo, byte[] data, long time) {
        synchronized (objLock) {
            items[itemNo].set(data, time);
        }
    }
}
