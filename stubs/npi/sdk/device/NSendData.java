package npi.sdk.device;

/**
 * Stand-in for the printer SDK's NSendData (not served by any registry): only the members this
 * project's files use. One entry of a device's send queue (print data with its job ID) or of its
 * UDP queue (a command with the target IP address, its QID number and a wait time).
 */
public class NSendData {
    private byte[] sendBuf;
    private int sendSize;
    private int numJobID;
    private String strIPAddr;
    private int numType;
    private int waitmsec;

    public byte[] getSendBuf() { return sendBuf; }
    public void setSendBuf(byte[] sendBuf) { this.sendBuf = sendBuf; }

    public int getSendSize() { return sendSize; }
    public void setSendSize(int sendSize) { this.sendSize = sendSize; }

    public int getNumJobID() { return numJobID; }
    public void setNumJobID(int numJobID) { this.numJobID = numJobID; }

    public String getStrIPAddr() { return strIPAddr; }
    public void setStrIPAddr(String strIPAddr) { this.strIPAddr = strIPAddr; }

    /** For UDP entries, the QID number of the command (20, 21, 25 or 98). */
    public int getNumType() { return numType; }
    public void setNumType(int numType) { this.numType = numType; }

    /** How long to wait for the printer's reply, in ms; stored only, this stand-in does not wait. */
    public void setWaitmsec(int waitmsec) { this.waitmsec = waitmsec; }
}
