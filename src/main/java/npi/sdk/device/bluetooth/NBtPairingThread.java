/*
 * Pairs with a remote Bluetooth device on its own thread and reports the outcome through the
 * callback. run gets the adapter, converts the address text with NCommon.devideBtAddress, looks up
 * the remote device and calls its createBond method by reflection. Every failure, including
 * createBond returning false, reports -8, and success reports 0.
 */
package npi.sdk.device.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.lang.reflect.Method;

import npi.sdk.NCallback;
import npi.sdk.common.NCommon;
import npi.sdk.common.NLogWriter;

//Bluetoothペアリングスレッドクラス
public class NBtPairingThread extends Thread
{
    private NLogWriter  NLog;
    private NCallback objCallback;
    private String strBtAddr;
    private String strPINCode;
    private BluetoothManager bluetoothManager;

    //Bluetoothペアリング実行スレッドのコンストラクタ
    public NBtPairingThread(Context applicationContext, NLogWriter NLoggerObj, String btAddr, String pinCode, NCallback objCallback){
        // Only the manager is captured here; the adapter is read from it when run starts.
        bluetoothManager = (BluetoothManager) applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        NLog = NLoggerObj;
        strBtAddr = btAddr;
        strPINCode = pinCode;
        this.objCallback = objCallback;
    }

    //スレッド処理
    public void run()
    {
        byte[] byteBtAddr;
        BluetoothAdapter myadapter;
        BluetoothDevice btdevice;

        myadapter = bluetoothManager.getAdapter();
        if(myadapter == null){
            NLog.error("Bluetooth Adapter error BtAddr:" + strBtAddr);
            returnCallBack(-8);
            return;
        }

        //デバイスアドレスの構造体変換
        byteBtAddr = NCommon.devideBtAddress(strBtAddr, NLog);
        // A null result from the conversion stops here with -8, before the adapter is asked for a
        // device.
        if(byteBtAddr == null){
            //構造体変換エラー
            returnCallBack(-8);
            return;
        }

        //ペアリング処理(PINCODEは使用しない)
        try {
            btdevice = myadapter.getRemoteDevice(byteBtAddr);
        }
        catch(Exception e) {
            NLog.error(e);
            NLog.error("Bluetooth device error. BtAddr:" + strBtAddr);
            returnCallBack(-8);
            return;
        }
        Method cancelPairing;
        try {
            cancelPairing = btdevice.getClass().getMethod("createBond");
        }
        catch(Exception e){
            NLog.error(e);
            NLog.error("Bluetooth pairing excception!");
            returnCallBack(-8);
            return;
        }
        Boolean returnValue = false;
        try {
            // invoke returns createBond's boolean result boxed; a false value is treated below as
            // a pairing error.
            returnValue = (Boolean) cancelPairing.invoke(btdevice);
        }
        catch(Exception e){
            NLog.error(e);
            NLog.error("Bluetooth pairing excception!");
            returnCallBack(-8);
            return;
        }
        if(returnValue == false){
            NLog.error("Bluetooth pairing error BtAddr:" + strBtAddr);
            returnCallBack(-8);
        }
        else{
            NLog.func("Bluetooth pairing success. BtAddr:" + strBtAddr);
            returnCallBack(0);
        }
    }

    //ペアリング完了イベントの情報を返却
    private void returnCallBack(int returnCode){
        // With a null callback the result is dropped; otherwise onFinished receives null, 11, the
        // return code and 0.
        if(objCallback != null){
            objCallback.onFinished(null, 11, returnCode, 0);
        }
    }
}
