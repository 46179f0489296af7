/*
 * Wraps a classic Bluetooth serial link to a device. It lists bonded devices, opens an RFCOMM
 * socket to the serial port profile UUID, reads and writes the streams, closes them, and starts
 * pairing on a separate thread. NBthOpenPort and NBthClosePort both hold syncConnect, so an open
 * and a close never overlap, and after a socket connects NDeviceCtl.createBthDevice takes it over.
 * The receive and send paths call NBthReadPort and NBthWritePort. reconnect wraps NBthOpenPort
 * with a five-minute cap measured from the retry start time. NBthWritePort and the receive
 * thread's error handling coordinate through the timeWriteBefore stamp and the syncWrite lock of
 * the device data.
 */
package npi.sdk.device.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Set;

import npi.sdk.NCallback;
import npi.sdk.common.NCommon;
import npi.sdk.common.NLogWriter;
import npi.sdk.data.NBoolean;
import npi.sdk.data.NInt;
import npi.sdk.device.NDeviceCtl;
import npi.sdk.device.NDeviceData;
import npi.sdk.device.NSendData;

public class NBthPort
{
    private final int       RETRY_MILLI_TIME = 300000;  //リトライ時間 5分間
    /**
     * Held for the whole of NBthOpenPort and NBthClosePort, so a reconnect from the receive thread
     * waits for a close in progress, and a close waits for a reconnect in progress.
     */
    private Object syncConnect;     //コネクト中非同期調整用
    private NLogWriter NLog;
    /**
     * Read each time a socket is created: true tries a secure RFCOMM socket first and false an
     * insecure one, with the other kind as the fallback.
     */
    private NBoolean flgFirstSecure;
    /**
     * volatile because the sending thread sets it and other threads read it through
     * isFlgDuringSend; it is true only while NBthWritePort runs.
     */
    private volatile boolean flgDuringSend; //送信中フラグ
    /**
     * Replaced on every NBthOpenPort call with the adapter from the device control's context.
     */
    private BluetoothAdapter mBluetoothAdapter;

    public NBthPort(NBoolean Secure, NLogWriter NLoggerObj)
    {
        syncConnect = new Object();
        NLog = NLoggerObj;
        flgDuringSend = false;

        flgFirstSecure = Secure;
    }

    /**
     * Maps a bond state to a log label; any unknown value gets the error label.
     */
    String getBondState(int bondState){
        switch(bondState){
            case BluetoothDevice.BOND_BONDED:
                return "接続履歴あり";
            case BluetoothDevice.BOND_BONDING:
                return "接続中";
            case BluetoothDevice.BOND_NONE:
                return "接続履歴なし";
            default:
                return "エラー";
        }
    }

    // Bluetooth接続状態を受け取るためのフィルター
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Device発見時
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Bluetoothデバイス取得
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);// 取得したデータを確認
                String strBlthDevData;
                strBlthDevData  = "Name : " + device.getName() + "\n";
                strBlthDevData += "Device Class : " + device.getBluetoothClass().getDeviceClass() + "\n";
                strBlthDevData += "MAC Address : " + device.getAddress() + "\n";
                strBlthDevData += "State : " + getBondState(device.getBondState()) + "\n";
                NLog.warn(strBlthDevData);
            }else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                NLog.warn("ACTION_ACL_CONNECTED:" + device.getName());
            }
            else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                NLog.warn("ACTION_ACL_DISCONNECTED:" + device.getName());
            }
            else if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                NLog.warn("ACTION_ACL_DISCONNECT_REQUESTED:" + device.getName());
            }
        }
    };

    //ロガーオブジェクト
    public NLogWriter getLogObj(){ return NLog; }

    /**
     * Returns 0 and stores the length only when at least one byte arrives. End of stream (-1), a
     * zero-length read and any exception all give -14, and in those cases recvDataSize is left
     * unchanged.
     */
    public int blthRecvForReadPrinter(InputStream inStream, byte[] readBuf, int maxSize, NInt recvDataSize){
        try {
            int nLen = inStream.read(readBuf, 0, maxSize);
            if(nLen > 0){
                NLog.write("Bluetooth NReadPrinter recv data size=" + nLen, Arrays.copyOfRange(readBuf, 0, nLen), 4);
                recvDataSize.setValue(nLen);
                return 0;
            }
        } catch (Exception e) {
            NLog.error(e);
        }
        return -14;
    }

    //デバイスリストの取得
    public static ArrayList<String> getDeviceKeyArray(Context applicationContext){
        ArrayList<String> arrayDevices = new ArrayList<String>();

        BluetoothManager bluetoothManager = (BluetoothManager) applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter myadapter = bluetoothManager.getAdapter();
        if(myadapter != null)
        {
            if(myadapter.isEnabled()){
                Set<BluetoothDevice> pairedDevices = myadapter.getBondedDevices();
                for (BluetoothDevice device : pairedDevices) {
                    String strDevice = device.getAddress().replace(":", "");
                    arrayDevices.add(device.getName() + "/" + strDevice);
                }
            }
        }
        return  arrayDevices;
    }

    //Bluetoothデバイスの再接続
    public int reconnect(NDeviceCtl devCtrl, String strPrtName, String strDev, boolean flgRetry, long startTime){
        NLog.func("Bluetooth reconnect start... Addr:" + strDev);
        //リトライ可否判定
        if(startTime + RETRY_MILLI_TIME <= System.currentTimeMillis()){
            NLog.warn("Bluetooth reconnect time out!");
            return 2;
        }
        return NBthOpenPort(devCtrl, strPrtName, strDev, flgRetry);
    }

    //Bluetoothペアリング処理
    public int NBthPairingPort(Context applicationContext, String btAddr, String pinCode, NCallback object){
        // Returns 0 at once; the pairing result arrives later through the callback, not through
        // this return value.
        NBtPairingThread btthread = new NBtPairingThread(applicationContext, this.NLog, btAddr, pinCode, object);
        btthread.start();
        return 0;
    }

    //Bluetoothポートオープン処理
    public int NBthOpenPort(NDeviceCtl devCtrl, String strPrtName, String strDev, boolean flgRetry){
        synchronized(syncConnect) {
            BluetoothDevice btdevice = null;
            //デバイス名とアドレスの分離
            int nIndex = strDev.lastIndexOf("/");
            String strBtName = strDev.substring(0, nIndex);
            String strBtAddr = strDev.substring(nIndex + 1);
            String tmpBtAddr;
            BluetoothSocket mSocket = null;
            BluetoothManager bluetoothManager = (BluetoothManager) devCtrl.getmContext().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isEnabled()) {
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        tmpBtAddr = device.getAddress().replace(":", "");
                        // Both the name and the colon-free address must match a bonded device.
                        if(strBtName.equals(device.getName()) && tmpBtAddr.equals(strBtAddr)) {
                            btdevice = device;
                            break;
                        }
                    }
                    //ペアリングされていないBlutoothデバイスの場合
                    if(btdevice == null){
                        // The receive thread treats 1 as try again, so an unbonded device keeps
                        // being retried until the five-minute limit.
                        return 1;
                    }
                    //デバイスのUUID取得
                    ParcelUuid[] uuids = btdevice.getUuids();
                    if(uuids == null || uuids.length == 0) {
                        NLog.error("UUID was not found even one.", strDev);
                        return 2;
                    }
                    //配列の中からSPP指定のUUIDを取得
                    for(int i=0; i<uuids.length; i++){
                        if(uuids[i].getUuid().equals(NCommon.SPP_UUID))
                        {
                            try {
                                //설정값에 의한 소캣 생성
                                if (flgFirstSecure.getValue() == true) {
                                    // flgRetry suppresses these start messages while reconnecting,
                                    // when this method can run about once a second.
                                    if (!flgRetry) {
                                        NLog.func("Secure create socket start", strDev);
                                    }
                                    mSocket = btdevice.createRfcommSocketToServiceRecord(NCommon.SPP_UUID);
                                } else {
                                    if (!flgRetry) {
                                        NLog.func("Insecure create socket start", strDev);
                                    }
                                    mSocket = btdevice.createInsecureRfcommSocketToServiceRecord(NCommon.SPP_UUID);
                                }
                            } catch (Exception e) {
                                // If creating the socket throws, it is retried once with the
                                // opposite security setting; if that also throws, the result is 2.
                                try {
                                    //설정값의 반대로 소캣생성 재시도
                                    if (flgFirstSecure.getValue() == true) {
                                        NLog.error("Secure create socket error!", strDev);
                                        NLog.error(e);
                                        mSocket = btdevice.createInsecureRfcommSocketToServiceRecord(NCommon.SPP_UUID);
                                    } else {
                                        NLog.error("Insecure create socket error!", strDev);
                                        NLog.error(e);
                                        mSocket = btdevice.createRfcommSocketToServiceRecord(NCommon.SPP_UUID);
                                    }
                                } catch (Exception e2) {
                                    if (flgFirstSecure.getValue() == true) {
                                        NLog.error("Insecure create socket error(retry)", strDev);
                                        NLog.error(e2);
                                    } else {
                                        NLog.error("Secure create socket error(retry)", strDev);
                                        NLog.error(e2);
                                    }
                                    return 2;
                                }
                            }

                            //ソケットのコネクト
                            mBluetoothAdapter.cancelDiscovery();

                            //デバイスとの接続
                            try {
                                mSocket.connect();
                            } catch (Exception e) {
                                if(!flgRetry){
                                    NLog.error("Bluetooth connect error!", strDev);
                                    NLog.error(e);
                                }
                                // The failed socket is closed and the method returns 1, so the
                                // receive thread retries instead of giving up.
                                try{
                                    mSocket.close();
                                }catch(Exception ee){}
                                return 1;
                            }
                            try{
                                // The connected socket is handed on here. A non-zero result is
                                // returned unchanged, and the receive thread treats any value
                                // other than 0 and 1 as final.
                                int nResult = devCtrl.createBthDevice(strPrtName, strBtName, strBtAddr, btdevice, mSocket);
                                if(nResult != 0){
                                    NLog.error("Bluetooth device create error:" + nResult, strPrtName);
                                    return nResult;
                                }
                                else
                                    return 0;
                            }catch(Exception e){
                                NLog.error(e);
                                return 2;
                            }
                        }
                    }
                    NLog.error("UUID of the SPP was not found.", strDev);
                    return 2;
                } else {
                    NLog.error("BluetoothAdapter is not enabled.", strDev);
                    return 2;
                }
            } else {
                NLog.error("BluetoothAdapter is null.", strDev);
                return 2;
            }
        }
    }

    //Bluetoothポートクローズ処理
    public boolean NBthClosePort(NDeviceData devData, boolean flgWaitThEnd){
        // Start of the 5000 ms window for the thread-stop wait below.
        long start = System.currentTimeMillis();
        NDeviceBthData bthData = devData.getBthData();

        //送信キューのクリア
        LinkedList<NSendData> sendqueue = devData.getSendQueue();
        if(sendqueue != null){
            synchronized (sendqueue) {
                sendqueue.clear();
            }
        }

        synchronized(syncConnect) {
            //スレッドの終了指示
            if(flgWaitThEnd)
                devData.setFlgStop(true);
            //InputStream処理
            if (bthData.getInStream() != null) {
                try {
                    bthData.getInStream().close();
                } catch (Exception e) {
                } finally {
                    bthData.setInStream(null);
                }
            }

            if(flgWaitThEnd) {
                //スレッド終了確認処理
                while (true) {
                    long end = System.currentTimeMillis();
                    // Polls until both threads have set their end flags; after 5000 ms it returns
                    // false before the output stream and socket are closed.
                    if (start + 5000L > end) {
                        if (bthData.getBthRecvThread().getFlgThreadEnd() && bthData.getBthSendThread().getFlgThreadEnd()) {
                            NLog.error("Confirmed stop of Bluetooth thread.", devData.getStrPrinterName());
                            break;
                        }
                    } else {
                        //5秒以内に停止しない場合はエラー
                        NLog.error("Bluetooth thread stop error.", devData.getStrPrinterName());
                        return false;
                    }
                }
            }

            //OutputStream
            if (bthData.getOutStream() != null) {
                try {
                    // flush runs before close so buffered bytes are passed on; errors are ignored,
                    // and the finally block always clears the field.
                    bthData.getOutStream().flush();
                    bthData.getOutStream().close();
                } catch (Exception e) {
                } finally {
                    bthData.setOutStream(null);
                }
            }

            //ソケットのクローズ
            if (bthData.getSocket() != null) {
                try {
                    bthData.getSocket().close();
                } catch (Exception e) {
                } finally {
                    bthData.setSocket(null);
                }
            }
            return true;
        }
    }

    //送信中かどうかのチェック
    public boolean isFlgDuringSend(){
        return flgDuringSend;
    }

    //Bluetoothデータ送信処理
    public boolean NBthWritePort(byte[] writeData, int Size, NInt sendDataSize, NDeviceBthData bthData){
        // Size must not exceed writeData.length, or write throws and the call returns false with
        // sendDataSize set to 0.
        OutputStream mOutStream = bthData.getOutStream();
        NDeviceData devData = bthData.getDeviceData();

        try {
            flgDuringSend = true;
            //送信前時間の保存
            bthData.setTimeWriteBefore(System.currentTimeMillis());
            long tmWriteBefore = bthData.getTimeWriteBefore();
            mOutStream.write(writeData, 0, Size);  //送信データ
            mOutStream.flush();
            synchronized (bthData.getSyncWrite()) {
                //送信中に他のスレッドでwriteがあった場合はエラーを返す
                if(tmWriteBefore != bthData.getTimeWriteBefore()){
                    int curSts = devData.getStatus();
                    if(curSts == 255 && !devData.isFlgOnline()){
                        if(sendDataSize != null)
                            sendDataSize.setValue(0);
                        return false;
                    }
                }
            }

            NLog.write("Bluetooth send data size=" + Size, Arrays.copyOfRange(writeData, 0, Size), 5);
        }catch(Exception e){
            NLog.error(e);
            if(sendDataSize != null)
                sendDataSize.setValue(0);
            return false;
        }
        finally{
            // Cleared on every exit, including the early false returns.
            flgDuringSend = false;
        }
        // On success sendDataSize holds the full Size.
        if(sendDataSize != null)
            sendDataSize.setValue(Size);
        return true;
    }

    //Bluetooth同期受信処理
    public int NBthReadPort(InputStream inStream, byte[] readData){
        int nLen = -1;
        try {
            // Blocks until data arrives. It returns the byte count, or -1 at end of stream; any
            // exception is discarded and also gives -1.
            nLen = inStream.read(readData);
        } catch (Exception e) {
        }
        return nLen;
    }

    //常にfalseを返す
    public boolean resetPrinter(){
        return false;
    }

}
