/*
 * Runs the receive loop for one Bluetooth connection. It reads from the input stream held in the
 * shared Bluetooth data, logs each chunk, marks the device online and passes the bytes to
 * NCommon.AnalysisRecvData, storing any status it returns. A failed or empty read goes through
 * retryCheck, which closes the port and raises the retry flag; the next pass then calls
 * NBthPort.reconnect until it succeeds, times out or fails, or until the stop flag is set. The
 * stop, retry, open and online flags live in the shared device data, and NBthPort.NBthClosePort
 * polls flgThreadEnd when it waits for this thread.
 */
package npi.sdk.device.bluetooth;

import java.io.InputStream;
import java.util.Arrays;

import npi.sdk.common.NCommon;
import npi.sdk.common.NLogWriter;
import npi.sdk.device.NDeviceCtl;
import npi.sdk.device.NDeviceData;

public class NBlthRecvThread extends Thread
{
    private NLogWriter      NLog;               //ロガーオブジェクト
    private NDeviceData     devData = null;     //デバイス総合データ
    private NDeviceBthData  bthData = null;     //Bluetoothデバイスデータ
    private NBthPort        bthPort = null;     //Bluetoothポートクラスオブジェクト
    private NDeviceCtl      devCtl = null;      //デバイスコントロールオブジェクト
    /**
     * Set only as run finishes; NBthClosePort waits for it, and the same flag on the send thread,
     * before it closes the output stream and socket.
     */
    private boolean         flgThreadEnd;       //スレッド終了フラグ

    //コンストラクタ
    public NBlthRecvThread(NDeviceData newDevData)
    {
        devData = newDevData;
        bthData = devData.getBthData();
        bthPort = bthData.getBthPort();
        devCtl = devData.getDeviceCtl();
        NLog = devData.getLogWriter();
        flgThreadEnd = false;
    }

    //データ受信スレッド
    public void run()
    {
        InputStream  inStream = null;
        boolean    flgRecvDataSuccess = true;

        if(bthData == null){
            NLog.error("Bluetooth recv thread error");
            return;
        }
        NLog.func("Bluetooth recv thread start Thread Id:" + this.getId(), bthData.getStrPrtName());
        inStream = bthData.getInStream();

        byte[] readData = new byte[1024];

        while(!devData.isFlgStop())
        {
            int nResult;

            //再接続処理
            if(devData.isFlgRetry()){
                // The return code picks the branch. 0 means reopened. 1 means not yet, because the
                // device is not bonded or the connect failed. Any other value means the retry
                // ends: the five minutes from the retry start time ran out, setup failed, or
                // createBthDevice returned a non-zero code.
                nResult = bthPort.reconnect(devCtl, bthData.getStrPrtName(), bthData.getStrDevice(), true, devData.getRetryStartTime());
                switch(nResult){
                    case 0: //再接続OK
                        NLog.warn("Bluetooth retry connect OK... Device name:" + bthData.getStrDevice() + " ThreadID:" + this.getId());
                        // NBthClosePort closed and cleared the old stream during retryCheck, so
                        // the stream must be fetched again from the shared data.
                        inStream = bthData.getInStream();
                        devData.setFlgOpen(true);
                        devData.setFlgRetry(false);
                        devData.setRetryStartTime(0);
                        break;
                    case 1: //再接続NG
                        NCommon.sleep(1000);    //1秒休止
                        break;
                    default: //再接続リトライ時間オーバー、その他のエラー
                        devData.setFlgOpen(false);
                        devData.setFlgStop(true);
                        devData.setFlgRetry(false);
                        devData.setRetryStartTime(0);
                        NLog.warn("Bluetooth retry connect NG!! Device name:" + bthData.getStrDevice() + " ThreadID:" + this.getId());
                        // Stop was just set, so the while condition ends the loop right after this
                        // continue.
                        continue;
                }

                //ストップフラグの確認
                if (devData.isFlgStop()){
                    NLog.warn("Bluetooth close request! Device name:" + bthData.getStrDevice() + " ThreadID:" + this.getId());
                    devData.setFlgRetry(false);
                    break;
                }

                //再接続状態の場合はコネクションの有無を確認しない
                if(devData.isFlgRetry()){
                    // After code 1 the thread is still retrying, so the read is skipped and the
                    // next pass tries to reconnect one second later.
                    continue;
                }
            }

            try
            {
                //データの受信
                if(flgRecvDataSuccess){
                    // NBthReadPort returns -1 both at end of stream and on any read exception, so
                    // both cases land in the disconnection branch below.
                    nResult = bthPort.NBthReadPort(inStream, readData);
                    if(nResult > 0){
                        NLog.write("Bluetooth recv data size=" + nResult, Arrays.copyOfRange(readData, 0, nResult), 4);
                        devData.setFlgOnline(true);
                        nResult = NCommon.AnalysisRecvData(devData, Arrays.copyOfRange(readData, 0, nResult), devData.getExtendInfArray());
                        Arrays.fill(readData, (byte)0);
                        //ステータス値が取得できたら、保存しておく
                        if(nResult != -1){
                            devData.setStatus(nResult);
                        }
                        flgRecvDataSuccess = true;
                    }
                    else {
                        NLog.warn("Disconnection was detected with Bluetooth.");
                        // retryCheck returns false only when a stop was requested; otherwise the
                        // port is closed, retry is flagged and the next pass reconnects.
                        flgRecvDataSuccess = retryCheck(null);
                        if(!flgRecvDataSuccess)
                            break;
                    }
                }
            }catch(Exception e)
            {
                flgRecvDataSuccess = retryCheck(e);
                if(!flgRecvDataSuccess)
                    break;
            }
        }
        flgThreadEnd = true;
        devData.setFlgOnline(false);
        NLog.func("Bluetooth recv thread end... Thread Id:" + this.getId(), bthData.getStrPrtName());
    }

    //Recvスレッドからの通信エラー発生時の処理
    private boolean retryCheck(Exception e){
        boolean flgRetry;

        // Holding the write lock and restamping timeWriteBefore lets a concurrent NBthWritePort
        // see that its stamp changed; together with status 255 and the offline flag set here, that
        // write then reports failure.
        synchronized (bthData.getSyncWrite()){
            //直前にWriteを実施し、recvエラーが発生したらセッションが切断されているのでリトライ要求
            bthData.setTimeWriteBefore(System.currentTimeMillis());

            if (devData.isFlgStop()) {
                NLog.func("Bluetooth thread close request detection.", bthData.getStrPrtName());
                flgRetry = false;
            }
            else {
                if (e != null)
                    NLog.error(e);
                devData.setFlgOnline(false); //セッション的に切断されているのでオンライン状態フラグをOFFにする
                devData.setFlgOpen(false);
                devData.setStatus(255); //セッション的に切断されているので切断ステータスにする
                // false means the close neither sets stop nor waits for the threads, which matters
                // because the caller is this receive thread.
                bthPort.NBthClosePort(devData, false);
                devData.setFlgRetry(true);
                devData.setRetryStartTime(System.currentTimeMillis()); //リトライ開始時間の設定
                flgRetry = true;
            }
            return flgRetry;
        }
    }

    public boolean getFlgThreadEnd(){ return flgThreadEnd; }

    @Override
    protected void finalize()
    {
    }
}
