/*
 * Runs the receive loop for one USB printer until devData's stop flag is set. Each pass reads one
 * packet from the IN endpoint, passes it to NCommon.AnalysisRecvData and stores the returned
 * status. A failed or empty read marks the device offline, closes the port and switches devData
 * into retry. The loop then calls NUSBPort.reconnect until it succeeds or the five-minute window
 * makes it stop. flgThreadEnd tells NUSBPort.NUSBClosePort that the loop has exited.
 */
package npi.sdk.device.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;

import npi.sdk.common.NCommon;
import npi.sdk.common.NLogWriter;
import npi.sdk.device.NDeviceCtl;
import npi.sdk.device.NDeviceData;

public class NUsbRecvThread extends Thread {

    private NDeviceData devData;
    private NDeviceCtl devCtl;
    private NUSBPort usbPort;
    private NLogWriter NLog;
    private NDeviceUSBData usbData;
    private boolean flgThreadEnd;
    private String printerName;
    private String deviceName;

    /**
     * The port, names and USB data holder are captured here, so devData's USB data must already
     * hold them when the thread is created.
     */
    public NUsbRecvThread(NDeviceData d){
        this.devData = d;
        this.devCtl = devData.getDeviceCtl();
        this.usbData = devData.getUSBData();
        this.usbPort = this.usbData.getUsbPort();
        this.NLog = devData.getLogWriter();
        flgThreadEnd = false;
        printerName = usbData.getStrPrtName();
        deviceName = usbData.getStrDevice();
    }
    @Override
    public void run() {
        byte[] sBufIn = null;
        int recvSize = 0;
        UsbDeviceConnection mConnTmp = usbData.getConnection();
        UsbEndpoint epInTmp = usbData.getEndPointIn();
        NLog.func("USB recv thread start Thread Id:" + this.getId(),printerName);

        // With no connection, the thread returns at once and leaves flgThreadEnd false. Otherwise,
        // the read buffer is sized to one maximum packet of the IN endpoint.
        if(mConnTmp == null){
            NLog.error("Connection is null...",printerName);
            return;
        }

        // 受信バッファを確保
        sBufIn = new byte[epInTmp.getMaxPacketSize()];

        while(!devData.isFlgStop()){
            if(devData.isFlgRetry()){

                // リトライ中の場合、再接続処理
                int iRet = usbPort.reconnect(
                  devCtl,
                  printerName,
                  deviceName,
                  devData.getRetryStartTime()
                );
                // reconnect returns 0 on success, 1 while the device is absent, and 2 when the
                // open failed or the retry window has passed.
                switch(iRet){
                    case 0:
                        // 接続成功
                        NLog.warn("USB reconnect OK:"+printerName + " ThreadID:"+this.getId());
                        // The connection and IN endpoint are re-read from usbData because the
                        // locals still hold the connection that was closed after the failed read.
                        mConnTmp = usbData.getConnection();
                        epInTmp = usbData.getEndPointIn();
                        devData.setFlgOpen(true);
                        devData.setFlgRetry(false);
                        devData.setRetryStartTime(0L);
                        break;

                    // Device absent: the thread waits one second and stays in retry. The check
                    // below then skips the read and the 50 ms sleep, so attempts are about 1 s
                    // apart until the 300000 ms window ends.
                    case 1:
                        // 接続未の場合、一定時間待機
                        NCommon.sleep(1000);
                        break;

                    case 2:
                    default:
                        // Open failed or the window expired: setting the stop flag ends the loop
                        // at its next check, and retry is cleared so the loop does not reconnect
                        // again.
                        devData.setFlgOpen(false);
                        devData.setFlgStop(true);
                        // 未接続
                        devData.setFlgRetry(false);
                        devData.setRetryStartTime(0L);
                        NLog.warn("USB retry connect NG!! Thread Id:"+this.getId(),devData.getStrPrinterName());
                        // 停止フラグを立てたため、次のループで終了
                        continue;
                }
                // Still retrying means the reconnect did not succeed, so the read is skipped.
                if(devData.isFlgRetry()){
                    // 再接続未の場合、次処理スキップ
                    continue;
                }
            }

            // メッセージ受信を待機
            synchronized (usbData.getConnection()){
                // The read holds the connection's monitor, the same one NUSBWritePort and
                // NUSBResetPort take, so they wait up to the endpoint interval used as the read
                // timeout. On a positive size, the bytes are copied out and the buffer is zeroed
                // before the copy is analysed.
                recvSize = usbPort.NUSBReadPort(mConnTmp,epInTmp,sBufIn);
            }
            // 受信データがある場合
            if (recvSize > 0) {
                // ON LINE状態に設定
                devData.setFlgOnline(true);
                // Byte Array にサイズずつ格納
                byte[] sBufOut = Arrays.copyOfRange(sBufIn,0,recvSize);
                // 受信コマンドを破棄する為、バッファーを0で初期化
                Arrays.fill(sBufIn, (byte) 0);
                // 受信メッセージ解析
                int iRet = NCommon.AnalysisRecvData(
                        devData,
                        sBufOut,
                        devData.getExtendInfArray()
                );
                // 受信ログ出力
                NLog.write(
                        "USB recv data size="+recvSize,
                        sBufOut,
                        4
                );

                // 受信データ保存
                devData.setStatus(iRet);
            }
            // 受信データがない場合
            else{
                // OFF LINE状態に設定
                NLog.error("Offline detection! recv size:"+recvSize,printerName);
                // A read of 0 or less, including an exception inside NUSBReadPort, counts as a
                // disconnect. Status becomes 0xff and the port is closed without waiting for
                // threads, since this thread is one of those waited on. Retry then starts with the
                // current time as the start of the window.
                devData.setFlgOnline(false);
                devData.setFlgOpen(false);
                // ステータスを0xffに設定
                devData.setStatus(0xff);
                // 接続を閉じる
                usbPort.NUSBClosePort(devData,false);
                devData.setFlgRetry(true);
                devData.setRetryStartTime(System.currentTimeMillis());
            }
            NCommon.sleep(50);
        }
        // flgThreadEnd is set only after the loop exits; NUSBClosePort waits on it when called
        // with timeChkFlg true.
        flgThreadEnd = true;
        devData.setFlgOnline(false);
        NLog.func("USB recv thread end... Thread Id:" + this.getId() );
    }
    public boolean getThreadEnd(){
        return flgThreadEnd;
    }
    @Override
    protected void finalize(){
    }
}
