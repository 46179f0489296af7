package npi.sdk.common;

/**
 * Stand-in for the printer SDK's NExData (not served by any registry): only the members this
 * project's files use. One item of extended printer information: its bytes and the time
 * (System.currentTimeMillis) at which they were received, 0 while nothing has arrived.
 */
public class NExData {
    private final byte[] buffer;
    private long timeStamp;

    NExData(int size) {
        buffer = new byte[size];
        timeStamp = 0;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    void set(byte[] data, long time) {
        java.util.Arrays.fill(buffer, (byte) 0);
        if (data != null) {
            System.arraycopy(data, 0, buffer, 0, Math.min(data.length, buffer.length));
        }
        timeStamp = time;
    }
}
