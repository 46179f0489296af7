/*
 * Turns barcode data into pixels on an Android Bitmap. convert1DBarcode takes a symbology type 0–8
 * and runs the matching convert method, which checks the data and spells the symbol as a byte
 * string of '1' (bar) and '0' (space) modules. It then runs the matching fncGetData method for the
 * human-readable text, and create1DBcdBitmap and createHRIBitmap paint the modules and the text,
 * which are rotated and drawn onto the caller's bitmap at PX,PY. convert2DBarcode does the same
 * for QR Code through ZXing's QRCodeWriter and for PDF417 through this package's PDF417Writer,
 * turning the BitMatrix into pixels and scaling it. convert1DBarcode calls the per-type methods
 * twice: first with a null buffer to learn the length, then with a buffer of exactly that length;
 * those methods set a negative code in mErrorFlg when they reject input. Either entry point can
 * also save the whole target bitmap as a JPEG inside the image folder chosen by imageFile.
 */
package npi.sdk.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import npi.sdk.barcode.zxing.pdf417.Dimensions;
import npi.sdk.barcode.zxing.pdf417.PDF417Writer;
import npi.sdk.common.NBarcodeData;
import npi.sdk.common.NCommon;
import npi.sdk.common.NLogWriter;
import npi.sdk.data.NByte;
import npi.sdk.data.NInt;

/** 
 * @class	NBarcodeConvert
 * @brief	バーコード・QRCodeイメージを生成する
 */
public class NBarcodeConvert {

	/**
	 * Receives warnings and caught exceptions from the entry points; fncGetDataCODE93 also writes
	 * its display bytes here.
	 */
	private NLogWriter		NLog;
	/**
	 * Used only by imageFile, to look up the storage root for saved images.
	 */
	private Context mContext;
	private final String  ENCORD_NAME  =    "ISO-8859-1";
	/**
	 * Status left by the convert and fncGetData methods: 0 on success, -1 mostly for length or
	 * size problems (convertCODE93 also uses it for bytes above 127), -2 for a character or
	 * structure the symbology cannot take, and -3 for a code set letter outside A–C. The drawing
	 * code judges success from the returned lengths, not from this field.
	 */
	private int mErrorFlg;
	
	/**
	 * NLog is used on the error and save paths, and mContext only when a file name is set, so both
	 * must be usable before those paths run.
	 */
	public NBarcodeConvert( NLogWriter log ,Context context ){
		this.NLog = log;
		mContext = context;
	}
	
	/**
	 * バーコードのイメージを生成する
	 * @param fontName		フォント名（ログ用のみ）
	 * @param barcodedata	バーコードプロパティ
	 * @param bitmap		描画用イメージ
	 * @param PX			X座標
	 * @param PY			Y座標
	 * @param Width			イメージサイズ width
	 * @param Height		イメージサイズ height
	 * @param Code			バーコードデータ
	 * @param Len			バーコードデータ サイズ
	 */
	public int convert1DBarcode(String fontName, NBarcodeData barcodedata, Bitmap bitmap, int PX, int PY, int Width, int Height, byte[] Code, int Len){

		// Module width is the pixel width of one '1' or '0' element, and module height is the bar
		// height in pixels. Both go straight into Bitmap.createBitmap in create1DBcdBitmap, which
		// throws for a zero or negative size.
		int iModuleWidth	= barcodedata.getWidth();
		int iModuleHeight	= barcodedata.getHeight();
		byte[]  lpBarCode;

		// HEX入力モードの場合
		if ( barcodedata.getHexMode() == 1 ) {
			// convertHexMode halves the data, so Len is recomputed as the rounded-up half: 6 hex
			// characters "414243" give 3 bytes, and an odd count of 5 also gives 3. The new array
			// length follows Code.length while Len follows the passed Len, so the two agree only
			// when Len equaled the array length; convertCODE39, convertITF and convertNW_7 reject
			// a mismatch.
			Code = convertHexMode(Code);
			Len = (Len / 2) + (Len % 2);
		}

		// Each case runs its converter once with a null buffer to get the module count, allocates
		// exactly that many bytes, and runs it again to fill them. A count of 0 means the data was
		// rejected and leaves lpBarCode null.
		switch(barcodedata.getType()){
		case 0:	// UPC-A
			// For UPC-A, a valid 11- or 12-digit input yields 95 modules, so lpBarCode becomes a
			// 95-byte string of '1' and '0'.
			int lpLen = convertUPC_A(Code, Len, null);
			if(lpLen > 0){
				lpBarCode = new byte[lpLen];
				convertUPC_A(Code, Len, lpBarCode);
			} else {
				lpBarCode = null;
			}
			break;
		case 1:	// UPC-E
			lpLen = convertUPC_E(Code, Len, null);
			if(lpLen > 0){
				lpBarCode = new byte[lpLen];
				convertUPC_E(Code, Len, lpBarCode);
			} else {
				lpBarCode = null;
			}
			break;
		case 2:	// JAN13(EAN)
			lpLen = convertJAN_13(Code, Len, null);
			if(lpLen > 0){
				lpBarCode = new byte[lpLen];
				convertJAN_13(Code, Len, lpBarCode);
			} else {
				lpBarCode = null;
			}
			break;
		case 3:	// JAN8
			lpLen = convertJAN_8(Code, Len, null);
			if(lpLen > 0){
				lpBarCode = new byte[lpLen];
				convertJAN_8(Code, Len, lpBarCode);
			} else {
				lpBarCode = null;
			}
			break;
		case 4:	// CODE-39
			lpLen = convertCODE39(Code, Len, null);
			if(lpLen > 0){
				lpBarCode = new byte[lpLen];
				convertCODE39(Code, Len, lpBarCode);
			} else {
				lpBarCode = null;
			}
			break;
		case 5:	// ITF
			lpLen = convertITF(Code, Len, null);
			if(lpLen > 0){
				lpBarCode = new byte[lpLen];
				convertITF(Code, Len, lpBarCode);
			} else {
				lpBarCode = null;
			}
			break;
		case 6:	// CODABAR
			// CODABAR start and stop selectors are indices 0–3, which convertStartStopBit maps to
			// the letters A–D. Both passes use the same selectors, so the second pass fills
			// exactly the counted length.
			lpLen = convertCODABAR(Code, Len, null, barcodedata.getStartbit(), barcodedata.getStopbit());
			if(lpLen > 0){
				lpBarCode = new byte[lpLen];
				convertCODABAR(Code, Len, lpBarCode, barcodedata.getStartbit(), barcodedata.getStopbit());
			} else {
				lpBarCode = null;
			}
			break;
		case 7:	// CODE128-EP
			lpLen = convertCODE128_EP(Code, Len, null);
			if(lpLen > 0){
				lpBarCode = new byte[lpLen];
				convertCODE128_EP(Code, Len, lpBarCode);
			} else {
				lpBarCode = null;
			}
			break;
		case 8:	// CODE93
			lpLen = convertCODE93(Code, Len, null);
			if(lpLen > 0){
				lpBarCode = new byte[lpLen];
				convertCODE93(Code, Len, lpBarCode);
			} else {
				lpBarCode = null;
			}
			break;

		default:
			// Types outside 0–8 return -90 before anything is drawn.
			NLog.warn("Fontname : " + fontName + " 01 DATA Error[1]");
			return -90;
		}

		// -162 reports data that the chosen symbology rejected; the target bitmap is left
		// untouched.
		if(lpBarCode == null || lpBarCode.length == 0){
			NLog.warn("Fontname : " + fontName + " 01 DATA Error[2]");
			return -162;
		}

		// lpText is null when HRI is 0, and create1DBcdBitmap then draws bars with no text band.
		// For a non-zero HRI the text is built with the same count-then-fill pattern; its buffers
		// may carry trailing zero bytes, which createHRIBitmap cuts off.
		byte lpText[];
		//テキスト文字指定時
		if(barcodedata.getHRI() != 0){
			//テキスト文字設定
			switch(barcodedata.getType()){
			case 0:	// UPC-A
				int lpLen = fncGetDataUPCA(Code, Len, null);
				if(lpLen > 0){
					lpText = new byte[lpLen];
					fncGetDataUPCA(Code, Len, lpText);
				} else {
					lpText = null;
				}
				break;
			case 1:	// UPC-E
				lpLen = fncGetDataUPCE(Code, Len, null);
				if(lpLen > 0){
					lpText = new byte[lpLen];
					fncGetDataUPCE(Code, Len, lpText);
				} else {
					lpText = null;
				}
				break;
			case 2:	// JAN13(EAN)
				lpLen = fncGetDataJAN13(Code, Len, null);
				if(lpLen > 0){
					lpText = new byte[lpLen];
					fncGetDataJAN13(Code, Len, lpText);
				} else {
					lpText = null;
				}
				break;
			case 3:	// JAN8
				lpLen = fncGetDataJAN8(Code, Len, null);
				if(lpLen > 0){
					lpText = new byte[lpLen];
					fncGetDataJAN8(Code, Len, lpText);
				} else {
					lpText = null;
				}
				break;
			case 4:	// CODE-39
				lpLen = fncGetDataCODE39(Code, Len, null);
				if(lpLen > 0){
					lpText = new byte[lpLen];
					fncGetDataCODE39(Code, Len, lpText);
				} else {
					lpText = null;
				}
				break;
			case 5:	// ITF
				lpLen = fncGetDataITF(Code, Len, null);
				if(lpLen > 0){
					lpText = new byte[lpLen];
					fncGetDataITF(Code, Len, lpText);
				} else {
					lpText = null;
				}
				break;
			case 6:	// CODABAR
				lpLen = fncGetDataCODABAR(Code, Len, null, barcodedata.getStartbit(), barcodedata.getStopbit());
				if(lpLen > 0){
					lpText = new byte[lpLen];
					fncGetDataCODABAR(Code, Len, lpText, barcodedata.getStartbit(), barcodedata.getStopbit());
				} else {
					lpText = null;
				}
				break;
			case 7:	// CODE128-EP
				lpLen = fncGetDataCODE128_EP(Code, Len, null);
				if(lpLen > 0){
					lpText = new byte[lpLen];
					fncGetDataCODE128_EP(Code, Len, lpText);
				} else {
					lpText = null;
				}
				break;
			case 8:	// CODE93
				lpLen = fncGetDataCODE93(Code, Len, null);
				if(lpLen > 0){
					lpText = new byte[lpLen];
					fncGetDataCODE93(Code, Len, lpText);
				} else {
					lpText = null;
				}
				break;
			default:
				NLog.warn("Fontname : " + fontName + " HRI Error");
				return -90;
			}
		}else{
			lpText = null;
		}

		/**** ここから描画処理 ***/
		Bitmap	barcode = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
		// The barcode is first painted on a white canvas of exactly Width×Height. A larger symbol
		// is cropped at the right and bottom, a smaller one is surrounded by white, and this whole
		// white rectangle is what covers the target at PX,PY.
		barcode.eraseColor(Color.WHITE);		// 全面白にする
		Canvas	canvasBarcode = new Canvas(barcode);

		// Size example: 95 UPC-A modules at module width 2 give an image 190 pixels wide, made
		// taller by one or two text bands depending on HRI.
		Bitmap	image1	= create1DBcdBitmap(barcodedata, Width, lpBarCode, lpText, iModuleWidth, iModuleHeight);
		if( barcodedata.getRotate() != 0 ) {

			int angle = 0;
			// Rotate codes 1, 2 and 3 mean 90, 180 and 270 degrees; any other non-zero code leaves
			// angle at 0, and NCommon.ImageRotate is still called with it.
			switch( barcodedata.getRotate() ){
			case 1:angle = 90; break;
			case 2:angle = 180; break;
			case 3:angle = 270; break;
			}
			image1 = NCommon.ImageRotate(image1, angle);
		}
		// After rotation the symbol is drawn with its top-left corner at the canvas origin, so a
		// rotation that makes it taller than Height or wider than Width is cropped.
		canvasBarcode.drawBitmap(image1, 0, 0, null);

		// 描画用イメージにバーコードを書き込む
		Canvas	canvasZpl	= new Canvas(bitmap);
		// Because the background is opaque white, the full Width×Height area at PX,PY is
		// overwritten, not just the bars.
		canvasZpl.drawBitmap(barcode, PX, PY, null);

		// When a file name is set, the whole target bitmap is saved as a JPEG at quality 100,
		// including everything drawn on it before. imageFile throws FileNotFoundException for a
		// name that resolves outside the image folder. As an IOException it lands in the catch, so
		// the method returns -161 after the barcode has already been drawn.
		if(barcodedata.getFileName() != null && (!barcodedata.getFileName().equals(""))){	//ファイル名が設定されている場合
			try {
				// The stream opens the path returned by imageFile, which is the requested name
				// resolved under the image folder.
				FileOutputStream stream = new FileOutputStream(imageFile(barcodedata.getFileName()));
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				} finally {
					// The finally block closes the stream whether or not compress throws, and a
					// failure on close is also reported as -161.
					stream.close();
				}
			} catch (IOException e) {
				NLog.error(e);
				return -161;
			}
		}
		// 0 means the barcode was drawn and, if requested, saved.
		return 0;

	}

	/**
	 * バーコードビットマップ生成する
	 * @param barcodedata		: バーコード設定
	 * @param Width				: ビットマップの幅
	 * @param lpBarCode 		: エレメント
	 * @param lpText			: テキスト
	 * @param iModuleWidth		: 描画幅
	 * @param iModuleHeight		: 描画高さ
	 * */
	private Bitmap create1DBcdBitmap(NBarcodeData barcodedata, int Width,  byte[] lpBarCode, byte[] lpText,
			int iModuleWidth, int iModuleHeight){

		// Builds the complete 1D image from three parts: an optional text bitmap from
		// createHRIBitmap, a bar bitmap with one band of iModuleWidth pixel columns per element,
		// and a composite whose height is the bar height plus one or two text heights.
		Bitmap	image1 = null;
		// Starts at the bar height and grows by the text band height: once for text on one side,
		// twice for text above and below.
		int     iBcdHeight = iModuleHeight;		// 全体の高さ
		// Running y offset while stacking the text above, the bars, and the text below.
		int     startY = 0;

		// HRIが設定されている場合且つテキストが取得できた場合のみ
		if (barcodedata.getHRI() != 0  &&  lpText != null ) {

			// The text bitmap can still come back null, for an HRI value outside 1–6 or for empty
			// text; in that case no band is added.
			image1 = createHRIBitmap(barcodedata, Width, lpBarCode, lpText, iModuleWidth);		// テキスト
		}

		// One row of modules is laid out left to right, each element iModuleWidth pixels wide; for
		// example, 67 JAN-8 modules at width 3 give 201 pixels.
		Bitmap	image2	= Bitmap.createBitmap((iModuleWidth * lpBarCode.length), iModuleHeight, Bitmap.Config.ARGB_8888);
		image2.eraseColor(Color.WHITE);
		// Every row is identical, so the same pass over the elements repeats iModuleHeight times,
		// and wm restarts at 0 for each row.
		for(int h=0; h<iModuleHeight; h++) {			//全てのライン分
			int wm = 0;						//初期化
			for(int i=0; i<lpBarCode.length; i++) {
				int iColor = 0;
				// Elements are compared with the character '1'; '0' and any other byte are drawn
				// white.
				if ( lpBarCode[i] == '1' ) {			//ﾋﾞｯﾄが立っていたら黒
					iColor = Color.BLACK;
				} else {											//ﾋﾞｯﾄが立っていなければ 背景色
					iColor = Color.WHITE;
				}
				for(int j=0; j<iModuleWidth; j++) {	//ｴﾚﾒﾝﾄの展開ﾓｼﾞｭｰﾙｻｲｽﾞのﾋﾟｸｾﾙ数分
					image2.setPixel(wm, h, iColor);
					wm ++;													//分解能分右に移動
				}
			}
		}

		// テキスト位置によって全体の高さにテキストの高さを加える
		if ( image1 != null ) {
			// HRI values 1, 2, 4 and 5 put text on one side and add one text height; 3 and 6 put
			// text on both sides and add two. Other values add nothing, and createHRIBitmap has
			// already returned null for them.
			switch ( barcodedata.getHRI() ) {
			case 1: // 上
			case 2: // 下
			case 4:
			case 5:
				iBcdHeight += image1.getHeight();
				break;
			case 3: // 上下
			case 6:
				iBcdHeight += image1.getHeight() * 2;
				break;
			}
		}

		Bitmap	image3	= Bitmap.createBitmap(iModuleWidth * lpBarCode.length, iBcdHeight, Bitmap.Config.ARGB_8888);
		Canvas	canvas3 = new Canvas(image3);
		// HRI values 1, 3, 4 and 6 put text above, and 2, 3, 5 and 6 put it below. Example, HRI 3
		// with a 22-pixel text band and 100-pixel bars: total height 144, text at y 0, bars at y
		// 22, text again at y 122.
		int hri = barcodedata.getHRI();
		if((hri == 1 || hri == 4 || hri == 3 || hri == 6) && image1 != null){
			canvas3.drawBitmap(image1, 0, 0, null);
			startY = image1.getHeight();
		}
		// Bars start right after the upper band, or at 0 when there is none.
		canvas3.drawBitmap(image2, 0, startY, null);
		startY = startY + image2.getHeight();
		if((hri == 2 || hri == 5 || hri == 3 || hri == 6) && image1 != null){
			canvas3.drawBitmap(image1, 0, startY, null);
		}
		// The composite is returned unrotated; the caller applies rotation.
		return image3;
	}

	/**
	 * HEX入力モードのデータを通常のモードに変換
	 * HEX文字列ﾃﾞｰﾀを2byteで1文字として返します。
	 * */
	private byte[] convertHexMode(byte[] code){

		// The output holds one byte per pair of input characters, rounded up: 6 characters give 3
		// bytes, 7 give 4.
		byte lpBarcodeNew[] = new byte[(code.length / 2) + (code.length % 2)];
		// iFlg is true while waiting for the first character of a pair; Base holds that character
		// until its partner arrives.
		boolean iFlg = true;
		byte Base = (byte) 0;
		int Count = 0;

		for ( int i = 0; i < code.length; i++ ) {
			if ( iFlg ) {
				Base = code[i];
				iFlg = false;
			} else {
				// NCommon.StrToHex combines the held character and the current one into a single
				// byte; Count advances once per completed pair.
				lpBarcodeNew[Count] = NCommon.StrToHex( Base, code[i] );
				Count++;
				iFlg = true;
			}
		}
		// An odd length leaves iFlg false after the loop, so the unpaired last character is
		// combined with a zero byte as its partner and fills the last slot.
		if ( iFlg == false ) {			// 奇数長の場合、最後の1文字を変換
			lpBarcodeNew[Count] = NCommon.StrToHex( Base, (byte) 0 );
		}

		return lpBarcodeNew;
	}


	/** 
	 * 2次元バーコードのイメージを生成する
	 * @param fontName		: フォント名（ログ用のみ）
	 * @param barcodedata	: バーコードプロパティ
	 * @param bitmap		: 描画用イメージ
	 * @param PX			: X座標
	 * @param PY			: Y座標
	 * @param Width			: ビットマップの幅
	 * @param Height		: ビットマップの高さ
	 * @param Code			: バーコードデータ
	 * @param Len			: バーコードデータ サイズ
	 * @return		成功 : 0
	 */
	public int convert2DBarcode(String fontName, NBarcodeData barcodedata, Bitmap bitmap, int PX, int PY, int Width, int Height, byte[] Code, int Len){

		// Carries the result code out of the image helpers: 0 on success, -160 for an unsupported
		// QR error level, and -161 when encoding or scaling throws.
		NInt iErrorCode = new NInt();

		// HEX入力モードの場合
		if ( barcodedata.getHexMode() == 1 ) {
			// Len is not used after this point, so unlike the 1D path it is not recomputed.
			Code = convertHexMode(Code);
		}

		// The bytes are decoded with the platform default charset (UTF-8 on Android); the writers
		// then encode the string with the shift_jis character set hint.
		String sCode = new String(Code);

		Bitmap QRImg = null;
		// Type 0 is QR Code and 1 is PDF417; any other type leaves QRImg null and the method
		// returns -162.
		switch(barcodedata.getType())	// 2D
		{
		case 0:		// QRCODE
			QRImg = createQRCodeImage(iErrorCode, sCode, barcodedata);
			break;
		case 1:		// PDF417
			QRImg = createPDF417Image(iErrorCode, sCode, barcodedata);
			break;
		}
		// Either a null image or a non-zero helper code gives -162; the helper's own code is not
		// passed back to the caller.
		if ( ( QRImg == null ) ||  ( iErrorCode.getValue() != 0 ) ) {
			return -162;
		}

		/**** ここから描画処理 ***/
		if(barcodedata.getRotate() != 0){	//回転がある場合
			int angle = 0;
			switch( barcodedata.getRotate() ){
			case 1:angle = 90; break;
			case 2:angle = 180; break;
			case 3:angle = 270; break;
			}
			QRImg = NCommon.ImageRotate(QRImg, angle);
		}

		// The symbol is placed at the top-left of a white Width×Height canvas, which crops
		// anything larger; that canvas then overwrites the target rectangle at PX,PY.
		Bitmap	barcode = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
		barcode.eraseColor(Color.WHITE);		// 全面白にする
		Canvas	canvasBarcode = new Canvas(barcode);
		canvasBarcode.drawBitmap(QRImg, 0, 0, null);

		//bitmapにbarcodeを書き込む
		Canvas	canvasZpl	= new Canvas(bitmap);
		canvasZpl.drawBitmap(barcode, PX, PY, null);

		// Any failure while resolving or writing the file, including a name outside the image
		// folder, returns -161, after the symbol has already been drawn.
		if((barcodedata.getFileName() != null) && (!barcodedata.getFileName().equals(""))){	//Filename指定
			try {
				bitmapToImage(barcodedata.getFileName() , bitmap);
			} catch (Exception e) {
				NLog.error(e);
				return -161;
			}
		}
		return 0;
	}

	/** 
	 * (テキスト描画用ビットマップ作成)
	 * @param barcodedata			バーコード設定プロパティ
	 * @param width					描画イメージ幅
	 * @param lpBarCode				バーコード
	 * @param lpText				描画テキスト
	 * @param iModuleWidth			モジュール幅
	 * @return		作成されたビットマップ
	 */
	private Bitmap createHRIBitmap(NBarcodeData barcodedata, int width, byte[] lpBarCode, byte[] lpText, int iModuleWidth){

		// Spreads the text evenly across the bar width. The character count and the width of the
		// first glyph set a gap, so the free space is shared between the gaps and the two margins,
		// and each character is drawn separately.
		int iFontHeight;		// フォントの高さ
		Canvas	canvasHri = null;			//テキストオブジェクト
		Bitmap	image	= null;

		// HRI 1–3 use a 24-pixel font and 4–6 a 17-pixel font; any other value returns null, which
		// the caller treats as no text band.
		switch ( barcodedata.getHRI() ) {
		case 1:
		case 2:
		case 3:
			iFontHeight  = 24;
			break;
		case 4:
		case 5:
		case 6:
			iFontHeight  = 17;
			break;
		default:
			return null;
		}

		Paint	textPaint = new Paint();	//テキスト作成のためのpaint
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(iFontHeight);
		// A monospace face lets the first glyph's measured width stand for every character.
		textPaint.setTypeface(Typeface.MONOSPACE);

		Rect	bounds=new Rect();			//テキスト用
		// The text bitmap matches the bar bitmap's width, which is the module count times the
		// module width.
		int iDivideCode = lpBarCode.length * iModuleWidth;		// バーコード全体の幅

		// Counts bytes up to the first zero byte or the end of the array. The fncGetData methods
		// return lengths one or more bytes larger than their text and zero-fill the rest, so these
		// trailing zeros must not be drawn.
		int lpBufLen = 0;		//データの長さ
		for(int i =0; i < lpText.length && lpText[i] != 0x00; i++){	//NULLがあったら終了
			lpBufLen ++;
		}
		// Decoding uses the platform default charset; a multibyte character becomes one String
		// character, so iFontLen counts characters, not bytes.
		String sText = new String(lpText, 0, lpBufLen);
		int iFontLen = sText.length();			// 文字数を取得

		int iCharWidth = 0;			// 1文字の幅
		int iFontSpace = 0;			// 文字間
		int x0 = 0;					// 描画位置

		// Each character is cut out and drawn at x0, then x0 advances by one glyph width plus the
		// gap.
		for( int iLinePos = 0; iLinePos < sText.length(); iLinePos++ ) {
			String charWk = sText.substring(iLinePos, iLinePos + 1);	//1文字ずつ文字を取り出し
			textPaint.getTextBounds(charWk, 0, charWk.length(), bounds);
			FontMetrics fontMetrics = textPaint.getFontMetrics();
			if(iLinePos == 0){						//1文字目だったら
				iCharWidth = (int) textPaint.measureText(charWk);
				int iTextHeight = (int) Math.abs(fontMetrics.top);
				// Worked example: a bar width of 190 pixels, 12 characters and a 14-pixel glyph
				// leave iRest = 190 − 168 = 22, a gap of 22 / 13 = 1, and a start at (22 − 11 × 1)
				// / 2 = 5. The last glyph starts at 5 + 11 × 15 = 170 and ends at 184.
				int iRest = iDivideCode - iCharWidth * iFontLen;
				iFontSpace = iRest / (iFontLen + 1);		// 文字間PX数
				x0 = (iRest - (iFontLen - 1) * iFontSpace) / 2;	// 開始地点
				// The bitmap is created at the first character, with height |top| from the font
				// metrics, the largest extent above the baseline. Empty text never reaches this
				// line, so the method returns null.
				image = Bitmap.createBitmap(iDivideCode, iTextHeight, Bitmap.Config.ARGB_8888);
				canvasHri = new Canvas(image);
				canvasHri.drawColor(Color.WHITE);
			}
			// Using |ascent| as the baseline puts the tops of the glyphs near y 0.
			canvasHri.drawText(charWk, x0, Math.abs(fontMetrics.ascent), textPaint);
			x0 += iFontSpace + iCharWidth;
		}
		return image;
	}

	/** 
	 * (QRCODEのイメージ作成)
	 * @param iErrorCode		エラーコード
	 * @param Code				バーコード文字
	 * @param barcodedata		バーコード設定値
	 * @return Bitmap			ﾋﾞｯﾄﾏｯﾌﾟｵﾌﾞｼﾞｪｸﾄ
	 */
	private Bitmap createQRCodeImage(NInt iErrorCode, String Code, NBarcodeData barcodedata) {

		// Error levels 0–3 select QR error correction L, M, Q or H; other values are logged, set
		// -160 and return null.
		int iErrorLevel = barcodedata.getError();
		ErrorCorrectionLevel level;

		// 誤り訂正レベル取得
		switch(iErrorLevel) {
		case 0:
			level = ErrorCorrectionLevel.L;
			break;

		case 1:
			level = ErrorCorrectionLevel.M;
			break;

		case 2:
			level = ErrorCorrectionLevel.Q;
			break;

		case 3:
			level = ErrorCorrectionLevel.H;
			break;

		default:
			NLog.error("QR CODE err level :" +  barcodedata);
			iErrorCode.setValue(-160);

			return null;
		}

		// The hints fix the error correction level and ask for shift_jis text encoding.
		Writer writer = new QRCodeWriter();
		Map<EncodeHintType,Object> hints = new HashMap<EncodeHintType,Object>();
		hints.put(EncodeHintType.ERROR_CORRECTION, level);
		hints.put(EncodeHintType.CHARACTER_SET, "shift_jis");

		try {
			// The first encode at 1×1 asks for the smallest size, so the matrix comes back at one
			// pixel per module, including the quiet zone that QRCodeWriter adds by default.
			BitMatrix BtMatrix = writer.encode(Code, BarcodeFormat.QR_CODE, 1, 1, hints);
			// Size is pixels per module. A version 1 symbol is 21 modules plus 4 quiet-zone
			// modules on each side, 29 in all, so size 4 asks for 116×116.
			int iImgWidth = BtMatrix.getWidth() * barcodedata.getSize();
			int iImgHeight = BtMatrix.getHeight() * barcodedata.getSize();

			// Encoding again at an exact multiple of the minimum lets the writer scale every
			// module to a whole number of pixels with no extra padding.
			BtMatrix = writer.encode(Code, BarcodeFormat.QR_CODE, iImgWidth, iImgHeight, hints);	// 再度Matrix展開
			// The second matrix is already at its final pixel size, so it is copied one pixel per
			// cell.
			Bitmap QRImg = setBarcodePixels(BtMatrix);

			iErrorCode.setValue(0);
			return QRImg;

		} catch (Exception e) {
			// Any exception from encoding, such as data too long for the chosen level, sets -161
			// and returns null.
			NLog.error(e);

			iErrorCode.setValue(-161);
			return null;
		}
	}

	/** 
	 * (PDF417のイメージ作成)
	 * @param iErrorCode		エラーコード
	 * @param Code				バーコード文字
	 * @param barcodedata		バーコード設定値
	 * @return Bitmap			ﾋﾞｯﾄﾏｯﾌﾟｵﾌﾞｼﾞｪｸﾄ
	 */
	private Bitmap createPDF417Image(NInt iErrorCode, String Code, NBarcodeData barcodedata ){

		// The error level from getError goes unchanged to this package's PDF417Writer; there is no
		// range check here.
		int iErrorLevel = barcodedata.getError();

		PDF417Writer	writer = new PDF417Writer(iErrorLevel);
		Map<EncodeHintType,Object> hints = new HashMap<EncodeHintType,Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "shift_jis");

		// Passed as the PDF417_DIMENSIONS hint, this bounds the row and column layout the writer
		// may choose.
		Dimensions dim = new Dimensions(2, 30, 2, 30);

		hints.put(EncodeHintType.PDF417_DIMENSIONS, dim);
		// false keeps the full PDF417 form rather than the compact one.
		hints.put(EncodeHintType.PDF417_COMPACT, false);		// Micro PDF417を使用するかの設定

		try {
			// A 1×1 request leaves the matrix size to the writer; the width and height read here
			// are replaced below.
			BitMatrix bitMatrix = writer.encode(Code, BarcodeFormat.PDF_417, 1, 1, hints);
			int iImgWidth = bitMatrix.getWidth();
			int iImgHeight = bitMatrix.getHeight();

			// The matrix is trimmed to the black span of each row before scaling.
			Bitmap	bmp2	= setPDF417BarcodePixels(bitMatrix);		// 2値イメージ展開

			// The horizontal scale is getSize / 2, divided after multiplying, and the vertical
			// scale is getHeight. Example: a trimmed 200×30 image with size 3 and height 2 becomes
			// 300×60.
			iImgWidth = (bmp2.getWidth() * barcodedata.getSize()) / 2;
			iImgHeight = bmp2.getHeight() * barcodedata.getHeight();

			// Scaling uses no filtering, so edges stay hard black and white.
			Bitmap QRImg = resize(bmp2, iImgWidth, iImgHeight);	// PDF417リサイズ

			iErrorCode.setValue(0);
			return QRImg;

		} catch (Exception e) {
			// Any exception sets -161 and returns null, which the caller turns into -162.
			NLog.error(e);

			iErrorCode.setValue(-161);
			return null;
		}
	}

	private Bitmap PDF417Resize(Bitmap bmp2 ,int Size ,int Height){


		int[] dst = new int[(bmp2.getWidth() * Size) * (bmp2.getHeight() * Height)];

		Bitmap image	= null;
		return image;
	}

	/** 
	 * PDF417 の2値データからビットマップ（2値）を作成
	 * 各行の黒の範囲のみを取り出す
	 * @param bitMatrix		2値データ
	 * @return	作成されたビットマップ
	 */
	private Bitmap setPDF417BarcodePixels(BitMatrix bitMatrix){

		// The full matrix size bounds the packed output, since trimmed rows can only be shorter.
		int iSize = bitMatrix.getWidth() * bitMatrix.getHeight();
		int[] pixelNo = new int[iSize];

		// One row is built here at a time, then only its black span is copied out.
		int[] lineBuf = new int[bitMatrix.getWidth()];
		int iBindex = 0;
		int iMaxWidth = 0;
		int iMaxHeight = 0;
		int iWbitMin = 0;
		int iWbitMax = 0;

		// Rows without a black pixel, such as blank margin rows, are dropped, and iMaxHeight
		// counts only the rows kept.
		for(int y = 0; y < bitMatrix.getHeight(); y++) {
			Arrays.fill(lineBuf, 0);
			iWbitMin = 0;
			iWbitMax = 0;

			for (int x = 0; x < bitMatrix.getWidth(); x++) {
				// Black cells become opaque black and the rest opaque white. iWbitMin takes the
				// column of a black pixel while it is still 0, and iWbitMax follows the last black
				// pixel, so the span runs between them.
				if (bitMatrix.get(x, y)) {
					lineBuf[x] = 0xFF000000;

					// 最小（黒始点）
					if ( iWbitMin == 0 ) {
						iWbitMin = x;
					}
					// 最大（黒終点）
					iWbitMax = x;

				} else {
					lineBuf[x] = 0xFFFFFFFF;
				}
			}

			// 黒がある行のみ展開する
			if ( iWbitMin != 0 )  {
				// The kept span includes both end columns: a row black from x 2 to x 7 keeps 6
				// pixels.
				int iSetWidth = iWbitMax - iWbitMin + 1;
				// ﾋﾟｸｾﾙデータ展開（不要白の除去）
				System.arraycopy(lineBuf, iWbitMin, pixelNo, iBindex, iSetWidth);
				// iBindex is the write position in the packed array, and it ends as the total
				// pixel count.
				iBindex += iSetWidth;
				// 最初の行の幅を全体の幅とする
				if ( iMaxWidth == 0 ) {
					// setPixels below reads rows at a stride of iMaxWidth, so the packed spans
					// line up into a rectangle only when every kept row is as wide as the first.
					iMaxWidth = iSetWidth;
				}
				iMaxHeight++;
			}
		}


		// 不要な分を除いた配列作成
		int[] pixelNo2 = new int[iBindex];
		// Copies just the iBindex pixels actually written.
		System.arraycopy(pixelNo, 0, pixelNo2, 0, iBindex);	// 上記で設定されたデータ数まで

		// Example: a matrix whose 3 non-blank rows are each black from x 2 to x 7 gives a 6×3
		// bitmap.
		Bitmap	bitBitmap	= Bitmap.createBitmap(iMaxWidth, iMaxHeight, Bitmap.Config.ARGB_8888);
		bitBitmap.setPixels(pixelNo2, 0, iMaxWidth, 0, 0, iMaxWidth, iMaxHeight);

		return bitBitmap;
	}

	/** 
	 * bitmapをJPEG形式で保存する
	 * @return	画像保存が成功したか
	 * @throws Exception 
	 */
	private boolean bitmapToImage( String filename, Bitmap bmp ) throws Exception{

		// The name is resolved inside the image folder first, so a name that escapes the folder
		// throws before any file is opened.
		FileOutputStream fs = new FileOutputStream(imageFile(filename));
		try {
			// Writes the bitmap as a JPEG at quality 100 and returns compress's result; the stream
			// is closed in finally whatever compress does.
			return  bmp.compress(Bitmap.CompressFormat.JPEG, 100, fs);
		} finally {
			fs.close();
		}
	}

	/**
	 * 画像フォルダ内の保存先ファイルを取得する
	 * @param filename	ファイル名
	 * @return	保存先ファイル
	 * @throws FileNotFoundException 画像フォルダ外を指す場合
	 */
	private File imageFile( String filename ) throws FileNotFoundException {

		// The folder is the storage path from NCommon plus /npi/image/, and the requested name is
		// resolved relative to it.
		File base = new File(NCommon.getStoragePath(mContext) + "/npi/image/");
		File file = new File(base, filename);
		String basePath;
		String filePath;
		try {
			// Canonical paths resolve "..", "." and symbolic links. The separator appended to the
			// base keeps a sibling folder such as image2 from passing the prefix test.
			basePath = base.getCanonicalPath() + File.separator;
			filePath = file.getCanonicalPath();
		} catch (IOException e) {
			// A path that cannot be made canonical is reported as not found, so callers see a
			// single exception type.
			throw new FileNotFoundException(filename);
		}
		// Example: "a/b.jpg" stays inside the folder and is returned, while "../b.jpg" resolves to
		// the parent folder and throws.
		if ( !filePath.startsWith(basePath) ) {
			throw new FileNotFoundException(filename);
		}
		return file;
	}

	/**
	 * bitmapのサイズを変更する
	 * @param bitmap	: サイズ変更するビットマップ
	 * @param newWidth	: 幅
	 * @param newHeight	: 高さ
	 * @return サイズ変更したビットマップ
	 */
	private Bitmap resize(Bitmap bitmap, float newWidth, float newHeight) {

		// The float sizes are truncated to int; filter false uses nearest-neighbour sampling,
		// which keeps module edges sharp.
		return Bitmap.createScaledBitmap(bitmap, (int)newWidth, (int)newHeight, false);
	}


	/**
	 *  2値BitMatrixからビットマップ（2値）を作成
	 * @param bitMatrix		QRCODE等の2値BitMatrix
	 * @return	作成されたビットマップ
	 */
	private Bitmap setBarcodePixels(BitMatrix bitMatrix){
		// Maps each matrix cell to one opaque pixel, row by row; pos is the index of the first
		// pixel of row y.
		int		white	= 0xFFFFFFFF;
		int		black	= 0xFF000000;
		int		width	= bitMatrix.getWidth();
		int		height	= bitMatrix.getHeight();
		int[]	pixels	= null;
		int		pos		= 0;

		pixels	= new int[width * height];

		for(int y = 0; y < height; y++) {
			pos	= y * width;

			for(int x = 0; x < width; x++) {
				if(bitMatrix.get(x, y)) {
					pixels[pos + x]	= black;							//1のとき=trueのとき黒色
				} else {
					pixels[pos + x]	= white;							//0のとき=falseのとき白色
				}
			}
		}

		// The bitmap has exactly the matrix's size, so any scaling must already be done in the
		// matrix.
		Bitmap	bitBitmap	= Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		return bitBitmap;
	}

	/**
	 * UPC-Aの文字列からバーコード文字列を生成
	 * 
	 * @param input			UPC-A用文字列	[0-9]*11または12文字
	 * @param iSize			文字列のサイズ
	 * @param retData		エレメント文字列
	 * 
	 * @return				エレメント文字列の文字数（エラー時は0）
	 * */
	public int convertUPC_A(byte[] input, int iSize, byte[] retData){

		// nchkData holds the 11 payload digits plus the computed check digit; the spare bytes stay
		// zero.
		byte[] nchkData = new byte[13];
		int iCount = 0;						//文字数のカウントを行う
		int i = 0;
		StringBuffer barcode = new StringBuffer();

		// A 12th digit, if given, is only checked to be a digit; it is replaced by the computed
		// check digit below.
		if ( iSize != 11 && iSize != 12 ) {		//文字数チェック 11 or 12文字
			mErrorFlg = -1;
			return 0;
		}
		while( i++ < iSize ) {
			if (input[i-1] < 0x30 || input[i-1] > 0x39) {
				mErrorFlg = -2;		//数値以外 [0..9]以外エラー
				return 0;
			}
		}

		// Over the first 11 digits, odd positions (1st, 3rd, … 11th) weigh 3 and even positions
		// weigh 1.
		int tcSum = 0;
		i = 0;
		while( i != 11 ) {						//文字列の文字数分処理
			i++;
			if ( i % 2 == 0 ) {					//偶数の位置の時
				tcSum += input[i-1] - '0';
			} else {						//奇数の位置
				tcSum += (input[i-1] - '0') * 3 ;
			}
		}

		// Mapping a remainder of 0 to 10 makes '9' + 1 − tcSum give '0' in that case, and 10 −
		// remainder otherwise. Example "03600029145": odd digits 0+6+0+2+1+5 = 14, times 3 = 42;
		// even digits 3+0+0+9+4 = 16; total 58, remainder 8, check digit '2'.
		tcSum = tcSum % 10;
		if ( tcSum == 0 ){
			tcSum = 10;
		}

		Arrays.fill(nchkData, (byte)0x00);
		System.arraycopy(input, 0, nchkData, 0, 11);
		nchkData[11] = (byte)('9' + 1 - tcSum);			// チェックデジットを付ける

		// Layout: guard 101 (3 modules), six left digits (42), centre 01010 (5), six right digits
		// (42), guard 101 (3), for 95 modules in all.
		barcode.append("101");							//固定値のセット
		iCount += 3;									//文字数のカウント

		i = 0;
		// Left digits use the "O" patterns; BinaryCode_JANUPC runs once to append and again to
		// measure, adding 7 per digit.
		while( i++  <= 5 ) {									// 左側6文字
			barcode.append(BinaryCode_JANUPC(nchkData, i-1, "O"));
			iCount += BinaryCode_JANUPC(nchkData, i-1, "O").length();
		}
		barcode.append("01010");											// センターバー
		iCount += 5;									//文字数のカウント

		i=6;
		// Digits at indexes 6–11, the last of them the check digit, use the right-hand ""
		// patterns.
		while(  i++ <= 11 ) {									// 右側6文字
			barcode.append(BinaryCode_JANUPC(nchkData, i-1, ""));
			iCount += BinaryCode_JANUPC(nchkData, i-1, "").length();
		}
		barcode.append("101");											//固定値設定
		iCount += 3;

		// With a null buffer only the count is returned; on the second pass the caller must pass a
		// buffer of at least iCount bytes.
		if( retData != null ) {
			System.arraycopy(barcode.toString().getBytes(), 0, retData, 0, iCount);			//文字列成型
		}
		mErrorFlg = 0;

		return iCount;
	}

	/**
	 * UPC-Eの文字列からバーコード文字列を生成
	 * 
	 * @param input			UPC-A形式の11または12文字
	 * @param iSize			文字列サイズ
	 * @param retData		エレメント文字列
	 * 
	 * @return				エレメントの文字数（エラー時は0）
	 * */
	public int convertUPC_E(byte[] input, int iSize, byte[] retData){

		// nchkData keeps the 11 UPC-A digits and, at index 11, the sixth symbol digit chosen by
		// CharacterSelect_UPCE.
		byte[] nchkData = new byte[13];
		int iCount = 0;						//文字数のカウントを行う
		int i = 0;
		StringBuffer barcode = new StringBuffer();
		NByte NchkDigitMake = new NByte();
		int tcSum; 					//・チェックデジット算出加算値

		// Input is the UPC-A form; 12 digits are accepted, but the 12th plays no part.
		if ( iSize != 11 && iSize != 12 ) {		//文字数チェック 11 or 12文字
			mErrorFlg = -1;
			return 0;
		}
		while(  i++ < iSize ) {
			if (input[i-1] < 0x30 || input[i-1] > 0x39) {
				mErrorFlg = -2;		//数値以外 [0..9]以外エラー
				return 0;
			}
		}

		// Only number system 0, a leading '0', is accepted.
		if (input[0] != '0'){
			mErrorFlg = -2;
			return 0;
		}

		// Returns five position digits; each position d picks nchkData[d + 1] as a symbol digit,
		// while NchkDigitMake receives the sixth digit. An empty result means the digits fit none
		// of the zero-suppression layouts.
		String sWk = CharacterSelect_UPCE(input, NchkDigitMake);			//文字の割当

		if ( sWk == "" ) {
			mErrorFlg = -2;
			return 0;
		}

		Arrays.fill(nchkData, (byte)0x00);
		System.arraycopy(input, 0, nchkData, 0, 11);
		nchkData[11] = NchkDigitMake.getValue();

		// The UPC-A check digit over the 11 digits is computed with the same 3-1 weights as
		// convertUPC_A; it is not drawn as bars but selects the parity pattern.
		tcSum = 0;

		i = 0;															//チェックデジットの算出

		while(  i != 11 ) {
			i++;
			if ( i % 2 == 0 ) {
				tcSum += nchkData[i-1] - '0';
			} else {
				tcSum += (nchkData[i-1] - '0') * 3;
			}
		}
		// After a remainder of 0 is mapped to 10, 10 − tcSum is the check digit 0–9, passed to
		// ParityOE as a one-character string.
		tcSum = tcSum % 10;
		if ( tcSum == 0 ) {
			tcSum = 10;
		}
		// チェックデジットからパリティを決定
		String sParity = ParityOE(Integer.toString(10 - tcSum).getBytes(), "UPC-E");

		// Layout: guard 101 (3 modules), six 7-module characters (42), and end guard 010101 (6),
		// for 51 modules.
		barcode.append("101");											//固定値のセット
		iCount += 3;

		// The position digit and the parity letter are consumed in step; these five passes use the
		// first five of the six parity letters.
		while(  !sWk.equals("") ) {
			//キャラクター選択
			barcode.append(BinaryCode_JANUPC(nchkData, Integer.parseInt(sWk.substring(0, 1)) + 1, sParity.substring(0, 1)));	//バーコードエレメント作成
			iCount += 7;
			sWk = sWk.substring(1, sWk.length());
			sParity = sParity.substring(1, sParity.length());
		}

		// The sixth character is nchkData[11] with the last parity letter; the 13 added below
		// covers it plus the 6-module end guard.
		barcode.append(BinaryCode_JANUPC(nchkData, 11, sParity.substring(0,1)));	//バーコードエレメント作成
		barcode.append("010101");											// 固定値
		iCount += 13;									//文字数のカウント

		if ( retData != null ) {
			System.arraycopy(barcode.toString().getBytes(), 0, retData, 0, iCount);			//文字列成型
		}
		mErrorFlg = 0;

		return iCount;
	}

	/**
	 * JAN-13（EAN-13）の文字列からバーコード文字列を生成
	 * 
	 * @param input				入力文字列
	 * @param iSize				文字列サイズ（12または13）
	 * @param retData			エレメント文字列
	 * 
	 * @return					エレメントの文字数（エラー時は0）
	 * */
	public int convertJAN_13(byte[] input, int iSize, byte[] retData){

		// Space for 12 payload digits and the computed 13th.
		byte[] nchkData = new byte[14];
		int iCount = 0;						//文字数のカウントを行う
		int i = 0;

		StringBuffer barcode = new StringBuffer();

		// A 13th digit is checked to be a digit but is replaced by the computed check digit.
		if ( iSize != 12 && iSize != 13 ) {		//文字数チェック 12 or 13文字
			mErrorFlg = -1;
			return 0;
		}
		while(  i++ < iSize ) {												//文字列の文字数分処理
			if (input[i-1] < 0x30 || input[i-1] > 0x39) {		//数字をチェック
				mErrorFlg = -2;		//数値以外 [0..9]以外エラー
				return 0;
			}
		}

		// Over the first 12 digits, odd positions weigh 1 and even positions 3. Example
		// "490123456789": 4+0+2+4+6+8 = 24, (9+1+3+5+7+9) × 3 = 102, total 126, remainder 6, check
		// digit '4'.
		int ccSum = 0;
		i = 0;
		while( i != 12 ) {						//文字列の文字数分処理
			i++;
			if ( i % 2 == 0 ) {					//偶数の位置の時
				ccSum += (input[i-1] - '0') * 3 ;
			} else {								//奇数の位置
				ccSum += input[i-1] - '0';
			}
		}
		ccSum = ccSum % 10;
		if ( ccSum == 0 ) {
			ccSum = 10;
		}

		Arrays.fill(nchkData, (byte)0x00);
		System.arraycopy(input, 0, nchkData, 0, 12);
		nchkData[12] = (byte)('9' + 1 - ccSum);						// チェックデジットをつける

		// 先頭文字からパリティを決定
		String myparity = ParityOE(nchkData, "JAN");
		// The first digit is not drawn; it picks the O/E parity of the six left characters. Total:
		// 3 + 42 + 5 + 42 + 3 = 95 modules.
		barcode.append("101");											//固定値のセット
		iCount += 3;									//文字数のカウント

		// The left characters are indexes 1–6; the character at index i + 1 takes letter i of the
		// parity sequence.
		i = 0;
		while( i < 6 ) {									// 左側6文字
			iCount += 7;
			barcode.append(BinaryCode_JANUPC(nchkData, i+1, myparity.substring(i, i+1)));
			i++;
		}
		barcode.append("01010");							//センターバー
		iCount += 5;						//文字数のカウント

		// The right characters are indexes 7–12, ending with the check digit.
		i = 6;
		while( i < 12 ) {								// 右側6文字
			iCount += 7;
			barcode.append(BinaryCode_JANUPC(nchkData, i+1, ""));
			i++;
		}
		barcode.append("101");											//固定値
		iCount += 3;									//文字数のカウント

		if ( retData != null ) {
			System.arraycopy(barcode.toString().getBytes(), 0, retData, 0, iCount);				//文字列成型
		}
		mErrorFlg = 0;

		return iCount;
	}

	/**
	 * JAN8の文字列からバーコード文字列を生成
	 *
	 * @param input				入力文字列
	 * @param iSize				文字列サイズ（7または8）
	 * @param retData			エレメント文字列
	 * 
	 * @return					エレメントの文字数（エラー時は0）
	 * */
	public int convertJAN_8(byte[] input, int iSize, byte[] retData){

		// Space for 7 payload digits and the computed 8th.
		byte[] nchkData = new byte[9];
		int iCount = 0;						//文字数のカウントを行う
		int i = 0;
		StringBuffer barcode = new StringBuffer();

		if ( iSize != 7 && iSize != 8 ) {		//文字数チェック 7 or 8文字
			mErrorFlg = -1;
			return 0;
		}
		while( i++ < iSize ) {
			if (input[i-1] < 0x30 || input[i-1] > 0x39) {
				mErrorFlg = -2;		//数値以外 [0..9]以外エラー
				return 0;
			}
		}

		// Same weights as UPC-A over 7 digits: odd positions 3, even positions 1. Example
		// "4901234": (4+0+2+4) × 3 = 30, 9+1+3 = 13, total 43, remainder 3, check digit '7'.
		int tcSum = 0;
		i = 0;
		while( i != 7 ) {						//文字列の文字数分処理
			i++;
			if ( i % 2 == 0 ) {					//偶数の位置の時
				tcSum += input[i-1] - '0';
			} else {						//奇数の位置
				tcSum += (input[i-1] - '0') * 3 ;
			}
		}

		tcSum = tcSum % 10;
		if ( tcSum == 0 ){
			tcSum = 10;
		}

		Arrays.fill(nchkData, (byte)0x00);
		System.arraycopy(input, 0, nchkData, 0, 7);
		nchkData[7] = (byte)('9' + 1 - tcSum);			// チェックデジットを付ける

		barcode.append("101");							//固定値のセット
		iCount += 3;									//文字数のカウント

		// Four left characters with "O" patterns, the centre guard, then four right characters
		// ending with the check digit: 3 + 28 + 5 + 28 + 3 = 67 modules.
		i = 0;
		while( i++  <= 3 ) {									// 左側4文字
			barcode.append(BinaryCode_JANUPC(nchkData, i-1, "O"));
			iCount += 7;
		}
		barcode.append("01010");											// センターバー
		iCount += 5;									//文字数のカウント

		i=4;
		while(  i++ <= 7 ) {									// 右側4文字
			barcode.append(BinaryCode_JANUPC(nchkData, i-1, ""));
			iCount += 7;
		}
		barcode.append("101");
		iCount += 3;

		if( retData != null ) {					//バーコード文字列成型
			System.arraycopy(barcode.toString().getBytes(), 0, retData, 0, iCount);
		}
		mErrorFlg = 0;

		return iCount;
	}

	/**
	 * CODE39の文字列からバーコード文字列を生成
	 *
	 * @param input			入力文字列
	 * @param iSize			文字列サイズ
	 * @param retData		エレメント文字列
	 * 
	 * @return				エレメントの文字数（エラー時は0）
	 * */
	public int convertCODE39(byte[] input, int iSize, byte[] retData){

		// Each character is 12 modules followed by a 1-module gap; the stop character has no
		// trailing gap.
		int iCount;									//文字数のカウントを行う
		byte[] nchkData;
		StringBuffer barcode = new StringBuffer();

		//仕様チェック
		if ( iSize <= 0 ) {		//文字数チェック  1文字以上
			mErrorFlg = -1;
			return 0;
		}

		// iSize must equal the array length, so Len and the buffer cannot disagree.
		if(input.length != iSize){
			mErrorFlg = -1;
			return 0;
		}

		// A '*' at either end removes one byte from each end, so "*AB*" becomes "AB" before the
		// character check.
		if ( input[0] == '*' || input[iSize-1] == '*' ) {		//文頭または最後に「*」が存在
			nchkData = new byte[iSize-1];
			Arrays.fill(nchkData, (byte)0x00);
			System.arraycopy(input, 1, nchkData, 0, iSize-2);
			iSize = iSize - 2;
		} else {												// （通常）
			nchkData = new byte[iSize+1];
			Arrays.fill(nchkData, (byte)0x00);
			System.arraycopy(input, 0, nchkData, 0, iSize);
		}

		// Only digits, upper-case letters and - . space $ / + % pass; lower case is rejected, not
		// converted.
		for( int i=0; i<iSize; i++ ){				//文字列分処理
			if ( !( (nchkData[i] >= '0' && nchkData[i] <= '9') ||
					(nchkData[i] >= 'A' && nchkData[i] <= 'Z') ||
					 nchkData[i] == '-' || nchkData[i] == '.'     ||
					 nchkData[i] == ' ' || nchkData[i] == '$'     ||
					 nchkData[i] == '/' || nchkData[i] == '+'     ||
					 nchkData[i] == '%'                                     ) ) {

				mErrorFlg = -2;
				return 0;
			}
		}

		int i = 0;

		// The '*' start pattern plus its gap give the initial count of 13.
		barcode.append(BinaryCode_39("*".getBytes(), 0));				//スタートコードを付ける
		barcode.append("0");												// コードとスペースが交互
		iCount = 13;

		i = 0;													//開始位置の設定
		int iDataLen = iSize;									//データ長
		while(  i < iDataLen ) {
			iCount += 13;										//文字数のカウント
			barcode.append(BinaryCode_39(nchkData, i));
			barcode.append("0");									// コードとスペースが交互
			i++;													//次の文字位置
		}

		barcode.append(BinaryCode_39("*".getBytes(), 0));				//ストップコード
		// The total is 13 × (n + 2) − 1: "AB" gives 13 + 26 + 12 = 51.
		iCount += 12;

		if ( retData != null ) {
			System.arraycopy(barcode.toString().getBytes(), 0, retData, 0, iCount);			//文字列成型
		}

		mErrorFlg = 0;
		return iCount;
	}

	/**
	 * ITFの文字列からバーコード文字列を生成
	 *
	 * @param input			入力文字列
	 * @param iSize			入力文字列サイズ
	 * @param retData		エレメント文字列
	 * 
	 * @return				エレメントの文字数（エラー時は0）
	 * */
	public int convertITF(byte[] input, int iSize, byte[] retData){

		int iCount;									//文字数のカウントを行う
		StringBuffer barcode = new StringBuffer();

		// ITF encodes digits in pairs, so the count must be even and must match the array length.
		if ( iSize % 2 != 0 ) {		//文字数チェック（奇数）
			mErrorFlg = -1;
			return 0;
		}

		int iParmLen = input.length;
		if ( iParmLen % 2 != 0 ) {		//（奇数）
			mErrorFlg = -1;
			return 0;
		}

		if ( iParmLen != iSize ) {			//（サイズ不一致）
			mErrorFlg = -1;
			return 0;
		}

		// Only ASCII digits pass; the checks above have already ensured an even, matching length.
		for( int i=0; i<iSize; i++ ){				//文字列分処理
			if( input[i] < 0x30 || input[i] > 0x39 ){
				mErrorFlg = -2;
				return 0;
			}
		}

		int i = 0;

		int iDataLen = iSize;									//データ長
		// The start pattern 1010 is four narrow elements: bar, space, bar, space.
		barcode.append("1010");										// ITFのスタートコード固定
		iCount = 4;									//文字数のカウント

		i = 0;
		while (i < iDataLen) {
			// The first digit of a pair sets the widths of five bars and the second the widths of
			// the five spaces between them; a narrow element is one module and a wide one two.
			int j = 0;
			String sWk1 = BinaryCode_ITF(input, i, true);						//バーコードエレメント文字列作成
			String sWk2 = BinaryCode_ITF(input, i+1, false);

			// The dot-separated elements are interleaved bar, space, bar, space; the loop takes
			// four of each, and the remainders supply the fifth.
			while(j++ < 4) {
				barcode.append(sWk1.substring(0, sWk1.indexOf(".")));	//バーコードエレメント文字列成型
				sWk1 = sWk1.substring(sWk1.indexOf(".") + 1, sWk1.length());
				barcode.append(sWk2.substring(0, sWk2.indexOf(".")));	//バーコードエレメント文字列成型
				sWk2 = sWk2.substring(sWk2.indexOf(".") + 1, sWk2.length());
			}
			//最終文字列
			barcode.append(sWk1);											//バーコードエレメント文字列成型
			barcode.append(sWk2);
			// Each digit has two wide and three narrow elements, 7 modules, so a pair adds 14.
			// Example "12": 11 00 1 0 1 0 1 0 11 00 gives 11001010101100.
			iCount += 14;									//文字数のカウント

			i += 2;							//次の文字位置
		}
		// Stop pattern: wide bar, narrow space, narrow bar. For n digits the total is 4 + 7n + 4,
		// so "1234" gives 36.
		barcode.append("1101");										// ITFの終端コード固定
		iCount += 4;									//文字数のカウント

		if ( retData != null ) {
			Arrays.fill(retData, (byte)0x00);
			System.arraycopy(barcode.toString().getBytes(), 0, retData, 0, iCount);			//文字列成型
		}
		mErrorFlg = 0;
		return iCount;
	}

	/**
	 * CODABARの文字列からバーコード文字列を生成

	 * @param input			入力文字列
	 * @param iSize			入力文字列サイズ
	 * @param retData		エレメント文字列
	 * @param setstart		スタート指定
	 * @param setstop		ストップ指定
	 * 
	 * @return				エレメントの文字数（エラー時は0）
	 * */
	public int convertCODABAR(byte[] input, int iSize, byte[] retData, int setstart, int setstop){
		// Start and stop selectors other than 0–3 become 'A' in convertStartStopBit, so the letter
		// check in convertNW_7 passes for any int given here.
		return convertNW_7(input, iSize, retData, new byte[]{convertStartStopBit(setstart)}, new byte[]{convertStartStopBit(setstop)});
	}

	/**
	 * NW7の文字列からバーコード文字列を生成
	 *
	 * @param input			入力文字列
	 * @param iSize			入力文字列サイズ
	 * @param retData		エレメント文字列
	 * @param setstart		スタート指定
	 * @param setstop		ストップ指定
	 * 
	 * @return				エレメントの文字数（エラー時は0）
	 * */
	public int convertNW_7(byte[] input, int iSize, byte[] retData, byte[] setstart, byte[] setstop){
		int iCount;										//文字数のカウントを行う
		StringBuffer barcode = new StringBuffer();

		//仕様チェック

		if( !(setstart[0] >= 'A' && setstart[0] <= 'D') || !(setstop[0] >= 'A' && setstop[0] <= 'D') ){
			mErrorFlg = -2;
			return 0;
		}

		// The size must equal the array length.
		if( input.length != iSize ){									//比較
			mErrorFlg = -1;
			return 0;
		}

		for( int i=0; i<iSize; i++ ){			//文字列分処理
			if ( !( ( input[i] >= '0' && input[i] <= '9' ) ||
					 input[i] == '-'                          ||
					 input[i] == '$'                          ||
					 input[i] == ':'                          ||
					 input[i] == '/'                          ||
					 input[i] == '.'                          ||
					 input[i] == '+'                            )
					 ) {

				mErrorFlg = -2;
				return 0;
			}
		}

		int i = 0;
		iCount = 0;

		barcode.append(BinaryCode_NW7(setstart, i));				//スタートコードを付ける
		barcode.append("0");										// コードとスペースが交互
		// Pattern lengths differ: 9 modules for digits, '-' and '$', and 10 for ':', '/', '.', '+'
		// and A–D, so each actual length is counted. Example "12" with start A and stop B: 11 + 10
		// + 10 + 10 = 41.
		iCount = 1 + BinaryCode_NW7(setstart, i).getBytes().length;

		i = 0;													//開始位置の設定
		int iDataLen = iSize;									//データ長

		while (i < iDataLen) {
			barcode.append(BinaryCode_NW7(input, i));				//バーコードエレメント文字作成
			barcode.append("0");									// コードとスペースが交互
			iCount += BinaryCode_NW7(input, i).length() + 1;								//文字数のカウント
			i++;													//次の文字位置
		}

		// The stop character has no trailing gap.
		barcode.append(BinaryCode_NW7(setstop, 0));				//最後にストップコード
		iCount += BinaryCode_NW7(setstop, 0).getBytes().length;

		if( retData != null ) {
			System.arraycopy(barcode.toString().getBytes(), 0, retData, 0, iCount);			//文字列成型
		}
		mErrorFlg = 0;
		return iCount;
	}

	/**
	 * CODE128-EPの文字列からバーコード文字列を生成
	 * 先頭は「{A」「{B」「{C」でコードセットを指定する
	 *
	 * @param input			入力文字列
	 * @param iSize			入力文字列サイズ
	 * @param retData		エレメント文字列
	 * 
	 * @return				エレメントの文字数（エラー時は0）
	 * */
	public int convertCODE128_EP(byte[] input, int iSize, byte[] retData){
		// Input format: "{A", "{B" or "{C" first, then data. Inside the data "{" escapes the next
		// byte: A, B or C switches the set, S shifts, 1–4 are FNC1–FNC4, and in set B "{{" gives a
		// literal brace. In set C each data byte is itself a value 0–99, not an ASCII digit.
		StringBuffer barcode = new StringBuffer();

		if ( iSize == 0 ) {
			mErrorFlg = -1;
			return 0;
		}

		// The buffer is zero-filled, so bytes past the pattern stay zero.
		if ( retData == null ) {
			mErrorFlg = 0;
		} else {
			Arrays.fill(retData, (byte)0x00);
		}

		if ( input[0] != '{' ) {
			mErrorFlg = -2;
			return 0;
		}

		byte CodeType = input[1];
		if ( CodeType != 'A' && CodeType != 'B' && CodeType != 'C' ) {
			mErrorFlg = -2;
			return 0;
		}

		int iCheckSum;					// チェックデジット算出加算値
		// The start symbol's value, 103, 104 or 105, starts the checksum unweighted.
		switch ( CodeType ) {
		case 'A':
			barcode.append(NBcdCommon.c128barpattern[103]);	// STARTコード
			iCheckSum = 103;
			break;
		case 'B':
			barcode.append(NBcdCommon.c128barpattern[104]);
			iCheckSum = 104;
			break;
		case 'C':
			barcode.append(NBcdCommon.c128barpattern[105]);
			iCheckSum = 105;
			break;
		default:
			iCheckSum = 0;
			break;
		}

		// Weights count 1, 2, 3 … over every symbol after the start, including set switches,
		// shifts and FNC symbols.
		int iWeight = 1;				// チェックデジットの重み
		// Data starts at index 2, after the leading set selector.
		for( int i=2; i<iSize; i++ ){
			// Each byte is checked against the set in force: A refuses bytes from '_' upward
			// except '{', B refuses bytes outside 32–127, and C refuses values above 99 except
			// '{'.
			switch( CodeType ){
			case 'A':
				if( input[i] >= '_' && input[i] != '{' ) {
					mErrorFlg = -2;
					return 0;
				}
				break;
			case 'B':
				if( input[i] < ' ' || input[i] > 127 ) {
					mErrorFlg = -2;
					return 0;
				}
				break;
			case 'C':
				if( input[i] > 99 && input[i] != '{' ) {
					mErrorFlg = -2;
					return 0;
				}
				break;
			}

			if( input[i] == '{' ) {						// 制御符号
				i++;
				byte wk = input[i];
				// A switch changes CodeType, so the following bytes are checked and looked up in
				// the new set.
				if ( wk == 'A' ) {								// コードセット変更
					barcode.append(NBcdCommon.c128barpattern[101]);
					iCheckSum += iWeight * 101;
					iWeight++;
					CodeType = 'A';
				} else if ( wk == 'B' ) {
					barcode.append(NBcdCommon.c128barpattern[100]);
					iCheckSum += iWeight * 100;
					iWeight++;
					CodeType = 'B';
				} else if ( wk == 'C' ) {
					barcode.append(NBcdCommon.c128barpattern[99]);
					iCheckSum += iWeight * 99;
					iWeight++;
					CodeType = 'C';
				} else {
					// FNC2, FNC3 and shift are refused in set C. FNC4 uses value 101 in A and 100
					// in B and is refused in C, and "{{" is accepted only in set B, as value 91.
					int iCode;
					if ( wk == 'S' ) {							// SHIFT
						if ( CodeType == 'C' ) {
							mErrorFlg = -2;
							return 0;
						}
						barcode.append(NBcdCommon.c128barpattern[98]);
						iCode = 98;
					} else if ( wk == '1' ) {					// FNC1
						barcode.append(NBcdCommon.c128barpattern[102]);
						iCode = 102;
					} else if ( wk == '2' ) {					// FNC2
						if ( CodeType == 'C' ) {
							mErrorFlg = -2;
							return 0;
						}
						barcode.append(NBcdCommon.c128barpattern[97]);
						iCode = 97;
					} else if ( wk == '3' ) {					// FNC3
						if ( CodeType == 'C' ) {
							mErrorFlg = -2;
							return 0;
						}
						barcode.append(NBcdCommon.c128barpattern[96]);
						iCode = 96;
					} else if ( wk == '4' ) {					// FNC4
						if ( CodeType == 'A' ) {
							barcode.append(NBcdCommon.c128barpattern[101]);
							iCode = 101;
						} else if ( CodeType == 'B' ) {
							barcode.append(NBcdCommon.c128barpattern[100]);
							iCode = 100;
						} else {
							mErrorFlg = -2;
							return 0;
						}
					} else if ( wk == '{' && CodeType == 'B' ) {	// 「{」そのもの
						barcode.append(NBcdCommon.c128barpattern[91]);
						iCode = 91;
					} else {
						mErrorFlg = -2;
						return 0;
					}
					iCheckSum += iWeight * iCode;
					iWeight++;
				}
			} else {										// 制御符号以外
				int iCode;
				// Set C uses the byte directly as the value, so byte 12 draws symbol 12.
				if ( CodeType == 'C' ) {
					barcode.append(NBcdCommon.c128barpattern[input[i]]);
					iCode = input[i];
				} else {
					// Sets A and B search the 96-entry display table of the current set; the
					// matching index is the value, and no match rejects the input with -2.
					for ( iCode = 0; iCode < 96
							&& (char) (CodeType == 'A' ? NBcdCommon.C128_HRI_A[iCode] : NBcdCommon.C128_HRI_B[iCode]) != input[i]; iCode++ ) {
					}
					if ( iCode == 96 ) {
						mErrorFlg = -2;
						return 0;
					}
					barcode.append(NBcdCommon.c128barpattern[iCode]);
				}
				iCheckSum += iCode * iWeight;
				iWeight++;
			}
		}
		// Example "{C" followed by bytes 12 and 34: 105 + 1 × 12 + 2 × 34 = 185, and 185 % 103 =
		// 82 picks the check symbol.
		barcode.append(NBcdCommon.c128barpattern[iCheckSum % 103]);	// チェックデジット
		barcode.append(NBcdCommon.c128barpattern[106]);				// STOPコード

		// When a buffer is given the return is its length, which equals the pattern length because
		// convert1DBarcode sizes the buffer from the null-buffer pass.
		if ( retData != null ) {
			System.arraycopy(barcode.toString().getBytes(), 0, retData, 0, barcode.toString().getBytes().length);
			return retData.length;
		}
		return barcode.toString().getBytes().length;
	}

	/** 
	 * CODE128の文字列からバーコード文字列を生成
	 * @param input			入力文字列
	 * @param iSize			入力文字列サイズ
	 * @param codeStr		コードセット（nullの場合は自動割当）
	 * @param retData		エレメント文字列
	 * 
	 * @return				エレメントの文字数（エラー時は0）
	 * */
	public int convertCODE128(byte[] input, int iSize, byte[] codeStr, byte[] retData){
		// Receives each character's checksum share from BinaryCode_CODE128.
		NInt iCheckSum = new NInt();
		StringBuffer barcode = new StringBuffer();

		// One byte longer than the data, so a zero byte ends the code set scan.
		byte[] lpstbCodeSet = new byte[iSize+1];
		int iCount;									//文字数のカウントを行う

		Arrays.fill(lpstbCodeSet, (byte)0x00);
		// Without explicit code sets, CODE128_SET picks one set per byte.
		if( codeStr == null ) {
			CODE128_SET(input, iSize, lpstbCodeSet);
		}else{
			System.arraycopy(codeStr, 0, lpstbCodeSet, 0, iSize);
		}

		int i = 0;
		// The scan stops at the first zero byte, and the count must equal iSize, so an explicit
		// list that is short or holds embedded zeros fails with -1.
		while( lpstbCodeSet[i] != 0x00  ) {
			if( lpstbCodeSet[i] < 'A' || lpstbCodeSet[i] > 'C' ){	// Cまで
				mErrorFlg = -3;
				return 0;
			} else {
				i++;
			}
		}

		// 文字数とコードセット数は一致すること
		if( iSize != i ){
			mErrorFlg = -1;
			return 0;
		}

		//CODE128 A B Cの文字群の設定確認
		for( i=0; i<iSize; i++){
			// Range rules per set: A allows values up to 95, B allows 32–127, and C allows values
			// below 100.
			if(  lpstbCodeSet[i] == 'A' &&  input[i] > 95 ){
				mErrorFlg = -2;
				return 0;
			}
			if( lpstbCodeSet[i] == 'B' &&  (input[i] < 32 || input[i] > 127) ){	
				mErrorFlg = -2;
				return 0;
			}
			if( lpstbCodeSet[i] == 'C' &&  input[i] >= 100 ){	
				mErrorFlg = -2;
				return 0;
			}
		}

		int j = 0;
		iCount = 0;
		int iCodeSetLen = iSize;

		int _i;

		for(_i=0; _i<iCodeSetLen; _i++ ) {		//バーコードエレメント文字列作成
			// Each pattern is built twice, once with cSet for the checksum and once with null for
			// counting: 22 modules for the first character (start plus character), 22 at a set
			// change, and 11 otherwise.
			barcode.append(BinaryCode_CODE128(input, lpstbCodeSet, _i, iCheckSum, true, true));

			iCount += BinaryCode_CODE128(input, lpstbCodeSet, _i, null, true, true).length();	//文字数のカウント
			// Example "AB" with automatic sets: both bytes fall in set A, with values 33 and 34,
			// so the shares are 103 + 33 = 136 and 2 × 34 = 68; j = 204, and 204 % 103 = 101.
			j += iCheckSum.getValue();
		}
		byte[] wkByte = { (byte)(j % 103) };
		byte[] wkCodeSet = "C".getBytes();
		// The check value is drawn through the set C mapping, where byte value equals symbol
		// value, with no start or switch prefix, since isPreCode is false and the index is 0.
		barcode.append(BinaryCode_CODE128(wkByte, wkCodeSet, 0, null, true, false));									//チェックデジット
		iCount += BinaryCode_CODE128(wkByte, wkCodeSet, 0, null, false, false).length();			//文字数のカウント
		// The stop pattern is 13 modules; "AB" totals 22 + 11 + 11 + 13 = 57.
		barcode.append("1100011101011");															//STOPコード
		iCount += 13;																//文字数のカウント

		if( retData != null ){
			System.arraycopy(barcode.toString().getBytes(), 0, retData, 0, iCount);			//文字列成型
		}
		mErrorFlg = 0;
		return iCount;
	}

	/**
	 * CODE93の文字列からバーコード文字列を生成

	 * @param input			入力文字列
	 * @param iSize			入力文字列サイズ
	 * @param retData		エレメント文字列
	 * 
	 * @return				エレメントの文字数（エラー時は0）
	 * */
	public int convertCODE93(byte[] input, int iSize, byte[] retData){
		StringBuffer barcode = new StringBuffer();

		int iCount = 0;

		if ( iSize == 0 ) {		//文字数チェック
			mErrorFlg = -1;
			return 0;
		}
		int i = 0;
		//文字数判定（2文字で表す文字は2文字分）
		while( i != iSize ) {
			if ( input[i] > 127 ) {								//0..127以外エラー
				mErrorFlg = -1;
				return 0;
			}
			// Bytes in the 43-character set count as one symbol, and every other byte needs a
			// shift symbol plus a letter and counts two. Example "Ab": 'A' counts 1 and 'b' counts
			// 2, so iCount is 3.
			if ( input[i] < 32                         ) {
				iCount++;
			}
			if ( input[i] > 32  && input[i] < 36  ) {
				iCount++;
			}
			if ( input[i] > 37  && input[i] < 43  ) {
				iCount++;
			}
			if ( input[i] == 44                     ) {
				iCount++;
			}
			if ( input[i] > 57  && input[i] < 65  ) {
				iCount++;
			}
			if ( input[i] > 90                         ) {
				iCount++;
			}
			iCount++;
			i++;
		}

		// Without a buffer only the count is computed.
		if ( retData == null ) {
			mErrorFlg = 0;
		} else {
			// iLoop records every symbol value written, shift pairs included, for the check
			// characters.
			int[] iLoop = new int[(iSize + 3)*2];
			barcode.append(NBcdCommon.barpattern[47]);												//スタートコードを付ける
			int j = 0;
			int k = 0;

			i = 0;
			while ( i != iSize ) {
				if(input[i] != 0){
					// k is the symbol value: the position of the byte in the 43-character string,
					// or −1 when it is absent.
					k = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%".indexOf(input[i]);	//対応する文字の位置を取得
				}
				if ( input[i] != 0 && k >= 0 ) {
					barcode.append(NBcdCommon.barpattern[k]);										//ライン文字列作成
					iLoop[j] = k;
					j++;
				} else {											//2文字使用部分
					// Bytes outside the set, and byte 0, take the two-symbol path. The first
					// table, indexed by byte value, gives the shift character, which the switch
					// maps to a shift value from 43 to 46.
					byte SB = "%$$$$$$$$$$$$$$$$$$$$$$$$$$%%%%% ///  ///// /             /%%%%%%                          %%%%%%++++++++++++++++++++++++++%%%%%"
							.getBytes()[input[i]];						//シフト文字
					int wk;
					switch ( SB ) {
					case '$': wk = 43; break;
					case '%': wk = 44; break;
					case '+': wk = 46; break;
					case '/': wk = 45; break;
					default: wk = 0; break;
					}
					barcode.append(NBcdCommon.barpattern[wk]);						//バーコードエレメント文字列作成
					iLoop[j] = wk;
					// The second table, also indexed by byte value, gives the character that
					// follows the shift; its position in the 43-character string is its value.
					int Mx1 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%"
							.indexOf("UABCDEFGHIJKLMNOPQRSTUVWXYZABCDE ABC  FGHIJ L             ZFGHIJV                          KLMNOWABCDEFGHIJLKMNOPQRSTUVWXYZPQRST"
							.getBytes()[input[i]]);				//シフト後の文字の位置を取得
					barcode.append(NBcdCommon.barpattern[Mx1]);
					iLoop[j + 1] = Mx1;
					j += 2;
				}
				i++;
			}

			// チェックデジット（C、K）の算出
			int iCheckC = 0;
			int iCheckK = 0;
			int iWeight = 1;
			// Weights count from the rightmost symbol: C uses 1, 2, 3, … up to 20 and K uses 2, 3,
			// 4, … up to 15, each then starting again at 1, and K then adds C. Example "AB"
			// (values 10 and 11): C = 1×11 + 2×10 = 31, K = 2×11 + 3×10 + 31 = 83, and 83 % 47 = 36.
			while( iWeight <= j ) {
				int iValue = iLoop[j - iWeight];
				iCheckC += ((iWeight - 1) % 20 + 1) * iValue;
				iWeight++;
				iCheckK += iValue * ((iWeight - 1) % 15 + 1);
			}
			iCheckC = iCheckC % 47;
			iCheckK = (iCheckK + iCheckC) % 47;

			// The check characters C and K follow the data, then the stop pattern.
			barcode.append(NBcdCommon.barpattern[iCheckC]);
			barcode.append(NBcdCommon.barpattern[iCheckK]);
			barcode.append(NBcdCommon.barpattern[47]);								//ストップコード
			// A final one-module bar closes the last space.
			barcode.append("1");													// 終端バー

			System.arraycopy(barcode.toString().getBytes(), 0, retData, 0, barcode.toString().getBytes().length);			//文字列成型
		}

		// This is the size the caller allocates: 9 modules per counted symbol plus a fixed 38.
		// "Ab" gives 3 × 9 + 38 = 65.
		return iCount * 9 + 38;
	}

	/** 
	 * UPC-Aの表示文字を作る（チェックデジット付き）
	 * @param input			入力文字列
	 * @param iSize			input文字列サイズ
	 * @param output		表示文字列
	 * 
	 * @return				必要なバッファサイズ（エラー時は0）
	 */
	public int fncGetDataUPCA(byte[] input, int iSize, byte[] output ){

		// Holds the 11 digits, the check digit and a zero byte.
		byte[] nchkData = new byte[13];
		int tcSum = 0;

		//文字数判定
		if ( iSize != 11 && iSize != 12 ) {		//文字数チェック 11または12文字
			mErrorFlg = -1;
			return 0;
		}

		int i = 0;
		while( i != iSize ) {					//数値以外 [0..9]以外エラー
			if ( input[i] < '0' || input[i] > '9' ) {
				mErrorFlg = -2;
				return 0;
			}
			i++;
		}

		i = 0;
		// Uses the same check digit calculation as convertUPC_A, so the text matches the bars.
		while( i != 11 ) {				//11桁である
			i++;
			if ( i % 2 == 0 ) {
				tcSum += input[i-1] - '0';
			} else {
				tcSum += (input[i-1] - '0') * 3;
			}
		}
		tcSum = tcSum % 10;
		if ( tcSum == 0 ) {
			tcSum = 10;
		}

		Arrays.fill(nchkData, (byte)0x00);
		System.arraycopy(input, 0, nchkData, 0, 11);
		nchkData[11] = (byte)('9' + 1 - tcSum);					// チェックデジットをつける

		// The output gets 12 digits; the returned 13 leaves one trailing zero, where
		// createHRIBitmap stops.
		if ( output != null ) {
			Arrays.fill(output, (byte)0x00);
			System.arraycopy(nchkData, 0, output, 0, 12);
		}
		mErrorFlg = 0;
		return nchkData.length;
	}


	/** 
	 * UPC-Eの表示文字を作る
	 * @param input			入力文字列
	 * @param iSize			input文字列サイズ
	 * @param output		表示文字列
	 * 
	 * @return				必要なバッファサイズ（エラー時は0）
	 */
	public int fncGetDataUPCE(byte[] input, int iSize, byte[] output){

		// stCheck gathers the six UPC-E symbol digits followed by a zero byte.
		byte[] stCheck = new byte[8];
		byte[] nchkData = new byte[13];
		NByte checkDgt = new NByte();
		int i=0, tcSum=0;

		if ( iSize != 11 && iSize != 12 ) {		//文字数チェック 11または12文字
			mErrorFlg = -1;
			return 0;
		}

		i = 0;
		while( i != iSize ) {
			if ( input[i] < '0' || input[i] > '9'  ) {		//数値以外 [0..9]以外エラー
				mErrorFlg = -2;
				return 0;
			}
			i++;
		}

		if ( input[0] != '0' ) {
			mErrorFlg = -2;
			return 0;
		}

		// Uses the same selection as convertUPC_E, so the text shows the digits drawn as bars.
		String sWk = CharacterSelect_UPCE(input, checkDgt);					//文字の割当

		if ( sWk == ""  ) {
			mErrorFlg = -2;
			return 0;
		}

		Arrays.fill(nchkData, (byte)0x00);
		System.arraycopy(input, 0, nchkData, 0, 11);
		nchkData[11] = checkDgt.getValue();										//チェックデジットの付加
		i = 0;
		tcSum = 0;

		while( i != 11 ){	//11桁である
			i++;
			if ( i % 2 == 0 ) {
				tcSum += nchkData[i-1] - '0';
			} else {
				tcSum += (nchkData[i-1] - '0') * 3;
			}
		}

		tcSum = tcSum % 10;
		Arrays.fill(stCheck, (byte)0x00);

		// Each position digit d selects nchkData[d + 1]. With "01234500005", the position string
		// "01234" picks 1, 2, 3, 4 and 5, and the sixth digit is '5', so the text is 123455.
		stCheck[0] = nchkData[sWk.getBytes()[0] - '0' + 1];
		stCheck[1] = nchkData[sWk.getBytes()[1] - '0' + 1];
		stCheck[2] = nchkData[sWk.getBytes()[2] - '0' + 1];
		stCheck[3] = nchkData[sWk.getBytes()[3] - '0' + 1];
		stCheck[4] = nchkData[sWk.getBytes()[4] - '0' + 1];
		stCheck[5] = checkDgt.getValue();
		stCheck[6] = 0x00;

		if ( output != null ) {
			Arrays.fill(output, (byte)0x00);
			System.arraycopy(stCheck, 0, output, 0, 7);
		}
		mErrorFlg = 0;
		// Seven bytes: six digits and a zero.
		return 7;
	}

	/** 
	 * JAN13の表示文字を作る（チェックデジット付き）
	 * @param input			入力文字列
	 * @param iSize			input文字列サイズ
	 * @param output		表示文字列
	 * 
	 * @return				必要なバッファサイズ（エラー時は0）
	 */
	public int fncGetDataJAN13(byte[] input, int iSize, byte[] output){

		// Holds 12 digits, the check digit and a zero byte.
		byte[] nchkData = new byte[14];
		int tcSum = 0;
		int i = 0;

		//文字数判定
		if ( iSize != 12 && iSize != 13 ) {		//文字数チェック 12または13文字
			mErrorFlg = -1;
			return 0;
		}

		while( i != iSize ) {								//数値以外 [0..9]以外エラー
			if ( input[i] < '0'|| input[i] > '9'  ) {
				mErrorFlg = -2;
				return 0;
			}
			i++;
		}

		i = 0;
		// Uses the same 1-3 weights as convertJAN_13, so the shown check digit matches the bars.
		while(  i != 12 ) {
			i++;
			if ( i % 2 == 0 ) {
				tcSum += (input[i-1] - '0') * 3;
			} else {
				tcSum += input[i-1] - '0';
			}
		}

		tcSum = tcSum % 10;
		if ( tcSum == 0 ) {
			tcSum = 10;
		}

		Arrays.fill(nchkData, (byte)0x00);
		System.arraycopy(input, 0, nchkData, 0, 12);
		nchkData[12] = (byte)('9' + 1 - tcSum);			// チェックデジットをつける

		if( output != null ) {
			Arrays.fill(output, (byte)0x00);
			System.arraycopy(nchkData, 0, output, 0, 13);
		}
		mErrorFlg = 0;
		// Returns 14, one more than the 13 digits copied, which leaves a trailing zero.
		return nchkData.length;
	}

	/** 
	 * JAN8の表示文字を作る（チェックデジット付き）
	 * @param input			入力文字列
	 * @param iSize			input文字列サイズ
	 * @param output		表示文字列
	 * 
	 * @return				必要なバッファサイズ（エラー時は0）
	 */
	public int fncGetDataJAN8(byte[] input, int iSize, byte[] output){

		byte[] nchkData = new byte[9];
		int tcSum = 0;

		if ( iSize != 7 && iSize != 8 ) {		//文字数チェック 7または8文字
			mErrorFlg = -1;
			return 0;
		}

		int i = 0;
		//数値以外 [0..9]以外エラー
		while( i != iSize ) {
			if (input[i] < '0' || input[i] > '9' ) {
				mErrorFlg = -2;
				return 0;
			}
			i++;
		}

		i = 0;
		// Uses the same 3-1 weights as convertJAN_8.
		while( i != 7 ) {
			i++;
			if ( i % 2 == 0 ) {
				tcSum += input[i-1] - '0';
			} else {
				tcSum += (input[i-1] - '0') * 3;
			}
		}

		tcSum = tcSum % 10;
		if ( tcSum == 0 ) {
			tcSum = 10;
		}

		Arrays.fill(nchkData, (byte)0x00);
		System.arraycopy(input, 0, nchkData, 0, 7);
		nchkData[7] = (byte)('9' + 1 - tcSum);			// チェックデジットをつける

		if ( output != null ) {
			Arrays.fill(output, (byte)0x00);
			System.arraycopy(nchkData, 0, output, 0, 8);
		}
		mErrorFlg = 0;
		// Returns 9: 8 digits plus a trailing zero.
		return nchkData.length;
	}

	/** 
	 * CODE39の表示文字を作る（前後に「*」を付ける）
	 * @param input			入力文字列
	 * @param iSize			input文字列サイズ
	 * @param output		表示文字列
	 * 
	 * @return				必要なバッファサイズ（エラー時は0）
	 */
	public int fncGetDataCODE39(byte[] input, int iSize, byte[] output){

		byte[] stCode39 = null;
		int i = 0;
		// Stays true when every byte is in the CODE39 set, and then stars are added. It becomes
		// false when a leading '*' or an odd last byte is tolerated, and then the text is shown as
		// given.
		boolean bStarSet = true;

		//文字数判定
		if ( iSize <= 0 ) {
			mErrorFlg = -1;
			return 0;
		}


		//文字判定
		while( i != iSize ) {
			// A byte outside the set passes only as a leading '*' or as the last byte; anything
			// else returns 0 with -2.
			if ( !( (input[i] >= '0' && input[i] <= '9') ||
					(input[i] >= 'A' && input[i] <= 'Z') ||
					 input[i] == '-' || input[i] == '.'     ||
					 input[i] == ' ' || input[i] == '$'     ||
					 input[i] == '/' || input[i] == '+'     ||
					 input[i] == '%'                            ) )  {

				// 先頭の「*」と最後の文字のみ許可
				if ( !( ( input[i] == '*' && i == 0 ) || i == iSize-1 ) ) {
					mErrorFlg = -2;
					return 0;
				}

				bStarSet = false;
			}
			i++;
		}

		// Room for two stars and a trailing zero: "AB" becomes "*AB*", and the returned length is
		// 5.
		stCode39 = new byte[iSize + 3];

		if ( bStarSet ) {
			// スタートコードを付ける
			stCode39[0] = '*';
			System.arraycopy(input, 0, stCode39, 1, iSize);
		} else {
			System.arraycopy(input, 0, stCode39, 0, iSize);
		}

		if ( bStarSet ) {
			stCode39[iSize + 1] = '*';								// ストップコードを付ける
		}

		// iSize + 2 bytes are copied; without stars the last two of them are zeros.
		if ( output != null ) {
			Arrays.fill(output, (byte)0x00);
			System.arraycopy(stCode39, 0, output, 0, iSize + 2);
		}
		mErrorFlg = 0;
		return stCode39.length;
	}

	/** 
	 * ITFの表示文字を作る
	 * @param input			入力文字列
	 * @param iSize			input文字列サイズ
	 * @param output		表示文字列
	 * 
	 * @return				必要なバッファサイズ（エラー時は0）
	 */
	public int fncGetDataITF(byte[] input, int iSize, byte[] output){
		//文字数判定
		if ( !(iSize != 0) ) {
			// The ITF text is the digits unchanged; an empty or odd-length input is rejected.
			mErrorFlg = -1;
			return 0;
		}

		if ( iSize % 2 != 0 ) {		//文字数は偶数のみ
			mErrorFlg = -1;
			return 0;
		}

		int i = 0;
		while(  i != iSize ) {
			if ( input[i] < '0' || input[i] > '9' ) {
				mErrorFlg = -2;
				return 0;
			}
			i++;
		}

		if ( output != null ) {
			Arrays.fill(output, (byte)0x00);
			System.arraycopy(input, 0, output, 0, iSize);
		}
		mErrorFlg = 0;
		// Returns one more than the digit count, for a trailing zero.
		return iSize+1;
	}

	/** 
	 * CODABARの表示文字を作る
	 * @param input			入力文字列
	 * @param iSize			input文字列サイズ
	 * @param output		表示文字列
	 * @param setstart		スタート指定
	 * @param setstop		ストップ指定
	 * 
	 * @return				必要なバッファサイズ（エラー時は0）
	 */
	public int fncGetDataCODABAR(byte[] input, int iSize, byte[] output, int setstart, int setstop){
		// Uses the same 0–3 to A–D mapping as convertCODABAR, so the text shows the letters the
		// bars use.
		return fncGetDataNW7( input, iSize, output, new byte[]{convertStartStopBit(setstart)}, new byte[]{convertStartStopBit(setstop)});
	}

	/** 
	 * NW7の表示文字を作る（スタート・ストップ文字付き）
	 * @param input			入力文字列
	 * @param iSize			input文字列サイズ
	 * @param output		表示文字列
	 * @param setstart		スタート指定
	 * @param setstop		ストップ指定
	 * 
	 * @return				必要なバッファサイズ（エラー時は0）
	 */
	public int fncGetDataNW7(byte[] input, int iSize, byte[] output, byte[] setstart, byte[] setstop){

		if( !(setstart[0] >= 'A' && setstart[0] <= 'D') || !(setstop[0] >= 'A' && setstop[0] <= 'D') ){
			mErrorFlg = -2;
			return 0;
		}

		if ( iSize == 0 ) {					//文字数判定
			mErrorFlg = -1;
			return 0;
		} else {
			// Accepts the same data set as convertNW_7: digits and - $ : / . +.
			int i = 0;
			while( i != iSize ) {
				if ( !(( input[i] >= '0' && input[i] <= '9'  ) ||
						   input[i] == '-'                          ||
						   input[i] == '$'                          ||
						   input[i] == ':'                          ||
						   input[i] == '/'                          ||
						   input[i] == '.'                          ||
						   input[i] == '+'                            ) ) {

					mErrorFlg = -2;
					return 0;
				}
				i++;
			}
		}

		// Start letter, data, stop letter and a zero: "12" with A and B gives "A12B" and returns
		// 5.
		byte[] StrBuf = new byte[iSize + 3];
		Arrays.fill(StrBuf, (byte)0x00);
		StrBuf[0] = setstart[0];
		System.arraycopy(input, 0, StrBuf, 1, iSize);
		StrBuf[iSize + 1] = setstop[0];

		if ( output != null ) {
			Arrays.fill(output, (byte)0x00);
			System.arraycopy(StrBuf, 0, output, 0, iSize+2);
		}
		mErrorFlg = 0;
		return StrBuf.length;
	}

	/** 
	 * CODE128の表示文字を作る
	 * @param input				入力文字列
	 * @param iSize				入力文字列サイズ
	 * @param lpstbCodeSet		コードセット（nullの場合は自動割当）
	 * @param output			表示文字列
	 * @return					表示文字列のバイト数（エラー時は0）
	 */
	public int fncGetDataCODE128(byte[] input, int iSize, byte[] lpstbCodeSet, byte[] output){
		// One byte longer than the data, so a zero byte ends the code set scan.
		byte[] CodeBuf = new byte[iSize+1];
		int i;
		Arrays.fill(CodeBuf, (byte)0x00);
		if( lpstbCodeSet == null ) {
			CODE128_SET(input, iSize, CodeBuf);
		}else{
			System.arraycopy(lpstbCodeSet, 0, CodeBuf, 0, iSize);
		}

		i = 0;

		// A letter outside A–C gives -3, and a count different from iSize gives -1, as in
		// convertCODE128.
		while(CodeBuf[i] != 0x00) {								//CODE128 A B Cの文字群の設定確認

			if(  CodeBuf[i] < 'A' || CodeBuf[i] > 'C' ){	// Cまで

				mErrorFlg = -3;
				return 0;
			}
			i++;
		}

		if(iSize != i){
			mErrorFlg = -1;
			return 0;
		}

		for( i=0; i<iSize; i++){
			if( CodeBuf[i] == 'A' &&  input[i] > 95 ){
				mErrorFlg = -2;
				return 0;
			}
			if( CodeBuf[i] == 'B' &&  (input[i] < 32 || input[i] > 127) ){	
				mErrorFlg = -2;
				return 0;
			}
			if( CodeBuf[i] == 'C' &&  (input[i] >= 100) ){	
				mErrorFlg = -2;
				return 0;
			}
		}

		// Display rules: set A bytes below 32 and set B byte 127 are shown as two hex digits in
		// angle brackets, other A and B bytes as themselves, and every set C value in hex, so byte
		// 12 shows "<0C>".
		String CodeData			= "";	// 表示文字の作成準備
		for(i = 0; i < iSize; i++)
		{
			if ( CodeBuf[i] == 'A' )			// Aの場合
			{
				if( input[i] < 32 ) {					//表示文字でない場合
					CodeData += "<" + IntToHex( (int)input[i], 2 ) + ">";			//16進表記
				}else {
					String NewStr 		= "";
					char NewPara		= (char)input[i];
					NewStr			    += NewPara;
					CodeData += NewStr;		
				}

			}

			if ( CodeBuf[i] == 'B' )			// Bの場合
			{
				if( input[i] < 32 || input[i] > 127) {
					mErrorFlg = -2;
					return 0;
				}

				if( input[i] == 127 ) {					//表示文字でない場合
					CodeData += "<" + IntToHex( (int)input[i], 2 ) + ">";			//16進表記
				} else {
					String NewStr 		= "";
					char NewPara		= (char)input[i];
					NewStr			    += NewPara;
					CodeData += NewStr;		
				}

			}

			if ( CodeBuf[i] == 'C' )		// Cの場合
			{
				if( input[i] >= 100 ){	
					mErrorFlg = -2;
					return 0;
				}

				String NewStr		= "";
				NewStr				= "<" + IntToHex( (int)input[i], 2 ) + ">";
				CodeData += NewStr;		

			}
		}
		if(output != null){
			System.arraycopy(CodeData.getBytes(), 0, output, 0, CodeData.getBytes().length);
		}
		mErrorFlg = 0;
		// The return is the byte length of the text in the default charset, with no extra zero.
		return CodeData.getBytes().length;

	}

	/** 
	 * CODE93の表示文字を作る
	 * @param input			入力文字列
	 * @param iSize			入力文字列サイズ
	 * @param output		表示文字列
	 * @return				表示文字列のバイト数（エラー時は0）
	 * */
	public int fncGetDataCODE93(byte[] input, int iSize, byte[] output){

		// The built text is a "□" marker, the data, and a closing "□"; bytes below 32 or equal to
		// 127 appear as "■" followed by the letter the CODE93 shift table pairs with them.
		StringBuffer barcode = new StringBuffer();

		//文字数判定
		if ( iSize <= 0 ) {
			mErrorFlg = -1;
			return 0;
		}

		if (  iSize == 0 ) {
			return -1;
		}

		// Android's default charset is UTF-8, so each marker takes three bytes, and the returned
		// length counts bytes, not characters.
		barcode.append("□");								//スタートコード

		for(int i = 0; i < iSize; i++)
		{
			if (!(input[i] < 32 || input[i] == 127)){	//表示文字
				char NewPara		= (char)input[i];
				barcode.append(NewPara);
			}else{									//表示できない文字
				barcode.append("■");

				// Uses the same byte-indexed letter table as convertCODE93, then turns the
				// letter's position back into the letter.
				int Mx1 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%"
						.indexOf("UABCDEFGHIJKLMNOPQRSTUVWXYZABCDE ABC  FGHIJ L             ZFGHIJV                          KLMNOWABCDEFGHIJLKMNOPQRSTUVWXYZPQRST"
						.getBytes()[input[i]]);	//シフト後の文字の位置を取得
				barcode.append((char)"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%".getBytes()[Mx1]);
			}
		}
		barcode.append("□");

		byte[] tempBuf = barcode.toString().getBytes();
		// Every call that gets this far writes the display bytes to the log under the tag "test".
		NLog.write("test", tempBuf, 5);

		if ( output != null ) {
			System.arraycopy(tempBuf, 0, output, 0,tempBuf.length);
		}
		// Returns the byte length with no trailing zero; the output buffer must be at least that
		// long.
		return tempBuf.length;
	}

	/**
	 * CODE128-EPの表示文字を作る
	 * @param input			入力文字列
	 * @param iSize			入力文字列サイズ
	 * @param output		表示文字列
	 * @return				表示文字数+1（エラー時は0）
	 * */
	public int fncGetDataCODE128_EP(byte[] input, int iSize, byte[] output){
		StringBuffer barcode = new StringBuffer();
		// Counts display characters: 1 per A or B character, per shift and per "{{", and 2 per set
		// C value; switches and FNC codes add nothing.
		int iCount;										// 表示文字数

		//文字数判定
		if ( iSize == 0 ) {
			mErrorFlg = -1;
			return 0;
		}

		// Makes the first byte zero even when the input is rejected later.
		if(output != null){
			output[0] = 0;
		}

		//CODE128-EPの判定
		if ( input[0] != '{' ) {
			mErrorFlg = -2;
			return 0;
		}

		if ( !(( input[1] == 'A' ) || ( input[1] == 'B' ) || ( input[1] == 'C' )) ) {
			mErrorFlg = -2;
			return 0;
		}

		byte wk;
		byte hri = 0;
		byte CodeType = input[1];
		iCount = 0;
		// Checking follows convertCODE128_EP: the same ranges per set and the same escapes.
		for( int i=2; i<iSize; i++ ){							//キャラクター部分の文字種類（A/B/C）の吟味
			switch( CodeType ){
			case 'A':
				if( input[i] >= '_' && input[i] != '{' ) {
					mErrorFlg = -2;
					return 0;
				}
				break;
			case 'B':
				if( input[i] < ' ' || input[i] > 127 ) {
					mErrorFlg = -2;
					return 0;
				}
				break;
			case 'C':
				if( input[i] > 99 && input[i] != '{' ) {
					mErrorFlg = -2;
					return 0;
				}
				break;
			}
			if( input[i] == '{' ) {
				i++;
				wk = input[i];
				// A set switch shows nothing and adds nothing to the count.
				if ( wk == 'A' || wk == 'B' || wk == 'C' ) {
					CodeType = wk;													//コードセット変更
				} else {
					if ( wk == 'S' ) {												//Shift
						if ( CodeType == 'C' ) {
							mErrorFlg = -2;
							return 0;
						}
						if ( output != null ) {
							barcode.append("");
						}
					} else {
						// FNC1 shows nothing in any set; FNC2 and FNC3 are allowed only outside
						// set C and FNC4 only in A or B, otherwise -2.
						if ( wk == '1' ) {
							continue;
						}
						if ( wk == '2' ) {
							if ( CodeType != 'C' ) {
								continue;
							}
							mErrorFlg = -2;
							return 0;
						}
						if ( wk == '3' ) {
							if ( CodeType != 'C' ) {
								continue;
							}
							mErrorFlg = -2;
							return 0;
						}
						if ( wk == '4' ) {
							if ( CodeType == 'A' || CodeType == 'B' ) {
								continue;
							}
							mErrorFlg = -2;
							return 0;
						}
						// At this point only "{{" in set B is still valid; it shows a literal "{".
						if ( wk != '{' || CodeType != 'B' ) {						// 「{」そのもの以外はエラー
							mErrorFlg = -2;
							return 0;
						}
						if ( output != null ) {
							barcode.append("{");
						}
					}
					iCount++;
				}
			} else {															// 制御符号以外
				// A and B characters are found in the same 96-entry tables as in
				// convertCODE128_EP; a byte not found gives -2.
				if ( CodeType != 'C' ) {
					int j;
					for( j=0; j<96; j++ ) {
						if ( CodeType == 'A' ) {
							hri = NBcdCommon.C128_HRI_A[j];
						} else {
							hri = NBcdCommon.C128_HRI_B[j];
						}
						if( hri == input[i] ) break;
					}
					if( j == 96 ) {
						mErrorFlg = -2;
						return 0;
					}
					// Table characters from 32 upward, except 127, are shown as themselves; the
					// others appear as a space.
					if ( hri >= 32  && hri != 127 ) {
						if ( output != null ) {
							barcode.append((char)hri);
						}
					}else{									//表示できない文字は空白
						barcode.append(" ");
					}
					iCount++;
					continue;
				}
				// Cは2桁の数値で表示
				if( input[i] < 10 ) {
					// StringBuffer.append takes the byte as an int, so the value is written in
					// decimal and padded to two digits: byte 7 shows "07" and byte 42 shows "42".
					if ( output != null ) {
						barcode.append("0");
						barcode.append(input[i]);
					}
				} else if ( output != null ) {
					barcode.append(input[i]);
				}
				iCount += 2;
			}
		}
		if (output != null) {
			System.arraycopy(barcode.toString().getBytes(), 0, output, 0, barcode.toString().getBytes().length);
		}
		// One is added to the count for the caller's buffer; "{C" with bytes 12 and 34 shows
		// "1234" and returns 5.
		iCount++;
		return iCount;
	}

	/** 
	 * JAN-UPCのエレメント生成
	 * 
	 * @param input				入力文字列
	 * @param iCounter			文字カウンタ
	 * @param parity			パリティ（"O"、"E"、""）
	 * @return 					バーコード文字列（不正な場合はnull）
	 */
	private String BinaryCode_JANUPC(byte[] input, int iCounter, String parity)
	{
		// Returns the 7-module pattern of the digit at iCounter in the chosen set: "O" and "E" are
		// the two left-hand sets and "" is the right-hand one. A non-digit or an unknown parity
		// returns null.
		String sConvBuf;
		if (parity.equals("O")){					//パリティＯ
			if( input[iCounter] == '0' ) {				// 0
				sConvBuf = "0001101";
			} else if( input[iCounter] == '1' ) {		// 1
				sConvBuf = "0011001";
			} else if( input[iCounter] == '2' ) {		// 2
				sConvBuf = "0010011";
			} else if( input[iCounter] == '3' ) {		// 3
				sConvBuf = "0111101";
			} else if( input[iCounter] == '4' ) {		// 4
				sConvBuf = "0100011";
			} else if( input[iCounter] == '5' ) {		// 5
				sConvBuf = "0110001";
			} else if( input[iCounter] == '6' ) {		// 6
				sConvBuf = "0101111";
			} else if( input[iCounter] == '7' ) {		// 7
				sConvBuf = "0111011";
			} else if( input[iCounter] == '8' ) {		// 8
				sConvBuf = "0110111";
			} else if( input[iCounter] == '9' ) {		// 9
				sConvBuf = "0001011";
			}else{
				return null;	//正しく作成できない(Error)
			}

		}
		else if (parity .equals("E") ){					//パリティＥ
			if( input[iCounter] == '0' ) {				// 0
				sConvBuf = "0100111";
			} else if( input[iCounter] == '1' ) {		// 1
				sConvBuf = "0110011";
			} else if( input[iCounter] == '2' ) {		// 2
				sConvBuf = "0011011";
			} else if( input[iCounter] == '3' ) {		// 3
				sConvBuf = "0100001";
			} else if( input[iCounter] == '4' ) {		// 4
				sConvBuf = "0011101";
			} else if( input[iCounter] == '5' ) {		// 5
				sConvBuf = "0111001";
			} else if( input[iCounter] == '6' ) {		// 6
				sConvBuf = "0000101";
			} else if( input[iCounter] == '7' ) {		// 7
				sConvBuf = "0010001";
			} else if( input[iCounter] == '8' ) {		// 8
				sConvBuf = "0001001";
			} else if( input[iCounter] == '9' ) {		// 9
				sConvBuf = "0010111";
			}else{
				return null;	//正しく作成できない(Error)
			}
		}
		else if ( parity .equals("") ){						//パリティ無
			if( input[iCounter] == '0' ) {				// 0
				sConvBuf = "1110010";
			} else if( input[iCounter] == '1' ) {		// 1
				sConvBuf = "1100110";
			} else if( input[iCounter] == '2' ) {		// 2
				sConvBuf = "1101100";
			} else if( input[iCounter] == '3' ) {		// 3
				sConvBuf = "1000010";
			} else if( input[iCounter] == '4' ) {		// 4
				sConvBuf = "1011100";
			} else if( input[iCounter] == '5' ) {		// 5
				sConvBuf = "1001110";
			} else if( input[iCounter] == '6' ) {		// 6
				sConvBuf = "1010000";
			} else if( input[iCounter] == '7' ) {		// 7
				sConvBuf = "1000100";
			} else if( input[iCounter] == '8' ) {		// 8
				sConvBuf = "1001000";
			} else if( input[iCounter] == '9' ) {		// 9
				sConvBuf = "1110100";
			}else{
				return null;	//正しく作成できない(Error)
			}
		}
		else{
			return null;	//正しく作成できない(Error)
		}
		return sConvBuf;
	}

	/** 
	 * UPC-E 文字の割当
	 * @param input				入力文字列
	 * @param checkDgt			割当に応じた文字
	 * 
	 * @return					使用する文字位置の一覧（該当しない場合は""）
	 * */
	private String CharacterSelect_UPCE(byte[] input, NByte checkDgt){

		// Decides whether an 11-digit UPC-A number fits one of the zero-suppressed layouts,
		// returns five positions into nchkData (position d means index d + 1), and puts the sixth
		// symbol digit in checkDgt. Cases are tried in order, and the first whose leading
		// condition holds decides; if its run of zeros fails, "" is returned without trying later
		// cases.
		int iItemSet;

		// Case 1: index 5 is non-zero, indexes 6–9 are zero, and index 10 is at least '5'; the
		// symbol digits are indexes 1–5, and the sixth is index 10 itself.
		iItemSet = input[5] >= '1' ? 1 : 0;
		if ( iItemSet == 1 ) {
			int i = 6;
			while ( i <= 9  ) {
				if ( input[i] != '0' ) {
					return "";
				}
				i++;
			}
			// 53 is the character code of '5'.
			if ( input[10] < 53 ) {
				return "";				// 5未満の時は正規でない
			}
			checkDgt.setValue(input[10]);
			return "01234";
		}

		// Case 2: index 4 is non-zero and indexes 5–9 are zero; the symbols are indexes 1–4 and
		// 10, and the sixth digit is '4' (code 52).
		iItemSet = input[4] >= '1' ? 1 : 0;
		if ( iItemSet == 1 ) {
			int i = 5;
			while ( i <= 9  ) {
				if ( input[i] != '0' ) {
					return "";
				}
				i++;
			}
			checkDgt.setValue((byte)52);
			return "01239";
		}

		// Case 3: index 3 is at least '3' and indexes 4–8 are zero; the symbols are indexes 1, 2,
		// 3, 9 and 10, and the sixth digit is '3'. Example: "01230000045" gives 1, 2, 3, 4, 5 and
		// '3'.
		iItemSet = input[3] >= '3' ? 1 : 0;
		if ( iItemSet == 1 ) {
			int i = 4;
			while ( i <= 8  ) {
				if ( input[i] != '0' ) {
					return "";
				}
				i++;
			}
			checkDgt.setValue((byte)51);
			return "01289";
		}

		// Cases 4–6: index 3 is '2', '1' or '0' and indexes 4–7 are zero; the symbols are indexes
		// 1, 2, 8, 9 and 10, and the sixth digit repeats index 3.
		iItemSet = input[3] == '2' ? 1 : 0;
		if ( iItemSet == 1 ) {
			int i = 4;
			while (i <= 7  ) {
				if ( input[i] != '0' ) {
					return "";
				}
				i++;
			}
			checkDgt.setValue((byte)50);
			return "01789";
		}

		iItemSet = input[3] == '1' ? 1 : 0;
		if ( iItemSet == 1 ) {
			int i = 4;
			while (i <= 7  ) {
				if ( input[i] != '0' ) {
					return "";
				}
				i++;
			}
			checkDgt.setValue((byte)49);
			return "01789";
		}

		iItemSet = input[3] == '0' ? 1 : 0;
		if ( iItemSet == 1 ) {
			int i = 4;
			while (i <= 7  ) {
				if ( input[i] != '0' ) {
					return "";
				}
				i++;
			}
			checkDgt.setValue((byte)48);
			return "01789";
		}

		return "";
	}

	/**
	 * 先頭文字からパリティの並びを取得
	 * @param input			先頭文字
	 * @param Codeset		"JAN" または "UPC-E"
	 * @return				パリティの並び
	 */
	private String ParityOE(byte[] input, String Codeset)
	{
		// Stays null when Codeset matches neither branch, and becomes "" for a non-digit first
		// byte.
		String retstr = null;			//処理結果

		// JAN: the first of the 13 digits selects the parity letters of the six left characters.
		if( Codeset == "JAN" ){		//JANの場合

			if( input[0] == '0' ) {		//頭文字が0の場合
				retstr = "OOOOOO";
			} else if( input[0] == '1' ) {		//頭文字が1の場合
				retstr = "OOEOEE";		
			} else if( input[0] == '2' ) {		//頭文字が2の場合
				retstr = "OOEEOE";		
			} else if( input[0] == '3' ) {		//頭文字が3の場合
				retstr = "OOEEEO";		
			} else if( input[0] == '4' ) {		//頭文字が4の場合
				retstr = "OEOOEE";		
			} else if( input[0] == '5' ) {		//頭文字が5の場合
				retstr = "OEEOOE";		
			} else if( input[0] == '6' ) {		//頭文字が6の場合
				retstr = "OEEEOO";		
			} else if( input[0] == '7' ) {		//頭文字が7の場合
				retstr = "OEOEOE";		
			} else if( input[0] == '8' ) {		//頭文字が8の場合
				retstr = "OEOEEO";		
			} else if( input[0] == '9' ) {		//頭文字が9の場合
				retstr = "OEEOEO";		
			} else {
				retstr = "";
			}
		}

		// UPC-E: the check digit selects the parities of the six symbol characters.
		if( Codeset == "UPC-E" ){		//UPC-Eの場合
			
			if( input[0] == '0' ) {		//頭文字が0の場合
				retstr = "EEEOOO";		
			} else if( input[0] == '1' ) {		//頭文字が1の場合
				retstr = "EEOEOO";		
			} else if( input[0] == '2' ) {		//頭文字が2の場合
				retstr = "EEOOEO";	
			} else if( input[0] == '3' ) {		//頭文字が3の場合
				retstr = "EEOOOE";	
			} else if( input[0] == '4' ) {		//頭文字が4の場合
				retstr = "EOEEOO";	
			} else if( input[0] == '5' ) {		//頭文字が5の場合
				retstr = "EOOEEO";	
			} else if( input[0] == '6' ) {		//頭文字が6の場合
				retstr = "EOOOEE";	
			} else if( input[0] == '7' ) {		//頭文字が7の場合
				retstr = "EOEOEO";	
			} else if( input[0] == '8' ) {		//頭文字が8の場合
				retstr = "EOEOOE";	
			} else if( input[0] == '9' ) {		//頭文字が9の場合
				retstr = "EOOEOE";	
			}
			else{
				retstr = "";
			}
		}

		return retstr;
	}
	
	/** 
	 * (CODE39のエレメント生成)
	 * @param input				入力文字列
	 * @param iCounter			文字カウンタ
	 * @return 					バーコード文字列
	 */
	private String BinaryCode_39(byte[] input, int iCounter){

		// Each pattern is 12 modules: nine elements, three of them wide. '*' gives the start and
		// stop pattern, and any other unlisted byte gives null.
		String sConvBuf;								//変換した文字が入るところ

		if( input[iCounter] == '0' ) {					// 0
			sConvBuf = "101001101101";
		} else if( input[iCounter] == '1' ) {			// 1
			sConvBuf = "110100101011";
		} else if( input[iCounter] == '2' ) {			// 2
			sConvBuf = "101100101011";
		} else if( input[iCounter] == '3' ) {			// 3
			sConvBuf = "110110010101";
		} else if( input[iCounter] == '4' ) {			// 4
			sConvBuf = "101001101011";
		} else if( input[iCounter] == '5' ) {			// 5
			sConvBuf = "110100110101";
		} else if( input[iCounter] == '6' ) {			// 6
			sConvBuf = "101100110101";
		} else if( input[iCounter] == '7' ) {			// 7
			sConvBuf = "101001011011";
		} else if( input[iCounter] == '8' ) {			// 8
			sConvBuf = "110100101101";
		} else if( input[iCounter] == '9' ) {			// 9
			sConvBuf = "101100101101";
		} else if( input[iCounter] == 'A' ) {			// A
			sConvBuf = "110101001011";
		} else if( input[iCounter] == 'B' ) {			// B
			sConvBuf = "101101001011";
		} else if( input[iCounter] == 'C' ) {			// C
			sConvBuf = "110110100101";
		} else if( input[iCounter] == 'D' ) {			// D
			sConvBuf = "101011001011";
		} else if( input[iCounter] == 'E' ) {			// E
			sConvBuf = "110101100101";
		} else if( input[iCounter] == 'F' ) {			// F
			sConvBuf = "101101100101";
		} else if( input[iCounter] == 'G' ) {			// G
			sConvBuf = "101010011011";
		} else if( input[iCounter] == 'H' ) {			// H
			sConvBuf = "110101001101";
		} else if( input[iCounter] == 'I' ) {			// I
			sConvBuf = "101101001101";
		} else if( input[iCounter] == 'J' ) {			// J
			sConvBuf = "101011001101";
		} else if( input[iCounter] == 'K' ) {			// K
			sConvBuf = "110101010011";
		} else if( input[iCounter] == 'L' ) {			// L
			sConvBuf = "101101010011";
		} else if( input[iCounter] == 'M' ) {			// M
			sConvBuf = "110110101001";
		} else if( input[iCounter] == 'N' ) {			// N
			sConvBuf = "101011010011";
		} else if( input[iCounter] == 'O' ) {			// O
			sConvBuf = "110101101001";
		} else if( input[iCounter] == 'P' ) {			// P
			sConvBuf = "101101101001";
		} else if( input[iCounter] == 'Q' ) {			// Q
			sConvBuf = "101010110011";
		} else if( input[iCounter] == 'R' ) {			// R
			sConvBuf = "110101011001";
		} else if( input[iCounter] == 'S' ) {			// S
			sConvBuf = "101101011001";
		} else if( input[iCounter] == 'T' ) {			// T
			sConvBuf = "101011011001";
		} else if( input[iCounter] == 'U' ) {			// U
			sConvBuf = "110010101011";
		} else if( input[iCounter] == 'V' ) {			// V
			sConvBuf = "100110101011";
		} else if( input[iCounter] == 'W' ) {			// W
			sConvBuf = "110011010101";
		} else if( input[iCounter] == 'X' ) {			// X
			sConvBuf = "100101101011";
		} else if( input[iCounter] == 'Y' ) {			// Y
			sConvBuf = "110010110101";
		} else if( input[iCounter] == 'Z' ) {			// Z
			sConvBuf = "100110110101";
		} else if( input[iCounter] == '-' ) {			// -
			sConvBuf = "100101011011";
		} else if( input[iCounter] == '.' ) {			// .
			sConvBuf = "110010101101";
		} else if( input[iCounter] == ' ' ) {			// 半角スペース
			sConvBuf = "100110101101";
		} else if( input[iCounter] == '$' ) {			// $
			sConvBuf = "100100100101";
		} else if( input[iCounter] == '/' ) {			// /
			sConvBuf = "100100101001";
		} else if( input[iCounter] == '+' ) {			// +
			sConvBuf = "100101001001";
		} else if( input[iCounter] == '%' ) {			// %
			sConvBuf = "101001001001";
		} else if( input[iCounter] == '*' ) {			// *
			sConvBuf = "100101101101";
		}else{
			sConvBuf = null;
		}
		return sConvBuf;
	}

	/** 
	 * (ITFのエレメント生成)
	 * @param input				入力文字列
	 * @param iCounter			文字カウンタ
	 * @param isWidthNarrow		true:バー false:スペース
	 * @return 					バーコード文字列
	 */
	private String BinaryCode_ITF(byte[] input, int iCounter, boolean isWidthNarrow){

		// Elements are separated by '.'; "1" or "0" is a narrow element and "11" or "00" a wide
		// one. true gives the widths as bars and false the same widths as spaces; bytes other than
		// digits give null.
		String sConvBuf;								//変換した文字が入るところ

		if(isWidthNarrow == true){				// 線
			if( input[iCounter] == '0' ) {					// 0
				sConvBuf = "1.1.11.11.1";
			} else if( input[iCounter] == '1' ) {			// 1
				sConvBuf = "11.1.1.1.11";
			} else if( input[iCounter] == '2' ) {			// 2
				sConvBuf = "1.11.1.1.11";
			} else if( input[iCounter] == '3' ) {			// 3
				sConvBuf = "11.11.1.1.1";
			} else if( input[iCounter] == '4' ) {			// 4
				sConvBuf = "1.1.11.1.11";
			} else if( input[iCounter] == '5' ) {			// 5
				sConvBuf = "11.1.11.1.1";
			} else if( input[iCounter] == '6' ) {			// 6
				sConvBuf = "1.11.11.1.1";
			} else if( input[iCounter] == '7' ) {			// 7
				sConvBuf = "1.1.1.11.11";
			} else if( input[iCounter] == '8' ) {			// 8
				sConvBuf = "11.1.1.11.1";
			} else if( input[iCounter] == '9' ) {			// 9
				sConvBuf = "1.11.1.11.1";
			}else{
				return null;	//正しく作成できない(Error)
			}

		} else {											// スペース
			if( input[iCounter] == '0' ) {					// 0
				sConvBuf = "0.0.00.00.0";
			} else if( input[iCounter] == '1' ) {			// 1
				sConvBuf = "00.0.0.0.00";
			} else if( input[iCounter] == '2' ) {			// 2
				sConvBuf = "0.00.0.0.00";
			} else if( input[iCounter] == '3' ) {			// 3
				sConvBuf = "00.00.0.0.0";
			} else if( input[iCounter] == '4' ) {			// 4
				sConvBuf = "0.0.00.0.00";
			} else if( input[iCounter] == '5' ) {			// 5
				sConvBuf = "00.0.00.0.0";
			} else if( input[iCounter] == '6' ) {			// 6
				sConvBuf = "0.00.00.0.0";
			} else if( input[iCounter] == '7' ) {			// 7
				sConvBuf = "0.0.0.00.00";
			} else if( input[iCounter] == '8' ) {			// 8
				sConvBuf = "00.0.0.00.0";
			} else if( input[iCounter] == '9' ) {			// 9
				sConvBuf = "0.00.0.00.0";
			}else{
				return null;	//正しく作成できない(Error)
			}
		}
		return sConvBuf;
	}

	/** 
	 * (CODABARのエレメント生成)
	 * @param input				入力文字列
	 * @param iCounter			文字カウンタ
	 * @return 					バーコード文字列
	 */
	private String BinaryCode_NW7(byte[] input, int iCounter){

		// Digits, '-' and '$' give 9-module patterns; ':', '/', '.', '+' and the start/stop
		// letters A–D give 10; other bytes give null.
		String sConvBuf;								//変換した文字が入るところ

		if( input[iCounter] == '0' ) {					// 0
			sConvBuf = "101010011";
		} else if( input[iCounter] == '1' ) {			// 1
			sConvBuf = "101011001";
		} else if( input[iCounter] == '2' ) {			// 2
			sConvBuf = "101001011";
		} else if( input[iCounter] == '3' ) {			// 3
			sConvBuf = "110010101";
		} else if( input[iCounter] == '4' ) {			// 4
			sConvBuf = "101101001";
		} else if( input[iCounter] == '5' ) {			// 5
			sConvBuf = "110101001";
		} else if( input[iCounter] == '6' ) {			// 6
			sConvBuf = "100101011";
		} else if( input[iCounter] == '7' ) {			// 7
			sConvBuf = "100101101";
		} else if( input[iCounter] == '8' ) {			// 8
			sConvBuf = "100110101";
		} else if( input[iCounter] == '9' ) {			// 9
			sConvBuf = "110100101";
		} else if(input[iCounter] == '-' ) {			// -
			sConvBuf = "101001101";
		} else if( input[iCounter] == '$' ) {			// $
			sConvBuf = "101100101";
		} else if( input[iCounter] == ':' ) {			// :
			sConvBuf = "1101011011";
		} else if( input[iCounter] == '/' ) {			// /
			sConvBuf = "1101101011";
		} else if( input[iCounter] == '.' ) {			// .
			sConvBuf = "1101101101";
		} else if( input[iCounter] == '+' ) {			// +
			sConvBuf = "1011011011";
		} else if( input[iCounter] == 'A' ) {			// A
			sConvBuf = "1011001001";
		} else if( input[iCounter] == 'B' ) {			// B
			sConvBuf = "1001001011";
		} else if( input[iCounter] == 'C' ) {			// C
			sConvBuf = "1010010011";
		} else if( input[iCounter] == 'D' ) {			// D
			sConvBuf = "1010011001";
		}else{
			sConvBuf = null;
		}
		return sConvBuf;
	}

	/** 
	 * (CODE128のエレメント生成)
	 * @param input			文字
	 * @param arrayNo		コードセット
	 * @param iCounter		文字カウンタ
	 * @param cSet			チェックデジット加算値（nullの場合は算出しない）
	 * @param isBinaryCode	（未使用）
	 * @param isPreCode		先頭でSTARTコードを付けるか
	 * @return				バーコード文字列
	 */
	private String BinaryCode_CODE128(byte[] input, byte[] arrayNo, int iCounter, NInt cSet, boolean isBinaryCode, boolean isPreCode){

		// The result is the optional prefix pattern (start or set switch, 11 modules) followed by
		// the character's 11-module pattern.
		String sCodeStr = "";		//STARTコード・コードセット変更部分
		String sConvBuf = "";
		// Values that feed the checksum: wPreCnt for the prefix, 0 when there is none, and
		// wCodeCnt for the character.
		int wPreCnt = 0;			//STARTコード・コードセット変更の値
		int wCodeCnt = 0;			//文字の値

		// Only the first character, and only when isPreCode is true, gets a start symbol, chosen
		// from its own set.
		if( isPreCode == true && iCounter == 0 ) {						//CODESET部分
			if( arrayNo[0] == 'A' ) {	// = CODESET-A
				sCodeStr = "11010000100";
				wPreCnt = 103;
			}
			if( arrayNo[0] == 'B' ) {	// = CODESET-B
				sCodeStr = "11010010000";
				wPreCnt = 104;
			}
			if( arrayNo[0] == 'C' ) {	// = CODESET-C
				sCodeStr = "11010011100";
				wPreCnt = 105;
			}
		}

		// A later character gets a switch symbol when its set differs from the previous
		// character's.
		if( iCounter != 0 ) {															//コードセット変更
			if( arrayNo[iCounter] == 'A' ) {			// = CODESET-A
				if ( arrayNo[iCounter-1] == 'B' || arrayNo[iCounter-1] == 'C' ) {
					sCodeStr = "11101011110";
					wPreCnt = 101;
				}
			} else if( arrayNo[iCounter] == 'B' ) {		// = CODESET-B
				if ( arrayNo[iCounter-1] == 'A' || arrayNo[iCounter-1] == 'C' ) {
					sCodeStr = "10111101110";
					wPreCnt = 100;
				}
			} else if( arrayNo[iCounter] == 'C' ) {		// = CODESET-C
				if ( arrayNo[iCounter-1] == 'A' || arrayNo[iCounter-1] == 'B' ) {
					sCodeStr = "10111011110";
					wPreCnt = 99;
				}
			}
		}
 
		// Value mapping: in A and B, bytes 32–95 take the value byte − 32; A control bytes 0–31
		// take 64–95; B bytes 96–126 take 64–94; in C the value is the byte itself, up to 105.
		// Example: set B 'A' (65) is value 33.
		if(  (input[iCounter] == 32 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 32 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 0 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11011001100";
			wCodeCnt = 0;
		} else if( (input[iCounter] == 33 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 33 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 1 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11001101100";
			wCodeCnt = 1;
		} else if( (input[iCounter] == 34 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 34 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 2 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11001100110";
			wCodeCnt = 2;
		} else if( (input[iCounter] == 35 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 35 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 3 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10010011000";
			wCodeCnt = 3;
		} else if( (input[iCounter] == 36 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 36 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 4 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10010001100";
			wCodeCnt = 4;
		} else if( (input[iCounter] == 37 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 37 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 5 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10001001100";
			wCodeCnt = 5;
		} else if( (input[iCounter] == 38 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 38 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 6 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10011001000";
			wCodeCnt = 6;
		} else if( (input[iCounter] == 39 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 39 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 7 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10011000100";
			wCodeCnt = 7;
		} else if( (input[iCounter] == 40 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 40 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 8 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10001100100";
			wCodeCnt = 8;
		} else if( (input[iCounter] == 41 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 41 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 9 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11001001000";
			wCodeCnt = 9;
		} else if( (input[iCounter] == 42 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 42 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 10 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11001000100";
			wCodeCnt = 10;
		} else if( (input[iCounter] == 43 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 43 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 11 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11000100100";
			wCodeCnt = 11;
		} else if( (input[iCounter] == 44 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 44 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 12 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10110011100";
			wCodeCnt = 12;
		} else if( (input[iCounter] == 45 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 45 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 13 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10011011100";
			wCodeCnt = 13;
		} else if( (input[iCounter] == 46 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 46 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 14 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10011001110";
			wCodeCnt = 14;
		} else if( (input[iCounter] == 47 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 47 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 15 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10111001100";
			wCodeCnt = 15;
		} else if( (input[iCounter] == 48 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 48 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 16 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10011101100";
			wCodeCnt = 16;
		} else if( (input[iCounter] == 49 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 49 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 17 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10011100110";
			wCodeCnt = 17;
		} else if( (input[iCounter] == 50 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 50 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 18 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11001110010"; 
			wCodeCnt = 18; 
		} else if( (input[iCounter] == 51 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 51 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 19 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11001011100";
			wCodeCnt = 19;
		} else if( (input[iCounter] == 52 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 52 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 20 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11001001110";
			wCodeCnt = 20;
		} else if( (input[iCounter] == 53 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 53 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 21 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11011100100";
			wCodeCnt = 21;
		} else if( (input[iCounter] == 54 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 54 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 22 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11001110100";
			wCodeCnt = 22;
		} else if( (input[iCounter] == 55 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 55 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 23 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11101101110";
			wCodeCnt = 23;
		} else if( (input[iCounter] == 56 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 56 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 24 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11101001100";
			wCodeCnt = 24;
		} else if( (input[iCounter] == 57 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 57 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 25 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11100101100";
			wCodeCnt = 25;
		} else if( (input[iCounter] == 58 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 58 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 26 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11100100110";
			wCodeCnt = 26;
		} else if( (input[iCounter] == 59 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 59 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 27 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11101100100";
			wCodeCnt = 27;
		} else if( (input[iCounter] == 60 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 60 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 28 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11100110100";
			wCodeCnt = 28;
		} else if( (input[iCounter] == 61 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 61 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 29 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11100110010"; 
			wCodeCnt = 29; 
		} else if( (input[iCounter] == 62 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 62 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 30 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11011011000";
			wCodeCnt = 30;
		} else if( (input[iCounter] == 63 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 63 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 31 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11011000110";
			wCodeCnt = 31;
		} else if( (input[iCounter] == 64 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 64 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 32 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11000110110";
			wCodeCnt = 32;
		} else if( (input[iCounter] == 65 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 65 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 33 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10100011000";
			wCodeCnt = 33;
		} else if( (input[iCounter] == 66 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 66 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 34 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10001011000";
			wCodeCnt = 34;
		} else if( (input[iCounter] == 67 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 67 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 35 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10001000110";
			wCodeCnt = 35;
		} else if( (input[iCounter] == 68 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 68 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 36 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10110001000";
			wCodeCnt = 36;
		} else if( (input[iCounter] == 69 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 69 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 37 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10001101000";
			wCodeCnt = 37;
		} else if( (input[iCounter] == 70 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 70 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 38 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10001100010";
			wCodeCnt = 38;
		} else if( (input[iCounter] == 71 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 71 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 39 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11010001000";
			wCodeCnt = 39;
		} else if( (input[iCounter] == 72 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 72 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 40 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11000101000";
			wCodeCnt = 40;
		} else if( (input[iCounter] == 73 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 73 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 41 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11000100010";
			wCodeCnt = 41;
		} else if( (input[iCounter] == 74 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 74 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 42 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10110111000";
			wCodeCnt = 42;
		} else if( (input[iCounter] == 75 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 75 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 43 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10110001110";
			wCodeCnt = 43;
		} else if( (input[iCounter] == 76 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 76 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 44 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10001101110";
			wCodeCnt = 44;
		} else if( (input[iCounter] == 77 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 77 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 45 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10111011000";
			wCodeCnt = 45; 
		} else if( (input[iCounter] == 78 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 78 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 46 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10111000110";
			wCodeCnt = 46;
		} else if( (input[iCounter] == 79 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 79 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 47 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10001110110";
			wCodeCnt = 47;
		} else if( (input[iCounter] == 80 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 80 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 48 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11101110110";
			wCodeCnt = 48;
		} else if( (input[iCounter] == 81 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 81 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 49 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11010001110";
			wCodeCnt = 49;
		} else if( (input[iCounter] == 82 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 82 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 50 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11000101110";
			wCodeCnt = 50;
		} else if( (input[iCounter] == 83 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 83 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 51 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11011101000";
			wCodeCnt = 51;
		} else if( (input[iCounter] == 84 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 84 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 52 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11011100010";
			wCodeCnt = 52;
		} else if( (input[iCounter] == 85 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 85 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 53 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11011101110";
			wCodeCnt = 53;
		} else if( (input[iCounter] == 86 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 86 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 54 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11101011000";
			wCodeCnt = 54;
		} else if( (input[iCounter] == 87 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 87 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 55 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11101000110";
			wCodeCnt = 55;
		} else if( (input[iCounter] == 88 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 88 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 56 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11100010110";
			wCodeCnt = 56;
		} else if( (input[iCounter] == 89 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 89 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 57 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11101101000";
			wCodeCnt = 57;
		} else if( (input[iCounter] == 90 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 90 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 58 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11101100010";
			wCodeCnt = 58;
		} else if( (input[iCounter] == 91 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 91 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 59 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11100011010";
			wCodeCnt = 59;
		} else if( (input[iCounter] == 92 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 92 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 60 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11101111010";
			wCodeCnt = 60;
		} else if( (input[iCounter] == 93 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 93 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 61 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11001000010";
			wCodeCnt = 61;
		} else if( (input[iCounter] == 94 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 94 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 62 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11110001010";
			wCodeCnt = 62;
		} else if( (input[iCounter] == 95 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 95 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 63 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10100110000";
			wCodeCnt = 63;
		} else if( (input[iCounter] == 0 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 96 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 64 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10100001100";
			wCodeCnt = 64;
		} else if( (input[iCounter] == 1 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 97 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 65 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10010110000";
			wCodeCnt = 65;
		} else if( (input[iCounter] == 2 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 98 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 66 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10010000110";
			wCodeCnt = 66;
		} else if( (input[iCounter] == 3 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 99 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 67 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10000101100";
			wCodeCnt = 67;
		} else if( (input[iCounter] == 4 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 100 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 68 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10000100110";
			wCodeCnt = 68;
		} else if( (input[iCounter] == 5 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 101 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 69 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10110010000";
			wCodeCnt = 69;
		} else if( (input[iCounter] == 6 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 102 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 70 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10110000100";
			wCodeCnt = 70;
		} else if( (input[iCounter] == 7 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 103 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 71 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10011010000";
			wCodeCnt = 71;
		} else if( (input[iCounter] == 8 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 104 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 72 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10011000010";
			wCodeCnt = 72;
		} else if( (input[iCounter] == 9 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 105 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 73 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10000110100";
			wCodeCnt = 73;
		} else if( (input[iCounter] == 10 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 106 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 74 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10000110010";
			wCodeCnt = 74;
		} else if( (input[iCounter] == 11 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 107 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 75 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11000010010";
			wCodeCnt = 75; 
		} else if( (input[iCounter] == 12 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 108 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 76 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11001010000";
			wCodeCnt = 76;
		} else if( (input[iCounter] == 13 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 109 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 77 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11110111010";
			wCodeCnt = 77;
		} else if( (input[iCounter] == 14 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 110 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 78 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11000010100";
			wCodeCnt = 78;
		} else if( (input[iCounter] == 15 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 111 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 79 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10001111010";
			wCodeCnt = 79;
		} else if( (input[iCounter] == 16 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 112 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 80 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10100111100";
			wCodeCnt = 80;
		} else if( (input[iCounter] == 17 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 113 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 81 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10010111100";
			wCodeCnt = 81;
		} else if( (input[iCounter] == 18 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 114 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 82 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10010011110";
			wCodeCnt = 82;
		} else if( (input[iCounter] == 19 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 115 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 83 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10111100100";
			wCodeCnt = 83;
		} else if( (input[iCounter] == 20 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 116 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 84 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10011110100";
			wCodeCnt = 84;
		} else if( (input[iCounter] == 21 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 117 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 85 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10011110010";
			wCodeCnt = 85;
		} else if( (input[iCounter] == 22 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 118 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 86 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11110100100";
			wCodeCnt = 86;
		} else if( (input[iCounter] == 23 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 119 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 87 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11110010100";
			wCodeCnt = 87;
		} else if( (input[iCounter] == 24 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 120 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 88 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11110011010";
			wCodeCnt = 88;
		} else if( (input[iCounter] == 25 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 121 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 89 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11011011110";
			wCodeCnt = 89;
		} else if( (input[iCounter] == 26 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 122 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 90 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11011110110";
			wCodeCnt = 90;
		} else if( (input[iCounter] == 27 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 123 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 91 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11110110110";
			wCodeCnt = 91;
		} else if( (input[iCounter] == 28 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 124 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 92 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10101111000";
			wCodeCnt = 92;
		} else if( (input[iCounter] == 29 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 125 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 93 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10100011110";
			wCodeCnt = 93;
		} else if( (input[iCounter] == 30 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 126 && arrayNo[iCounter] == 'B')
				|| (input[iCounter] == 94 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10001011110";
			wCodeCnt = 94;
		} else if( (input[iCounter] == 31 && arrayNo[iCounter] == 'A')
				|| (input[iCounter] == 95 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10111101000";
			wCodeCnt = 95;
		} else if( (input[iCounter] == 96 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10111100010";
			wCodeCnt = 96;
		} else if( (input[iCounter] == 97 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11110101000";
			wCodeCnt = 97;
		} else if( (input[iCounter] == 98 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11110100010";
			wCodeCnt = 98;
		} else if( (input[iCounter] == 99 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10111011110";
			wCodeCnt = 99; 
		} else if( (input[iCounter] == 100 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "10111101110";
			wCodeCnt = 100;
		} else if( (input[iCounter] == 101 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11101011110";
			wCodeCnt = 101;
		} else if( (input[iCounter] == 102 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11110101110";
			wCodeCnt = 102;
		} else if( (input[iCounter] == 103 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11010000100";	// 103	START部分
			wCodeCnt = 103;
		} else if( (input[iCounter] == 104 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11010010000";	// 104	START部分
			wCodeCnt = 104;
		} else if( (input[iCounter] == 105 && arrayNo[iCounter] == 'C')
				){
			sConvBuf = "11010011100";	// 105	START部分
			wCodeCnt = 105;
		} else {
			// An unmatched byte gets value 0 and a null pattern.
			wCodeCnt = 0;
 			sConvBuf = null;
		}

		// cSet receives this character's share of the checksum. The first character adds the start
		// value plus its own value. Later characters add the switch value at weight iCounter + 1
		// and the character at iCounter + 2 after a set change; otherwise the character alone at
		// iCounter + 1. Each earlier set change raises these weights by one. Example: iCounter 2,
		// same set, no earlier change, value 33 gives 3 × 33 = 99.
		if( cSet != null )
		{
			if( iCounter == 0 ){		// 先頭
				cSet.setValue(wPreCnt + wCodeCnt);
			}

			if( iCounter != 0 ) {			// 先頭以外
				// Counts the set changes at positions 1 to iCounter − 1; each of them added a
				// switch symbol and so pushed later weights up by one.
				int iShift = 0;
				for ( int k = 1; k < iCounter; k++ ) {
					if ( arrayNo[k] != arrayNo[k - 1] ) {
						iShift++;
					}
				}
				// Example: at iCounter 1, switching from A to B (value 100) before a character of
				// value 33 gives 100 × 2 + 33 × 3 = 299.
				if( arrayNo[iCounter] != arrayNo[iCounter - 1] ){
					cSet.setValue(wPreCnt * (iCounter + 1 + iShift)) ;
					cSet.plusCount(wCodeCnt * (iCounter + 2 + iShift));
				} else {
					cSet.setValue(((iCounter + 1 + iShift) * wPreCnt) + ((iCounter + 1 + iShift) * wCodeCnt));
				}
			}
		}

		return sCodeStr + sConvBuf;
	}

	/** 
	 * (CODE128のコードセット取得)
	 * @param input				：入力文字
	 * @param iSize				：入力文字数
	 * @param lpstbCodeSet		：コードセット
	 * @return					：0 	
	 */
	private int CODE128_SET(byte[] input, int iSize, byte[] lpstbCodeSet)
	{
		int iLoop;			//ループ変数

		for( iLoop = 0; iLoop < iSize; iLoop++ )
		{
			// Bytes up to '_' (95) go to set A, and '`' to '~' (96 to 126) go to set B. Everything
			// else, that is 127, goes to set C. Java bytes are signed, so values above 127
			// are negative and also land in set A.
			if( input[iLoop] <= '_' )		//A文字群
			{
				lpstbCodeSet[iLoop] = 'A';
			}
			else if( ( input[iLoop] >= '`' )&&(input[iLoop] <= '~' ) )		//B文字群
			{
				lpstbCodeSet[iLoop] = 'B';
			}
			else		// その他
			{
				lpstbCodeSet[iLoop] = 'C';
			}
		}

		// The return is 0 in every case; the result is the filled lpstbCodeSet.
		return 0;
	}

	/** 
	 * 数値を16進文字列に変換する
	 * @param Parm		：変換する値
	 * @param iBit		：桁数
	 * @return			：String型文字列
	 */
	private String IntToHex(int Parm, int iBit){
		// Scratch buffer, so iBit must be at most 99.
		byte[] lpRet = new byte[100];
		int iLp = iBit - 1;
		lpRet[iBit] = 0x00;					//nullセット

		// Writes hex digits from the rightmost position leftwards, four bits at a time; higher
		// bits beyond iBit digits are dropped. Example (12, 2): position 1 gets 'C', then position
		// 0 gets '0', giving "0C".
		do {
			lpRet[iLp] = "0123456789ABCDEF".getBytes()[Parm & 0x0f];	//下位4bitを取り出し
			Parm = Parm >> 4;			//4bitシフト
		} while ( --iLp >= 0 );

		return new String(lpRet, 0, iBit);
	}

	/**
	 * Maps the start/stop selectors 0–3 to 'A'–'D'; other values fall back to 'A'.
	 */
	private byte convertStartStopBit(int stbit){
		byte temp;
		switch(stbit){
		case 0:	temp = 'A'; break;
		case 1:	temp = 'B'; break;
		case 2:	temp = 'C'; break;
		case 3:	temp = 'D'; break;
		default: temp = 'A'; break;
		}
		return temp;
	}
}
