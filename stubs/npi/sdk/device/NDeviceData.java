package npi.sdk.device;

import java.util.LinkedList;

import npi.sdk.NCallback;
import npi.sdk.common.NDocumentData;
import npi.sdk.common.NExDataArray;
import npi.sdk.common.NLogWriter;
import npi.sdk.data.NBoolean;
import npi.sdk.device.bluetooth.NDeviceBthData;
import npi.sdk.device.ethernet.NDeviceNetData;
import npi.sdk.device.usb.NDeviceUSBData;

/**
 * Stand-in for the printer SDK's NDeviceData (not served by any registry): only the members this
 * project's files use. Everything known about one opened printer: its name and connection type
 * (1 USB, 2 Bluetooth, 4 Ethernet) with the matching connection data, the state flags the port
 * threads use, the last status, extended information, the send and UDP queues, the open document
 * and the job ID counter.
 *
 * The status starts at 255, the value the callers treat as "no status / disconnected". Job IDs
 * count up from 1.
 */
public class NDeviceData {
    private final NLogWriter logWriter;
    private final NDeviceCtl deviceCtl;

    private String strPrinterName;
    private int numType;
    private NBoolean flgSendRetry;

    private NDeviceUSBData usbData;
    private NDeviceBthData bthData;
    private NDeviceNetData netData;

    private volatile boolean flgOpen;
    private volatile boolean flgRetry;
    private volatile boolean flgStop;
    private volatile boolean flgOnline;
    private volatile int status = 255;
    private volatile long retryStartTime;

    private final NExDataArray extendInfArray = new NExDataArray();
    private final LinkedList<NSendData> sendQueue = new LinkedList<NSendData>();
    private final LinkedList<NSendData> udpQueue = new LinkedList<NSendData>();

    private final Object syncDocObj = new Object();
    private NDocumentData docData;

    private final Object syncJob = new Object();
    private int lastJobID = 0;

    public NDeviceData(NLogWriter logWriter, NDeviceCtl deviceCtl) {
        this.logWriter = logWriter;
        this.deviceCtl = deviceCtl;
    }

    public NLogWriter getLogWriter() { return logWriter; }
    public NDeviceCtl getDeviceCtl() { return deviceCtl; }

    /** The callback currently set on the device control, or null. */
    public NCallback getCallback() {
        return deviceCtl == null ? null : deviceCtl.getCallback();
    }

    public String getStrPrinterName() { return strPrinterName; }
    public void setStrPrinterName(String strPrinterName) { this.strPrinterName = strPrinterName; }

    public int getNumType() { return numType; }
    public void setNumType(int numType) { this.numType = numType; }

    /** Stored only: this stand-in's send threads send each queued entry once. */
    public void setFlgSendRetry(NBoolean flgSendRetry) { this.flgSendRetry = flgSendRetry; }

    public NDeviceUSBData getUSBData() { return usbData; }
    public void setUSBData(NDeviceUSBData usbData) { this.usbData = usbData; }

    public NDeviceBthData getBthData() { return bthData; }
    public void setBthData(NDeviceBthData bthData) { this.bthData = bthData; }

    public NDeviceNetData getNetData() { return netData; }
    public void setNetData(NDeviceNetData netData) { this.netData = netData; }

    public boolean isFlgOpen() { return flgOpen; }
    public void setFlgOpen(boolean flgOpen) { this.flgOpen = flgOpen; }

    public boolean isFlgRetry() { return flgRetry; }
    public void setFlgRetry(boolean flgRetry) { this.flgRetry = flgRetry; }

    public boolean isFlgStop() { return flgStop; }
    public void setFlgStop(boolean flgStop) { this.flgStop = flgStop; }

    public boolean isFlgOnline() { return flgOnline; }
    public void setFlgOnline(boolean flgOnline) { this.flgOnline = flgOnline; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public long getRetryStartTime() { return retryStartTime; }
    public void setRetryStartTime(long retryStartTime) { this.retryStartTime = retryStartTime; }

    public NExDataArray getExtendInfArray() { return extendInfArray; }

    /** Print data waiting for the send thread; lock the list itself while using it. */
    public LinkedList<NSendData> getSendQueue() { return sendQueue; }

    /** UDP commands waiting for the Ethernet send thread; lock the list itself while using it. */
    public LinkedList<NSendData> getUDPQueue() { return udpQueue; }

    public Object getSyncDocObj() { return syncDocObj; }
    public NDocumentData getDocData() { return docData; }
    public void setDocData(NDocumentData docData) { this.docData = docData; }

    /** Issues a new job ID: 1, 2, 3 and so on (back to 1 after Integer.MAX_VALUE). */
    public int getJobID() {
        synchronized (syncJob) {
            lastJobID = lastJobID == Integer.MAX_VALUE ? 1 : lastJobID + 1;
            return lastJobID;
        }
    }

    /** True when the connection data for this device's type is present. */
    public boolean checkConnect() {
        switch (numType) {
            case 1:
                return usbData != null;
            case 2:
                return bthData != null;
            case 4:
                return netData != null;
            default:
                return false;
        }
    }
}
