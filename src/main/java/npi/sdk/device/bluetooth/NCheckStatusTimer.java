/*
 * A timer task that sends a three-byte status request through NBthPort.NBthWritePort on each run
 * while the device status is 255. Once any other status has been stored, it cancels itself.
 */
package npi.sdk.device.bluetooth;

import java.util.TimerTask;

import npi.sdk.common.NLogWriter;
import npi.sdk.data.NInt;

//ステータス要求送信タイマタスククラス
public class NCheckStatusTimer extends TimerTask
{
    private NBthPort bthPort;
    private NDeviceBthData bthData;
    private NLogWriter      NLog;
    //コンストラクタ
    public NCheckStatusTimer(NBthPort btPort, NDeviceBthData btData){
        bthPort = btPort;
        bthData = btData;
        NLog = bthPort.getLogObj();
        NLog.func("Initialization of the status confirmation timer class.", btData.getStrPrtName());
    }

    //ステータス要求コマンドを送信する
    @Override
    public void run() {
        NInt nsize = new NInt();
        byte bytGetStatus[] = {0x1D, 0x14, 0x00};

        //ステータス値が取得できたらタイマを終了する
        int nStatus = bthData.getDeviceData().getStatus();
        // 255 is the status retryCheck stores on disconnect; any other value was stored by the
        // receive side, so no more requests are sent.
        if(nStatus != 255){
            this.cancel();
            NLog.func("The status reception could be confirmed.", bthData.getStrPrtName());
            return;
        }

        // A failed send is only logged, and the next timer run tries again.
        boolean bRet = bthPort.NBthWritePort(bytGetStatus, 3, nsize, bthData);
        if(bRet){
            NLog.func("Successful transmission of status confirmation command.", bthData.getStrPrtName());
        }
        else{
            NLog.func("Failed to send the status confirmation command.", bthData.getStrPrtName());
        }
    }
}
