/*
 * Serves as the single entry point an app uses to drive printers, wrapping an NDeviceCtl that does
 * the actual port, queue and thread work. The constructor has a fixed setup order: it checks
 * runtime permissions, builds the log writer from an INI file, loads barcode definitions into a
 * name-keyed map, reads an optional character set, and only then creates the device and barcode
 * converter objects. Each public call first validates its arguments and returns a negative code on
 * bad input. It then delegates to NDeviceCtl and logs the outcome, so status codes flow straight
 * back from the device layer. Print data passes through NDataConvert, which turns a hex text
 * notation into raw bytes in two passes before NWritePrinter either buffers it in an open document
 * or queues it. The callback and the send-retry and secure flags are shared with NDeviceCtl, so
 * changes made here reach the device layer.
 */
package npi.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import npi.sdk.barcode.NBarcodeConvert;
import npi.sdk.common.NBarcodeData;
import npi.sdk.common.NCommon;
import npi.sdk.common.NIniFileOperation;
import npi.sdk.common.NLogWriter;
import npi.sdk.data.NBoolean;
import npi.sdk.data.NInt;
import npi.sdk.data.NLong;
import npi.sdk.data.NShort;
import npi.sdk.data.NString;
import npi.sdk.device.NDeviceCtl;
import npi.sdk.device.NFWDLThread;
import npi.sdk.device.NOpenThread;
import npi.sdk.device.NResetThread;

public class NPrinterLib{

	/** SDK Version   <br><br>*/
	public final String SDKVERSION = "3.8.0.0 / 2022.08.03";		/* バージョン情報 */
	/** コンテキスト   <br><br>*/
	private Context mContext;				/* コンテキスト */
	/** コールバック   <br><br>*/
	private NCallback mCallback;
	/** デバイス制御クラス   <br><br>*/
	private NDeviceCtl objDevice;			/* デバイス制御クラス */
	/**
	 * Every public method and most helpers log through this writer, so it must be assigned before
	 * anything else logs; setLogFileSetting creates it early in the constructor.
	 */
	private NLogWriter NLog;				/* ログライター */

	/** Permission   <br><br>*/
	private ArrayList<String> permissions;
	
	/** バーコードデータ格納マップ   <br><br>*/
	private HashMap<String, NBarcodeData> mapBcdFontName;
	/** バーコードコンバートクラス   <br><br>*/
	private NBarcodeConvert bcdConvert;
	
	/** 文字コード   <br><br>*/
	public String mStrCharSet = "";

	/** セキュア設定フラグ   <br><br>*/
	private NBoolean flgFirstSecure = new NBoolean(false);
	/** 再送有無フラグ   <br><br>*/
	private NBoolean flgSendRetry = new NBoolean(true);
	
	
	/**
	  * NPrinterLibの初期化　<br>
	  * @param context	使用するActivityのcontext <br>
	  */
	public NPrinterLib(Context context){
		// The context is kept for storage-path lookups and permission checks, and
		// RequestPermisions casts it to Activity whenever a request has to be made.
		mContext = context;

		/* Permission */
		permissions = new ArrayList<String>();
		permissions.add("android.permission.READ_EXTERNAL_STORAGE");
		permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
		permissions.add("android.permission.BLUETOOTH");
		permissions.add("android.permission.BLUETOOTH_ADMIN");
		permissions.add("android.permission.BLUETOOTH_SCAN");
		permissions.add("android.permission.BLUETOOTH_ADVERTISE");
		permissions.add("android.permission.BLUETOOTH_CONNECT");
		permissions.add("android.permission.INTERNET");
		// Runs before logging is set up; it does not use NLog, so its position ahead of
		// setLogFileSetting is safe.
		RequestPermisions();

		/* ログファイル設定 */
		setLogFileSetting();
		
		// This is the first log line; the writer only exists once setLogFileSetting has returned.
		NLog.func("NPrinterLib loading...");

		/* Barcode, Imageファイル設定 */
		setBarcodeSetting();
	
		/* キャラクタセット設定ファイルを読み込み */
		setCharSet();
		
/* デバイス制御クラスのインスタンス化 */
		objDevice = new NDeviceCtl(context, flgFirstSecure, NLog, flgSendRetry);
/* バーコードコンバートクラスのインスタンス化 */
		bcdConvert = new NBarcodeConvert(NLog, mContext);

	}


	@Override
	protected void finalize(){
		// Drops the device controller reference when this object is collected.
		objDevice = null;
	}

/**
  * Permissionの要求 <br>
  * @return		false : Permission要求を出さなかった <br>
  * 				true : Permission要求を出した <br>
  */
	private boolean RequestPermisions(){
		// Stays false below API 23, where no runtime check happens at all.
		boolean result = false;

		// Callers such as NScanPrinters treat a true result as "permissions still missing" and
		// return -220.
		if (23 <= Build.VERSION.SDK_INT) {
			ArrayList<String> reqPermissions = new ArrayList<String>();

			// For example, on API 31 BLUETOOTH and BLUETOOTH_ADMIN are skipped, while SCAN,
			// ADVERTISE and CONNECT are checked; on API 30 it is the reverse.
			for(String permission: permissions){
				/* BLUETOOTH, BLUETOOTH_ADMIN は API 30 以下のみ確認 */
				if((permission.equals("android.permission.BLUETOOTH") || permission.equals("android.permission.BLUETOOTH_ADMIN")) && 31 <= Build.VERSION.SDK_INT) {
					continue;
				/* BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT は API 31 以上のみ確認 */
				} else if((permission.equals("android.permission.BLUETOOTH_SCAN") || permission.equals("android.permission.BLUETOOTH_ADVERTISE")||permission.equals("android.permission.BLUETOOTH_CONNECT")) && Build.VERSION.SDK_INT <= 30) {
					continue;
				}
				// Only permissions not yet granted are collected, so a fully granted app never
				// triggers a request dialog.
				int fst = ContextCompat.checkSelfPermission(mContext, permission);
				if (fst != PackageManager.PERMISSION_GRANTED) {
					reqPermissions.add(permission);
				}
			}

			if (!reqPermissions.isEmpty()) {
				// The request is asynchronous with request code 1; its result is delivered to the
				// Activity, not to this class. A context that is not an Activity would fail this
				// cast.
				ActivityCompat.requestPermissions((Activity)mContext, reqPermissions.toArray(new String[0]), 1);
			}

			// The true result means a request was issued, not that it was denied; the caller's
			// current operation is still refused.
			if(!reqPermissions.isEmpty()) {
				result = true;
			}
		}
		return result;
	}


/**
  * UDPポートの初期化 <br>
  * Thread動作スタート <br>
  * @param	flgNet		UDPの初期化フラグ <br>
  * @return	result		<br>
  */
	public int NInitializeNetwork(int flgNet){
		// The flag is passed untouched to udpThreadOperation; a non-zero result is logged and
		// returned as-is.
		NLog.func("NInitializeNetwork start. i_flg:" + flgNet);

		int result = 0;
		result = objDevice.udpThreadOperation(flgNet);

		if(result != 0){
			NLog.error("NInitializeNetwork error code:" + result);
			return result;
		}
		
		NLog.func("NInitializeNetwork success");

		return result;
	}


/**
  * ログファイルの設定 <br>
  */
	private void setLogFileSetting()
	{
		// The INI file sits under the app storage path in the npi folder; if it is absent, the
		// defaults below apply.
		String IniPath = NCommon.getStoragePath(mContext) + "/npi/NLogInf.inf";	/* INIファイルパス */
		String[] bufOutput;						/* 出力先取得用 */
		String logOutput = "";					/* 出力先 (Normal Log)*/
		String logPath = "";					/* 出力先 (Debug)*/
		String strLogSize = "";					/* 出力先ファイルサイズ */
		// Used as the log size when the file is missing, when SIZE is not a number, or when SIZE
		// is zero or negative; for example "-5" or "abc" both give 1000000.
		int logSize = 1000000;					/* 出力先ファイルサイズ (数値型) */
		/* ログの出力先設定 */
		ArrayList<Integer> arlOutput = new ArrayList<Integer>();
		
		// When the file is missing, logPath stays empty and arlOutput stays empty, because neither
		// branch below runs.
		boolean bExist = new File(IniPath).exists();
		/* INIファイルが存在している場合は取得 */
		if(bExist){
			NIniFileOperation IniSet = new NIniFileOperation(IniPath);
			// The keys are read from the LOGSETTING section: OUTPUT lists destinations, SIZE is
			// the limit and PATH is the folder.
			logOutput = IniSet.get("LOGSETTING", "OUTPUT");
			strLogSize = IniSet.get("LOGSETTING", "SIZE");
			logPath = IniSet.get("LOGSETTING", "PATH");

			/* ログ保存先のファイルパスが取得できなかった場合 */
			if((logPath == null) || logPath.equals("")){
				logOutput = "";
				logPath = "";
			}
			// A trailing slash is ensured before the fixed file name, so "/sdcard/log" becomes
			// "/sdcard/log/SDKLog.txt".
			if(!logPath.endsWith("/")){
				logPath += "/";
			}
			logPath += "SDKLog.txt";
			try{
				logSize = Integer.parseInt(strLogSize);
				if(logSize <= 0){
					logSize = 1000000;
				}
			}catch(Exception e){
				logSize = 1000000;
			}
		}

		/* ログの出力先の設定 */
		if(logOutput != null && !logOutput.equals("")){
			bufOutput = logOutput.split(",");
			for(int i=0; i<bufOutput.length; i++){
				try{
					int buf = Integer.parseInt(bufOutput[i]);
					if((buf >= 1) && (buf <= 7)){
						arlOutput.add(new Integer(buf));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		// From here on, NLog is usable; everything logged earlier in the constructor would have
		// hit a null reference.
		NLog = new NLogWriter(logPath, logSize, arlOutput);
	}
	

/**
  * ヘッダファイルを読み込みバーコードデータ格納マップを作成 <br>
  */
	private void setBarcodeSetting(){
		// The INI object is built even if the file does not exist; the setting methods detect that
		// through getReadResult returning -10.
		String BCDIniPath = NCommon.getStoragePath(mContext) + "/npi/NBarcodeInf.inf";		/* バーコードINIファイルパス */

		mapBcdFontName = new HashMap<String, NBarcodeData>();
		
		/* INIファイルが存在している場合は取得 */
		NIniFileOperation BCDIniSet = new NIniFileOperation(BCDIniPath);
		// The 1D entries are loaded first, and then the 2D entries go into the same map; a name
		// present in both arrays would keep the 2D entry.
		setting1DBcdData(BCDIniSet);
		setting2DBcdData(BCDIniSet);
		
		/* Image ファイルディレクトリがなければ作成 */
		File _flm = new File(NCommon.getStoragePath(mContext) + "/npi/image/");
		// Ensures the image folder exists under the storage path; the result of mkdirs is not
		// checked.
		if(!_flm.exists()){
			_flm.mkdirs();
		}
		
	}


/**
  * 1D BarcodeIniFileの結果をHashMapに格納 <br>
  * @param bcdIniSet	INIファイル操作クラス <br>
  */
	private void setting1DBcdData(NIniFileOperation bcdIniSet){
		String	BcdFont;		/* 1D BarcodeINIファイルのタイトル */
		String fName;			/* FileName設定値取得用 */
		NBarcodeData bcdData;	/* バーコードデータ格納クラス */
		// Each 1D entry gets a sequential local ID starting at 1, in the order of
		// NCommon.BCDFONTARRAY_1D.
		int localID = 1;

		for(String fontName : NCommon.BCDFONTARRAY_1D){
			BcdFont = fontName;
			bcdData = new NBarcodeData(true, localID);

			/* 下記の項目をHashMapに格納 */
			if(bcdIniSet.getReadResult() == -10){		/* iniファイルを取得できなかった場合 */
				mapBcdFontName.put(BcdFont, bcdData);
				continue;
			}

			int result = 0;
			/* TYPE */
			result = getNumberIni(bcdIniSet, BcdFont, "TYPE");
			if(result != -1){
				switch(result){
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						bcdData.setType(result);
						break;
					default:
						NLog.warn("Fontname[" + BcdFont + "] TYPE illegal number = " + result);
						break;
				}
			}

			/* WIDTH */
			result = getNumberIni(bcdIniSet, BcdFont, "WIDTH");
			if(result != -1){
				switch (result) {
					case 2:
					case 3:
					case 4:
						bcdData.setWidth(result);
						break;

					default:
						NLog.warn("Fontname[" + BcdFont + "] WIDTH illegal number = " + result);
						break;
				}
			}
			/* HEIGHT */
			result = getNumberIni(bcdIniSet, BcdFont, "HEIGHT");
			if(result != -1){
				bcdData.setHeight(result);
			}
			/* HRI */
			result = getNumberIni(bcdIniSet, BcdFont, "HRI");
			if(result != -1){
				switch(result){
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						bcdData.setHRI(result);
						break;
					default:
						NLog.warn("Fontname[" + BcdFont + "] HRI illegal number = " + result);
						break;
				}
			}
			/* HEXMODE
			 * 0:OFF
			 * 1:ON */
			result = getNumberIni(bcdIniSet, BcdFont, "HEXMODE");
			if(result != -1){
				switch (result) {
					case 0:
					case 1:
						bcdData.setHexMode(result);
						break;
					default:
						NLog.warn("Fontname[" + BcdFont + "] HEXMODE illegal number = " + result);
						break;
				}
			}
			/* ROTATE */
			result = getNumberIni(bcdIniSet, BcdFont, "ROTATE");
			if(result != -1){
				switch (result) {
					case 0:
					case 1:
					case 2:
					case 3:
						bcdData.setRotate(result);
						break;
					default:
						NLog.warn("Fontname[" + BcdFont + "] ROTATE illegal number = " + result);
						break;
				}
			}
			/* STARTBIT */
			result = getNumberIni(bcdIniSet, BcdFont, "STARTBIT");
			if(result != -1){
				switch (result) {
					case 0:
					case 1:
					case 2:
					case 3:
						bcdData.setStartbit(result);
						break;
					default:
						NLog.warn("Fontname[" + BcdFont + "] STARTBIT illegal number = " + result);
						break;
				}
			}
			/* STOPBIT */
			result = getNumberIni(bcdIniSet, BcdFont, "STOPBIT");
			if(result != -1){
				switch (result) {
					case 0:
					case 1:
					case 2:
					case 3:
						bcdData.setStopbit(result);
						break;
					default:
						NLog.warn("Fontname[" + BcdFont + "] STOPBIT illegal number = " + result);
						break;
				}
			}
			/* FILENAME */
			fName = bcdIniSet.get(BcdFont, "FILENAME");
			bcdData.setFileName(fName);

		
			/* HashMapの格納 */
			mapBcdFontName.put(BcdFont, bcdData);
			
			// The ID advances only after an entry built from INI values has been stored.
			localID++;
		}
	}

/**
  * 2D BarcodeIniFileの結果をHashMapに格納 <br>
  * @param bcdIniSet	INIファイル操作クラス <br>
  */
	private void setting2DBcdData(NIniFileOperation bcdIniSet){
		String	  BcdFont;		/* 2D BarcodeINIファイルのタイトル */
		int		  result;		/* 設定値取得用 */
		String	  tmp;			/* ファイル名取得用 */
		NBarcodeData bcdData;	/* バーコードデータ格納クラス */
		// The 2D IDs restart at 1, independent of the 1D numbering.
		int localID = 1;

		for(String fontName : NCommon.BCDFONTARRAY_2D){
			BcdFont = fontName;
			bcdData = new NBarcodeData(false, localID);
			
			/* 下記の項目をMapに格納 */
			/* iniファイルを取得できなかった場合は格納しない */
			if(bcdIniSet.getReadResult() == -10){
				continue;
			}

			/* TYPE
			 0:QR
			 1:PDF417 */
			result = getNumberIni(bcdIniSet, BcdFont, "TYPE");
			if(result != -1){
				switch (result) {
					case 0:
					case 1:
						bcdData.setType(result);
						break;
					default:
						NLog.warn("Fontname[" + BcdFont + "] TYPE illegal number = " + result);
						NLog.warn("Is used by default QRModel2");
						break;
				}
			}

			/* SIZE */
			result = getNumberIni(bcdIniSet, BcdFont, "SIZE");
			if(result != -1){
				// The allowed range depends on the type: QR accepts 2 to 8, and any other type
				// accepts 2 to 4. For example, SIZE=6 is kept for QR but rejected for type 1.
				if(bcdData.getType() == 0){	/* QRCode Type */
					if((result >=2) && (result <= 8)){
						bcdData.setSize(result);
					}else{
						NLog.warn("Fontname[" + BcdFont + "] SIZE illegal number = " + result);
						NLog.warn("Input must be empty or 2-8, in QRModel2");
					}
				}else{										/* PDF417 Type */
					if((result >=2) && (result <= 4)){
						bcdData.setSize(result);
					}else{
						NLog.warn("Fontname[" + BcdFont + "] SIZE illegal number = " + result);
						NLog.warn("Input must be empty or 2-4, in PDF417");
					}
				}
			}

			/* HEIGHT */
			result = getNumberIni(bcdIniSet, BcdFont, "HEIGHT");
			if(result != -1){
				// HEIGHT is only meaningful for type 1, where it must be 1 to 6; for QR it is
				// ignored without a warning.
				if(bcdData.getType() == 1){	/* PDF417 Type */
					if((result >=1) && (result <= 6)){
						bcdData.setHeight(result);
					}else{
						NLog.warn("Fontname[" + BcdFont + "] HEIGHT illegal number = " + result);
						NLog.warn("Input must 1-6, in PDF417");
					}
				}
			}

			/* HEXMODE
			 0:モードOFF
			 1:モードON */
			result = getNumberIni(bcdIniSet, BcdFont, "HEXMODE");
			if(result != -1){
				if((result == 0)||(result == 1)){
					bcdData.setHexMode(result);
				}else{
					NLog.warn("Fontname[" + BcdFont + "] HEXMODE illegal number = " + result);
					NLog.warn("Input must 0 or 1.");
				}
			}

			/* ERROR */
			tmp = bcdIniSet.get(BcdFont, "ERROR");
			// For QR, the letters are matched case-insensitively: L, M, Q and H map to 0 to 3, so
			// "q" becomes 2.
			if(bcdData.getType() == 0){	/* QRCode Type */

				if(tmp != null){
					tmp = tmp.toUpperCase();
					if(tmp.equals("L")){
						bcdData.setError(0);
					}else if(tmp.equals("M")){
						bcdData.setError(1);
					}else if(tmp.equals("Q")){
						bcdData.setError(2);
					}else if (tmp.equals("H")){
						bcdData.setError(3);
					}else{
						NLog.warn("Fontname[" + BcdFont + "] ERROR illegal value = " + tmp);
						NLog.warn("Input must be empty or 'L' or 'M' or 'Q' or 'H', in QRModel2");
					}
				}else{
					NLog.warn("Fontname[" + BcdFont + "] ERROR is null.");
				}
			}else{										/* PDF417 Type */
				/* 空欄ならば-1をセット */
				if(tmp == null){
					bcdData.setError(-1);
				}else{
					result = getNumberIni(bcdIniSet, BcdFont, "ERROR");
					if(result != -1){
						if((result >=0) && (result <= 8)){
							bcdData.setError(result);
						}else{
							NLog.warn("Fontname[" + BcdFont + "] ERROR illegal value = " + tmp);
							NLog.warn("Input must be empty or 1-8, in PDF417");
						}
					}
				}
			}

			/* ROTATE */
			result = getNumberIni(bcdIniSet, BcdFont, "ROTATE");
			if(result != -1){
				switch (result) {
					case 0:
					case 1:
					case 2:
					case 3:
						bcdData.setRotate(result);
						break;
					default:
						NLog.warn("Fontname[" + BcdFont + "] ROTATE illegal number = " + result);
						break;
				}
			}

			/* FILENAME */
			tmp = bcdIniSet.get(BcdFont, "FILENAME");
			bcdData.setFileName(tmp);

			/* HashMapの格納 */
			mapBcdFontName.put(BcdFont, bcdData);
			
			localID++;
		}
	}

/**
  * セキュア設定フラグを有効にする <br>
  */
	public void NSecureSettingForOEM(){
		// The change is made in place on the shared NBoolean, so NDeviceCtl sees it without being
		// told again; nothing turns it back off.
		flgFirstSecure.setValue(true);
	}


/**
  * NCharSetInf.infファイルに保存された文字コードを取得 <br>
  */
	private void setCharSet() {
		// Only the first line is used and kept verbatim, including any spaces; a missing or empty
		// file leaves mStrCharSet as an empty string.
		String CharSetPath = NCommon.getStoragePath(mContext) + "/npi/NCharSetInf.inf";	/* CharsetINIファイルパス */

		BufferedReader br = null;
		File file = new File(CharSetPath);
		if(file.exists()){
			try{
				br = new BufferedReader(new FileReader(file));	/* ファイルから読み込むbr */
				String line = br.readLine();					/* iniファイルを読み込むbuffer */
				if (line != null) {
					mStrCharSet = line;							/* 文字コード */
				}
			}catch(Exception e){
				// A read failure is logged and the charset stays as it was; construction
				// continues.
				NLog.error(e);
				NLog.error("Charset load error!");
			}finally{
				if(br != null){
					try{
						br.close();
					}catch(Exception e){
						/* 何もしない */
					}
				}
			}
		}
	}


	/**
	  * INIFile種別文字列数値の整数変換 <br>
	  * @param	iniSet		NIniFileOperationクラス <br>
	  * @param	pgName		セクション名 <br>
	  * @param	keyName		キーの種類 <br>
	  * @return				整数値 (取得できない場合は-1) <br>
	  */
	private int getNumberIni(NIniFileOperation iniSet, String pgName, String keyName)
	{
		String strNum = null;
		// The -1 sentinel covers a missing key, an empty value and text that is not a number, so a
		// literal -1 in the INI file cannot be told apart from "not set".
		int retNumber = -1;
		
		try{
			strNum = iniSet.get(pgName, keyName);
			if(strNum == null){
				// A missing key is warned about, while an empty value returns quietly because it
				// means "use the default".
				NLog.warn("Fontname:" + pgName +  " Key:" + keyName + " null");
				return retNumber;
			}

			/* 空欄はデフォルト値となる為、そのまま返す */
			if(strNum.equals("")){
				return retNumber;
			}
			
			// For example, " 3" with a space fails parseInt, which is logged, and -1 is returned.
			retNumber = Integer.parseInt(strNum);
		}catch(Exception e){
			NLog.error(e);
			NLog.warn("Fontname:" + pgName +  " Key:" + keyName + " Error number = " + strNum);
		}
		return retNumber;
	}

	/**
	 * 	リクエストデータの送信単位と送信間隔を設定する。 <br>
	 * @param iftype インターフェースタイプ <br>
 	 * @param sendSize リクエストデータの送信単位 <br>
 	 * @param sendInterval ブロック送信時の待ち時間(単位:msec) <br>
 	 * @retval 0		正常終了 <br>
 	 * @retval -91		iftypeが不正です <br>
 	 * @retval -92		sendSizeが不正です <br>
 	 * @retval -93		sendIntervalが不正です <br>
	 */
	public int NSetWriteSize(byte iftype,int sendSize, int sendInterval){
		// ブロックサイズのインターフェースタイプ指定違反
		if(iftype != 4){
			// Only interface type 4 accepts a block size; any other value is rejected before the
			// sizes are looked at.
			NLog.error("NSetWriteSize error : -91");
			return -91;
		}

		// 送信ブロックサイズの違反 1バイト未満は違反
		if(sendSize <= 0){
			NLog.error("NSetWriteSize error : -92");
			return -92;
		}
		
		// 送信間隔の違反 マイナスはダメ
		if(sendInterval < 0){
			NLog.error("NSetWriteSize error : -93");
			return -93;
		}
		
		// These are static fields on NCommon, so the setting applies to every NPrinterLib instance
		// and every printer, not just one port.
		NCommon.sendSize = sendSize;
		NCommon.sendInterval = sendInterval;

		return 0;
	}

	/**
	 * TCP排他制御コマンドをUDPで送信する。<br>
 	 * @param printer ポート名を指定します。 <br>
 	 * @param mode 	<br>
 	 * 	0:TCP排他制御解除コマンドを送信  <br>
 	 * 	1:TCP排他制御コマンドを送信 <br>
 	 * @retval  0 正常終了 <br>
	 */
	public int NTCPPortLock(String printer,final  int mode){
		// The same pattern is shared with NBufferClear and NBlockSendSetting: each failure both
		// fires the callback (kind 8 here) with the error code and returns that code.
		NLog.func("NTCPPortLock start.  i_prt:" + printer + " i_type:" + mode);
				
		byte[] sendingData;
		int checkNum = 0;
				
		if(printer == null || printer.equals("")){
			NLog.error("NTCPPortLock error code:-91", printer);
			returnCallBack(printer, 8, -91, 0);
			return -91;
		}

		// TCPロックのオンオフ処理
		switch(mode){
		case 0: // TCPロック解除のコマンドを格納
			sendingData = NCommon.REQ_TCPUNLOCK;
			break;
		case 1: // TCPロックのコマンドを格納
			sendingData = NCommon.REQ_TCPLOCK;
			break;
		default:
			NLog.error("NTCPPortLock error code:-92", printer);
			returnCallBack(printer, 8, -92, 0);
			return -92;
		}
		
		// 接続タイプの確認
		checkNum = objDevice.checkConnectType(printer);
		if(checkNum < 0) {
			NLog.error("NTCPPortLock error code:" + checkNum, printer);
			returnCallBack(printer, 8, checkNum, 0);
			return checkNum;
		}else if(checkNum != 4){
			NLog.error("NTCPPortLock error code:-40", printer);
			returnCallBack(printer, 8, -40, 0);
			return -40;
		}
		
		//コマンド送信
		checkNum = objDevice.setUDPQueue(printer, sendingData, 20);
		if(checkNum == 0){
			NLog.func("NTCPPortLock success");
		}else {
			NLog.error("NTCPPortLock UDP send error:" + checkNum);
			returnCallBack(printer, 8, checkNum, 0);
			return checkNum;
		}
		return checkNum;

	}

	
	
	/**
	 * バッファ消去コマンドをUDPで送信する <br>
 	 * @param printer ポート名を指定します。 <br>
 	 * @retval  0 正常終了 <br>
	 */	
	public int NBufferClear(String printer){
		// This follows the same flow as NTCPPortLock, with callback kind 9, no mode choice and UDP
		// request code 25.
		NLog.func("NBufferClear start.  i_prt:" +  printer);
				
		byte[] sendingData;
		int checkNum = 0;
				
		if(printer == null || printer.equals("")){
			NLog.error("NBufferClear error code:-91", printer);
			returnCallBack(printer, 9, -91, 0);
			return -91;
		}

		// データクリア処理
		sendingData = NCommon.REQ_BUFFCLEAR;
		// 接続タイプの確認
		checkNum = objDevice.checkConnectType(printer);
		if(checkNum < 0) {
			NLog.error("NBufferClear error code:" + checkNum, printer);
			returnCallBack(printer, 9, checkNum, 0);
			return checkNum;
		}else if(checkNum != 4){
			NLog.error("NBufferClear error code:-40", printer);
			returnCallBack(printer, 9, -40, 0);
			return -40;
		}
		
		//コマンド送信
		checkNum = objDevice.setUDPQueue(printer, sendingData, 25);
		if(checkNum == 0){
			NLog.func("NBufferClear success");
		}else {
			NLog.error("NBufferClear UDP send error:" + checkNum);
			returnCallBack(printer, 9, checkNum, 0);
			return checkNum;
		}
		return checkNum;

	}
			
	
	/**
	 * ブロック送信設定コマンドをUDPで送信する <br>
 	 * @param printer ポート名を指定します。 <br>
 	 * @param mode 設定内容を指定します (0:OFF, 1:ON) <br>
 	 * @retval  0 正常終了 <br>
	 */	
	public int NBlockSendSetting(String printer, final int mode){
		int checkNum;
		// This follows the same flow as NTCPPortLock, with callback kind 10 and UDP request code
		// 21.
		NLog.func("NBlockSendSetting start.  i_prt:" + printer);
				
		if(printer == null || printer.equals("")){
			NLog.error("NBlockSendSetting error code:-91", printer);
			returnCallBack(printer, 10, -91, 0);
			return -91;
		}

		byte[] sendingData;
		// Mode 0 selects the OFF command and mode 1 the ON command; anything else returns -92
		// before the connection type is checked.
		switch(mode){
			case 0:// ブロック送信OFF
				sendingData = NCommon.REQ_BLOCKSEND_OFF;
				break;
			case 1:// ブロック送信ON
				sendingData = NCommon.REQ_BLOCKSEND_ON;
				break;
			default:
				NLog.error("NBlockSendSetting error code:-92", printer);
				returnCallBack(printer, 10, -92, 0);
				return -92;
		}
		
		// 接続タイプの確認
		checkNum = objDevice.checkConnectType(printer);
		if(checkNum < 0) {
			NLog.error("NBlockSendSetting error code:" + checkNum, printer);
			returnCallBack(printer, 10, checkNum, 0);
			return checkNum;
		}else if(checkNum != 4){
			NLog.error("NBlockSendSetting error code:-40", printer);
			returnCallBack(printer, 10, -40, 0);
			return -40;
		}
		
		//コマンド送信
		checkNum = objDevice.setUDPQueue(printer, sendingData, 21);
		if(checkNum == 0){
			NLog.func("NBlockSendSetting success");
		}else {
			NLog.error("NBlockSendSetting UDP send error:" + checkNum);
			returnCallBack(printer, 10, checkNum, 0);
			return checkNum;
		}
		return checkNum;
	}
	
	
	/**
	  * 印刷処理 <br>
  	  * @param	printer			印刷対象のプリンタ名
  	  * @param	dataStr			出力文字列
  	  * @param	size			出力文字列のサイズ
  	  * @param	jobID			ジョブ番号を格納するクラス用
  	  * @return	status			戻り値ステータス
	  */
	public int NPrint(String printer, String dataStr, int size, NInt jobID){
		// The raw text, not the converted bytes, is logged, so the log shows the hex notation the
		// caller passed in.
		NLog.func("NPrint start  i_prt:" + printer + " i_dat:" + dataStr + " i_size:" + size);

		int retStatus = 0;
		byte[] sendingData = null;
		NInt readSize = new NInt(0);
		byte[] tmpData;

		/* 引数エラーチェック */
		if((printer == null) || printer.equals("")){
			NLog.error("NPrint error code:-91", printer);
			return -91;
		}
		if((dataStr == null) || dataStr.equals("")){
			NLog.error("NPrint error code:-92", printer);
			return -92;
		}
		// Here size counts bytes after encoding and limits how much of that encoded buffer
		// NDataConvert reads.
		if(size <= 0){
			NLog.error("NPrint error code:-93", printer);
			return -93;
		}

		try{
			// 文字コードが設定してある場合はそのコードを使用
			if(mStrCharSet == null || mStrCharSet.equals("")){ 
				// When no charset file was loaded, the platform default encoding is used; with
				// mStrCharSet set, an unknown charset name maps to -15.
				tmpData = dataStr.getBytes();
			}else{
				tmpData = dataStr.getBytes(mStrCharSet);
			}
		}catch(UnsupportedEncodingException e) {
			// 文字コード変換時のエラーは一律　-15とする
			NLog.error("NPrint convert error = -15", printer);
			return -15;
		}

		// For example, the text "1B40" with size 5 encodes to 4 bytes and fails with -93, while
		// size 4 or smaller passes.
		if((tmpData != null)&&(tmpData.length < size)){
			NLog.error("NPrint string buffer len:" + tmpData.length + " i_size:" + size + " Error code:-93", printer);
			return -93;
		}

		// 変換後のサイズを取得
		retStatus = NDataConvert(tmpData, size, null, readSize);
		if(retStatus != 0){
			NLog.error("NPrint convert error[1] = " + retStatus, printer);
			return -90;
		}

		// Input that converts to nothing, such as text made only of spaces outside quotes, returns
		// success without sending.
		if(readSize.getValue() == 0){
			NLog.warn("NPrint warn print size = 0", printer);
			return 0;
		}
		sendingData = new byte[readSize.getValue()];
		if(sendingData.length <= 0){
			NLog.error("NPrint error = -31 create buffer length =" + readSize.getValue(), printer);
			return -31;
		}

		// 本処理
		retStatus = NDataConvert(tmpData, size, sendingData, readSize);
		if(retStatus != 0){
			NLog.error("NPrint convert error[2] = " + retStatus, printer);
			return -90;
		}

		int localID;
		// データ格納処理
		localID = objDevice.getJobID(printer);
		if(jobID != null){
			jobID.setValue(localID);
		}

		NInt outSize = new NInt(0);
		retStatus = NWritePrinter(printer, sendingData, readSize.getValue(), outSize, localID);
		if(retStatus != 0){
			NLog.error("NPrint write error:" + retStatus + " jobID:" + localID, printer);
			return retStatus;
		}
		NLog.func("NPrint success wrote size:" + outSize.getValue() + " jobID:" + localID, printer);
		return 0;
	}

	/**
	  * DirectRawModeでの印刷処理 <br>
  	  * @param	printer			印刷対象のプリンタ名
  	  * @param	data			出力データ
  	  * @param	size			出力データのサイズ
  	  * @param	jobID			ジョブ番号を格納するクラス用
	  */
	public int NDPrint(String printer, byte[] data, int size, NInt jobID){
		// The bytes are sent without any conversion; only the first size bytes are handed to
		// NWritePrinter.
		NLog.func("NDPrint start i_size:" + size, printer);

		int localID;
		int retStatus = 0;

		// 引数チェック
		if((printer == null) || printer.equals("")){
			retStatus = -91;
			NLog.error("NDPrint error code:" + retStatus, printer);
			return retStatus;
		}
		if((data == null) || (data.length < 1)){
			retStatus = -92;
			NLog.error("NDPrint error code:" + retStatus, printer);
			return retStatus;
		}
		// Any size from 1 upward passes this check; size is not compared with data.length here.
		if(size < 1){
			retStatus = -93;
			NLog.error("NDPrint error code:" + retStatus, printer);
			return retStatus;
		}

		// データ格納処理
		localID = objDevice.getJobID(printer);
		if(jobID != null){
			jobID.setValue(localID);
		}

		NInt outSize = new NInt(0);
		retStatus = NWritePrinter(printer, data, size, outSize, localID);
		if(retStatus != 0){
			NLog.error("NDPrint write error:" + retStatus + " jobID:" + localID, printer);
			return retStatus;
		}
		NLog.func("NDPrint success wrote size:" + outSize.getValue() + " jobID:" + localID, printer);

		return 0;
	}

	/**
	  * 画像印刷処理（配列渡し） <br>
  	  * @param	strPrntName		印刷対象のプリンタ名
	  * @param	ptrBmp			ビットマップ
 	  * @param	width			サイズ指定横
 	  * @param	height			サイズ指定縦
 	  * @param	putType			印字方法
 	  * @param	jobID			ジョブ番号を格納するクラス用
 	  * @return	<br>
	  */
	public int NImagePrint(String strPrntName, Bitmap ptrBmp, int width, int height, byte putType, NInt jobID){
		// Width and height select the part of the bitmap to print and must lie between 1 and the
		// bitmap's own dimensions.
		NLog.func("NImagePrint start i_width:" + width + " i_height:" + height + " i_putType:" + putType, strPrntName);

		int localID;
		int retStatus = 0;
		byte[] sendingData;
		NInt outSize = new NInt();

		/* 引数エラーチェック */
		if((strPrntName == null) || strPrntName.equals("")){
			retStatus = -91;
			NLog.error("NImagePrint error code:" + retStatus, strPrntName);
			return retStatus;
		}
		if(ptrBmp == null){
			retStatus = -92;
			NLog.error("NImagePrint error code:" + retStatus , strPrntName);
			return retStatus;
		}
		// For example, a 200-pixel-wide bitmap accepts a width of 1 to 200, and 201 gives -93.
		if((width <= 0) || (ptrBmp.getWidth() < width)){
			retStatus = -93;
			NLog.error("NImagePrint error code:" + retStatus , strPrntName);
			return retStatus;
		}
		if((height <= 0) || (ptrBmp.getHeight() < height)){
			retStatus = -94;
			NLog.error("NImagePrint error code:" + retStatus , strPrntName);
			return retStatus;
		}
		// Only the four print modes 0x00, 0x01, 0x02 and 0x10 are accepted.
		if(!((putType == 0x00) || (putType == 0x01) || (putType == 0x02) || (putType == 0x10))){
			retStatus = -95;
			NLog.error("NImagePrint error code:" + retStatus , strPrntName);
			return retStatus;
		}

		/* データ格納処理 */
		localID = objDevice.getJobID(strPrntName);
		if(jobID != null){
			jobID.setValue(localID);
		}
		// On failure, imagePrint returns null and leaves its error code in outSize, which is then
		// returned as the result.
		sendingData = objDevice.imagePrint(ptrBmp, width, height, putType, outSize);
		if(sendingData == null){
			NLog.error("NImagePrint error code:" + outSize.getValue() + " jobID:" + localID , strPrntName);
			return outSize.getValue();
		}

		// The same holder is reused, now to receive the written size, so it is reset first.
		outSize.setValue(0);
		retStatus = NWritePrinter(strPrntName, sendingData, sendingData.length, outSize, localID);
		if(retStatus != 0){
			NLog.error("NImagePrint write error:" + retStatus + " jobID:" + localID , strPrntName);
			return retStatus;
		}
		
		NLog.func("NImagePrint success wrote size:" + outSize.getValue() + " jobID:" + localID , strPrntName);
		return 0;
	}

	/**
	  * 画像印刷処理 (ファイル渡し) <br>
  	  * @param	strPrntName		印刷対象のプリンタ名
 	  * @param	fileStr			画像ファイルのPath
 	  * @param	putType			印字方法
 	  * @param	jobID			ジョブ番号を格納するクラス用
 	  * @return	<br>
	  */
	public int NImagePrintF(String strPrntName, String fileStr, byte putType, NInt jobID) {
		// The file path is passed to imagePrintFile unchecked apart from being non-empty.
		NLog.func("NImagePrintF start i_file:" + fileStr + " i_putType:" + putType, strPrntName);
		
		int localID;
		int retStatus = 0;
		byte[] sendingData;
		NInt outSize = new NInt();

		/* 引数エラーチェック */
		if((strPrntName == null) || strPrntName.equals("")){
			retStatus = -91;
			NLog.error("NImagePrintF error code:" + retStatus, strPrntName);
			return retStatus;
		}
		if((fileStr == null) || fileStr.equals("")){
			retStatus = -92;
			NLog.error("NImagePrintF error code:" + retStatus , strPrntName);
			return retStatus;
		}
		// This uses the same mode set as NImagePrint, but the error code here is -93 because there
		// is no width or height check.
		if(!((putType == 0x00) || (putType == 0x01) || (putType == 0x02) || (putType == 0x10))){
			retStatus = -93;
			NLog.error("NImagePrintF error code:" + retStatus , strPrntName);
			return retStatus;
		}

		/* データ格納処理 */
		localID = objDevice.getJobID(strPrntName);
		if(jobID != null){
			jobID.setValue(localID);
		}
		// As with NImagePrint, a null result means the error code is in outSize.
		sendingData = objDevice.imagePrintFile(strPrntName, fileStr, putType, outSize);
		if(sendingData == null){
			NLog.error("NImagePrint error code:" + outSize.getValue() + " jobID:" + localID , strPrntName);
			return outSize.getValue();
		}

		outSize.setValue(0);
		// The extra true asks NWritePrinter to wait 500 ms before queueing; the wait is skipped
		// when the data goes into an open document instead.
		retStatus = NWritePrinter(strPrntName, sendingData, sendingData.length, outSize, localID, true);
		if(retStatus != 0){
			NLog.error("NImagePrintF write error:" + retStatus + " jobID:" + localID, strPrntName);
			return retStatus;
		}

		NLog.func("NImagePrintF success wrote size:" + outSize.getValue() + " jobID:" + localID , strPrntName);
		return 0;
	}

	/**
	  * プリンタのステータスの取得 <br>
  	  * @param	printer			プリンタ名
  	  * @param	status			数値ステータス取得用
  	  * @return					処理結果
	  */
	public int NGetStatus(String printer, NInt status){
		// Status calls log at check level rather than func level.
		NLog.check("NGetStatus start", printer);

		int localStatus = 0;
		int result = 0;

		if((printer == null) || printer.equals("")){
			result = -91;
			NLog.error("NGetStatus error code:" + result, printer);
			return result;
		}
		if(status == null){
			result = -92;
			NLog.error("NGetStatus error code:" + result, printer);
			return result;
		}
		// The status value is written into the caller's NInt by NReadStatus; localStatus below
		// only feeds the log line.
		result = objDevice.NReadStatus(printer, status, true);
		if(result != 0){
			NLog.error("NGetStatus error code:" + result, printer);
			return result;
		}

		localStatus = status.getValue();
	
		NLog.check("NGetStatus success o_status:" + localStatus, printer);
		return result;
	}

	/**
	  * 詳細ステータスの取得 <br>
  	  * @param	printer			プリンタ名
  	  * @param	flgDataID		取得データのID
  	  * @param	status			取得ステータスを受け取る配列
  	  * @param	errCode			特定エラーコードを受け取るクラス
  	  * @return					処理結果
	  */
	public int NGetInformation(String printer, byte flgDataID, byte[] status, NLong errCode){
		NLog.check("NGetInformation start i_id:" + flgDataID, printer);

		int result = 0;

		if((printer == null) || (printer.equals(""))){
			result = -91;
			NLog.error("NGetInformation error code:" + result, printer);
			return result;
		}
		// The valid IDs are 0x01 to 0x28, which is 1 to 40.
		if((flgDataID < 0x01) || (flgDataID > 0x28)){	/* flgDataID = 0x01-0x28が有効範囲 */
			result = -92;
			NLog.error("NGetInformation error code:" + result, printer);
			return result;
		}
		/* データサイズが元データサイズより小さい場合エラー */
		if((status == null) || (status.length < NCommon.EXTEND_DATA_SIZE[flgDataID])){
			result = -93;
			NLog.error("NGetInformation error code:" + result, printer);
			return result;
		}

		result = objDevice.NReadInfo(printer, flgDataID, status, errCode, true);
		if(result != 0){
			NLog.error("NGetInformation error code:" + result, printer);
		}else{
			NLog.check("NGetInformation success", printer);
		}
		return result;
	}

	/**
	  * プリンタのリセット <br>
  	  * @param	printer			プリンタ名
  	  * @return					<br>
  	  *							0 : 成功 <br>
	  */

	public int NResetPrinter(String printer){
		// The reset runs on its own thread, and errors found before the thread starts are reported
		// through the device's callback rather than mCallback.
		NResetThread thread = null;
		NLog.func("NResetPrinter start", printer);
				
		// エラーチェック
		if(printer == null || printer.equals("")){
			NLog.error("NResetPrinter error code:-91", printer);
			// Callback kind 6 is used for each early failure, with the code as the value.
			if (objDevice.getCallback() != null) {
				objDevice.getCallback().onFinished(printer, 6, -91, 0);
			}
			return -91;
		}
	
		// 接続タイプ確認
		int connect = objDevice.checkConnectType(printer);
		if(connect < 0){
			NLog.error("NResetPrinter error code:" + connect, printer);
			if (objDevice.getCallback() != null) {
				objDevice.getCallback().onFinished(printer, 6, connect, 0);
			}
			return connect;
		}else if(connect == 2){
			NLog.error("NResetPrinter error code:-40", printer);
			if (objDevice.getCallback() != null) {
				objDevice.getCallback().onFinished(printer, 6, -40, 0);
			}
			return -40;
		}
		
		thread =  new NResetThread(objDevice, printer, NLog);
		// A return of 0 only means the thread started; the outcome of the reset is not known here.
		thread.start();

		return 0;
	}
	
	/**
	  * プリント開始レポート <br>
  	  * @param	printer			プリンタ名
  	  * @return					戻り値ステータス
	  */
	public int NStartDoc(String printer, NInt jobID){
		NLog.func("NStartDoc start", printer);

		int retStatus = 0;

		if((printer == null) || printer.equals("")){
			NLog.error("NStartDoc error code:-91", printer);
			return -91;
		}

		// The job ID holder may be null; startDocument receives it as-is, and the log line below
		// handles both cases.
		retStatus = objDevice.startDocument(printer, jobID);
		if(retStatus != 0){
			NLog.error("NStartDoc error code:" + retStatus, printer);
			return retStatus;
		}

		if(jobID == null){
			NLog.func("NStartDoc success.", printer);
		}else{
			NLog.func("NStartDoc success jobID:" + jobID.getValue(), printer);
		}

		return retStatus;
	}

	/**
	  * プリント終了レポート <br>
  	  * @param	printer			プリンタ名
  	  * @return					戻り値ステータス
	  */
	public int NEndDoc(String printer){
		NLog.func("NEndDoc start", printer);

		int retStatus = 0;

		if((printer == null) || printer.equals("")){
			NLog.error("NEndDoc error code:-91", printer);
			return -91;
		}

		// NEndDoc and NCancelDoc only check the name and pass the device result straight through.
		retStatus = objDevice.endDocument(printer);
		if(retStatus != 0){
			NLog.error("NEndDoc error code:" + retStatus, printer);
			return retStatus;
		}

		NLog.func("NEndDoc success", printer);
		return retStatus;
	}

	/**
	  * プリント取り消し  <br>
  	  * @param	printer			プリンタ名
	  */
	public int NCancelDoc(String printer){
		NLog.func("NCancelDoc start", printer);

		int retStatus = 0;

		if((printer == null) || printer.equals("")){
			NLog.error("NCancelDoc error code:-91", printer);
			return -91;
		}

		retStatus = objDevice.cancelDocument(printer);
		if(retStatus != 0){
			NLog.error("NCancelDoc error code:" + retStatus, printer);
			return retStatus;
		}

		NLog.func("NCancelDoc success", printer);
		return retStatus;
	}

	
	/**
	  * CallBack関数設定 <br>
  	  * @param	callback		NCallbackオブジェクト
	  */
	public void NSetCallback(NCallback callback){
		NLog.func("NSetCallback start.");
		
		// The callback is stored twice: mCallback feeds returnCallBack in this class, and the
		// device copy is what NResetPrinter and the device threads use.
		mCallback = callback;
		objDevice.setCallback(callback);

		NLog.func("NSetCallback success.");
	}

	/**
	  * バーコードの変換 <br>
  	  * @param	strPrntName		プリンタ名
  	  * @param	strFont			フォント名
  	  * @param	ptrBmp			ビットマップ
  	  * @param	bcd_x			バーコード出力位置Ｘ
  	  * @param	bcd_y			バーコード出力位置Ｙ
  	  * @param	bcd_width		バーコード幅
  	  * @param	bcd_height		バーコード高さ
  	  * @param	data			バーコードデータ配列
  	  * @param	data_size		配列数
  	  * @return					処理結果
	  */
	public int NBarcode(String strPrntName, String strFont, Bitmap ptrBmp, int bcd_x, int bcd_y, int bcd_width, int bcd_height, byte[] data, int data_size){
		NLog.func("NBarcode start i_fontName:" + strFont
				+ " i_x:" + bcd_x + " i_y:" + bcd_y
				+ " i_width:" + bcd_width + " i_height:" + bcd_height
				+ " i_size:" + data_size, strPrntName);

		int result = 0;
		NBarcodeData bcdData;

		if((strPrntName == null) || strPrntName.equals("")){
			result = -91;
			NLog.error("NBarcode error code:" + result, strPrntName);
			return result;
		}

		// The font is looked up before the bitmap and coordinates are checked, so an unknown font
		// gives -92 even when other arguments are also bad.
		bcdData = mapBcdFontName.get(strFont);
		if(bcdData == null){
			result = -92;
			NLog.error("NBarcode error code:" + result, strPrntName);
			return result;
		}

		if(ptrBmp == null){
			result = -93;
			NLog.error("NBarcode error code:" + result, strPrntName);
			return result;
		}
		if(bcd_x < 0){
			result = -94;
			NLog.error("NBarcode error code:" + result, strPrntName);
			return result;
		}
		if(bcd_y < 0){
			result = -95;
			NLog.error("NBarcode error code:" + result, strPrntName);
			return result;
		}
		// Width, height and data_size may be zero; only negative values are rejected.
		if(bcd_width < 0){
			result = -96;
			NLog.error("NBarcode error code:" + result, strPrntName);
			return result;
		}
		if(bcd_height < 0){
			result = -97;
			NLog.error("NBarcode error code:" + result, strPrntName);
			return result;
		}
		if(data == null){
			result = -98;
			NLog.error("NBarcode error code:" + result, strPrntName);
			return result;
		}
		if(data_size < 0){
			result = -99;
			NLog.error("NBarcode error code:" + result, strPrntName);
			return result;
		}

		// The flag set when the map entry was built picks the converter: 1D entries go to
		// convert1DBarcode and all others to convert2DBarcode.
		if(bcdData.getFlg1DBarcode() == true){
			result = bcdConvert.convert1DBarcode(strFont, bcdData, ptrBmp, bcd_x, bcd_y, bcd_width, bcd_height,data, data_size);
		}else{
			result = bcdConvert.convert2DBarcode(strFont, bcdData, ptrBmp, bcd_x, bcd_y, bcd_width, bcd_height,data, data_size);
		}
		if(result != 0){
			NLog.error("NBarcode error:" + result, strPrntName);
			return result;
		}

		NLog.func("NBarcode success", strPrntName);

		return 0;
	}


	/**
	  * 指定したファームウェアファイルでファームウェアを書き込む <br>
	  * fileNameがnullの場合はチェックサムの取得を行う <br>
  	  * @param	printer			プリンタ名 <br>
  	  * @param	fileName		ファームウェアファイルのパス <br>
  	  * @param	retryFlg		リトライの有無 <br>
  	  * @param	checkSum		チェックサムを受け取るクラス <br>
  	  * @return					処理結果 <br>
	  */
	public int NFirmwareDL(String printer, String fileName, byte retryFlg, NShort checkSum){
		NLog.func("NFirmwareDL start i_file:" + fileName + " i_errflg:" + retryFlg, printer);
				
		int connect;
		File fp;
		BufferedReader br = null;	/* ファイルから読み込む */
		StringBuilder sb;			/* 行単位でファームウェアを読み込む */
		String ret = null;			/* ファームウェアを読み込む buffer */
		
		// 引数エラーチェック
		if(printer == null || printer.equals("")){
			// Every firmware callback in this method uses kind 7 and a null printer name.
			NLog.error("NFirmwareDL error code:-91", printer);
			returnCallBack(null, 7, -91, 0);
			return -91;
		}

		// 接続状態確認
		connect = objDevice.checkConnecting(printer);
		if(connect != 0){
			NLog.error("NFirmwareDL error code:" + connect, printer);
			returnCallBack(null, 7, connect, 0);
			return connect;
		}

		// fileNameがnullの場合、CheckSumの取得動作とする
		if(fileName == null){
			if (checkSum == null) {
				NLog.error("NFirmwareDL error code:-92", printer);
				returnCallBack(null, 7, -92, 0);
				return -92;
			}
			else{
				connect = objDevice.firmwareCheck(printer, checkSum);
				if(connect != 0){
					NLog.error("NFirmwareDL error code:" + connect, printer);
				}else{
					NLog.func("NFirmwareDL success", printer);
				}
				returnCallBack(null, 7, connect, 0);
				return connect;
			}
		}

		// ファイル情報の取得
		if(fileName.equals("")){
			NLog.error("NFirmwareDL error code:-92", printer);
			returnCallBack(null, 7, -92, 0);
			return -92;
		}else{
			fp = new File(fileName);
		}
		
		sb = new StringBuilder();
		long tmp = 0;							/* チェックサムの一時保存変数 */
		try {
			br = new BufferedReader(new FileReader(fp));
			
			int _flgInPut = 0;						/* インクリメントで何行目かを識別 */

			while(((ret = br.readLine()) != null)){
				if(++_flgInPut == 4){
					/* 4行目にチェックサムが記載されてる為取得 */
					tmp = Long.parseLong(ret, 16);
				}
				// 5行目からがファームウェア
				if(_flgInPut > 4){
					sb.append(ret);
				}
			}
			
		} catch (Exception e) {
			NLog.error(e);
			returnCallBack(null, 7, -80, 0);
			return -80;
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				/* 何もしない */
			}
		}

		if (checkSum != null) {
			// Only the low 16 bits are kept; for example, "1A2B3" parses as 0x1A2B3 and becomes
			// 0xA2B3, which as a signed short is -23885.
			short newShortCheckSum = (short) tmp;
			// 新しいチェックサムをセット
			checkSum.setValue(newShortCheckSum);
			NLog.func("NFirmwareDL new checkSum:" + newShortCheckSum, printer);
		}

		// フラグの設定
		boolean tf;
		// The retry flag is checked only after the file has been read, so a bad flag still costs a
		// full read and returns -93.
		switch (retryFlg) {
		case 0:
			tf = false;
			break;
		case 1:
			tf = true;
			break;
		default:
			NLog.error("NFirmwareDL error code:-93", printer);
			returnCallBack(null, 7, -93, 0);
			return -93;
		}

		// FW吹き込み処理
		NFWDLThread thread =  new NFWDLThread(objDevice, printer, NLog, fileName, tf, sb.toString());
		thread.start();
		NLog.func("NFirmwareDL thread start...", printer);
		return 0;
	}

	
	/**
	  * ファームウェアの書き込みの結果取得 <br>
  	  * @param	printer			プリンタ名
  	  * @return					処理結果
	  */
	public int NFirmwareResult(String printer){
		NLog.func("NFirmwareResult start", printer);
		int result = 0;

		if((printer == null) || printer.equals("")){
			result = -91;
			NLog.error("NFirmwareResult error code:" + result, printer);
			return result;
		}

		// The device result is returned unchanged, so this can be polled while the download thread
		// runs.
		result = objDevice.firmwareDLEndCheck(printer);
		if(result != 0){
			NLog.error("NFirmwareResult error code:" + result, printer);
		}else{
			NLog.func("NFirmwareResult success", printer);
		}
		return result;
	}


	/**
	  * プリンタへのデータ書き込み <br>
  	  * @param	printer			プリンタ名
  	  * @param	data			書き込みデータ
  	  * @param	size			書き込みサイズ
  	  * @param	outSize			書き込んだサイズを受け取るクラス
  	  * @param	jobID			ジョブ番号
  	  * @return					処理結果
	  */
	private int NWritePrinter(String printer, byte[] data, int size, NInt outSize, int jobID){
		// Plain writes do not wait; only the file-image path asks for the pause.
		return NWritePrinter(printer, data, size, outSize, jobID, false);
	}

	/**
	  * プリンタへのデータ書き込み <br>
  	  * @param	printer			プリンタ名
  	  * @param	data			書き込みデータ
  	  * @param	size			書き込みサイズ
  	  * @param	outSize			書き込んだサイズを受け取るクラス
  	  * @param	jobID			ジョブ番号
  	  * @param	flgWait			書き込み前に待機するか
  	  * @return					処理結果
	  */
	private int NWritePrinter(String printer, byte[] data, int size, NInt outSize, int jobID, boolean flgWait){
		int result;

		// 引数チェック (エラーは一律-13を返す)
		if((printer == null) || printer.equals("")){
			// Each argument error is logged with its own code but always returned as -13, so
			// callers cannot tell which argument failed.
			NLog.error("NWritePrinter error code:-91", printer);
			return -13;
		}
		if((data == null) || (data.length <= 0)){
			NLog.error("NWritePrinter error code:-92", printer);
			return -13;
		}
		if(size <= 0){
			NLog.error("NWritePrinter error code:-93", printer);
			return -13;
		}
		if(outSize == null){
			NLog.error("NWritePrinter error code:-94", printer);
			return -13;
		}

		NBoolean flgDocument = new NBoolean();
		// documentWrite decides whether the data belongs to an open document, setting flgDocument
		// when it has taken the data.
		result = objDevice.documentWrite(printer, data, size, flgDocument);
		if(result != 0){
			NLog.error("NWritePrinter check document error code:" + result, printer);
			return result;
		}
		// ドキュメントに書き込んだ場合はキューへ送らない
		if(flgDocument.getValue()){
			NLog.func("Document writing (Before printing)", printer);
			return 0;
		}

		if(flgWait){
			NCommon.sleep(500L);
		}

		// The job ID travels with the data into the device queue, which fills outSize with the
		// written size.
		result = objDevice.NWriteQueue(printer, data, size, outSize, jobID);
		if(result != 0){
			NLog.error("NWritePrinter error code:" + result, printer);
			return result;
		}
		return 0;
	}


	/**
	  * プリンタのスキャン処理(待ち時間3000msec) <br>
	  */
	public int NScanPrinters(){
		// This is the default form, waiting 3000 ms for replies.
		return NScanPrinters(3000);
	}

	/**
	  * プリンタのスキャン処理(Callback：Scan完了) <br>
	  * @param  i_waitmsec		受信待機時間の設定(msec単位)。 <br>
	  *                         0を指定するとスキャン処理を行わず、取得済みのスキャン件数を返す。 <br>
	  * @return					処理結果 <br>
	  */
	public int NScanPrinters(int i_waitmsec){

	    NLog.func("NScanPrinters start. i_waitmsec:" + i_waitmsec);

	    // Missing permissions stop the scan with -220 and no callback; the permission request
	    // itself has already been issued.
	    if(RequestPermisions()){
			 NLog.error("NScanPrinters error code:-220");
			 return -220;
		}

	    // UDPポートが初期化されているかを判定
	    if (!objDevice.udpThreadStartCheck()) {
	        NLog.error("NScanPrinters error:-112");
	        returnCallBack(null, 4, -112, 0);
	        return -112;
	    }

	    // sleep時間が0未満なら発行時エラー
		if (i_waitmsec < 0) {
			NLog.error("NScanPrinters error:-91");
			returnCallBack(null, 4, -91, 0);
			return -91;
		} else if (i_waitmsec == 0) {
			// 唯一即時通知を行うケース
			// 個数の返却
			NLog.func("NScanPrinters count:" + objDevice.getScanCount());
			returnCallBack(null, 4, 0, objDevice.getScanCount());
			return objDevice.getScanCount();
		}

		// 保持されているEthernetが記載されているArrayList消去
		objDevice.removeEthernetData();
		// ポートスキャン
		objDevice.NScanPorts(i_waitmsec);

		// The return of 0 only confirms that the scan started; its results come from the device
		// layer.
		NLog.func("NScanPrinters success.");
		return 0;
	}

	/**
	  * スキャン済みのプリンタ一覧を文字列で取得する <br>
  	  * @param	output			プリンタ名取得用 <br>
  	  * @param	size			取得した文字列のバイト数 <br>
  	  * @return					処理結果 <br>
	  */
	 public int NEnumPrinters(NString output, NInt size){
		NLog.func("NEnumPrinters start");

		int result = 0;

		if(RequestPermisions()){
			 NLog.error("NEnumPrinters error code:-220");
			 return -220;
		}

		if (output == null) {
			result = -91;
			NLog.error("NEnumPrinters error code:" + result);
			return result;
		}

		result = objDevice.NEnumPorts(output);
		if(result != 0){
			NLog.error("NEnumPrinters get printer name error:" + result);
			return result;
		} else {
			if(size != null) {
				// The size is the byte length of the string in the platform default encoding,
				// which can differ from its character count.
				size.setValue(output.getValue().getBytes().length);
				NLog.func("NEnumPrinters o_size:" + size.getValue());
			}
		}

		NLog.func("NEnumPrinters success o_printers:" + output.getValue());
		return result;
	}

	
	/**
	  * IDからプリンタ名を取得する <br>
  	  * @param	strID			ID (8桁か12桁)
  	  * @param	strName			プリンタ名を受け取るクラス
  	  * @return					処理結果 <br>
	  */
	public int NGetPrinterFromID(String strID, NString strName){
		NLog.func("NGetPrinterFromID start i_ID:" + strID);

		int result;
		
		if(RequestPermisions()){
			 NLog.error("NGetPrinterFromID error code:-220");
			 return -220;
		}
	
        // strIDが""でない、半角のみかの確認
        if(strID == null || strID.equals("") || strID.getBytes().length != strID.length()){
        	result = -91;
        	NLog.error("NGetPrinterFromID error:" + result);
        	return result;
        }
        // 8桁か12桁の確認
        if(strID.getBytes().length != 8 && strID.getBytes().length != 12){
        	result = -91;
        	NLog.error("NGetPrinterFromID i_ID length error:" + result);
        	return result;
        }
        // 引数のnullチェック
        if(strName == null){
        	result = -92;
        	NLog.error("NGetPrinterFromID error:" + result);
        	return result;
        }
        
		result = objDevice.NGetPortFromID(strID, strName);
		if(result != 0){
			NLog.error("NGetPrinterFromID error:" + result);
			return result;
		}
		
		NLog.func("NGetPrinterFromID success o_printers:" + strName.getValue());
		return result;
	}
	
	/**
	  * 指定したポート名のプリンタ情報削除 <br>
  	  * @param	printer		削除するプリンタ
  	  * @return				処理結果 <br>
	  */
	public int NDeletePrinter(String printer){
		NLog.func("NDeletePrinter start i_prt:" + printer);

		int result;

		if(RequestPermisions()){
			 NLog.error("NDeletePrinter error code:-220");
			 return -220;
		}

		// nullチェック
		if(printer == null || printer.equals("")){
			// An empty name is forwarded to NDeletePort only when no printer at all is online;
			// otherwise the positive code 10 is returned.
			if(objDevice.allOnlineCheck()) {
				// オンラインのプリンタがある場合は削除不可
				result = 10;
				NLog.error("NDeletePrinter error code:" + result);
				return result;
			}
		} else {
			// オンラインチェックでオンライン終了
			if(NCheckOnline(printer)){
				result = 10;
				NLog.error("NDeletePrinter Online printer[" + printer + "] error code:" + result);
				return result;
			}
		}

		result = objDevice.NDeletePort(printer);
		if(result != 0){
			NLog.error("NDeletePrinter error:" + result);
			return result;
		}
		
		NLog.func("NDeletePrinter success");
		return result;
	}

	/**
	  * 指定したポート名のプリンタ名変更 <br>
  	  * @param	oldPname		変更対象のプリンタ
  	  * @param	newPName		新しく設定するプリンタ名
  	  * @return					処理結果 <br>
	  */
	public int NRenamePrinter(String oldPname, String newPName){
		NLog.func("NRenamePrinter start i_beforeprt:" + oldPname + " i_afterprt:" + newPName);

		int result;

		if(RequestPermisions()){
			 NLog.error("NRenamePrinter error code:-220");
			 return -220;
		}

		// 引数チェック
        // oldNameのチェック
        if(!renameStringCheck(oldPname)){
        	NLog.error("NRenamePrinter error code:-91");
        	return -91;
        }
		// newNameのチェック
		if(!renameStringCheck(newPName)||(oldPname.equals(newPName))){
			NLog.error("NRenamePrinter error code:-92");
			return -92;
		}

		// 引数チェック終了
		if(NCheckOnline(oldPname)){
			result = 10;
			NLog.error("NRenamePrinter error code:" + result);
			return result;
		}

		result = objDevice.NRenamePort(oldPname, newPName);
		if(result != 0){
			NLog.error("NRenamePrinter error:" + result);
			return result;
		}
		
		NLog.func("NRenamePrinter success");
		return result;
		
	}

	/**
	  * プリンタ名として利用可能か文字の確認 <br>
  	  * @param	str			プリンタ名
  	  * @return				true : 利用可 <br>
  	  * 					false : 利用不可 <br>
	  */
	private boolean renameStringCheck(String str) {
		boolean err_check = false;

		/* 50文字以内 半角のみ */
		if((str == null) || str.equals("")){
			return err_check;
		}
		
		if(str.getBytes().length != str.length()){
			return err_check;
		}

		if(str.length() > 50){
			return err_check;
		}

		/* 使用できない文字か確認 */
		int cnt = 0;
		// indexOf accepts each entry as a substring, so a single match anywhere in the name
		// rejects it.
		while(cnt < NCommon.RENAMEPRINTER_CHECK.length){
			if(str.indexOf(NCommon.RENAMEPRINTER_CHECK[cnt]) != -1){
				return err_check;
			}
			cnt++;
		}
		err_check = true;
		return err_check;
	}

	/**
	  * プリンタの情報を文字列で取得 <br>
  	  * @param	printer		取得対象のプリンタ名
  	  * @param	ports		プリンタ情報を文字列として戻す為のクラス
  	  * @param	size		取得した文字列のバイト数
  	  * @return				処理結果 <br>
	  */
	public int NGetPrinterInf(String printer, NString ports, NInt size){
		// The start line is written at level 3 through NLog.write, while the other messages in
		// this method use the error and func helpers.
		NLog.write("NGetPrinterInf start  i_prt:" + printer, 3);

		int result;
		
		if(RequestPermisions()){
			 NLog.error("NGetPrinterInf error code:-220");
			 return -220;
		}

		// nullチェック
		if(printer == null || printer.equals("")){
			result = -91;
			NLog.error("NGetPrinterInf error code:" + result, printer);
			return result;
		}

		if(ports == null){
			result = -92;
			NLog.error("NGetPrinterInf error code:" + result, printer);
			return result;
		}
		
		result = objDevice.NGetPortInf(printer, ports);
		if(result != 0){
			NLog.error("NRenamePrinter error:" + result, printer);
			return result;
		}else {
			if(size != null) {
				// As in NEnumPrinters, the size is the byte length in the default encoding.
				size.setValue(ports.getValue().getBytes().length);
				NLog.func("NGetPrinterInf o_size:" + size.getValue(), printer);
			}
		}
		
		NLog.func("NGetPrinterInf success o_ports:" + ports.getValue(), printer);
		return result;
	}


	public void NOpenPrinter(String printer, NCallback callback){
		// There is no argument check; the thread receives the name as given, and the outcome is
		// read later through NOpenResult or the callback.
		NOpenThread thread = null;

		// A null callback keeps whatever callback was set before, rather than clearing it.
		if(callback != null){
			NSetCallback(callback);
		}
		// RequestPermisions runs here, and its result (true when permissions were still missing)
		// is handed to the open thread.
		thread = new NOpenThread(printer, NLog, objDevice, RequestPermisions());
		thread.start();

	}

	public void NOpenPrinter(String printer){
		 NOpenPrinter(printer, null);
	}

	public int NOpenResult(String printer){
		int result;

		// This reads the outcome that the open thread stored in the device layer.
		result = objDevice.getOpenResult(printer);
		NLog.func("NOpenResult result:" + result);
		return result;
	}

	/**
	  * プリンタとの接続解除 <br>
  	  * @param	printer	プリンタ名
  	  * @return	処理結果 <br>
	  */
	public int NClosePrinter(String printer){
		NLog.func("NClosePrinter start", printer);

		int result;
		
		if(printer == null || printer.equals("")){
			result = -91;
			NLog.error("NClosePrinter error code:" + result, printer);
			return result;
		}

		// Closing one port returns the device result unchanged.
		result = objDevice.NClosePort(printer);
		if(result != 0){
			NLog.error("NClosePrinter error Result Code:" + result, printer);
			return result;
		}

		NLog.func("NClosePrinter success", printer);
		return result;
	}

	/**
	  * プリンタ全件との接続解除 <br>
  	  * @return 処理結果（常に0を返す） <br>
	  */
	public int NClosePrinters(){
		NLog.func("NClosePrinters start");

		// Any failures inside NClosePorts are not reported; this method always returns 0.
		objDevice.NClosePorts();
		
		NLog.func("NClosePrinters success");
		return 0;
	}

	/**
	  * 再送有無フラグの設定 <br>
  	  * @param	flg		0 : 再送しない。 <br>
  	  * 				1 : 再送する。（デフォルト） <br>
	  * @return			false : 再送しない。 <br>
  	  * 				true : 再送する。
	  */
	public boolean NSetSendRetry(int flg){
		// Only 0 and 1 change the flag; for example, 5 leaves the current setting, which is then
		// returned.
		switch (flg) {
			case 0:
				flgSendRetry.setValue(false);
				break;
			case 1:
				flgSendRetry.setValue(true);
				break;
			default:
				break;
		}
		// The same NBoolean is handed over again after the change, and the return reflects the
		// value now in effect.
		objDevice.setFlgSendRetry(flgSendRetry);
		return flgSendRetry.getValue();
	}
	
	public int NDeleteDoc(String printer, int docID){
		NLog.func("NDeleteDoc start. i_docno:" + docID, printer);

		int result;
		// nullチェック
		if(printer == null){
			result = -91;
			NLog.error("NDeleteDoc error code:" + result);
			return result;
		}

		result = objDevice.NDeleteDocument(printer, docID);
		if(result != 0){
			NLog.error("NDeleteDoc error code:" + result);
			return result;
		}
		
		NLog.func("NDeleteDoc success");

		return result;
	}

	public int NEnumDoc(String printer, NString out){
		NLog.func("NEnumDoc start.", printer);

		int result;
		// nullチェック
		if(printer == null || printer.equals("")){
			result = -91;
			NLog.error("NEnumDoc error code:" + result, printer);
			return result;
		}

		// The out holder is not checked before use; NEnumDocument fills it, and both log lines
		// read it.
		result = objDevice.NEnumDocument(printer, out);
		if(result != 0){
			NLog.error("NEnumDoc error. o_docnolist:" + out.getValue(), printer);
			return result;
		}

		NLog.func("NEnumDoc success. o_docnolist:" + out.getValue(), printer);
		return result;
	}

	/**
	  * USBプロトコルの切り替え (0から2を受け付ける) <br>
   	  * @param	printer		プリンタ名
  	  * @param	protocol	プロトコル種別 <br>
	  * @return				処理結果 <br>
	  */
	public int NSetUSBProtocol(String printer, int protocol){
		int result = 0;
		if(printer != null && !printer.equals("")){
			// Only protocols 0, 1 and 2 pass, and the name check comes first, so an empty name
			// gives -91 whatever the protocol.
			if(protocol != 0 && protocol != 1 && protocol != 2){
				result = -92;
				NLog.error("NSetUSBProtocol error code:" + result, printer);
				return result;
			}
		}else{
			result = -91;
			NLog.error("NSetUSBProtocol error code:" + result, printer);
			return result;
		}

		return objDevice.setProtocol(printer, protocol);
	}
	
	/**
	  * ブルートゥースペアリングの実行 <br>
  	  * @param	i_btaddr		接続したいプリンタのBtAddr <br>
	  */
	public int NBtPairing(String i_btaddr){
		// The public form never passes a PIN; the private overload accepts one.
		return NBtPairing(i_btaddr, null);
	}

	/**
	  * ブルートゥースペアリングの実行 <br>
  	  * @param	i_btaddr		接続したいプリンタのBtAddr <br>
  	  * @param	i_pincode		プリンタのペアリングに必要な PINCODE <br>
  	  * @return		処理結果 <br>
	  */
	private int NBtPairing(String i_btaddr, String i_pincode){
		int err_code;

		//Log info
		if(i_pincode == null || i_pincode.equals("")){
			NLog.func("NBtPairing start. BtAddr:" + i_btaddr);
		} else {
			NLog.func("NBtPairing start. BtAddr:" + i_btaddr + " PIN Code:****");
		}

		if(i_btaddr == null || i_btaddr.equals("")){
			err_code = -91;
			NLog.error("NBtPairing error code:" + err_code);
			return err_code;
		}
		
		err_code = objDevice.NBthParingPort(i_btaddr, i_pincode);
		return err_code;
	}

	private void returnCallBack(String printer, int status, int code, int value){
		// Without a registered callback, this does nothing, so callers that depend on callback
		// results must call NSetCallback or NOpenPrinter with a callback first.
		if (mCallback != null) {
			mCallback.onFinished(printer, status, code, value);
		}
	}

	/**
	  * プリンタのオンラインチェック <br>
  	  * @param	printer		プリンタ名
	  * @return		true	= オンライン <br>
  	  * 			false	= オフライン <br>
	  */
	private boolean NCheckOnline(String printer){
		// An empty or null name counts as offline, so NRenamePrinter and NDeletePrinter would not
		// block on it.
		if(printer != null && !printer.equals("")){
			return objDevice.checkOnline(printer);
		}else{
			NLog.error("NCheckOnline error code:-91", printer);
			return false;
		}
	}


	/**
	 * 変換処理 <br>
	 * 16進数文字は2文字で1バイトにする <br>
	 * " で囲まれた文字列はそのまま出力する ("" は " を出力) <br>
	 * < [ ' は特殊データとして処理する <br>
	 * @param rawData　変換したいデータ
	 * @param rawSize　変換したいデータのサイズ
	 * @param realData　変換後のデータ (nullの場合はサイズのみ取得)
	 * @param realSize　変換後のデータのサイズ
	 * @return 処理結果
	 */
	public int NDataConvert(byte[] rawData, int rawSize, byte[] realData, NInt realSize){
		// The counter is an NInt so that the helpers PasData, ImageData and CommentData can
		// advance the read position past the sections they consume.
		NInt cnt = new NInt(0);
		// Outside quotes, hex digits are paired: the first digit waits in oldData with hexFlg set
		// to 1, and the second combines with it into one output byte. For example, "1B40" gives 2
		// bytes.
		int hexFlg = 0;			/* 16進数の上位桁保持中フラグ */
		int quoteFlg = 0;		/* 直前がダブルクォートかのフラグ */
		int strFlg = 0;			/* ダブルクォート内フラグ */
		byte oldData = 0;
		
		// Only the first rawSize bytes of rawData are read; a rawData shorter than rawSize gives
		// -92.
		if(rawData == null){
			NLog.error("NDataConvert i_rawData is null.");
			return -91;
		}
		if(rawData.length < rawSize){
			return -92;
		}
		
		// The count is reset on every call, which lets NPrint call this twice, first to size the
		// buffer and then to fill it.
		if(realSize != null){
			realSize.setValue(0);
		} else {
			NLog.error("NDataConvert o_size is null.");
			return -94;
		}

		try{
			while(cnt.getValue() < rawSize){
				byte tmpByte = rawData[cnt.getValue()];
				cnt.plusCount(1);
				
				// A hex character only clears quoteFlg here; whether it is copied literally or
				// paired as hex depends on strFlg further down.
				if ((tmpByte >= 'a' && tmpByte <= 'f') ||
						(tmpByte >= 'A' && tmpByte <= 'F') ||
						(tmpByte >= '0' && tmpByte <= '9')){		
					quoteFlg = 0;
				} else if(tmpByte == '"'){		// ダブルクォート
					// An opening quote first flushes any dangling half hex digit; a closing quote
					// ends the quoted text.
					if(strFlg == 0){
						hexFlg = NCommon.HexEChk(hexFlg, oldData, realData, realSize);
						strFlg = 1;
					}else{  
						strFlg = 0;
					}
					// Single quotes are swallowed. A quote that reopens right after a closing one
					// is written as a literal quote, so the input "a""b" (with its outer quotes)
					// outputs a"b, which is 3 bytes.
					if(quoteFlg == 0 || strFlg == 0){
						quoteFlg = 1;
						continue;
					}
					// 連続したダブルクォートはダブルクォート自体を出力
					quoteFlg = 1;
				}else if(strFlg == 0){	
					if(tmpByte == '<'){
						hexFlg = NCommon.HexEChk(hexFlg, oldData, realData, realSize);
						// A non-zero result from PasData ends the conversion with 0, keeping only
						// what was produced so far.
						if(NCommon.PasData(rawData, rawSize, cnt, realData, realSize, NLog) != 0){
							return 0;
						}
					}else if(tmpByte == '[') {
						hexFlg = NCommon.HexEChk(hexFlg, oldData, realData, realSize);
						// ImageData's error code is returned unchanged, for example -90 for a
						// missing ] or -52 when loading the image throws.
						int imageResult = ImageData(rawData, rawSize, cnt, realData, realSize, NLog);
						if(imageResult != 0){
							return imageResult;
						}
					}else if(tmpByte == '\''){
						hexFlg = NCommon.HexEChk(hexFlg, oldData, realData, realSize);
						NCommon.CommentData(rawData, rawSize, cnt, realData, realSize);
					}
					quoteFlg = 0;
					continue;
				}
				else{
					quoteFlg = 0;
				}
				
				// Inside quotes, each byte is copied as-is; with a null realData, only the count
				// advances.
				if(strFlg == 1){
					if(null != realData){
						realData[realSize.getValue()] = tmpByte;
					}
					realSize.plusCount(1);
				}else{
					if(hexFlg == 1){
						// 16進数変換
						byte _data = NCommon.StrToHex(oldData, tmpByte);
						if(realData != null){
							realData[realSize.getValue()] = _data; 
						}
						realSize.plusCount(1);
						hexFlg = 0;
					}else{
						oldData = tmpByte;
						hexFlg = 1;
					}
				}				
				// When the input ends, HexEChk is given any pending first digit so an odd trailing
				// digit is still handled before returning.
				if(cnt.getValue() >= rawSize){
					NCommon.HexEChk(hexFlg, oldData, realData, realSize);
					return 0;
				}

			}
			return 0;
		}catch(Exception e){
			e.printStackTrace();
			return -90;
		}
	}
	
	
	
	private int ImageData(byte[] rawData, int rawSize, NInt cnt, byte[] realData, NInt realSize, NLogWriter nLog){
		// 初期化処理 
		StringBuilder sb = new StringBuilder();
		// Bytes between [ and ] are collected as a file path, one byte per char, so the path
		// should be single-byte text.
		byte _tmpRawByte = rawData[cnt.getValue()];
		cnt.plusCount(1);

		
		// イメージ変換処理 
		while(true){
			// On reaching ], the collected path is loaded with print mode 0x01 and no printer
			// name, and the resulting bytes go in at the current output position.
			if(_tmpRawByte == ']'){
				// 画像ファイルの作成
				NInt readSize = new NInt();
				// 画像データ挿入位置
				int pos = realSize.getValue();
				try {
					byte[] imageData = objDevice.imagePrintFile(null, sb.toString(), (byte)0x01, readSize);

					// Here a non-zero readSize is an error code from imagePrintFile and is
					// returned directly.
					if(readSize.getValue() != 0) {
						nLog.error("Image file error:" + readSize.getValue());
						return readSize.getValue();
					}

					// 画像データを出力先へコピーする。
					if(realData != null && imageData != null){
						System.arraycopy(imageData, 0, realData, pos, imageData.length);
					}

					if(realSize != null && imageData != null){
						realSize.plusCount(imageData.length);
					}

					break;
				} catch ( Exception e ) {
					nLog.error(e);
					return -52;
				}
			}

			sb.append((char)_tmpRawByte);
			_tmpRawByte = rawData[cnt.getValue()];
			cnt.plusCount(1);

			// If the path runs past rawSize without a closing ], -90 is returned.
			if(cnt.getValue() > rawSize){
				// 画像指定部に誤りあり
				return -90;
			}
		}
		return 0;
	}

}
