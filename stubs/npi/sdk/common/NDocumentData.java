package npi.sdk.common;

/**
 * Stand-in for the printer SDK's NDocumentData (not served by any registry): only the members this
 * project's files use. The print data collected between start and end of one document, with the
 * document's job ID. getDataBuffer is null until something was added.
 */
public class NDocumentData {
    private int jobID;
    private byte[] dataBuffer;

    public int getJobID() {
        return jobID;
    }

    public void setJobID(int jobID) {
        this.jobID = jobID;
    }

    public byte[] getDataBuffer() {
        return dataBuffer;
    }

    /** Appends the first {@code size} bytes of {@code data}. */
    public void addDataBuffer(byte[] data, int size) {
        if (data == null || size <= 0) {
            return;
        }
        int n = Math.min(size, data.length);
        int old = dataBuffer == null ? 0 : dataBuffer.length;
        byte[] joined = new byte[old + n];
        if (old > 0) {
            System.arraycopy(dataBuffer, 0, joined, 0, old);
        }
        System.arraycopy(data, 0, joined, old, n);
        dataBuffer = joined;
    }
}
