/*
 * Holds the USB state for one printer: the claimed interface, its connection, the IN and OUT
 * endpoints, the port object, and the send and receive threads. NUSBPort's write path reads the
 * connection, OUT endpoint and remain-check setting from it. The receive thread takes its port,
 * names, connection and IN endpoint from it. close releases the interface and connection. Extended
 * status data and the retry flag come from the owning NDeviceData rather than from fields here.
 */
package npi.sdk.device.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import npi.sdk.common.NExDataArray;
import npi.sdk.common.NLogWriter;
import npi.sdk.device.NDeviceData;

public class NDeviceUSBData {
    private NDeviceData devData;
    private UsbInterface mIntf;
    private String strPrtName;
    private String strDevice;
    private NUSBPort usbPort;
    private UsbDevice objDevice;
    private NUsbRecvThread usbRecvThread;
    private NUsbSendThread usbSendThread;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mEndPointIn;
    private UsbEndpoint mEndPointOut;

    /**
     * Selects how NUSBPort sizes write chunks. A value of 1 makes checkBufferRemain return -1 at
     * once, so the configured chunk size is used. Any other value, 0 by default, makes it wait for
     * a fresh status reply and size each chunk from that reply.
     */
    private int numUSBRemainChk;
    private NLogWriter NLog;
    public NDeviceUSBData(NDeviceData devData,NUSBPort usbPort) {
        this.devData = devData;
        this.usbPort = usbPort;
        // デバイス名
        strPrtName = null;
        // USB デバイス
        strDevice = null;
        // USB デバイス
        objDevice = null;
        // 受信用スレッド
        usbRecvThread = null;
        // 送信用スレッド
        usbSendThread = null;

        this.NLog = devData.getLogWriter();
        mIntf = null;
        mConnection = null;
        mEndPointIn = null;
        mEndPointOut = null;
        numUSBRemainChk = 0;
    }
    public UsbInterface getIntf() {
        return mIntf;
    }
    public void setIntf(UsbInterface iTF) {
        this.mIntf = iTF;
    }
    public String getStrPrtName() {
        return strPrtName;
    }
    public void setStrPrtName(String strPrtName) {
        this.strPrtName = strPrtName;
    }
    public String getStrDevice() {
        return strDevice;
    }
    public void setStrDevice(String strDevice) {
        this.strDevice = strDevice;
    }
    public NUsbRecvThread getUsbRecvThread() {
        return usbRecvThread;
    }
    public void setUsbRecvThread(NUsbRecvThread usbRecvThread) {
        this.usbRecvThread = usbRecvThread;
    }
    public NUsbSendThread getUsbSendThread() {
        return usbSendThread;
    }
    public void setUsbSendThread(NUsbSendThread usbSendThread) {
        this.usbSendThread = usbSendThread;
    }
    public UsbDeviceConnection getConnection() {
        return mConnection;
    }
    public NDeviceData getNDeviceData(){
        return devData;
    }
    public void setmConnection(UsbDeviceConnection mConnection) {
        this.mConnection = mConnection;
    }


    public UsbEndpoint getEndPointIn() {
        return mEndPointIn;
    }
    public void setmEndPointIn(UsbEndpoint mEndPointIn) {
        this.mEndPointIn = mEndPointIn;
    }
    public UsbEndpoint getEndPointOut() {
        return mEndPointOut;
    }
    public void setmEndPointOut(UsbEndpoint mEndPointOut) {
        this.mEndPointOut = mEndPointOut;
    }
    public void setUsbPort(NUSBPort usbPort) {
        this.usbPort = usbPort;
    }
    public int getRemainChk() {
        return numUSBRemainChk;
    }
    public void setRemainChk(int numUSBRemainChk) {
        this.numUSBRemainChk = numUSBRemainChk;

    }
    /**
     * A new send and receive thread pair is created and started only when devData is not in retry.
     * During a retry, the running receive thread is the one reconnecting, so no new pair is made.
     * Both thread constructors read their state from devData, so the fields here need to be filled
     * before this call.
     */
    public void startThread(){
        if(!devData.isFlgRetry()){
            usbSendThread = new NUsbSendThread(devData);
            usbSendThread.start();
            usbRecvThread = new NUsbRecvThread(devData);
            usbRecvThread.start();
        }
    }

    public NUSBPort getUsbPort() {
        return usbPort;
    }

    /**
     * Returns devData's extended status array; NUSBPort.checkBufferRemain reads entry 1 of it to
     * learn the device's free buffer space.
     */
    public NExDataArray getExtendInfo(){
        return devData.getExtendInfArray();
    }

    /**
     * Releases the interface before closing the connection, then clears the connection field so a
     * second call does nothing. The interface and endpoint fields stay set.
     */
    public void close(){
        if(mConnection != null){
            if(mIntf != null){
                mConnection.releaseInterface(mIntf);
            }
            mConnection.close();
            mConnection = null;
        }
    }
}
