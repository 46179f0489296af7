/*
 * Opens, reads, writes, resets and closes a USB printer connection through Android's UsbManager.
 * NUSBOpenPort finds a device by its hex vendor-and-product key, requests permission if needed,
 * claims interface 0, and passes the connection and endpoints to NDeviceCtl. reconnect repeats
 * that open until a five-minute window from the retry start runs out. NUSBWritePort splits data
 * into chunks sized by the device's reported free buffer, or by the SIZE and INTERVAL settings
 * reloaded from NWriteCustom.inf at each open. Writes, the reset request and the receive thread's
 * reads each lock the connection object, so transfers on one connection do not overlap.
 */
package npi.sdk.device.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import npi.sdk.common.NCommon;
import npi.sdk.common.NExData;
import npi.sdk.common.NExDataArray;
import npi.sdk.common.NIniFileOperation;
import npi.sdk.common.NLogWriter;
import npi.sdk.common.NWriteCustom;
import npi.sdk.data.NInt;
import npi.sdk.device.NDeviceCtl;
import npi.sdk.device.NDeviceData;
import npi.sdk.device.NSendData;

public class NUSBPort {

    private Context context;
    private String printerName;
    private String deviceName;
    private NWriteCustom writeCustom;
    private NLogWriter NLog;
    private UsbManager mManager;

    /**
     * Reconnect window in milliseconds: 300000 ms is five minutes counted from the retry start
     * time passed to reconnect.
     */
    private final int RETRY_MILLI_TIME = 300000;

    public NUSBPort(Context context,NLogWriter log,NUsbBase usbBase){
        this.NLog = log;
        this.context = context;
        this.mManager = usbBase.getManager();
        writeCustom = new NWriteCustom();
    }

    /**
     * USB接続読取
     * @param conn 接続用コネクション
     * @param epIn 読取端点
     * @param sBuf 読取データ格納バッファ
     * @return 読取サイズ(<0:異常)
     */
    public int NUSBReadPort(UsbDeviceConnection conn,UsbEndpoint epIn,byte[] sBuf){
        // The IN endpoint's polling interval is used as the transfer timeout. The result is the
        // byte count or a negative value on failure. An exception is logged and reported as 0,
        // which the receive thread treats like any other failed read.
        int readSize = 0;
        try{
            readSize = conn.bulkTransfer(
                    epIn,
                    sBuf,
                    sBuf.length,
                    epIn.getInterval()
            );
        } catch (Exception e) {
            NLog.error("USB recv error :" + e.getMessage());
            readSize = 0;
        }
        return readSize;
    }

    /**
     * USB再接続処理
     * @param dev
     * @param printerName
     * @param deviceName
     */
    public int reconnect(NDeviceCtl dev,String printerName,String deviceName,long retryTime){
        long retryLimitTime = RETRY_MILLI_TIME;
        // Returns 2 (give up) once the window has passed; for example, a retry started at t=1000
        // ms times out at any check from t=301000 onward. Before that, it returns whatever a fresh
        // open returns, which is 1 while the device is absent.
        if((retryTime+retryLimitTime) <= System.currentTimeMillis()){
            NLog.warn("USB reconnect time out!");
            return 2;
        } else {
            return NUSBOpenPort(dev, printerName, deviceName);
        }
    }

    public int NUSBOpenPort(NDeviceCtl dev,String printerName,String deviceName){
        this.printerName = printerName;
        this.deviceName = deviceName;
        // Reloads the write chunk size and interval on every open, so edits to the settings file
        // take effect at the next open or reconnect.
        setWriteCustomFileSetting();

        HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
        // Return code 1 means no matching device is attached. The receive thread keeps retrying on
        // 1 and gives up on 2.
        if((deviceList == null) || (deviceList.size() == 0)) {
            return 1;
        }
        boolean isFounded = false;
        UsbDevice mDevice = null;
        for (String keyName : deviceList.keySet()) {
            mDevice = deviceList.get(keyName);
            // Builds the same key as NUsbBase.getDeviceKeyArray: lowercase hex vendor id followed
            // by hex product id, without padding. For example, vendor 0x4b8 and product 0xe03 give
            // "4b8e03". The first device whose key equals deviceName is used.
            String strDeviceNmTmp = new StringBuilder(Integer.toHexString(mDevice.getVendorId()))
                    .append(Integer.toHexString(mDevice.getProductId()))
                    .toString();
            if(deviceName.equals(strDeviceNmTmp)){
                isFounded = true;
                break;
            }
        }
        if (!isFounded){
            return 1;
        }
        if (!mManager.hasPermission(mDevice)) {
            NPrmsReceiver mPrmReceiver = new NPrmsReceiver(context,NLog);
            Intent permissionIntent = new Intent("npi.sdk.usb.USB_PERMISSION");
            // setPackage limits delivery of the permission broadcast to this app. FLAG_MUTABLE
            // lets UsbManager add the device and grant extras that NPrmsReceiver reads. On Android
            // 13 and later the receiver is registered as not exported.
            permissionIntent.setPackage(context.getPackageName());
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    permissionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            );

            IntentFilter filter = new IntentFilter();
            filter.addAction("npi.sdk.usb.USB_PERMISSION");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(mPrmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(mPrmReceiver, filter);
            }
            dev.setUSBState(printerName, 101);
            mManager.requestPermission(mDevice, mPermissionIntent);
            int prmRet = 0;
            // 許可結果を受信するまで待機
            while(true) {
                // Polls every 100 ms with no time limit. The loop ends only when NPrmsReceiver has
                // recorded a grant (1) or a denial (-1), so the caller waits for as long as the
                // user leaves the dialog open.
                prmRet = mPrmReceiver.getPermission();
                if(prmRet != 0) {
                    break;
                }
                NCommon.sleep(100);
            }
            // The receiver is unregistered before the result is checked, so it is removed after
            // both a grant and a denial.
            context.unregisterReceiver(mPrmReceiver);
            if(prmRet != 1) {
                dev.setUSBState(printerName, 103);
                NLog.error("USB Authority NG!");
                return 2;
            }
        }
        dev.setUSBState(printerName, 102);

        // インターフェースを取得
        UsbInterface mIfTmp = null;
        // Only interface 0 is used; a device with no interfaces fails with 2.
        if (mDevice.getInterfaceCount() >= 1) {
            mIfTmp = mDevice.getInterface(0);
        }
        else{
            return 2;
        }

        // At least two endpoints are required before the scan looks for an IN and an OUT endpoint.
        if(mIfTmp.getEndpointCount() < 2){
            NLog.error("I / O port of the USB device["+deviceName+"] could not be retrieved");
            return 2;
        }
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        for (int i = 0; i < mIfTmp.getEndpointCount(); i++) {
            UsbEndpoint epTmp = mIfTmp.getEndpoint(i);
            // 128 is the IN direction bit (0x80) of the endpoint address, and every other endpoint
            // is taken as OUT. When several endpoints match a direction, the last one scanned is
            // kept.
            if (epTmp.getDirection() == 128) {
                epIn = epTmp;
            } else {
                epOut = epTmp;
            }
        }

        // オープン対象のデバイスへ接続のためのコネクタ生成
        UsbDeviceConnection mConnTmp = mManager.openDevice(mDevice);
        // claimInterface with force set to true detaches any kernel driver bound to the interface.
        // If opening or claiming fails, an opened connection is closed before 2 is returned.
        if((mConnTmp != null) && mConnTmp.claimInterface(mIfTmp, true)){
            dev.createUSBDevice(
                    printerName,
                    deviceName,
                    mIfTmp,
                    mConnTmp,
                    epIn,
                    epOut
            );
        }
        else{
            NLog.error("Failed to connect USB devices [" + deviceName + "]");
            if(mConnTmp != null){
                mConnTmp.close();
            }
            return 2;
        }
        return 0;
    }
    /**
     * USBデータの送信
     * @param data 送信データ
     * @param dataLength 送信データサイズ
     * @param destSize 最後の送信サイズ格納先
     * @return 送信成功可否
     */
    public boolean NUSBWritePort(byte[] data,int dataLength, NInt destSize, NDeviceUSBData connData){
        int length = dataLength;
        int remainsize = 0;
        int tempSize = 0;
        int bufferSize = writeCustom.getSize();
        int interval = writeCustom.getInterval();
        int startPtr = 0;
        try {
            // Sends until every byte is counted as sent. While the device is offline it waits 50
            // ms and tries again. Each pass sends one chunk no larger than the data left, the free
            // space from checkBufferRemain, and SIZE when SIZE is above 0. For example, 10000
            // bytes with SIZE 4096 and the check disabled go out as 4096, 4096 and 1808.
            while( length > 0 ){
                if(!connData.getNDeviceData().isFlgOnline()){
                    Thread.sleep(50);
                    continue;
                }
                remainsize = checkBufferRemain(connData);
                if(remainsize == -1){
                    // バッファサイズ未設定の場合、残り全てを送信
                    if(bufferSize == 0){
                        // -1 means the buffer check is disabled, so the chunk is the configured
                        // SIZE, or everything left when SIZE is 0.
                        remainsize = length;
                    }else{
                        remainsize = bufferSize;
                    }
                }
                else if(remainsize == -2){
                    // -2 means no fresh status reply arrived within three seconds, or no status
                    // array exists; either case aborts the whole write.
                    NLog.error("Recv remain size error.",printerName);
                    return false;
                }
                else if( remainsize == 0 ){
                    // A reported free space of 0 sends nothing, waits 50 ms and asks again.
                    Thread.sleep(50);
                    continue;
                }

                if(bufferSize > 0 && remainsize > bufferSize){
                    remainsize = bufferSize;
                }
                byte[] sendData = null;
                if( length >= remainsize ){
                    tempSize = remainsize;
                    sendData = new byte[tempSize];
                }
                else{
                    tempSize = length ;
                    sendData = new byte[tempSize];
                }
                System.arraycopy(data, startPtr, sendData, 0, sendData.length);

                NLog.func("Before writing to USB.  Size：" + sendData.length);

                synchronized (connData.getConnection()){
                    // Holds the connection's monitor, which the receive thread also holds while
                    // reading, so a write waits for any read in progress to finish.
                    tempSize = connData.getConnection().bulkTransfer(
                            connData.getEndPointOut(),
                            sendData,
                            sendData.length,
                            0
                    );
                }

                NLog.func("After writing to USB. Result：" + tempSize);
                // The configured INTERVAL is slept after every transfer attempt, whether it
                // succeeded or not.
                Thread.sleep(interval);

                if(tempSize > 0){
                    NLog.write("USB send data size="+tempSize
                            ,Arrays.copyOfRange(sendData,0,tempSize)
                            , 5);
                    // The offset advances only by the bytes the transfer reports as sent, so a
                    // short write sends the rest in later chunks.
                    length -= tempSize;
                    startPtr += tempSize;
                }
                else{
                    // A result of 0 or less is logged and retried after 50 ms from the same
                    // offset, with no limit on retries.
                    NLog.error("USB send error: size="+tempSize);
                    Thread.sleep(50);
                }
            }
        } catch (Exception e){
            NLog.error(e);
            return false;
        }
        // destSize receives the result of the last transfer only, not the total; for an empty
        // input it receives 0.
        if ( destSize != null ){
            destSize.setValue(tempSize);
        }
        return true;

    }
    /**
     * Returns -1 when RemainChk is 1. Otherwise it polls every 50 ms, for up to three seconds, for
     * entry 1 of the extended status array with a timestamp newer than the start of the check. It
     * returns -2 on timeout or when no array exists.
     */
    private int checkBufferRemain(NDeviceUSBData connData){
        // デフォルト
        int remainBufferSize = -2;
        // RemainChkが1の場合、バッファサイズ判定を行わない。
        if(connData.getRemainChk() == 1) {
            remainBufferSize = -1;
        }
        if(remainBufferSize == -2) {
            long chkStartTime = System.currentTimeMillis();
            // 空きバッファサイズ自動判定
            while(true){
                if((chkStartTime + 3*1000) <= System.currentTimeMillis()){
                    return remainBufferSize;
                }
                // 空きサイズ取得
                NExDataArray extArray = connData.getExtendInfo();
                if(extArray == null){
                    return remainBufferSize;
                }
                NExData spStatus = extArray.getData(1);
                // Only a status received after this call began counts, so an older reply cannot
                // size the chunk.
                if(chkStartTime < spStatus.getTimeStamp()){
                    // バッファ受信サイズ取得
                    remainBufferSize = ( spStatus.getBuffer()[3] & (byte)(~0xf0) ) * 1000 ;
                    // The free size is the low four bits of status byte 3, counted in thousands of
                    // bytes. The mask (byte)~0xf0 equals 0x0f, so a byte of 0x25 gives 5 * 1000 =
                    // 5000, and the range is 0 to 15000.
                    break;

                } else {
                    try{
                        Thread.sleep(50);
                    } catch (InterruptedException e){}
                }
            }
        }
        return remainBufferSize;
    }
    public boolean NUSBResetPort(NDeviceUSBData connData){
        byte[] pResetCmd = new byte[1];
        try{
            // Sends the control request with no data stage and a 100 ms timeout while holding the
            // connection's monitor. The method returns false only when the call throws, because
            // the transfer's return value is not checked.
            synchronized (connData.getConnection()) {
                // リセット要求を送信
                connData.getConnection().controlTransfer(
                        0x21,
                        0x02,
                        0,
                        0,
                        pResetCmd,
                        0,
                        100
                );
            }
            return true;

        } catch (Exception e){
            NLog.error(e);
            return false;
        }
    }
    /**
     * Synchronized on the port, so two closes do not interleave. The send queue is cleared first.
     * With timeChkFlg set, the stop flag is raised and the method spins for up to 10 s until both
     * threads report their end; if they do not, it returns false without closing the connection.
     * The receive thread passes false because it is one of the threads being waited on.
     */
    public synchronized boolean NUSBClosePort(NDeviceData devData,boolean timeChkFlg) {
        long monitorStartTime = System.currentTimeMillis();
        NDeviceUSBData usbData = devData.getUSBData();
        UsbInterface mInterfaceTmp = usbData.getIntf();
        UsbDeviceConnection mConnTmp = usbData.getConnection();

        LinkedList<NSendData> sQue = devData.getSendQueue();
        if(sQue != null) {
            synchronized (sQue) {
                sQue.clear();
            }
        }
        if(timeChkFlg){
            devData.setFlgStop(true);
            // 送受信スレッドの終了を待機
            do {
                if(monitorStartTime+1000*10 <= System.currentTimeMillis()){
                    NLog.error("USB thread stop error",devData.getStrPrinterName());
                    return false;
                }
            } while (!usbData.getUsbRecvThread().getThreadEnd() || !usbData.getUsbSendThread().getThreadEnd());
        }
        // Unlike NDeviceUSBData.close, this leaves the connection field in the USB data set after
        // closing it.
        if(mConnTmp != null) {
            if (mInterfaceTmp != null) {
                // イングタ―フェースの接続を解放する
                mConnTmp.releaseInterface(mInterfaceTmp);
            }
            mConnTmp.close();
        }
        return true;
    }
    public String getPrinterName() {
        return printerName;
    }
    public NLogWriter getLogObj(){
        return NLog;
    }

    /**
     * NWriteCustom.infファイル設定処理
     */
    private void setWriteCustomFileSetting() {
        // Reads SIZE and INTERVAL from the USB section of NWriteCustom.inf under the app's storage
        // path. If the file is missing, it creates the folder and file and writes the defaults of
        // a fresh NWriteCustom, which also replaces the current settings. An IOException leaves
        // the current settings as they are.
        try{
            String strFileName = NCommon.getStoragePath(context)+"/npi/NWriteCustom.inf";
            File fs = new File(strFileName);
            //既にファイル発在する場合
            if(fs.exists()){
                NIniFileOperation iniFile = new NIniFileOperation(strFileName);
                //USBセクションSIZEキーのバッファのサイズ取得
                writeCustom.setSize(iniFile.get("USB", "SIZE"));
                //USBセクションINTERVALキーの値取得
                writeCustom.setInterval(iniFile.get("USB", "INTERVAL"));
            }else{
                //パス
                File folder = new File(fs.getParent());
                //Folderない場合、作成する。
                if(!folder.exists()){
                    folder.mkdirs();
                }
                // NWriteCustom.infファイル作成
                fs.createNewFile();
                writeCustom = new NWriteCustom();
                NIniFileOperation iniFile = new NIniFileOperation(strFileName);
                //USBセクションSIZEキーの値設定
                iniFile.set("USB", "SIZE", writeCustom.getSizeStr());
                //USBセクションINTERVALキーの値設定
                iniFile.set("USB", "INTERVAL", writeCustom.getIntervalStr());
            }
        }catch (IOException e){
        }
    }
    @Override
    protected void finalize(){
    }
}
