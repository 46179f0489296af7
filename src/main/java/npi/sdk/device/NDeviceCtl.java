/*
 * Manages printer connections over USB, Bluetooth and Ethernet. It keeps a text file under app
 * storage in which each line maps a PRT### printer name to a type code and a device name. It opens
 * ports through three port objects, each handed this controller. It keeps one NDeviceData per
 * registered printer name in mapDeviceData, which the create*Device methods fill and NClosePort
 * empties. Print data reaches a device's send queue either directly through NWriteQueue or as one
 * job built by startDocument, documentWrite and endDocument, and the status, extended-info and
 * firmware routines read back what NDeviceData holds. A shared UDP socket and its receive thread
 * are started and stopped by udpThreadOperation, and Ethernet enumeration and UDP sends depend on
 * them.
 */
package npi.sdk.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TreeSet;

import npi.sdk.NCallback;
import npi.sdk.common.NCommon;
import npi.sdk.common.NDocumentData;
import npi.sdk.common.NExData;
import npi.sdk.common.NExDataArray;
import npi.sdk.common.NLogWriter;
import npi.sdk.data.NBoolean;
import npi.sdk.data.NInt;
import npi.sdk.data.NLong;
import npi.sdk.data.NShort;
import npi.sdk.data.NString;
import npi.sdk.device.bluetooth.NBthPort;
import npi.sdk.device.bluetooth.NCheckStatusTimer;
import npi.sdk.device.bluetooth.NDeviceBthData;
import npi.sdk.device.ethernet.NDeviceNetData;
import npi.sdk.device.ethernet.NNetPort;
import npi.sdk.device.ethernet.NSendScanPrinterTask;
import npi.sdk.device.ethernet.NUDPRecvThread;
import npi.sdk.device.ethernet.NUDPSocket;
import npi.sdk.device.usb.NDeviceUSBData;
import npi.sdk.device.usb.NUSBPort;
import npi.sdk.device.usb.NUsbBase;
import npi.sdk.image.NImageProcess;

/**
 * デバイスコントロールのinterface層。
 * コンストラクタの中でデバイス種別毎（USB、Bluetooth、Ethernet）のクラス生成
 * USBは NUSBPort
 * BluetoothはNBthPort
 * EthernetはNNetPort
 */
public class NDeviceCtl {

    // -----------------------------------------------
    // valuables
    // -----------------------------------------------

    private NUSBPort usbPort;    //USBポートを開く・読み込む・書き込むクラス
    private NBthPort bthPort;    //Bluetoothポートを開く・読み込む・書き込むクラス
    /**
     * Ethernet port object; udpThreadOperation hands it the shared UDP socket each time that
     * method creates one or closes it.
     */
    private NNetPort netPort;
    // UDPソケット共用
    private NUDPSocket udpSock;
    /**
     * Stays null until the first start request; after a stop the old thread object is kept, and
     * checkThreadEnd decides whether it still counts as running.
     */
    private NUDPRecvThread udpRecvThread;

    /**
     * Exposed through getSendThreadStopSet for other code to fill and read; this class only
     * creates it.
     */
    private HashSet<String> sendThreadStopSet; //送信スレッド終了printerNameセット

    /**
     * Key is the printer name, value the per-device state. The create*Device methods add entries
     * and NClosePort removes them, and nearly every public method begins by looking the name up
     * here.
     */
    private HashMap<String, NDeviceData> mapDeviceData; //デバイス情報管理マップ(printerName, NDeviceData)

    /**
     * Filled by setOpenResult; a name with no entry reads as 100 in getOpenResult, the same value
     * NClosePort stores after a successful close.
     */
    private HashMap<String, Integer> mapOpenStatus; // デバイス毎オープン状態結果マップ(printerName, result)
    /**
     * Filled by createNetDevice from the second colon-separated field of the connection string,
     * and read by getDeviceData to map an address back to a printer's state.
     */
    private HashMap<String, String> mapIPAddrData; //TCP接続時のIP-printerName変換マップ(IPアドレス, printerName)

    // 接続排他制御用
    private Object objConnLock;

    private Context mContext; //コンテキスト

    /**
     * Created before usbPort in the constructor because the USB port object is built with it;
     * NEnumPorts also asks it for the list of USB device keys.
     */
    private NUsbBase usbBase; //USB OS依存EndPoint保持クラス

    //NPIログとサービスログ兼用用クラス
    private NLogWriter NLog;

    // リトライ関係
    private NBoolean flgSendRetry; //Bluetoothリトライ有無
    private NBoolean flgFirstSecure; //Bluetoothセキュア・接続

    /**
     * Stays null until setCallback is called; NBthParingPort passes whatever is set at that moment
     * to the Bluetooth pairing call.
     */
    private NCallback mCallback;    // コールバック

    //USB接続結果
    private HashMap<String, Integer> mapUSBState; //USB接続結果のマップ

    public Context getmContext() {
        return mContext;
    }

    /**
     * Builds all three port objects and the empty maps but opens nothing. The UDP socket and
     * receive thread stay null until udpThreadOperation(1) is called, so Ethernet enumeration and
     * UDP sends wait on that call. The NBoolean arguments are kept by reference, so a value the
     * caller later sets on them is seen here.
     */
    public NDeviceCtl(Context context, NBoolean firstSecure, NLogWriter nLog, NBoolean _flgSendRetry) {

        mContext = context;
        NLog = nLog;
        flgFirstSecure = firstSecure;

        NLog.func("NDeviceCtl loading...");

        usbBase = new NUsbBase(context, NLog); //USB OS依存クラス

        udpSock = null; //UDPソケット(共用)
        udpRecvThread = null; //UDP受信スレッド

        // スレッド停止設定
        sendThreadStopSet = new HashSet<String>();

        mapOpenStatus = new HashMap<String, Integer>();
        mapDeviceData = new HashMap<String, NDeviceData>();

        // ----------------------------------------------
        // ↓一連のクラスオブジェクト生成
        // ----------------------------------------------
        // USB初期化
        usbPort = new NUSBPort(mContext, NLog, usbBase);
        // BTH初期化
        bthPort = new NBthPort(flgFirstSecure, NLog);

        // ネット初期化
        netPort = new NNetPort(NLog);

        mapIPAddrData = new HashMap<String, String>();

        // スレッドロック
        objConnLock = new Object();

        // Handed to each NDeviceData whenever a create*Device method runs, so every device built
        // afterwards gets this same object.
        flgSendRetry = _flgSendRetry;

        // USB接続結果マップ
        mapUSBState = new HashMap();
    }

    /**
     * Closes every registered port when the object is garbage collected. The runtime chooses when
     * that happens, so only a direct NClosePorts call closes ports at a known point.
     */
    @Override
    protected void finalize() {
        NClosePorts();
        NLog.func("NDeviceCtl end...");
    }

    /**
     * Bluetooth送信リトライ設定
     *
     * @param _flgSendRetry リトライフラグ
     */
    public void setFlgSendRetry(NBoolean _flgSendRetry) {
        // Replacing the reference affects only create*Device calls made afterwards; devices
        // already set up keep the object they were given.
        flgSendRetry = _flgSendRetry;
    }

    /**
     * True only when the shared socket exists and the receive thread object exists and has not
     * ended; setUDPQueue refuses to send, with -112, whenever this is false.
     */
    public boolean udpThreadStartCheck() {
        boolean blRet = false;

        if (udpSock != null && udpRecvThread != null && udpRecvThread.checkThreadEnd() == false) {
            blRet = true; // 既にUDPスレッドは起動中
        }

        return blRet;
    }

    /**
     * UDP受信スレッド操作
     *
     * @param operation 0：停止、1：起動
     * @return 結果
     */
    public int udpThreadOperation(int operation) {

        // Return codes: 0 success, -111 start while already running, -112 stop while not running,
        // -113 the thread did not stop, -91 unknown operation.
        int nRet = 0;
        switch (operation) {

            case 0: // 停止
                if (udpRecvThread != null && udpRecvThread.checkThreadEnd() == false) {
                    if (udpRecvThread.stopThread() == false) {
                        nRet = -113;
                    } else {

                        // The socket is closed and netPort's reference cleared only after
                        // stopThread succeeded; when it fails, the socket is left untouched
                        // together with the thread using it.
                        if (udpSock != null) {
                            udpSock.close();
                            udpSock = null;
                            netPort.setUDPSock(udpSock);
                        }
                    }
                } else {
                    // UDPスレッドは起動していない
                    nRet = -112;
                }
                break;
            case 1: // 起動

                // A socket is created only when none exists, so a socket left from an ended thread
                // is handed to the new thread.
                if (udpSock == null) {
                    udpSock = new NUDPSocket(this, NLog);
                    netPort.setUDPSock(udpSock);
                }

                // With a live thread the call returns -111 and starts nothing; the step above only
                // made a socket if there was none.
                if (udpRecvThread != null && udpRecvThread.checkThreadEnd() == false) {
                    // 既にUDPスレッドは起動中
                    nRet = -111;
                } else {

                    // A fresh thread object is made on each start because a Java Thread cannot be
                    // started twice; the ended one is simply replaced.
                    udpRecvThread = new NUDPRecvThread(NLog, udpSock);

                    udpRecvThread.start();
                }

                break;
            default:
                nRet = -91;
        }

        return nRet;
    }

    // USB接続結果をセット
    public void setUSBState(String deviceName, int intResult) {

        // Keeps one result per device name, always the most recent one passed in.
        if (mapUSBState.containsKey(deviceName)) {
            mapUSBState.remove(deviceName);
        }
        mapUSBState.put(deviceName, new Integer(intResult));
    }

    /**
     * Counts the same Ethernet set that NEnumPorts reads and clears, so only entries added since
     * the last successful enumeration or removeEthernetData are counted; the UDP socket must
     * exist.
     */
    public int getEthernetCount() {
        return udpSock.getEthernetDeviceSet().size();
    }

    public void removeEthernetData() {
        udpSock.getEthernetDeviceSet().clear();
    }

    /**
     * 端末列挙
     * <p>
     * USB、Bluetooth、Ethernetの端末を列挙し、プリンター名の一覧を返す
     *
     * @param deviceName
     * @return
     */
    public int NEnumPorts(NString deviceName) {

        // Collects USB, Bluetooth and Ethernet device keys into one map, tagged with type codes 1,
        // 2 and 4, the codes NOpenPort switches on. setPrinterInfoFile then assigns names and
        // returns the list. Keys are device names, so a key found on two transports keeps only the
        // type added last, with Ethernet over Bluetooth over USB.
        int intRet = 0;

        // 検出デバイス一覧
        HashMap<String, NDeviceInfo> mapDlist = new HashMap<String, NDeviceInfo>();

        NDeviceInfo deviceInfo;


        // USB
        ArrayList<String> keylist = usbBase.getDeviceKeyArray();

        if (keylist != null) {
            for (String strDeviceKey : keylist) {
                deviceInfo = new NDeviceInfo();
                deviceInfo.setDeviceType(1);
                deviceInfo.setDeviceName(strDeviceKey);
                mapDlist.put(strDeviceKey, deviceInfo);
            }
        }

        //Bluetooth
        keylist = NBthPort.getDeviceKeyArray(mContext);

        if (keylist != null) {

            for (String strDeviceKey : keylist) {
                deviceInfo = new NDeviceInfo();
                deviceInfo.setDeviceType(2);
                deviceInfo.setDeviceName(strDeviceKey);
                mapDlist.put(strDeviceKey, deviceInfo);
            }
        }


        // Ethernet
        HashSet<String> ethernet_set = null;
        // Ethernet devices are listed only while the shared UDP socket exists, that is after
        // udpThreadOperation(1); otherwise this section is skipped without error.
        if (udpSock != null) {
            ethernet_set = udpSock.getEthernetDeviceSet();

            if (ethernet_set != null) {
                for (String strDeviceKey : ethernet_set) {
                    deviceInfo = new NDeviceInfo();
                    deviceInfo.setDeviceType(4);
                    deviceInfo.setDeviceName(strDeviceKey);
                    mapDlist.put(strDeviceKey, deviceInfo);
                }
            }
        }

        // On a file error the method returns before the Ethernet set is cleared, so the same
        // discovered devices are offered again on the next call.
        intRet = setPrinterInfoFile(mapDlist, deviceName);

        if (intRet != 0) {
            return intRet;
        }

        // Clearing only after a successful save means the next enumeration lists only Ethernet
        // devices reported afterwards, while devices already saved keep their lines and names in
        // the file.
        if (ethernet_set != null) {
            ethernet_set.clear();
        }

        // The list holds every name in the info file, not only the devices found now, so -21 comes
        // back only when the file ends up with no entries at all.
        if (deviceName.getValue() == null || deviceName.getValue().equals("")) {
            intRet = -21;
            NLog.error("NEnumPrinters error [Printer does not exist]");
        }

        return intRet;
    }

    /**
     * プリンター情報ファイル書き込み
     *
     * @param mapDeviceName
     * @param deviceNameList
     * @return
     */
    private int setPrinterInfoFile(HashMap<String, NDeviceInfo> mapDeviceName, NString deviceNameList) {

        // Reads the info file into a map keyed by device name and gives each detected device not
        // yet in the file the next free PRT### name. It then rewrites the whole file, sorted, and
        // returns all printer names comma-joined in deviceNameList. Example: a file holding
        // PRT001,1,usbA with usbA and btB detected is rewritten as PRT001,1,usbA and PRT002,2,btB,
        // and PRT001,PRT002 is returned. Codes: -130 file not creatable, -137 read failure, -133
        // no free name, -132 write failure.
        String strPath;
        File file;
        int intRet = 0;
        String[] arrStr = new String[3];


        String strFileLine;
        HashMap<String, NDeviceInfo> mapSaveData = new HashMap<String, NDeviceInfo>();
        TreeSet<String> printerNameSet = new TreeSet<String>();
        int intDeviceType;
        String strPrinterName;
        String strDeviceName;
        String strNewPrinterName;
        NDeviceInfo deviceInfo;


        // -----------------------------------
        // プリンター情報ファイルを読み込み
        // -----------------------------------
        strPath = NCommon.getStoragePath(mContext);
        strPath += "/npi/NPrinterInf.inf";

        file = new File(strPath);
        // A missing file is created empty, so on first use no lines are read and every detected
        // device gets a fresh name.
        if (file.exists() == false) {
            //ファイル無し
            File dir = new File(file.getParent());

            if (dir.exists() == false) {
                //ディレクトリ無し→作成
                dir.mkdirs();
            }

            try {
                //ファイル作成
                file.createNewFile();
            } catch (Exception e) {
                return -130;
            }

        }


        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(strPath));

            while ((strFileLine = br.readLine()) != null) {
                try {
                    // Splits at the first two commas only, so the third field takes the rest of
                    // the line and a device name may itself contain commas. A line with fewer than
                    // two commas makes substring throw on index -1 and is skipped, which also
                    // drops it from the rewritten file.
                    int pos1 = strFileLine.indexOf(",", 0);
                    int pos2 = strFileLine.indexOf(",", pos1 + 1);
                    arrStr[0] = strFileLine.substring(0, pos1);
                    arrStr[1] = strFileLine.substring(pos1 + 1, pos2);
                    arrStr[2] = strFileLine.substring(pos2 + 1);
                } catch (Exception go) {
                    // 形式不正の行は読み飛ばす
                    continue;
                }
                strPrinterName = arrStr[0];

                try {
                    intDeviceType = Integer.parseInt(arrStr[1]);
                } catch (NumberFormatException go) {
                    NLog.write("setPrinterInfoFile NumberFormatException:" + arrStr[1], 2);
                    continue;
                }

                strDeviceName = arrStr[2];
                deviceInfo = new NDeviceInfo();
                deviceInfo.setPrinterName(strPrinterName);
                deviceInfo.setDeviceType(intDeviceType);
                deviceInfo.setDeviceName(strDeviceName);

                // If two lines name the same device, the later line wins in mapSaveData. Both
                // printer names stay in printerNameSet, though, so the earlier name is still
                // reported and still blocks reuse, while its line is dropped on rewrite.
                printerNameSet.add(strPrinterName);
                mapSaveData.put(strDeviceName, deviceInfo); //保持用更新
            }//ループ

        } catch (Exception go) {
            // Returning here leaves deviceNameList unchanged and the file as it was, since nothing
            // has been written yet.
            return -137;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
            }
        }//--try

        // -------------------------------------------------------------------------------
        // プリンター情報ファイルを更新
        // 1)未登録のデバイスには新しいプリンター名(PRT???)を割り当てる
        // 2)一度PRT???を割り当てたデバイスはファイルを手動で変更しない限り変わらない
        // -------------------------------------------------------------------------------
        for (String strKey : mapDeviceName.keySet()) {
            // A device already in the file keeps its saved name and type even if it is now
            // detected on another transport; only unknown device names get a new entry.
            if (mapSaveData.containsKey(strKey) == false) {
                //新規プリンター追加
                strNewPrinterName = getNewPrinterName(printerNameSet);
                // A null name means PRT001 to PRT999 are all taken. The method stops here and
                // writes nothing, not even the devices named earlier in this loop.
                if (strNewPrinterName == null) {
                    return -133;
                }
                deviceInfo = mapDeviceName.get(strKey);

                deviceInfo.setPrinterName(strNewPrinterName);

                mapSaveData.put(strKey, deviceInfo);
            }
        }

        // -----------------------------------
        // プリンター情報ファイルに保存
        // -----------------------------------
        TreeSet<String> tSet = new TreeSet<String>();

        PrintWriter pw = null;
        try {
            // Opening the stream truncates the file, so every entry to keep must already be in
            // mapSaveData at this point.
            pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(strPath), "UTF-8"));

            for (String strKeyName : mapSaveData.keySet()) {
                //NPrinterInf.infの保存用

                deviceInfo = mapSaveData.get(strKeyName);
                // Each line has the form printerName,type,deviceName, the format every reader in
                // this class parses. The TreeSet sorts whole lines, which orders them by printer
                // name first.
                strFileLine = deviceInfo.getPrinterName() + "," + Integer.toString(deviceInfo.getDeviceType()) + "," + deviceInfo.getDeviceName();

                tSet.add(strFileLine);
            }

            // NPrinterInf.infの保存
            for (String strSaveTxt : tSet) {
                pw.println(strSaveTxt);
            }

        } catch (Exception go) {
            NLog.error(go);
            intRet = -132;
            if (pw != null) {
                pw.close();
            }
            return intRet;
        } finally {
            if (pw != null) {
                pw.close();
            }
        }

        // printerNameSet is a TreeSet, so the names come out sorted; the list includes names read
        // from the file whose devices are not connected now.
        StringBuilder sb = new StringBuilder();
        for (String strAdd : printerNameSet) {
            if (sb.toString().equals("") == false) {
                sb.append(",");
            }
            sb.append(strAdd);
        }

        deviceNameList.setValue(sb.toString());


        return intRet;
    }

    /**
     * 新規プリンター名を取得
     *
     * @param printerNameSet
     * @return プリンター名(PRT001-999)
     */
    private String getNewPrinterName(TreeSet<String> printerNameSet) {
        // Tries PRT001 upward and returns the first name not in the set, adding it so a later call
        // in the same loop skips it. With {PRT001, PRT003}, the first call gives PRT002 and the
        // second gives PRT004. Returns null once all 999 names up to PRT999 are taken.
        String strNewName;
        String strBasePrinterName = "PRT";
        int intCount = 1;

        do {
            strNewName = String.format("%s%03d", strBasePrinterName, intCount);   //PRT***

            if (printerNameSet.contains(strNewName) == false) {
                //この名前はまだ使われていない
                break;
            } else {
                // Resetting to null here makes the result null when the loop runs past 999 without
                // a break.
                strNewName = null; //ループ続行
            }

            intCount++;
        } while (intCount <= 999);


        if (strNewName != null) {
            printerNameSet.add(strNewName);
        }


        return strNewName;
    }

    /**
     * プリンター削除
     * <p>
     * プリンター情報ファイルから指定プリンターを削除する（未指定時はファイルを削除）
     *
     * @param deviceName プリンター名
     * @return
     */
    public int NDeletePort(String deviceName) {

        // Removes the line whose printer name equals deviceName and rewrites the rest, or deletes
        // the whole file when deviceName is null or empty. Codes: -131 file missing, not a regular
        // file or empty; -138 delete failed; -137 read failure; -139 name not found; -132 write
        // failure. Entries in mapDeviceData are not touched, so an open port stays usable.
        int intRet = 0;

        PrintWriter pw = null;
        BufferedReader br = null;

        String strPath;
        File file;


        String strReadLine;
        ArrayList<String> list;
        strPath = NCommon.getStoragePath(mContext);
        strPath += "/npi/NPrinterInf.inf";

        file = new File(strPath);
        if (file.exists() == false) {
            //ファイルオープンエラー(ファイル無し)
            return -131;
        }
        if (file.isFile() == false) {
            //ファイルオープンエラー(ファイル無し)
            return -131;
        }
        // An empty file counts as missing, so even a request to delete everything returns -131
        // instead of deleting it.
        if (file.length() == 0) {
            //空ファイル(ファイル無しと同じ)
            return -131;
        }

        // ---------------------------------------
        // プリンタ名が指定されていたら指定プリンタ削除
        // プリンタ名が指定されていない時は全プリンタ削除
        // ---------------------------------------
        if (deviceName == null || deviceName.equals("")) {
            // printerNameの指定は無し ⇒ プリンタ情報ファイル削除

            // ファイル削除
            if (new File(strPath).delete() == false) {
                intRet = -138;
            }

            return intRet;
        }

        boolean blFind = false;
        list = new ArrayList<String>();

        try {
            br = new BufferedReader(new FileReader(strPath));

            while ((strReadLine = br.readLine()) != null) {
                // A line without a comma makes substring throw, and the whole call then ends with
                // -137, whereas the other file readers here skip such lines.
                if (strReadLine.substring(0, strReadLine.indexOf(",", 0)).equals(deviceName)) {
                    //指定プリンタの場合は消す
                    blFind = true;
                    continue;
                }
                list.add(strReadLine);
            }

        } catch (Exception e) {
            NLog.error(e);
            return -137;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
            }
        }

        // Checked before blFind: when every line was the named printer, the file is deleted
        // instead of being rewritten empty. With the single line PRT001,1,usbA and deviceName
        // PRT001, the list ends up empty and the file is removed with result 0.
        if (list.size() == 0) {
            // 全てのプリンタ設定を削除したので プリンタ情報ファイルも削除
            if (new File(strPath).delete()) {
                return 0;
            } else {
                return -138;

            }
        }

        //見つからない時は処理しない
        if (blFind == false) {
            // The file is left exactly as it was when the name is absent.
            return -139;
        }


        //プリンタ情報ファイル更新
        try
        {
            // The other lines are written back in their original order with unchanged text.
            pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(strPath), "UTF-8"));

            for (String strNewName : list) {
                pw.println(strNewName);
            }

        } catch (Exception e)
        {
            NLog.error(e);
            intRet = -132;
        } finally
        {
            try {
                if (pw != null) {
                    pw.close();
                }
            } catch (Exception e) {
            }
        }


        return intRet;
    }

    /**
     * プリンタ名変更
     * <p>
     * NPrinterInf.infに保存されたプリンタ名を変更
     *
     * @param oldName
     * @param newName
     * @return
     */
    public int NRenamePort(String oldName, String newName) {

        // Reads every well-formed line into a map keyed by printer name, then rewrites the file
        // with only the first field of oldName's line replaced. Codes: -131 no file, -137 read
        // failure, -134 oldName absent, -135 newName already used, -132 write failure. Renaming a
        // printer to its own name returns -135 because newName is then present.
        int intRet = 0;


        String strPath;
        File file;
        String[] arrStr = new String[3];

        PrintWriter pw = null;
        BufferedReader br = null;

        String strIniLine;
        LinkedHashMap<String, String> map;
        strPath = NCommon.getStoragePath(mContext);
        strPath += "/npi/NPrinterInf.inf";

        file = new File(strPath);
        if (file.exists() == false) {
            //ファイルオープンエラー(ファイル無し)
            return -131;
        }

        // ファイルを読み込み、プリンタ情報に分割
        map = new LinkedHashMap<String, String>();
        try {
            br = new BufferedReader(new FileReader(strPath));

            while ((strIniLine = br.readLine()) != null) {

                try {
                    int pos1 = strIniLine.indexOf(",", 0);
                    int pos2 = strIniLine.indexOf(",", pos1 + 1);
                    arrStr[0] = strIniLine.substring(0, pos1);
                    arrStr[1] = strIniLine.substring(pos1 + 1, pos2);
                    arrStr[2] = strIniLine.substring(pos2 + 1);
                } catch (Exception go) {
                    // 形式不正の行は読み飛ばす
                    continue;
                }

                // LinkedHashMap keeps file order on rewrite. A repeated printer name keeps its
                // first position but takes the later line's text, so the duplicate line
                // disappears. Malformed lines are never stored and so vanish from the file.
                map.put(arrStr[0], strIniLine);
            }
        } catch (Exception e) {
            NLog.error(e);
            return -137;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }

            } catch (Exception e) {
            }
        }


        // Both checks run before the file is reopened for writing, so a rejected rename leaves the
        // file as it was.
        if (map.containsKey(oldName) == false)
            return -134;
        if (map.containsKey(newName)) {
            //変更先の名前が既に存在する
            return -135;
        }

        // ---------------------------------
        // プリンタ名を変更
        // ---------------------------------
        try
        {
            pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(strPath), "UTF-8"));

            String strVal;
            for (String strKey : map.keySet()) {
                strVal = map.get(strKey);
                if (oldName.equals(strKey)) {
                    //変更なら置き換える
                    int pos1 = strVal.indexOf(",", 0);
                    int pos2 = strVal.indexOf(",", pos1 + 1);
                    arrStr[0] = strVal.substring(0, pos1);
                    arrStr[1] = strVal.substring(pos1 + 1, pos2);
                    arrStr[2] = strVal.substring(pos2 + 1);
                    // Type and device name stay as read; only the name changes, so PRT002,2,btB
                    // renamed to Front becomes Front,2,btB.
                    strVal = newName + "," + arrStr[1] + "," + arrStr[2];
                }

                pw.println(strVal);
            }
        } catch (Exception go) {
            NLog.error(go);
            intRet = -132;
        } finally {
            try {
                if (pw != null) {
                    pw.close();
                }
            } catch (Exception e) {
            }
        }

        return intRet;
    }


    /**
     * USBデバイスオブジェクトを作成
     *
     * @param deviceName           デバイス名
     * @param strDevice            デバイス固有情報
     * @param mUsbInterface        使用するインターフェース
     * @param mUsbDeviceConnection 使用するDeviceConnection
     * @param mUsbEpIn             INエンドポイント
     * @param mUsbEpOut            OUTエンドポイント
     */
    public void createUSBDevice(String deviceName, String strDevice

            , UsbInterface mUsbInterface, UsbDeviceConnection mUsbDeviceConnection,
                                UsbEndpoint mUsbEpIn, UsbEndpoint mUsbEpOut) {

        // Registers or refreshes USB state for deviceName. An existing NDeviceData is reused and
        // retagged as type 1. If it has no USB data yet, that data is built and its thread
        // started; if it has, the data is closed and rebound to the new interface, connection and
        // endpoints without a new thread. Either way the device ends marked open with its retry
        // state cleared, which NWriteQueue requires before it queues anything.
        NDeviceData deviceData;
        NDeviceUSBData usbData;

        // USBデバイスのsetting
        // 既にオープンしていたら情報をそのまま使う
        if (mapDeviceData.containsKey(deviceName) == true) {
            deviceData = mapDeviceData.get(deviceName);
        } else {
            deviceData = new NDeviceData(NLog, this);
        }

        deviceData.setStrPrinterName(deviceName);
        deviceData.setNumType(1);
        deviceData.setFlgSendRetry(flgSendRetry);

        usbData = deviceData.getUSBData();
        // The thread is started only in this branch, on first creation, so later reconnects reuse
        // the thread started earlier together with the new endpoints.
        if (usbData == null) {
            // 新規
            usbData = new NDeviceUSBData(deviceData, usbPort);
            usbData.setIntf(mUsbInterface);
            usbData.setmConnection(mUsbDeviceConnection);
            usbData.setmEndPointIn(mUsbEpIn);
            usbData.setmEndPointOut(mUsbEpOut);

            usbData.setStrPrtName(deviceName);
            usbData.setStrDevice(strDevice);

            deviceData.setUSBData(usbData);
            // The map entry is added only in this branch; existing USB data can only come from an
            // NDeviceData that is already in the map.
            mapDeviceData.put(deviceName, deviceData);

            usbData.startThread();
        } else {
            // 既に作成済み
            // クローズ
            usbData.close();

            // オープン・設定
            usbData.setIntf(mUsbInterface);
            usbData.setmConnection(mUsbDeviceConnection);
            usbData.setmEndPointIn(mUsbEpIn);
            usbData.setmEndPointOut(mUsbEpOut);

        }

        // オプションフラグ設定
        deviceData.setFlgOpen(true);
        // A zero retry start time and a false retry flag let NWriteQueue accept data for this
        // printer again.
        deviceData.setRetryStartTime(0);
        deviceData.setFlgRetry(false);


        return;
    }

    /**
     * Bluetoothデバイスオブジェクトを作成
     *
     * @param deviceName    デバイス名
     * @param pairDeviceKey デバイス固有情報
     * @param serialAddr
     * @param mybtDevice
     * @param mSocket
     * @return 結果
     */
    public int createBthDevice(String deviceName, String pairDeviceKey, String serialAddr, BluetoothDevice mybtDevice, BluetoothSocket mSocket) {

        // Bluetooth counterpart of createUSBDevice, returning 0 or -2; the stored device string is
        // pairDeviceKey/serialAddr. If a new device's socket streams cannot be read, -2 comes back
        // before the entry is put in mapDeviceData, so the printer stays unregistered. For an
        // existing device the old data has already been closed when -2 is returned.
        NDeviceData deviceData;
        NDeviceBthData bthData;

        // Bluetoothデバイスのsetting
        // 既にオープンしていたら情報をそのまま使う
        if (mapDeviceData.containsKey(deviceName) == true) {
            deviceData = mapDeviceData.get(deviceName);
        } else {
            deviceData = new NDeviceData(NLog, this);
        }

        deviceData.setStrPrinterName(deviceName);
        deviceData.setNumType(2);
        deviceData.setFlgSendRetry(flgSendRetry);

        bthData = deviceData.getBthData();

        if (bthData == null) {
            bthData = new NDeviceBthData(deviceData, bthPort);

            bthData.setStrPrtName(deviceName);
            bthData.setStrDevice(pairDeviceKey + "/" + serialAddr);
            bthData.setSerialAddr(serialAddr);
            bthData.setPairDeviceName(pairDeviceKey);

            bthData.setDevice(mybtDevice);
            bthData.setSocket(mSocket);
            try {
                bthData.setInStream(mSocket.getInputStream());
                bthData.setOutStream(mSocket.getOutputStream());
            } catch (Exception e) {
                NLog.error(e);
                return -2;
            }

            deviceData.setBthData(bthData);
            mapDeviceData.put(deviceName, deviceData);

            bthData.startThread();
        } else {
            // 既に作成済み
            // クローズ
            bthData.close();

            // オープン
            try {
                bthData.setInStream(mSocket.getInputStream());
                bthData.setOutStream(mSocket.getOutputStream());
            } catch (Exception e) {
                NLog.error(e);
                return -2;
            }

            // The socket is replaced only after both streams were obtained, so on -2 the data
            // object still refers to the old socket.
            bthData.setSocket(mSocket);
        }

        // オプションフラグ設定
        deviceData.setFlgOpen(true);
        deviceData.setRetryStartTime(0);
        deviceData.setFlgRetry(false);


        // Every successful call creates a new Timer that runs NCheckStatusTimer for this device
        // after one second and then every second.
        Timer timer = new Timer();
        timer.schedule(new NCheckStatusTimer(bthPort, bthData), 1 * 1000, 1 * 1000); // statusチェック


        return 0;

    }

    /**
     * Ethernet counterpart, type 4, with no return value. Besides the device state, it records an
     * address-to-name entry from the second colon-separated field of ipADDRAndPort; for a string
     * A:B:C the key is B. A string without a colon makes the index lookup throw, which is only
     * logged, so the device is registered without an address entry.
     */
    public void createNetDevice(String deviceName, String ipADDRAndPort, Socket mSocket, InputStream mInputStream, OutputStream mOutputStream) {

        NDeviceData deviceData;
        NDeviceNetData netData;

        // Ethernetデバイスのsetting
        // 既にオープンしていたら情報をそのまま使う
        if (mapDeviceData.containsKey(deviceName) == true) {
            deviceData = mapDeviceData.get(deviceName);
        } else {
            deviceData = new NDeviceData(NLog, this);
        }

        deviceData.setStrPrinterName(deviceName);
        deviceData.setNumType(4);
        deviceData.setFlgSendRetry(flgSendRetry);

        // IPアドレス解析
        try {
            String[] ipAdrAndPort = ipADDRAndPort.split(":");
            String addr = ipAdrAndPort[1];
            mapIPAddrData.put(addr, deviceName);
        } catch (Exception e) {
            NLog.error(e);
        }


        // As with USB, the thread starts only for newly built data; a reconnect closes the old
        // data and installs the new socket and streams.
        netData = deviceData.getNetData();

        if (netData == null) {
            netData = new NDeviceNetData(deviceData, netPort);
            netData.setOutStream(mOutputStream);
            netData.setInStream(mInputStream);
            netData.setSocket(mSocket);

            netData.setStrPrtName(deviceName);
            netData.setStrDevice(ipADDRAndPort);

            deviceData.setNetData(netData);
            mapDeviceData.put(deviceName, deviceData);

            netData.startThread();
        } else {
            // 既に作成済み
            // クローズ
            netData.close();

            // オープン・設定
            netData.setOutStream(mOutputStream);
            netData.setInStream(mInputStream);
            netData.setSocket(mSocket);
        }

        // オプションフラグ設定
        deviceData.setFlgOpen(true);
        deviceData.setRetryStartTime(0);
        deviceData.setFlgRetry(false);

    }

    public HashMap<String, String> getMapIPAddrdata() {
        return mapIPAddrData;
    }

    /**
     * Two lookups, address to printer name and then name to state; returns null when either step
     * finds nothing, for instance when a name is mapped by address but no longer registered.
     */
    public NDeviceData getDeviceData(String ipAddr) {
        String printerName;
        if (mapIPAddrData.containsKey(ipAddr) == false) return null;

        printerName = mapIPAddrData.get(ipAddr);
        if (mapDeviceData.containsKey(printerName) == false) return null;

        return mapDeviceData.get(printerName);
    }

    public NDeviceData getPrinterData(String printerName) {
        return mapDeviceData.get(printerName);
    }

    /**
     * ポートをオープン（指定名）
     *
     * @param printerName プリンター名（PRT*.**）
     * @return 結果
     */
    public int NOpenPort(String printerName) {

        // Looks the name up in the info file, splits the returned type,deviceName at the first
        // comma, and under objConnLock dispatches to the port for that type. Returns 10 when the
        // printer is already open and -150 for type 3 or an unknown type. Unparsable lookup output
        // gives -137, and errors from NGetPortInf are passed on. Example: info 4,xyz opens
        // Ethernet device xyz.
        int intDeviceType;
        String strDeviceName;

        NString prtInf = new NString();

        int intRet = 0;
        NDeviceData deviceData;

        intRet = NGetPortInf(printerName, prtInf);
        if (intRet != 0) {
            return intRet;
        }
        try {
            String[] arrStr = new String[2];

            // プリンタ名からデバイス名を取得
            int pos1 = prtInf.getValue().indexOf(",", 0);
            // Only the first comma separates type from device name, so a device name containing
            // commas stays whole.
            arrStr[0] = prtInf.getValue().substring(0, pos1);
            arrStr[1] = prtInf.getValue().substring(pos1 + 1);

            // A non-numeric type throws NumberFormatException and ends as -137 through the catch
            // below.
            intDeviceType = Integer.parseInt(arrStr[0]);
            strDeviceName = arrStr[1];

            // すでにオープンしている
            synchronized (objConnLock) {
                // The already-open test and the open run inside one lock, so two NOpenPort calls
                // for the same name cannot both pass the test.
                deviceData = mapDeviceData.get(printerName);
                if (deviceData != null && deviceData.isFlgOpen() == true)
                {
                    // すでにオープンしているのにオープンしようとしている
                    return 10;
                } else {
                    //プリンタの種類別にオープン処理を割り振る
                    switch (intDeviceType) {
                        case 1: //USB-1
                            intRet = usbPort.NUSBOpenPort(this, printerName, strDeviceName);
                            break;

                        case 2: //Bluetooth-2
                            intRet = bthPort.NBthOpenPort(this, printerName, strDeviceName, flgSendRetry.getValue());
                            break;

                        case 3: // [COMは対応していない]
                            NLog.warn("Serial is not supported by Android");
                            intRet = -150;
                            break;

                        case 4: //Ethernet-4
                            intRet = netPort.NNetOpenPort(this, printerName, strDeviceName, false);
                            break;

                        default:
                            NLog.error("Illegal printer type:" + intDeviceType);
                            intRet = -150;
                            break;
                    }
                }
            }
        } catch (Exception e) {
            NLog.error(e);
            return -137;
        }

        // 未対応デバイス・-112以外のエラーは-2とする
        if (intRet != -150
                && intRet != -112) {
            // Every port result other than 0, -150 and -112 is folded into -2. The return of 10
            // inside the lock leaves the method earlier and never reaches this mapping.
            if (intRet != 0) {
                intRet = -2;
            }
        }

        return intRet;
    }

    /**
     * Closes through the port for the stored type and, only if that succeeds, removes the entry
     * and records 100 as the open result. Codes: -22 unknown name, -21 connection check failed,
     * -16 unknown type, -6 close failed. In every error case the entry stays in mapDeviceData.
     */
    public int NClosePort(String printerName) {

        NDeviceData deviceData = mapDeviceData.get(printerName);

        int intRet = 0;

        if (deviceData == null) {
            intRet = -22;
            return intRet;
        }

        if (deviceData.checkConnect() == false) {
            //接続チェックエラー
            intRet = -21;
            return intRet;
        }

        boolean blPortClose = true;
        switch (deviceData.getNumType()) {
            case 1:  //USB-1
                blPortClose = usbPort.NUSBClosePort(deviceData, true);
                break;

            case 2:  //Bluetooth-2
                blPortClose = bthPort.NBthClosePort(deviceData, true);
                break;

            case 4: //Ethernet-4
                blPortClose = netPort.NNetClosePort(deviceData, true);
                break;

            default:
                NLog.error("Printer type error:" + deviceData.getNumType(), printerName);
                return -16;
        } //-- switch

        if (blPortClose == false) {
            // クローズ時エラー
            return -6;
        }

        // Removal happens only after the port reported a successful close, so after a failure the
        // device can still be found for another attempt.
        mapDeviceData.remove(printerName);
        setOpenResult(printerName, 100);
        return 0;
    }

    public void NClosePorts() {

        String strPrinterNames;

        // NClosePortでマップから削除されるため、キーのコピーで走査する
        Iterator<String> it = new ArrayList<String>(mapDeviceData.keySet()).iterator();
        // Loops over a copy of the keys because NClosePort removes entries while it runs.
        // Single-close errors are ignored, so names whose close failed stay registered.
        while (it.hasNext()) {
            strPrinterNames = it.next();
            NClosePort(strPrinterNames);
        }
    }

    /**
     * Tests only the stored type code 2; whether the connection is still up is not checked.
     */
    public boolean checkBluetooth(String printerName) {
        NDeviceData deviceData = mapDeviceData.get(printerName);

        if (deviceData == null) {
            return false;
        }
        if (deviceData.getNumType() != 2) {
            return false;
        }

        return true;
    }

    /**
     * タイプチェック
     * <p>
     * deviceData作成の後じゃないとmapDeviceDataにputした状態にならないのでOpenPort時は使用しない
     *
     * @param printerName
     * @return
     */
    public int checkConnectType(String printerName) {

        // Returns the stored type code (1, 2 or 4 as set by the create methods) or -22 / -21, so
        // callers tell a type from an error by its sign; -1 is only the initial value.
        int inRetType = -1;

        NDeviceData deviceData = mapDeviceData.get(printerName);

        if (deviceData == null) {
            //プリンタ接続エラー
            return -22;
        }

        if (deviceData.checkConnect() == false) {
            //接続チェックエラー
            return -21;
        }

        inRetType = deviceData.getNumType();

        return inRetType;
    }

    /**
     * 送信キューへ登録
     *
     * @param deviceName
     * @param DataBuffer
     * @param DataSize
     * @param nWriteSize
     * @param jobID
     * @return
     */
    public int NWriteQueue(String deviceName, byte[] DataBuffer, int DataSize, NInt nWriteSize, int jobID) {

        // Queues one buffer under the given job ID. It returns 0 even when nothing is queued
        // because the port is not open, the device is in retry or there is no send queue. In those
        // cases nWriteSize keeps the value the caller gave it, so the written size is what shows
        // success.
        int intRet = 0;
        NDeviceData deviceData = mapDeviceData.get(deviceName);

        if (deviceData == null) {
            return -22;
        } else if (deviceData.checkConnect() == false) {
            return -21;
        }

        // A port marked open but in retry gets neither the data queued nor an error code.
        if (deviceData.isFlgOpen() == true) {
            // 指定printerNameは 既にオープンされている
            if (deviceData.isFlgRetry() == false) {
                // 登録
                queueRegistration(deviceData, DataBuffer, DataSize, nWriteSize, jobID);
            }
        }
        return intRet;
    }

    /**
     * Same as the five-argument form but without the connection check, and the job ID comes from
     * getJobID on the device data, the call startDocument uses to issue an ID.
     */
    public int NWriteQueue(String deviceName, byte[] DataBuffer, int DataSize, NInt nWriteSize) {

        int intRet = 0;
        NDeviceData deviceData = mapDeviceData.get(deviceName);

        if (deviceData == null) {
            // 指定printerNameは存在しない
            return -22;

        } else if (deviceData.isFlgOpen() == true) {
            // 指定printerNameは 既にオープンされている
            if (deviceData.isFlgRetry() == false) {
                // Jobアンマッチ用JobIDを取得
                int jobID = deviceData.getJobID();
                // 登録
                queueRegistration(deviceData, DataBuffer, DataSize, nWriteSize, jobID);
            }
        }

        return intRet;
    }


    /**
     * キューハンドル登録
     *
     * @param deviceData
     * @param DataBuffer
     * @param DataSize
     * @param nWriteSize
     */
    private void queueRegistration(NDeviceData deviceData, byte[] DataBuffer, int DataSize, NInt nWriteSize, int jobID) {

        // Does nothing when the device has no send queue, leaving nWriteSize unchanged.
        LinkedList<NSendData> SynchronizedQueue = deviceData.getSendQueue();
        if (SynchronizedQueue != null) {

            NSendData sendData = new NSendData();
            byte[] copyBuffer = DataBuffer;
            sendData.setSendBuf(copyBuffer);
            sendData.setSendSize(DataSize);
            sendData.setNumJobID(jobID);

            // Locks the queue object itself, the same lock NDeleteDocument and NEnumDocument take,
            // so adding, removing and listing never interleave.
            synchronized (SynchronizedQueue) {
                // LinkedList.offer always returns true, so whenever a queue exists nWriteSize
                // becomes DataSize.
                if (SynchronizedQueue.offer(sendData)) {
                    nWriteSize.setValue(DataSize); //キュー追加成功＝送信成功は未確認だが"送信"できた量とする
                }
            }
        }
    }


    /*
     * UDP用データ送信
     */
    public int setUDPQueue(String deviceName, byte[] DataBuffer, int DataSize) {

        // Sends through the UDP path of the device's Ethernet port object. Codes: -112 receive
        // thread not running, -22 unknown name, -13 the port refused the data, 0 otherwise.
        NDeviceData deviceData = null;

        int intRet = 0;

        if (udpThreadStartCheck() == false) {
            return -112;
        }

        if (mapDeviceData.containsKey(deviceName) == false) {
            return -22;
        }

        //-- 送信先決定
        deviceData = mapDeviceData.get(deviceName);
        if (deviceData == null) {
            return -22;
        }

        boolean blRet = deviceData.getNetData().getNetPort().setUDPQueue(deviceData, DataBuffer, DataSize);
        if (blRet == false) {
            intRet = -13;
        }

        return intRet;
    }

    /**
     * ステータス取得
     * <p>
     * statusプロパティにステータスの値を入れて返す
     *
     * @param deviceName プリンター名（PRT*.**形式）
     * @param status     ステータス
     * @param blMode     未使用
     * @return 結果
     */
    public int NReadStatus(String deviceName, NInt status, boolean blMode) {

        // Status is preset to 0xff, which doubles as the error marker. A port that is not open
        // leaves it there, and a device that reports 0xff is treated the same, both giving -5; an
        // unknown name gives -22 with status 0xff. Example: an open device with status 0x00 gives
        // result 0 and status 0.
        int intRet = 0;

        //エラーのときは0xffを入れて帰る
        status.setValue(0xff);

        if (mapDeviceData.containsKey(deviceName) == false) {
            //プリンタ接続エラー
            return -22;
        }
        NDeviceData deviceData = mapDeviceData.get(deviceName);

        if (deviceData.isFlgOpen() == true) {
            status.setValue(deviceData.getStatus());
        }

        if (status.getValue() == 0xff) {
            intRet = -5;
        }

        return intRet;
    }

    /**
     * 拡張情報取得
     * <p>
     * 拡張情報を取得して返す
     *
     * @param deviceName     プリンター名（PRT*.**形式）
     * @param oldInfCheckSum 取得する拡張情報の種別
     * @param oldInf         拡張情報の格納先
     * @param time           受信時刻(UNIX時間)
     * @param blMode         未使用
     * @return 結果
     */
    public int NReadInfo(String deviceName, byte oldInfCheckSum, byte[] oldInf, NLong time, boolean blMode) {

        // Copies the stored extended data of kind oldInfCheckSum into oldInf and, when time is not
        // null, its receive time. Exactly oldInf.length bytes are copied, so the caller's array
        // size sets how much is read and must not exceed the stored buffer. Codes: -22 unknown
        // name or no extended data, -21 connection check failed.
        int intRet = 0;

        if (mapDeviceData.containsKey(deviceName) == false) {
            //プリンタ接続エラー
            return -22;
        }

        NDeviceData deviceData = mapDeviceData.get(deviceName);

        if (deviceData == null) {
            //プリンタ接続エラー(NULL)
            return -22;
        }

        NExDataArray exDataArray = deviceData.getExtendInfArray();
        if (exDataArray == null) {
            //プリンタ接続エラー(NULL)
            return -22;
        }

        if (deviceData.checkConnect() == false) {
            //通信err
            return -21;
        }

        NExData nexData = exDataArray.getData(oldInfCheckSum);

        // 排他モード(データ更新時に排他制御)
        synchronized (exDataArray.objLock) {
            // The copy and the timestamp read happen under the array's objLock, so they cannot mix
            // data from before and after an update that holds the same lock.
            System.arraycopy(nexData.getBuffer(), 0, oldInf, 0, oldInf.length);

            if (time != null) {
                time.setValue(nexData.getTimeStamp());
            }
        }

        return intRet;
    }

    //---------------------------------
    // いずれかのプリンタがオンラインかチェック
    //---------------------------------
    public boolean allOnlineCheck() {
        // Returns true as soon as any one registered printer is online, and false when none is or
        // the map is empty.
        NDeviceData pd;
        String printerName;
        boolean allonline = false;
        // ---------------------------------
        // オンラインのプリンタがあるか確認を行う
        // ---------------------------------
        Iterator<String> it = mapDeviceData.keySet().iterator();
        while (it.hasNext()) {
            printerName = it.next();
            pd = mapDeviceData.get(printerName);
            if (pd != null) {
                if (pd.isFlgOnline() == false) {
                    continue; //オフラインなので次へいく
                } else {
                    allonline = true;
                    // オンラインのプリンタが見つかった
                    break;
                }
            }
        }

        return allonline;
    }

    /**
     * オンラインチェック
     *
     * @param printerName
     * @return オンライン
     */
    public boolean checkOnline(String printerName) {

        // Returns false for unknown names and failed connection checks as well as for offline
        // printers, so a caller cannot tell these cases apart.
        NDeviceData deviceData;

        if (mapDeviceData.containsKey(printerName) == false) {
            return false;
        }

        deviceData = mapDeviceData.get(printerName);
        if (deviceData == null) {
            return false;
        }

        if (deviceData.checkConnect() == false) {
            //errcodeはとらえない
            return false;
        }

        return deviceData.isFlgOnline();
    }

    /**
     * 接続チェック
     * <p>
     * 各種、接続がOpenされているか確認をするメソッド
     *
     * @param deviceName
     * @return 結果
     */
    public int checkConnecting(String deviceName) {

        // Returns 0 for a name that is not in the map at all; only registered printers can produce
        // -22 or -21.
        int intRet = 0;
        NDeviceData deviceData = mapDeviceData.get(deviceName);

        if (mapDeviceData.containsKey(deviceName) == true) {

            if (deviceData == null) {
                //プリンタ接続エラー
                return -22;

            } else if (deviceData.checkConnect() == false) {
                //接続チェックエラー
                return -21;
            }

        }


        return intRet;

    }

    /**
     * リセット
     * <p>
     * 指定printerNameのポートをリセットする
     *
     * @param deviceName
     * @return 結果
     */
    public boolean NResetPort(String deviceName) {

        // Drops any open document first, ignoring the result, then resets by type. USB and
        // Ethernet use their port's reset and return its result, while Bluetooth and unknown types
        // log and return false. An unregistered name returns false without touching anything.
        int intType; //繋いでいる種別
        NDeviceData deviceData;
        NDeviceUSBData usbData;

        if (mapDeviceData.containsKey(deviceName) == false) {
            return false;
        }
        cancelDocument(deviceName); // ドキュメントをキャンセル

        deviceData = mapDeviceData.get(deviceName);

        intType = deviceData.getNumType();
        switch (intType) {
            case 1: //USB
                usbData = deviceData.getUSBData();
                return usbPort.NUSBResetPort(usbData);

            case 2: //Bluetooth
                NLog.error("Bluetooth can't be reset.", deviceName);
                break;

            case 4: //Ethernet
                return netPort.NNetResetPort(deviceData);

            default:
                NLog.error("Unjust connection classification :" + deviceData.getNumType(), deviceName);
                break;
        }
        return false;
    }

    /**
     * 印刷開始処理
     * <p>
     * 印刷データ書き込み開始処理を行う
     *
     * @param deviceName
     * @param jobID
     * @return 結果
     */
    public int startDocument(String deviceName, NInt jobID) {
        // Starts buffering one print job. Codes: -22 unknown name, -21 connection check failed,
        // -72 a document is already open. On success the new job ID is stored in the document and,
        // if jobID is not null, handed back through it.
        int intRet = 0;
        int myJobID = 0;
        NDeviceData deviceData = null;

        if (mapDeviceData.containsKey(deviceName) == false) { // 指定printerNameは存在しない
            return -22;
        }
        deviceData = mapDeviceData.get(deviceName);
        if (deviceData == null) {
            return -22;
        }

        if (deviceData.checkConnect() == false) {
            //接続チェックエラー
            return -21;
        }

        // The per-device document lock makes the busy test and the install a single step against
        // documentWrite, endDocument, cancelDocument and other startDocument calls.
        synchronized (deviceData.getSyncDocObj()) {

            if (deviceData.getDocData() != null) {
                // 既に印刷処理中
                return -72;
            }

            // 印刷開始
            NDocumentData docData = new NDocumentData();
            myJobID = deviceData.getJobID(); // 新規ジョブIDを発行
            docData.setJobID(myJobID);
            if (jobID != null) {
                jobID.setValue(myJobID);
            }

            // ドキュメントデータ
            deviceData.setDocData(docData);

        }

        return intRet;
    }

    /**
     * 印刷終了処理
     * <p>
     * 印刷データ書き込み終了処理を行う
     *
     * @param deviceName
     * @return 結果
     */
    public int endDocument(String deviceName) {
        // Hands all bytes collected by documentWrite to the send queue as one entry with the
        // document's job ID, then clears the document so a new one can start. Returns -71 when no
        // document is open.
        int intRet = 0;

        NDeviceData deviceData = null;

        if (mapDeviceData.containsKey(deviceName) == false) { // 指定printerNameは存在しない
            return -22;
        }
        deviceData = mapDeviceData.get(deviceName);
        if (deviceData == null) {
            //プリンタ接続エラー
            return -22;
        }

        if (deviceData.checkConnect() == false) {
            //接続チェックエラー
            return -21;
        }

        synchronized (deviceData.getSyncDocObj()) {

            NDocumentData docData = deviceData.getDocData();
            if (docData != null) {
                // A document that received no data is cleared without queuing anything, and the
                // NWriteQueue result is not checked, so this method still returns 0.
                if (docData.getDataBuffer() != null) {
                    NInt nWriteSize = new NInt();

                    // データキューに一括で登録
                    NWriteQueue(deviceName, docData.getDataBuffer(), docData.getDataBuffer().length, nWriteSize, docData.getJobID());
                }
                // Cleared even when nothing was queued, so the same printer can start a new
                // document right away.
                deviceData.setDocData(null);
            } else {
                intRet = -71;
            }
        }

        return intRet;
    }

    // ファイルに送信データを出力
    private boolean debugCreateSendData(byte[] writeData) {
        // Writes writeData as one continuous hex string, built byte by byte with
        // NCommon.byteToHexString, into a file under the npi folder named from the current time in
        // yyyyMMddHHmmssSSS form. An existing file with that name is deleted first. Returns false
        // on a write or close error.
        File dumpFile;
        BufferedWriter bw = null;
        StringBuilder dumpData;
        String filePath;

        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date currentTime = new Date();
        filePath = simpleDate.format(currentTime);

        dumpFile = new File(NCommon.getStoragePath(mContext) + "/npi/" + filePath);

        if (dumpFile.exists()) {
            dumpFile.delete();
        }
        dumpData = new StringBuilder();

        for (int i = 0; i < writeData.length; i++) {
            dumpData.append(NCommon.byteToHexString(writeData[i]));
        }

        try {
            bw = new BufferedWriter(new FileWriter(dumpFile));
            bw.write(dumpData.toString());
            bw.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * 印刷中止処理
     * <p>
     * 書き込み中のドキュメントデータを破棄する
     *
     * @param deviceName
     * @return 結果
     */
    public int cancelDocument(String deviceName) {
        // Discards the buffered document without queuing anything; entries already passed to
        // NWriteQueue stay queued. Codes: -22 unknown name, -21 connection check failed, -71 no
        // document open.
        int intRet = 0;

        NDeviceData deviceData = null;

        if (mapDeviceData.containsKey(deviceName) == false) { // 指定printerNameは存在しない
            return -22;
        }

        deviceData = mapDeviceData.get(deviceName);
        if (deviceData == null) {
            // 指定printerNameは存在しない
            return -22;
        }

        if (deviceData.checkConnect() == false) { //接続チェックエラー
            return -21;
        }

        // The null test runs outside the lock; only the clear itself is locked against
        // documentWrite and endDocument.
        if (deviceData.getDocData() == null) { // 印刷開始されていない
            return -71;

        } else {
            synchronized (deviceData.getSyncDocObj()) {

                //---- ドキュメントデータをクローズ
                deviceData.setDocData(null);
            }
        }

        return intRet;
    }

    /**
     * 印刷データ書き込み
     * <p>
     * 印刷データ書き込み（一時保存）を行う。
     *
     * @param deviceName
     * @param DataBuffer
     * @param DataSize
     * @param print
     * @return 結果
     */
    public int documentWrite(String deviceName, byte[] DataBuffer, int DataSize, NBoolean print) {

        // Appends DataSize bytes to the open document and sets print to true. With no open
        // document the data is dropped, the result is still 0 and print stays false, so print is
        // what shows whether anything was kept. Unlike the other document calls, no connection
        // check is made.
        int intRet = 0;

        NDeviceData deviceData = null;

        print.setValue(false);

        if (mapDeviceData.containsKey(deviceName) == false) { // 指定printerNameは存在しない
            return -22;
        }

        deviceData = mapDeviceData.get(deviceName);


        synchronized (deviceData.getSyncDocObj()) {

            NDocumentData docData = deviceData.getDocData();
            if (docData != null) {
                docData.addDataBuffer(DataBuffer, DataSize);
                print.setValue(true); //出力データあり
            }
        }
        return intRet;
    }

    /**
     * 画像変換
     * <p>
     * 指定bitmapイメージをpacketmodeに合わせて変換する。
     * packetModeは0x00-0x02(ラスタ)、0x10(ビットイメージ)のみ使用可能
     *
     * @param bmpdata    画像データ
     * @param nWidth     画像の幅
     * @param nHeight    画像の高さ
     * @param packetMode モード
     * @param result
     * @return 結果
     */
    public byte[] imagePrint(Bitmap bmpdata, int nWidth, int nHeight, byte packetMode, NInt result) {

        // Converts a bitmap to printer image data: packetMode 0x10 goes to bit-image conversion,
        // and 0x00 to 0x02 go to raster conversion with the mode passed on. Any other mode sets
        // result -90 and a failed conversion sets -52, both returning null; success sets result 0.
        // Because byte is signed, modes 0x80 and above are negative and fail the lower bound, so
        // 0x03 and 0x90 both give -90.
        int intRet = 0;
        byte[] arrRasterOutHex = null;

        if ((packetMode < 0x00 || packetMode > 0x02) && packetMode != 0x10) {
            //指定機能がAndroidで使用できないエラー
            intRet = -90;
        }

        if (intRet == 0) {

            if (packetMode == 0x10) {
                // -----------------------------------------
                // ビットイメージ指定
                // -----------------------------------------
                arrRasterOutHex = NImageProcess.BitImageOutHex(bmpdata, nWidth, nHeight, NLog);
            } else {
                // -----------------------------------------
                // ラスタ指定
                // -----------------------------------------
                arrRasterOutHex = NImageProcess.RasterOutHex(bmpdata, nWidth, nHeight, packetMode, NLog);
            }

            if (arrRasterOutHex == null) {
                intRet = -52;
            }
        }

        if (intRet != 0) {
            result.setValue(intRet);
            return null;
        }
        result.setValue(0);
        return arrRasterOutHex;
    }

    /**
     * USBプロトコル変更
     *
     * @param deviceName
     * @param intMode
     * @return 現在のプロトコル設定
     */
    public int setProtocol(String deviceName, int intMode) {

        // Works only on USB printers and returns the USB remain-check setting after the call: mode
        // 0 or 1 updates it, and any other mode just reads it. Errors -22, -21 and -150 (not USB)
        // share this return value, so 0 and 1 are the only success values.
        NDeviceUSBData usbData;

        NDeviceData deviceData = null;

        if (mapDeviceData.containsKey(deviceName) == false) { // 指定printerNameは存在しない
            NLog.error("NSetUSBProtocol error (Printer disconnected)", deviceName);
            return -22;
        }

        deviceData = mapDeviceData.get(deviceName);
        if (deviceData == null) {
            return -22;
        }

        if (deviceData.checkConnect() == false) {
            //接続チェックエラー
            return -21;
        }

        // USB接続時のみ, 処理を行う
        usbData = deviceData.getUSBData();
        if (usbData == null) {
            // セットしようとしているプリンタはUSB接続ではない
            NLog.error("NSetUSBProtocol error (Not USB)", deviceName);
            return -150;
        }

        // 0,1のときのみ変更し、それ以外は現在の設定を返す
        switch (intMode) {
            case 0:
                usbData.setRemainChk(intMode);
                break;
            case 1:
                usbData.setRemainChk(intMode);
                break;
            default:
                break;
        } //-- switch

        return usbData.getRemainChk();
    }

    /**
     * 画像データの変換
     *
     * @param deviceName
     * @param strFilePath
     * @param packetMode
     * @param clr
     * @return
     */
    public byte[] imagePrintFile(String deviceName, String strFilePath, byte packetMode, NInt clr) {

        // Decodes an image file and converts it with imagePrint, using the bitmap's own width and
        // height. A null deviceName skips all printer checks. For a printer with Bluetooth data,
        // an ongoing send gives -53; otherwise a stop-send time 100 ms ahead is recorded before
        // decoding. Decoding failure or running out of memory gives -50, and other codes come from
        // imagePrint.
        NDeviceData deviceData;
        NDeviceBthData bthData;
        Bitmap bmp = null;

        bthData = null;

        if (deviceName != null) {
            if (mapDeviceData.containsKey(deviceName) == false) {
                //プリンタ接続エラー
                clr.setValue(-22);
                return null;
            } else {
                deviceData = mapDeviceData.get(deviceName);
                bthData = deviceData.getBthData();

            }
        }

        try {
            if (bthData != null) {
                //Bluetoothデバイスのみ印刷中フラグ
                if (bthData.isFlgDuringSend()) {
                    //送信中 ＝ 印刷中の場合はエラーとする
                    clr.setValue(-53);
                    return null;
                } else {
                    bthData.setTimeStopSend(System.currentTimeMillis() + 100L);
                }
            }
            bmp = BitmapFactory.decodeFile(strFilePath);
        } catch (OutOfMemoryError go) {
            NLog.error("decodeFile OutOfMemoryError");
        } catch (Exception e) {
            NLog.error(e);
        }

        if (bmp == null) {
            clr.setValue(-50);

            return null;
        }
        return imagePrint(bmp, bmp.getWidth(), bmp.getHeight(), packetMode, clr);
    }

    /*-----------------------------------------------
	ファームダウンロード関数
	-----------------------------------------------*/

    public int NFirmwareDLPort(String deviceName, String deviceType, boolean optFlg, String strFilename) {

        // Runs a firmware download. With optFlg, the printer must first report status 0, else -84.
        // The first mode sequence is then queued and status polled until bit 0x80 is set; after 3
        // seconds without it the second sequence is sent and the wait restarts, and a second
        // timeout gives -82. Then, with or without optFlg, the setup bytes followed by the file
        // name bytes are sent as one document job.
        int nRet = 0;

        byte downloadmode[] = {0x1d, 0x47, 0x01}; // ダウンロードモード1行目指定
        byte downloadstop[] = {0x1d, 0x47, 0x21}; // ダウンロードモード2行目指定
        byte setupmode[] = {0x1d, 0x64}; // セットアップコマンド

        NInt clrMode = new NInt();
        NInt length = new NInt();
        //----------------------
        // ジョブ中
        //----------------------
        // header確認
        if (optFlg == true) {
            nRet = NReadStatus(deviceName, clrMode, true);
            if (nRet != 0) {
                //プリンタが無い
                NLog.error("status check error in firmware download:" + nRet, deviceName);
                return nRet;
            }
            if (clrMode.getValue() != 0) {
                // プリンタステータス異常
                NLog.error("Status found error in firmware download:" + nRet, deviceName);
                return -84;
            }
            long start_time = System.currentTimeMillis();
            // ダウンロードモード1行目送信
            nRet = NWriteQueue(deviceName, downloadmode, 3, length);
            if (nRet != 0) {
                // 送信エラー
                NLog.error("NFirmwareDL send error[1] = ", deviceName);
                return nRet;
            }
            boolean ftf = true;

            // Only a -5 result aborts the wait; other NReadStatus errors leave status at 0xff,
            // whose 0x80 bit ends the loop.
            while ((clrMode.getValue() & 0x80) == 0) {
                nRet = NReadStatus(deviceName, clrMode, true);
                if (nRet == -5) {
                    // プリンタ接続エラー
                    NLog.error("NFirmwareDL status error[1] = " + nRet, deviceName);
                    return nRet;
                }

                // Pauses 1 ms between polls; an interrupt is swallowed and polling continues.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
                long tm = 3000; // 3秒以上経過しているかチェック

                // Example: with the first sequence sent at 0 ms and no 0x80 bit by 3000 ms, the
                // second sequence is sent and the clock reset; still none by about 6000 ms returns
                // -82.
                if (System.currentTimeMillis() >= (start_time + tm)) {

                    if (ftf) {
                        ftf = false;
                        // 応答が無い場合はダウンロードモード2行目を送信
                        nRet = NWriteQueue(deviceName, downloadstop, 3, length);
                        if (nRet != 0) {
                            // 送信エラー
                            NLog.error("NFirmwareDL send error[2] = ", deviceName);
                            return nRet;
                        }
                        start_time = System.currentTimeMillis();
                    } else {
                        // 2行目送信後も応答が無いのでエラー
                        NLog.error("NFirmwareDL check error = " + (-82), deviceName);
                        return -82;
                    }
                }
            } // while(clrMode.getValue() & 0x80)
            start_time = System.currentTimeMillis();
            clrMode.setValue(0);
        }

        nRet = startDocument(deviceName, null);
        if (nRet != 0) {
            //ドキュメント異常
            NLog.error("NFirmwareDL StartDoc error = " + nRet, deviceName);
            return nRet;
        }

        NBoolean dataRemainFlg = new NBoolean();
        nRet = documentWrite(deviceName, setupmode, 2, dataRemainFlg);
        if (nRet != 0) {
            // 送信エラー
            NLog.error("NFirmwareDL send error[3] = " + nRet, deviceName);
            return nRet;
        }
        // The file name string itself, converted with the platform default charset, follows the
        // setup bytes; no file content is read here.
        nRet = documentWrite(deviceName, strFilename.getBytes(), strFilename.getBytes().length, dataRemainFlg);
        if (nRet != 0) {
            // 送信エラー
            NLog.error("NFirmwareDL send error[4] = " + nRet, deviceName);
            return nRet;
        }

        // endDocument queues the setup bytes and the name together as one send entry under the job
        // ID startDocument issued.
        nRet = endDocument(deviceName);
        if (nRet != 0) {
            //ドキュメント異常
            NLog.error("NFirmwareDL EndDoc error = " + nRet, deviceName);
            return nRet;
        }
        return nRet;
    }


    /**
     * ファームダウンロード終了判定
     *
     * @param deviceName プリンタ名指定
     * @return 結果
     */
    public int firmwareDLEndCheck(String deviceName) {
        // Decides how a download ended from the status. Read errors other than -5 are returned as
        // they are, and a status of 0x80 or more is returned as it is. That covers the -5 case
        // too, since the status is then 0xff. Otherwise the open result recorded for the name is
        // returned, or 100 when none was recorded.
        int rtnValue;
        NInt clrMode = new NInt();

        // 終了が通信エラー 又はステータス取得エラー時のみファームDLの終了判定を行う
        rtnValue = NReadStatus(deviceName, clrMode, true);

        if (rtnValue != 0
                && rtnValue != -5) {
            // それ以外のエラーは終了
            NLog.error("NFirmwareDL error = " + rtnValue, deviceName);
            return rtnValue;
        } else {
            rtnValue = clrMode.getValue();
            if (rtnValue >= 0x80) {
                // コマンドエラー時異常終了
                return rtnValue;
            }

            // ファームDL正常終了の値かチェック
            rtnValue = getOpenResult(deviceName);
        }

        return rtnValue;
    }

    /**
     * ファーム書き込み終了判定
     *
     * @param deviceName プリンタ名指定
     * @param checksum   期待するチェックサム
     * @return 結果
     */
    public int firmwareCheck(String deviceName, NShort checksum) {

        // Queues a three-byte query under the device's current job ID. It then reads extended data
        // of kind 0x1c for up to 3000 ms until its timestamp is later than the send time, and
        // compares the two received bytes with the checksum split high byte first. Codes: -22
        // unknown name, -83 no fresh reply, -81 mismatch, -85 exception, 0 match; errors from
        // NWriteQueue or NReadInfo are passed on.
        int rtnValue = 0;

        byte fwck_buf[] = {0x1b, 0x73, 0x1c};
        byte GetExData[] = new byte[2];
        NLong time_check = new NLong();
        long send_time;
        long start_time;

        NDeviceData deviceData = mapDeviceData.get(deviceName);
        if (deviceData == null) {
            return -22;
        }

        try {
            byte[] crc = convertCheckSum(checksum);// チェックサムコード

            NInt clrMode2 = new NInt();
            send_time = System.currentTimeMillis();

            rtnValue = NWriteQueue(deviceName, fwck_buf, 3, clrMode2, getJobID(deviceName));
            if (rtnValue != 0) {
                // 送信エラー
                NLog.error("Firmware check send data error:" + rtnValue, deviceName);
                return rtnValue;
            }

            start_time = System.currentTimeMillis();
            rtnValue = 0;

            // Reads again on each pass until a reply newer than send_time arrives or the 3000 ms
            // window closes.
            while ((start_time + 3000) > System.currentTimeMillis()) // タイムアウト時間3000[msec]
            {
                rtnValue = NReadInfo(deviceName, (byte) 0x1c, GetExData, time_check, true);

                if (rtnValue != 0) {
                    // NReadInfoエラー
                    NLog.error("Firmware check get extend data error:" + rtnValue, deviceName);
                    return rtnValue;
                }

                // 送信後にデータが更新されていなければ再取得
                if (send_time >= time_check.getValue()) {
                    continue;
                }

                break;
            }

            // 対象のデータが送信後に更新されていない場合は応答エラー
            if (send_time >= time_check.getValue()) {
                // Checked again after the loop because the loop also ends on timeout; a timestamp
                // not newer than send_time means no reply came in time.
                return -83;
            }

            // Example: checksum 0x1234 expects received bytes 0x12 then 0x34; any other pair gives
            // -81.
            if (crc[0] != GetExData[0]) // 受信データ上位 比較
            {
                rtnValue = -81;
            } else if (crc[1] != GetExData[1]) // 受信データ下位 比較
            {
                rtnValue = -81;
            }

        } catch (Exception go)
        {
            // 例外発生時の異常終了
            NLog.error(go);
            return -85;
        }
        return rtnValue;
    }


    /**
     * Splits the 16-bit value into high and low bytes. Each byte cast keeps only the low 8 bits,
     * so sign extension of a negative short has no effect: 0xABCD gives 0xAB, 0xCD.
     */
    private byte[] convertCheckSum(NShort checkSumCode) {
        byte[] retval = new byte[2];

        // 上位・下位バイトに分解
        retval[0] = (byte) (checkSumCode.getValue() >> 8);
        retval[1] = (byte) checkSumCode.getValue();

        return retval;
    }

    /**
     * Stores the latest result per name, replacing any earlier one; NClosePort writes 100 here
     * after a close.
     */
    public void setOpenResult(String deviceName, int result) {

        if (mapOpenStatus.containsKey(deviceName) == true) {
            mapOpenStatus.remove(deviceName);
        }

        mapOpenStatus.put(deviceName, new Integer(result));

    }

    /**
     * Returns 100 for a name with no recorded result, the same value NClosePort records after a
     * close.
     */
    public int getOpenResult(String deviceName) {

        if (mapOpenStatus.containsKey(deviceName) == true) {
            return (mapOpenStatus.get(deviceName)).intValue();
        }

        return 100;
    }

    public HashSet<String> getSendThreadStopSet() {
        return sendThreadStopSet;
    }

    /**
     * ポートインフォメーション取得(検索値 : 機器番号)
     * <p>
     * 指定した機器番号のプリンター名を検索して返す
     * 機器番号が8バイトの場合は",機器番号"、12バイトの場合は"/機器番号"または":機器番号"(大文字)で終わる行を検索する
     *
     * @param deviceFromID 機器番号
     * @param printerName  プリンター名
     * @return 結果
     */
    public int NGetPortFromID(String deviceFromID, NString printerName) {
        // Finds the first info-file line that ends with the ID in a form chosen by its byte
        // length: 8 bytes match ,ID; 12 bytes match /ID or :ID in upper case; any other length
        // matches the raw ID. The text before that line's first comma is returned as the printer
        // name. Codes: -131 no file, -137 read failure, -139 no match.
        String strFilePath;
        File file;
        int nSize = 0;
        String strSearch;
        String strSearchSub = null;
        boolean blFind = false;

        // Length is counted in bytes of the platform default charset, so non-ASCII characters can
        // change which matching rule applies.
        nSize = deviceFromID.getBytes().length;

        strFilePath = NCommon.getStoragePath(mContext);
        strFilePath += "/npi/NPrinterInf.inf";

        file = new File(strFilePath);
        if (file.exists() == false) { //ファイル無し
            return -131;
        }

        if (nSize == 8) {
            strSearch = "," + deviceFromID;
        } else if (nSize == 12) {
            strSearchSub = ":" + deviceFromID.toUpperCase();
            strSearch = "/" + deviceFromID.toUpperCase();
        } else {
            strSearch = deviceFromID;
        }

        BufferedReader bfReader = null;

        try {
            bfReader = new BufferedReader(new FileReader(strFilePath));

            String strFileRead;
            while ((strFileRead = bfReader.readLine()) != null) {
                if (strFileRead.endsWith(strSearch) == false
                        && (strSearchSub == null || strFileRead.endsWith(strSearchSub) == false)) {
                    continue;
                }

                // A matching line without a comma yields no name, and the search moves on to the
                // next line.
                int comma_idx = strFileRead.indexOf(",", 0);
                if (comma_idx < 0) {
                    continue;
                }

                printerName.setValue(strFileRead.substring(0, comma_idx));
                blFind = true;
                break;
            }
        } catch (Exception go) {
            NLog.error(go);
            return -137;
        } finally {
            try {
                if (bfReader != null) bfReader.close();
            } catch (Exception go) {
            }
        }

        if (blFind == false) {
            // 該当するプリンタ名が存在しない
            return -139;
        }

        return 0;

    }

    /*-----------------------------------------
	NDeleteDocument
	jobid指定時は該当ジョブのみ削除、0以下の場合は全削除
	-----------------------------------------*/
    public int NDeleteDocument(String deviceName, int jobid) {
        // Removes queued send entries: with jobid above 0, the first entry with that job ID,
        // otherwise all of them. Returns 11 when no entry had the job ID, and -22 / -21 for an
        // unknown name, a missing queue or a failed connection check. A document still being
        // buffered is not affected.
        int intRet = 0;

        NDeviceData deviceData = null;

        if (mapDeviceData.containsKey(deviceName) == false) { // 指定printerNameは存在しない
            return -22;
        }

        //deviceDataをmapDeviceDataから取得
        deviceData = mapDeviceData.get(deviceName);
        if (deviceData == null) {
            // printerNameが範囲外
            return -22;
        }

        //接続チェック
        if (deviceData.checkConnect() == false) {
            //接続チェックエラー
            return -21;
        }

        boolean removeFlg = false;

        //送信キューを取得
        LinkedList<NSendData> SynchronizedQueue = deviceData.getSendQueue();
        if (SynchronizedQueue == null) {
            return -22;
        }

        if (jobid > 0) {

            synchronized (SynchronizedQueue) { // lock
                // Breaking right after the removal limits it to the first match and stops the
                // for-each loop from going on over a list that was just changed.
                for (NSendData data : SynchronizedQueue) {
                    if (data.getNumJobID() == jobid) {
                        SynchronizedQueue.remove(data);
                        removeFlg = true;
                        break;
                    }
                }
            }

        } else {
            // Clearing an empty queue still counts as success, so a jobid of 0 or less returns 0
            // whenever the checks above pass.
            synchronized (SynchronizedQueue) { // lock
                SynchronizedQueue.clear();
            }
            removeFlg = true;
        }

        if (removeFlg == false) {
            intRet = 11;
        }

        return intRet;
    }

    /**
     * コールバック取得
     *
     * @return mCallback
     */
    public NCallback getCallback() {
        return mCallback;
    }

    public void setCallback(NCallback callback) {
        mCallback = callback;
    }

    /**
     * スキャン開始
     *
     * @param timeOut
     */
    public void NScanPorts(int timeOut) {
        // Hands the shared UDP socket, which is null unless the UDP thread was started and not
        // stopped, and the timeout to a scan task and executes it.
        NSendScanPrinterTask task = new NSendScanPrinterTask(udpSock, timeOut, NLog);
        task.execute();
        return;
    }

    /**
     * Returns 0 for an unknown name; otherwise whatever NDeviceData.getJobID yields, the same call
     * startDocument uses to issue an ID.
     */
    public int getJobID(String deviceName) {
        if (mapDeviceData.containsKey(deviceName) == false) { // 指定printerNameは存在しない
            return 0;
        }
        return mapDeviceData.get(deviceName).getJobID();
    }

    /**
     * Lists the job IDs of all queued entries in queue order, comma-joined, for example 3,3,5 when
     * two entries share job 3. Gives an empty string when there is no queue or it holds nothing.
     */
    public int NEnumDocument(String deviceName, NString nJobIds) {
        int intRet = 0;
        NDeviceData deviceData = null;

        if (mapDeviceData.containsKey(deviceName) == false) { // 指定printerNameは存在しない
            return -22;
        }

        //deviceDataをmapDeviceDataから取得
        deviceData = mapDeviceData.get(deviceName);
        if (deviceData == null) {
            // printerNameが範囲外
            return -22;
        }
        //接続チェック
        if (deviceData.checkConnect() == false) {
            //接続チェックエラー
            return -21;
        }
        //送信キューのjobIDをカンマ区切りの文字列で返す
        LinkedList<NSendData> SynchronizedQueue = deviceData.getSendQueue();
        if (SynchronizedQueue == null) {
            nJobIds.setValue("");
        } else {
            synchronized (SynchronizedQueue) {
                StringBuilder sb_jobIDs = new StringBuilder();

                for (NSendData data : SynchronizedQueue) {
                    if (sb_jobIDs.toString().equals("") == false) {
                        sb_jobIDs.append(",");
                    }
                    sb_jobIDs.append(data.getNumJobID());
                }
                nJobIds.setValue(sb_jobIDs.toString());
            }
        }
        return intRet;
    }

    /**
     * Returns type,deviceName for the first well-formed line whose printer name matches, which
     * NOpenPort splits again. A missing file makes FileReader throw, so this gives -137 instead of
     * the -131 other methods use; -139 when no line matches.
     */
    public int NGetPortInf(String strPrinterName, NString nstrInf) {
        String strPath;
        String[] arrStr = new String[3];
        boolean blFind = false;

        BufferedReader br = null;

        //ファイルパス取得
        strPath = NCommon.getStoragePath(mContext);
        strPath += "/npi/NPrinterInf.inf";

        try {
            br = new BufferedReader(new FileReader(strPath));

            String strReadLine;
            while ((strReadLine = br.readLine()) != null) {
                try {
                    int pos1 = strReadLine.indexOf(",", 0);
                    int pos2 = strReadLine.indexOf(",", pos1 + 1);
                    arrStr[0] = strReadLine.substring(0, pos1);
                    arrStr[1] = strReadLine.substring(pos1 + 1, pos2);
                    arrStr[2] = strReadLine.substring(pos2 + 1);
                } catch (Exception go) {
                    // 形式不正の行は読み飛ばす
                    continue;
                }

                if (arrStr[0].equals(strPrinterName)) {
                    //一致する名前が見つかったらBreak；
                    nstrInf.setValue(arrStr[1] + "," + arrStr[2]); //プリンタの種別、デバイス名
                    blFind = true;
                    break;
                }
            }
        } catch (Exception e) {
            return -137;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
            }
        }

        if (blFind == false) {
            // 指定プリンター名が存在しない
            return -139;
        }

        return 0;
    }

    /**
     * Passes the context and whatever callback setCallback installed, possibly null, to the
     * Bluetooth pairing routine and returns its result unchanged.
     */
    public int NBthParingPort(String deviceName, String deviceKey) {

        int intRet = 0;

        intRet = bthPort.NBthPairingPort(mContext, deviceName, deviceKey, mCallback);

        return intRet;
    }

    /**
     * Same count as getEthernetCount, the size of the Ethernet set held by the UDP socket, which
     * must exist.
     */
    public int getScanCount() {
        return udpSock.getEthernetDeviceSet().size();
    }

}
