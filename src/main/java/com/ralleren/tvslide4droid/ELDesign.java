package com.ralleren.tvslide4droid;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralleren.tvslide4droid.util.MediaUtils;
import com.ralleren.tvslide4droid.util.VideoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.kobjects.base64.Base64;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * General representation of design
 * - General design data
 * - Dynamicdata as injected by customer app
 * - XMLDesign
 * - Access to script engine
 * - Access to master page manager
 * <p>
 * It can have XMLDesign in various states:
 * - not loaded
 * - loaded from file, with no dynamic data
 * - created from dynamic data, stored in file and loaded
 * - loaded null because of error
 * 
 */
public class ELDesign extends ELBase {

	/**
	 * Provides filter on Reserved filenames for master db
	 */
	private static class ReservedFileNameKeyWords {
		/**
		 * Matching is by prefix on the lowercased name. "http" also covers "https", and "plan3d"
		 * has no colon, so it matches any name starting with it.
		 */
		private static final String keyWords[] = { "http", "qrcode:",
				"appicon:", "signature:", "clock:", "timeline:", "progressbar:",
				"epg:", "gallery:", "map:", "scaled:", "plan:", "plan3d",
				"calendar:", "playlist:" };

		public static boolean isReserved(String fileName) {
			fileName = fileName.toLowerCase();
			for (int i = 0; i < keyWords.length; i++) {
				if (fileName.startsWith(keyWords[i])) {
					return true;
				}
			}
			return false;

		}
	}

	public final static int ALIGN_BOTTOM = 1;
	public final static int ALIGN_TOP = 2;
	public final static int ALIGN_LEFT = 4;
	public final static int ALIGN_RIGHT = 8;

	public final static int OBJTYPE_BACKGROUND = 1;
	public final static int OBJTYPE_IMAGE = 2;
	public final static int OBJTYPE_ANIM = 3;
	public final static int OBJTYPE_VIDEO = 4;
	public final static int OBJTYPE_AUDIO = 5;
	public final static int OBJTYPE_TEXT = 6;
	public final static int OBJTYPE_RECTANGLE = 7;
	public final static int OBJTYPE_ROULETTE = 8;

	private final static int ANIM_TYPE_SLIDESHOW = 0;
	private final static int ANIM_TYPE_AVIGIFTGAPNG = 1;
	private final static int ANIM_TYPE_FLASH = 2;
	private final static int ANIM_TYPE_COMMAND = 3;
	private final static int ANIM_TYPE_URL = 4;
	private final static int ANIM_TYPE_POWERPOINT = 5;
	private final static int ANIM_TYPE_PDF = 10;
	private final static int ANIM_TYPE_VNC = 11;

	private final static int FIELD_TYPE_INVALID = 0;
	private final static int FIELD_TYPE_TEXT = 1;
	private final static int FIELD_TYPE_INT = 2;
	private final static int FIELD_TYPE_FLOAT = 3;
	private final static int FIELD_TYPE_DATE = 4;

	private final static int MAXENREG = 5000;
	private final static int MAXENREGITEM = 1000;
	private final static int MAX_RBV = 1000;
	private final static int SURVEY_MAXTYPE = 1;

	private static final String TAG = "ELDesign";
	private static final String TV_BACKGROUND_FIELD = "Background";

	private final static int XML_FIELD_TYPE_HEADER = 0;
	private final static int XML_FIELD_TYPE_HEADERTAG = 1;
	private final static int XML_FIELD_TYPE_VALUE = 2;
	private final static int XML_FIELD_TYPE_TAG = 3;

	/**
	 * Indexed by the FIELD_TYPE_* values 0 to 4, so the order must follow them.
	 */
	private static final String[] fieldTypes = { "INVALID", "TEXT", "INT",
			"FLOAT", "DATE" };
	private static final SimpleDateFormat dateParamFormat = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm", Locale.ENGLISH);
	private static final SimpleDateFormat durationParamFormat = new SimpleDateFormat(
			"HH:mm", Locale.ENGLISH);

	private String pageManagerFile;
	private final ELDesign elDesign = this;
	private String dynXML = null;

	XMLDesign xmlDesign = null;

	private boolean mediaIsReady = false;

	public boolean tactileOnly = false;

	final TVScriptEngine scriptEngine = new TVScriptEngine(this);
	private final TVScriptEngine callbackScriptEngine = new TVScriptEngine(this,
			true);

	private final Object nextReloadSync = new Object();
	private DelayCounter nextReload = null;

	private String injectedDatabaseRoot = null;

	public int cacheUpdateMode = -1;
	public int cacheUpdateDelay = -1;
	TVStringParserParams parserParams = new TVStringParserParams();
	private boolean previewWasSent = false;
	private int previewIndex = -1;
	private String previewGUID = null;
	private PageManager masterPageManager = null;
	private long pollRestartDelay = 0;
	public String[] ignoredBBDs = new String[0];
	private int calledInit = 0;
	private int condBDD = -1;

	private boolean isVideoDB = false;
	private boolean forceDuration = false;
	public boolean bookingPlayNext = true;

	/**
	 * No design is held until loadDesign runs.
	 */
	ELDesign(String guid, String name, long duration, String md5) {
		super(guid, name, true);

		autoSync = false;
		this.duration = duration;
		this.MD5 = md5;
		this.xmlDesign = null;
		setCheckContent(true);
	}

	ELDesign(String guid, String name, long duration, String md5,
			String token) {

		super(guid, name, true, token);
		autoSync = false;
		this.duration = duration;
		xmlDesign = null;
	}

	public XMLDesign getDesign() {
		return xmlDesign;
	}

	/**
	 * With no design loaded the content counts as published.
	 */
	public boolean isContentPublished() {
		if (xmlDesign != null) {
			return xmlDesign.designType != 0;
		} else {
			return true;
		}
	}

	public void setCacheUpdateMode(int cacheUpdateMode) {
		this.cacheUpdateMode = cacheUpdateMode;
	}

	public void setCacheUpdateDelay(int cacheUpdateDelay) {
		this.cacheUpdateDelay = cacheUpdateDelay;
	}

	public Point getResolution() {

		// Null until a design is loaded; each call returns a new Point.
		return xmlDesign != null ? new Point(xmlDesign.params.resx,
				xmlDesign.params.resy) : null;
	}

	/**
	 * Requires a loaded design, since xmlDesign is dereferenced before any check.
	 */
	public void setResolution(int resx, int resy, int alignement) {

		int previousResx = xmlDesign.params.resx;
		int previousResy = xmlDesign.params.resy;

		// Values are compared for equality, so a combined mask such as ALIGN_BOTTOM | ALIGN_LEFT
		// falls to default and leaves the resolution unchanged.
		switch (alignement) {
		case ALIGN_BOTTOM: {
			if (TVLog.logLevel >= 2) {
				TVLog.i("ELDesign/setResolution",
						"Changing design resolution from " + previousResx
								+ "x" + previousResy + " to " + resx + "x"
								+ previousResy + " alignment bottom");
			}
			// Adjust text boxes to the new width
			if (!xmlDesign.pages.isEmpty()) {
				// Only text objects of the first page are widened to the new width. Other pages
				// and object types keep their geometry.
				XMLDesignPage page = xmlDesign.pages.get(0);
				for (int i = 0; i < page.objets.size(); i++) {
					XMLDesignObject objet = page.objets.get(i);
					switch (objet.typeObjet) {
					case OBJTYPE_TEXT: {
						if (objet.objg.tx != resx) {
							objet.objg.tx = resx;
							// This break leaves only the inner switch, and the loop continues with
							// the next object.
							break;
						}
					}
					}
				}
			}

			break;
		}
		default: {
			return;
		}
		}

		// the height is kept
		xmlDesign.params.resx = resx;
		xmlDesign.params.resy = previousResy;

	}

	/**
	 * Returns the value of a "// parameter = value;" directive from the script header, or "" when
	 * the script is null or holds no such directive.
	 */
	public String getScriptParameter(String script, String parameter) {
		String result = "";

		if (script != null) {
			// scan design page script, only lines starting with "//" are
			// directives

			Scanner scanner = new Scanner(script);
			while (scanner.hasNextLine()) {
				String scriptLine = scanner.nextLine();

				// Directives must form the leading block of the script. The first line not
				// starting with "//" ends the scan, so a directive placed after code is never
				// found.
				if (!scriptLine.startsWith("//"))
					break; // we went thru some lines w/o match -> no more
							// directives expected
				int sepIdx = scriptLine.indexOf("=");
				if (sepIdx > 0) {
					// resistent to spaces in between either.
					String currKey = scriptLine.substring(0, sepIdx);
					// After trimming, the key must read exactly "// name", with one space after
					// the slashes, so "//speed=3;" does not match "speed". For "// speed = 12;"
					// the key trims to "// speed" and the text between "=" and the first ";" trims
					// to "12".
					if (currKey.trim().equals("// " + parameter)) {
						int endIdx = scriptLine.indexOf(";", sepIdx + 1);
						// A line with no ";", or with ";" right after "=", gives no value, and the
						// scan goes on to the next line.
						if (endIdx > sepIdx + 1) {
							result = scriptLine.substring(sepIdx + 1, endIdx)
									.trim();
							break;
						}
					}
				}

			}
			scanner.close();
		}

		return result;
	}

	/**
	 * Op 0 is AND and any other op is OR. When one operand is null the other is returned
	 * unchanged, so two nulls give null.
	 */
	public static Boolean resultFromTwoBooleans(Boolean v1, Boolean v2, int op) {
		Boolean result = true;
		if ((v1!=null)&&(v2!=null)){
		boolean b1=v1;
		boolean b2=v2;
		switch (op) {
		case 0: {
			result = (b1 & b2);
			break;
		}
		default:
		case 1: {
			result = (b1 | b2);
			break;
		}

		}
		}
		else if (v1==null){
			result=v2;
			
		}
		else {
			result =v1;
		}
        
		return result;
	}

	@Override
	public String analyse() {

		return xmlDesign != null ? xmlDesign.analyse()
				: "ERROR: Design without xmlDesign!\n";
	}

	final private static boolean DEBUG_SETVALUE = false;

	/**
	 * Sets a public field of the instance by name through reflection. A null or empty value
	 * changes nothing and still returns true. An unknown field or a value that fails to parse
	 * returns false. Types are recognised by Class.toString(), so a field of any unlisted type is
	 * left alone and true is returned.
	 */
	private boolean setValue(Object classInstance, String name, String value) {
		if (value != null && !value.equals("")) {
			Field f;
			try {
				f = classInstance.getClass().getField(name);
				Class<?> cl = f.getType();
				if (cl.toString().equals("int")) {
					f.set(classInstance, Integer.parseInt(value));
				} else {
					if (cl.toString().equals("float")) {
						f.set(classInstance, Float.parseFloat(value));
					} else {
						if (cl.toString().equals("double")) {
							f.set(classInstance, Double.parseDouble(value));
						} else {
							if (cl.toString()
									.equals("class java.lang.String")) {
								f.set(classInstance, value);
							} else {
								if (cl.toString().equals("class [I")) {
									// int array
									String array[] = value.split(",");
									int[] intArray = new int[array.length];
									for (int i = 0; i < array.length; i++) {
										intArray[i] = Integer
												.parseInt(array[i]);
									}
									f.set(classInstance, intArray);

								} else {
									if (cl.toString().equals(
											"class java.util.ArrayList")
											&& name.equals("keyFNode")) {
										// Only keyFNode is handled. Each call appends one node to
										// the existing list rather than replacing it, so the list
										// must already exist.
										@SuppressWarnings("unchecked")
										ArrayList<XMLDesignKeyFramerNode> a = (ArrayList<XMLDesignKeyFramerNode>) f
												.get(classInstance);
										a.add(new XMLDesignKeyFramerNode(value));
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The XML key read is the field name itself.
	 */
	private boolean setValueFromXML(TVXMLReader xml,
			Object classInstance, String name) {
		String value;
		String definition = name;

		value = xml.getString(definition);

		return setValue(classInstance, name, value);
	}

	// Loads the design from the dynamic data, a zip archive or a plain xml
	// file
	boolean loadDesign(String designRoot) {

		boolean loadOK = false;

		
		
		// A design already present is kept and reported as loaded, so loading happens only once.
		if (xmlDesign == null) {
			if (TVLog.logLevel >= 2) {
				TVLog.i(TAG + "/loadDesign", "Loading design " + fileName
						+ " in file " + designRoot);
			}

			// Dynamic data takes precedence; the file at designRoot is not opened in that case.
			if (dynamicData != null) {
				xmlDesign = DesignDecoder.decode(this, new XMLDesign(), dynamicData);

			} else {

				InputStream inputStream = null;
				ZipFile zipFile;
				SAXParser saxParser;
				SAXParserFactory instance;
				DesignHandler designHandler;
				try {
					if (fileName.endsWith(".zip")) {

						if (TVLog.logLevel >= 2) {
							TVLog.i(TAG + "/loadDesign",
									"Design is a zip archive");
						}

						zipFile = new ZipFile(designRoot);

						@SuppressWarnings("unchecked")
						List<FileHeader> fileList = (List<FileHeader>) zipFile
								.getFileHeaders();

						// Every .xml entry is parsed in archive order, and each successful parse
						// replaces the previous design. Without an _android.xml entry, the last
						// valid xml wins.
						for (int fileIndex = 0; fileIndex < fileList.size(); fileIndex++) {

							FileHeader fh = fileList.get(fileIndex);

							String zipFileName = fh.getFileName().toLowerCase(
									Locale.ENGLISH);

							if (TVLog.logLevel >= 2) {
								TVLog.i(TAG + "/loadDesign", zipFileName);
							}

							if (zipFileName.toLowerCase(Locale.ENGLISH)
									.endsWith(".xml")) {

								// A parser that rejects either feature is still used; that
								// exception is ignored.
								instance = SAXParserFactory.newInstance();
								// no external entities
								try {
									instance.setFeature("http://xml.org/sax/features/external-general-entities", false);
									instance.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								} catch (Exception e) {
								}
								inputStream = zipFile.getInputStream(fh);
								saxParser = instance.newSAXParser();
								designHandler = new DesignHandler();

								try {
									saxParser.parse(inputStream, designHandler);
									XMLDesign design = designHandler
											.getDesign();
									if (design != null) {
										xmlDesign = design;
										// Entry names were lowercased above, so fileName holds the
										// lowercase entry path.
										xmlDesign.fileName = TVUtils
												.removeTmp(zipFileName);

										// stop at the first _android.xml
										// encountered
										if (xmlDesign.fileName
												.toLowerCase(Locale.ENGLISH)
												.endsWith("_android.xml")) {
											break;
										}

									}
									inputStream.close();
									inputStream = null;

								} catch (Throwable e) {
									// A failing entry is logged and the loop moves on to the next
									// one.
									TVLog.w(TAG + "/loadDesign",
											"Error while parsing design "
													+ zipFileName + " xml: "
													+ e.toString());

								}

							}
						}

					} else {
						if (TVLog.logLevel >= 2) {
							TVLog.i(TAG + "/loadDesign",
									"Design is not zipped");
						}

						File downloadedFile = new File(designRoot);
						instance = SAXParserFactory.newInstance();
						// no external entities
						try {
							instance.setFeature("http://xml.org/sax/features/external-general-entities", false);
							instance.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (Exception e) {
						}

						inputStream = new BufferedInputStream(
								new FileInputStream(downloadedFile));
						saxParser = instance.newSAXParser();
						designHandler = new DesignHandler();
						try {
							saxParser.parse(inputStream, designHandler);

							XMLDesign design = designHandler.getDesign();
							if (design != null) {

								xmlDesign = design;

								// Under localRoot the stored name is the part after localRoot;
								// otherwise the full path is kept.
								if (designRoot.startsWith(localRoot)) {
									xmlDesign.fileName = TVUtils
											.removeTmp(designRoot
													.substring(localRoot
															.length()));
								} else {

									xmlDesign.fileName = TVUtils
											.removeTmp(designRoot);
								}

							}

						} catch (Throwable e) {
							TVLog.w(TAG + "/loadDesign",
									"Error while parsing design " + name
											+ " xml: " + e.toString());
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (Exception e) {
								}
								inputStream = null;
							}
						}
					}

				} catch (Throwable e) {

					TVLog.e(TAG + "/loadDesign",
							"Error while parsing design " + name
									+ " archive: " + e.toString());

				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception e) {
						}

					}

				}

			}

			if (xmlDesign != null) {

				String designFileName = xmlDesign.fileName.toLowerCase(Locale.ENGLISH);

				// designType is 1 only for an _android.xml name containing "/temp/". Every other
				// design gets 0, which makes isContentPublished return false.
				if (designFileName.endsWith("_android.xml")
						&& designFileName.contains("/temp/")) {
					if (TVLog.logLevel >= 2) {
						TVLog.i(TAG + "/loadDesign", "Design "
								+ xmlDesign.fileName + " type: pregenerated");
					}
					xmlDesign.designType = 1;
				} else {
					if (TVLog.logLevel >= 2) {
						TVLog.i(TAG + "/loadDesign", "Design "
								+ xmlDesign.fileName + " type: dynamic");
					}
					xmlDesign.designType = 0;
				}

				if (TVLog.logLevel >= 2) {
					TVLog.i(TAG + "/loadDesign",
							"Fixing filenames language for design " + designRoot);
				}

				// Fix for image filenames
				for (int pageIndex = 0; pageIndex < xmlDesign.pages.size(); pageIndex++) {
					XMLDesignPage designPage = xmlDesign.pages.get(pageIndex);

					// BBParam is decoded into BBParamD as UTF-8 only when BBParamD is not yet set.
					// A decode failure leaves BBParamD null.
					if ((designPage.BBParamD == null)
							&& !designPage.BBParam.isEmpty()) {
						try {
							designPage.BBParamD = new String(
									Base64.decode(designPage.BBParam),
									StandardCharsets.UTF_8);
						} catch (Exception e) {
							TVLog.e(TAG + "/loadDesign",
									"Can't decode Base64 BBParam");
							designPage.BBParamD = null;
						}
					}

					for (int objectIndex = 0; objectIndex < designPage.objets
							.size(); objectIndex++) {
						XMLDesignObject curr = designPage.objets
								.get(objectIndex);

						if (curr.objg.BBActiveKey.equals("\u00a4")) {
							curr.objg.BBActiveKey = "";
						}

						switch (curr.typeObjet) {
						case OBJTYPE_IMAGE: {

							XMLDesignImage img = (XMLDesignImage) curr.objg;

							img.nomImage = TVUtils.fixFilenameComma(
									img.nomImage, parserParams);

							// langFName is set only when the language rule changes the name;
							// otherwise it keeps whatever it held.
							String fileName = TVUtils
									.applyLanguageToFilename(img.nomImage);
							if (!img.nomImage.equals(fileName)) {
								img.langFName = fileName;
								if (TVLog.logLevel >= 2) {
									TVLog.i(TAG + "/loadDesign",
											"Image language: " + img.nomImage
													+ " to " + img.langFName);
								}

							}

							break;
						}
						case OBJTYPE_TEXT: {
							break;
						}
						}

					}
				}
			}
		}

		if (xmlDesign != null) {
			loadOK = true;
		}

		return loadOK;
	}

	private int downloadDesignFile(String baseURL, String fileName) {
		return downloadDesignFile(baseURL, fileName, false);
	}

	/**
	 * Backslashes become slashes before the check. Names starting with "http", in any case, are
	 * returned without further change.
	 */
	private String getDesignLocalFileName(String remoteFilename) {
		String result = null;
		remoteFilename = remoteFilename.replaceAll("\\\\", "/");
		if (!remoteFilename.toLowerCase().startsWith("http")) {

			result = TVUtils.fixAndroidFilename(remoteFilename);

		} else {
			result = remoteFilename;
		}

		return result;
	}

	// Copy the file to the local directory
	private int downloadDesignFile(String baseURL, String fileName, boolean test) {
		int result = 0;

		// Reserved prefixes, names containing "#", and names starting with "http" are never
		// downloaded here.
		if (!ReservedFileNameKeyWords.isReserved(fileName)) {
			if (!fileName.contains("#")) { // names with # are skipped

				fileName = fileName.replaceAll("\\\\", "/");

				if (!fileName.toLowerCase().startsWith("http")) {
					if (TVLog.logLevel >= 2) {
						TVLog.i(TAG, "downloadDesignFile original " + fileName);
					}

					String localFileName = TVUtils.fixAndroidFilename(fileName,
							true);

					String sourceURL = TVUtils.fixRemoteRoot(fileName, baseURL,
							isContentPublished());

					if (TVLog.logLevel >= 2) {
						TVLog.i(TAG, "downloadDesignFile    final "
								+ sourceURL);
						TVLog.i(TAG, "downloadDesignFile    local "
								+ localFileName);
					}

					// A download happens only when the source is an http URL and sameFileSize does
					// not return 1. The file is written to localFileName + ".tmp".
					if (sourceURL.toLowerCase().startsWith("http")
							&& TVUtils.sameFileSize(localRoot + localFileName,
									sourceURL) != 1) {
						// In test mode any non-zero download result counts as an error; otherwise
						// only result 2 does.
						if (test == true) {
							if ((TVUtils.downloadFile(localRoot
									+ localFileName + ".tmp", sourceURL, null,
									false)) != 0) {
								result = 1;
							}
						} else {
							if ((TVUtils.downloadFile(localRoot
									+ localFileName + ".tmp", sourceURL, null,
									false)) == 2) {
								// signal error for this file
								result = 1;
							}
						}

					}
				}
			}
		}

		return result;

	}

	/**
	 * Appends "font;ref;" to data. Presence is a substring test on the whole list, so a name
	 * already contained anywhere in it is not added again. Fonts with no reference are logged and
	 * left out.
	 */
	private String addFontToString(String data, String fontName) {

		if (data.contains(fontName) == false) {
			if (TVLog.logLevel >= 2) {
				TVLog.i(TAG + "/getMasterDBFonts/addFontsToString",
						"Checking for font " + fontName + " in ref");
			}

			String fontRef = TVUtils.getFontsRefFileName(fontName, 0);

			if (fontRef != null) {
				if (TVLog.logLevel >= 2) {
					TVLog.i(TAG + "/getMasterDBFonts/addFontsToString",
							"Adding font " + fontName + " file " + fontRef
									+ " to design");
				}

				data += fontName
						+ ";"
						+ TVStringParser.staticParseString(fontRef,
								parserParams) + ";";
			} else {
				TVLog.w(TAG + "/getMasterDBFonts/addFontsToString", "Font "
						+ fontName + " not found in refs");
			}

		} else {
			if (TVLog.logLevel >= 2) {
				TVLog.i(TAG + "/getMasterDBFonts/addFontsToString", "Font "
						+ fontName + " already in list");
			}

		}
		return data;

	}

	/**
	 * Returns the "font;ref;" list for fonts used by text boxes through master DB parameters.
	 * Returns "" when there is no database definition or the master DB condition below fails.
	 * Requires a loaded design.
	 */
	private String getMasterDBFonts() {

		String result = "";

		if (xmlDesign.xmlBDD.isEmpty() == false) {
			// Only the first database definition is consulted.
			XMLDesignBDD masterDBDef = xmlDesign.xmlBDD.get(0).xmlDesignBDD;
			if (masterDBDef != null) {

				if (TVLog.logLevel >= 2) {
					TVLog.i(TAG + "/getMasterDBFonts",
							"Retrieving fonts from MasterDB Parameters");
				}

				// update(0) runs before isTvtDb is read below.
				masterDBDef.update(0);

				if ((masterDB.tvtID >= 0) || masterDBDef.isTvtDb) {
					// Scan pages, looking for text boxes
					for (int pageIndex = 0; pageIndex < xmlDesign.pages.size(); pageIndex++) {
						if (TVLog.logLevel >= 2) {
							TVLog.i(TAG + "/getMasterDBFonts", "Checking page "
									+ pageIndex);
						}

						XMLDesignPage designPage = xmlDesign.pages
								.get(pageIndex);
						for (int objectIndex = 0; objectIndex < designPage.objets
								.size(); objectIndex++) {
							XMLDesignObject curr = designPage.objets
									.get(objectIndex);

							switch (curr.typeObjet) {
							case OBJTYPE_TEXT: {
								if (TVLog.logLevel >= 2) {
									TVLog.i(TAG + "/getMasterDBFonts",
											"Checking object " + objectIndex
													+ "("
													+ curr.objg.uniqueID
													+ ") text "
													+ ((XMLDesignText) curr.objg).decodedText);
								}

								// Fonts from text box uniqueID
								int addedObjectParamsIndex = 0;
								ELMasterDB.ObjectParams objepar = masterDB
										.getObjectParams(curr.objg.uniqueID);
								// After the params for uniqueID, the added object params are
								// walked from index 0 until null. This walk repeats for every text
								// box, and addFontToString absorbs the repeated fonts.
								while (objepar != null) {
									String data = masterDB.getField(objepar, "fontFamily", null);
									if (data != null) {

										if (TVLog.logLevel >= 2) {
											TVLog.i(TAG
													+ "/getMasterDBFonts",
													"Font from fontFamily field: "
															+ data);
										}

										result = addFontToString(result, data);
									} else {
										if (TVLog.logLevel >= 2) {
											TVLog.i(TAG + "/getMasterDBFonts",
													"No fontFamily");
										}
									}
									// RtfData
									data = masterDB.getField(objepar, "rtfData1", null);
									if (data != null) {
										ArrayList<String> rtfFonts = TVString.getFontsFromCTXT(data);
										int fontIndex;
										for (fontIndex = 0; fontIndex < rtfFonts.size(); fontIndex++) {
											if (TVLog.logLevel >= 2) {
												TVLog.i(TAG
														+ "/getMasterDBFonts",
														"Font from CTXT: "
																+ rtfFonts
																		.get(fontIndex)
																+ " (" + data
																+ ")");
											}
											result = addFontToString(result,
													rtfFonts.get(fontIndex));
										}
									} else {
										if (TVLog.logLevel >= 2) {
											TVLog.i(TAG + "/getMasterDBFonts",
													"No rtfData");
										}
									}

									// get next addedObjectParams
									objepar = masterDB
											.getAddedObjectParams(addedObjectParamsIndex++);
								}

								break;
							}
							default: {
								if (TVLog.logLevel >= 2) {
									TVLog.i(TAG + "/getMasterDBFonts", "Object "
											+ objectIndex + "("
											+ curr.objg.uniqueID
											+ ") is not a text box");
								}

								break;
							}
							}
						}

					}
				}

			}

		}

		if (TVLog.logLevel >= 2) {
			TVLog.i(TAG + "/getMasterDBFonts", "MasterDB Fonts: " + result);
		}

		return result;
	}
	   public XMLDesignBDD getBDDByName (final String n)
	{
	// Gives null when no BDD has this name.
	final int i = this.getBDDIndexByName (n);
	if (i >= 0)
	{
	  return this.xmlDesign.xmlBDD.get (i).xmlDesignBDD;
	}
	return null;
	}

    public class XMLDesignVideo extends XMLDesignObjectG {
        public String nomVideo = "";
        public String params = "";
        public int pointEntree = 0;
        public int pointSortie = 0;
        public int modeVolume = 0;
        public int Volume = 0;
        public int modeAffichage = 0;
        public int DShow = 0;
        public int delaiVideo = 0;
        public int sourceLength = 0;
        public int relancerSon = 0;
        public int modeRatio = 0;
        public int TailleOrigineX = 0;
        public int TailleOrigineY = 0;
        public int cropDX = 0;
        public int cropDY = 0;
        public int cropTX = 0;
        public int cropTY = 0;
        public String incrustation = "";

        public XMLDesignVideo() {
        }

        @Override
        public boolean isFileProtected(String fileName) {
            // Matches the raw design name case-insensitively, not the resolved finalName.
            return fileName.equalsIgnoreCase(nomVideo);
        }

        @Override
        public String getDetails() {
            String details = super.getDetails();

            return details;
        }
    }

    /*
     * Class to handle background objects
     */

    public class XMLDesignBackground extends XMLDesignObjectG {

        public String nomImage;

        public XMLDesignBackground() {
            super();
            nomImage="";
        }

        public boolean isFileProtected(String filename) {
            // Backslashes in nomImage are turned into slashes before a case-insensitive match, so
            // "img\a.png" matches "IMG/a.png". The filename argument itself is not normalized.
            return filename.equalsIgnoreCase(nomImage.replace("\\", "/"));
        }

        public String getDetails() {
            return super.getDetails();
        }

    } 
   public class XMLBDD
   {
   	public String Core = "";
   	public String decodedCore = "";
       public XMLDesignBDD xmlDesignBDD = new XMLDesignBDD();
   }
   // Sound entry before download / processing
   static class SoundEntry
   {
   	/**
   	 * Duration comes from the digits after the last "-" of a sequence entry.
   	 */
   	long		duration;
   	String	filePath;
   }

   /*
    * Returns true if the relative name resolves to a location inside the root folder
    */
   private static boolean isInsideFolder (String root, String name)
   {
   	try
   	{
   		// Canonical paths resolve "." and ".." before the prefix test. A null or empty root means
   		// the current directory. An IOException from resolving either path makes the entry count
   		// as outside.
   		final File base = new File ((root == null || root.isEmpty()) ? "." : root).getCanonicalFile();
   		final File target = new File (base, name).getCanonicalFile();
   		String basePath = base.getPath();
   		// The trailing separator stops a sibling folder from matching by prefix. With root
   		// "/data/root", the target "/data/root2/x" must not pass.
   		if (!basePath.endsWith (File.separator))
   			basePath += File.separator;
   		return target.getPath().startsWith (basePath);
   	}
   	catch (IOException e)
   	{
   		return false;
   	}
   }
   
   /*
	 * Extract design media files, either from the zip archive or from the server
	 * Returns the number of errors
	 */
	int extractFiles (String remoteRoot, String fileName)
				{
					if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Extracting files from " + fileName);

						// Error counter
						int myErrorCount = 0;
						
						// Media are taken from the archive when the design is a zip, otherwise
						// from the server. The return value is the total error count. It stays 0
						// only if every entry and download succeeded, and a design that fails to
						// load returns 0 after logging.
						if (loadDesign (fileName) == true)
						{
							if (this.fileName.endsWith (".zip"))
							{
								TVUtils.setInfoService ("Extracting files for design " + fileName);
								
								try
								{
									final ZipFile ziped = new ZipFile (fileName);
									
									List <FileHeader> fileHeaders = ziped.getFileHeaders();
									for (int i = 0; i < fileHeaders.size(); i++)
									{
										final FileHeader zFile = fileHeaders.get(i);
										final String fileFullName = zFile.getFileName();		// Path and Name of file inside the ZIP
										final String unifiedFileName = fileFullName.replace ("\\", "/");
										// Entries are checked with the ".tmp" suffix because that
										// is the name actually written. Any entry whose canonical
										// path leaves localRoot, for example through "..", is
										// skipped and counted as an error rather than extracted.
										if (!isInsideFolder (localRoot, unifiedFileName + ".tmp"))
										{
											TVLog.e("ELDesign/extractFiles", "Skipping entry " + fileFullName + " from " + fileName + ": path outside of " + localRoot);
											myErrorCount++;
											continue;
										}
										final String xtrFileName = localRoot + unifiedFileName;		// File name 
										
										File xtrFile = new File (xtrFileName);
										if (!xtrFile.exists())
										{
											// When no final file exists yet, the CRC is checked
											// against a ".tmp" left by an earlier run, so an
											// already extracted but unrenamed file is not
											// extracted again.
											xtrFile = new File (localRoot + unifiedFileName + ".tmp");
										}
										TVUtils.setInfoService ("Extracting design " + fileName + " checking CRC32 of " + fileFullName);
					
										// Compare CRC32 with the existing file
										long crc32 = zFile.getCrc32();
										boolean identical = TVUtils.isCrc32Equal(xtrFile, crc32);
										
										if (!identical)
										{
											final String tmpFileName = unifiedFileName + ".tmp";
											TVUtils.setInfoService ("Extracting design " + fileName + " file " + fileFullName);
											if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Extracting media file " + fileFullName + " into " + localRoot + tmpFileName);
											// Whichever file failed the CRC check, final or
											// ".tmp", is removed before the entry is written again
											// as ".tmp".
											if (xtrFile.exists())
											   xtrFile.delete();
											try
											{
											   // A failure on one entry is counted and the loop
											   // goes on with the next entry.
											   ziped.extractFile (fileFullName, localRoot, null, tmpFileName);
											}
											catch (Throwable t2)
											{
											   TVLog.e("ELDesign/extractFiles", "Failed to extract " + tmpFileName + " from " + fileName + ": " + t2.toString());
											   myErrorCount++;
											}
										}
									}
								}
								catch (Throwable t)
								{
								   // Opening or reading the archive failed. The info service is
								   // cleared here because this path returns before the common
								   // exit.
								   TVLog.e("ELDesign/extractFiles", fileName + ": " + t.toString());
								   myErrorCount++;
								   TVUtils.clearInfoService();
								   return myErrorCount;
								}
							}
							else
							{
								TVUtils.setInfoService ("Downloading media files for design " + fileName);
							   if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Extracting files from server for design " + fileName);

							   int aPageCounter = 0;

							    while (aPageCounter < this.xmlDesign.pages.size())
							    {
							        final XMLDesignPage aPage = this.xmlDesign.pages.get (aPageCounter);
							        final long now = MyCalendar.getInstance().getTime().getTime() / 1000;
							       if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Page time comparison - page = " + aPage.dateFin + " - now = " + now);
							        // dateFin is in seconds since the epoch, as is now. Zero means
							        // no end date, and only pages that have not yet ended get
							        // their media downloaded.
							        if ((aPage.dateFin == 0) || (aPage.dateFin > now))
							        {
							        	if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Page " + aPageCounter + " loading");

							            int aObjectCounter = 0;

							            while (aObjectCounter < aPage.objets.size())
							            {
							                final XMLDesignObject aObject = aPage.objets.get (aObjectCounter);
							                String myFileName = null;
							                String dbg = "Object " + aObjectCounter + ": layer " + aObject.objg.layer + " - ";

							                switch (aObject.typeObjet)
							                {
							                    case 1:
							                        {
							                            dbg += "Background => ";
							                            
							                            final XMLDesignBackground aBackground = (XMLDesignBackground)aObject.objg;
							                            // The ID is read before the field copy and written
							                            // back after it, so the new image keeps the
							                            // background's ID whatever the copy sets.
							                            final int objUniqueID = aBackground.uniqueID;
							                            // A background becomes a full-screen image at layer
							                            // 0 sized to the design resolution. It then falls
							                            // through to the image case so its file is
							                            // downloaded the same way.
							                            aObject.typeObjet = 2; // Image
							                            XMLDesignImage anewitem = new XMLDesignImage();
							                            ClassFieldsTools.copy (aBackground, anewitem);
							                            aObject.objg = anewitem;
							                            aObject.objg.uniqueID = objUniqueID;
							                            aObject.objg.dx = 0;
							                            aObject.objg.dy = 0;
							                            aObject.objg.tx = this.xmlDesign.params.resx;
							                            aObject.objg.ty = this.xmlDesign.params.resy;
							                            aObject.objg.layer = 0;
							                        }
							                    // No break

							                    case 2:
							                        {
							                            // Reached directly and by fall-through from case 1.
							                            // The language-specific file is tried first. Only
							                            // when there is none, or its download returns
							                            // non-zero, is nomImage transformed and used.
							                            dbg += "Image: ";
							                            final XMLDesignImage aImage = (XMLDesignImage)aObject.objg;
							                            // Language specific file downloaded => nothing else to download
							                            if (aImage.langFName == null || downloadDesignFile(remoteRoot, aImage.langFName) != 0)
							                            {
							                                // Use parser parameters for file name transformation
							                                myFileName = TVUtils.transformFileName(aImage.nomImage, parserParams);
							                                
							                                // Simplified handling for multiple images
							                                if (myFileName.contains(","))
							                                {
							                                	// We have a comma-separated list of image files
							                                	aImage.multipleFiles = myFileName.split(",");
							                               		// Every listed file is downloaded here and adds its
							                               		// own errors. myFileName is then cleared so the
							                               		// common download after the switch is skipped.
							                               		dbg += "(MULTIPLE) " + myFileName;
							                                	for (int i = 0; i < aImage.multipleFiles.length; i++)
							                                	{
							                                		if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Downloading " + aImage.multipleFiles[i]);
							                                		myErrorCount += downloadDesignFile(remoteRoot, aImage.multipleFiles[i]);
							                                		aImage.multipleFiles[i] = TVUtils.fixAndroidFilename(aImage.multipleFiles[i]);
							                                	}
							                                	myFileName = null;
							                                }
							                            }
							                        }
							                    break;

							                    case 6:
							                        {
							                            dbg += "Text: ";
							                            final XMLDesignText aText = (XMLDesignText)aObject.objg;
							                            // Only text objects with a positive cont_h and a
							                            // definition file download anything. The file goes
							                            // to a ".tmp" name unless sameFileSize reports 1 for
							                            // the local copy. Only a download result of 2 counts
							                            // as an error.
							                            if (aText.cont_h > 0)
							                            {
							                            	if (!aText.cont_definitionFile.isEmpty())
							                            	{
							                            		String localFile = TVUtils.fixAndroidFilename(aText.cont_definitionFile, true);
						                            			String remoteFile = TVUtils.fixRemoteRoot(aText.cont_definitionFile, remoteRoot, isContentPublished());
						    			                		// Do not download if already extracted
						    			                		if (TVUtils.sameFileSize(localRoot+localFile, null) != 1)
						    			                		{
						    			                			// Download readable text file
						    			                			int result = TVUtils.downloadFile(localRoot + localFile + ".tmp", remoteFile, null, false);
						    			                			if (result == 2)
						    			                			{
						    			                				myErrorCount++;
						    			                			}
						    			                		}
							                            	}
							                            }
							                        }
							                    break;

							                    case 3:
							                        {
							                            dbg += "Anim: ";
							                            final XMLDesignAnim aAnim = (XMLDesignAnim)aObject.objg;
							                            
								                            switch (aAnim.transparent)
								                            {
								                            	case 10: // PDF File
									                            	{
									                            		// Special case: PDF file
									                            		dbg += "(PDF) ";
									                            		// Handle parameters: use ¤ as separator
									                            		final String 	mySeparator = "¤";
									                            		// PDF names carry parameters after "¤". For
									                            		// "doc.pdf¤p2", animParams becomes "p2" and nomAnim
									                            		// becomes "doc.pdf". A name without "¤" is used as
									                            		// is.
									                            		int 		mySepIndex = aAnim.nomAnim.indexOf (mySeparator);
									                            		if (mySepIndex >= 0)
									                            		{
									                            			if( mySepIndex < aAnim.nomAnim.length() )
									                            				aAnim.animParams = aAnim.nomAnim.substring (mySepIndex+1);
									                            			
									                            			// Get Anim name without the separator
									                            			aAnim.nomAnim = aAnim.nomAnim.substring (0, mySepIndex);
									                            		}
									                            		myFileName = aAnim.nomAnim;
									                            	}
								                            	break;
								                            	
								                            	case 1: // Numbered sequences
							                                {
							                                	// Find the numbered files of the sequence
							                            		TVUtils.AnimFileInfo afi = TVUtils.getAnimFileInfo (aAnim.nomAnim);
							                            		
							                            		if (afi != null)
							                            		{
							                            			// Files are fetched upward from afi.first until the
							                            			// first download that fails. animFileInfo is set
							                            			// only if at least one file arrived, so a sequence
							                            			// with no downloadable file leaves it null.
							                            			int animFileNumber = afi.first;
							                            			while (animFileNumber >= 0)
								                            		{
																			String animFileName = TVUtils.getAnimFileName (afi.coreName, afi.extension, afi.digits, animFileNumber);
															   			if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Anim file " + animFileName);
										                                    if (downloadDesignFile (remoteRoot, animFileName, true) == 0)
										                                    {
										                                    	if (aAnim.animFileInfo == null)
										                                    		aAnim.animFileInfo = afi;
										                                    	animFileNumber++;
										                                    }
										                                    else
										                                    	animFileNumber = -1; // no more files - stop process
								                            		}
								                            		
							                            			if (aAnim.animFileInfo != null)
									                            		{
									                            			if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Anim Local Core " + aAnim.animFileInfo.coreName + 
									                            					" digits " + aAnim.animFileInfo.digits + " extension " + aAnim.animFileInfo.extension + " from " + aAnim.animFileInfo.first);
									                            		}
							                            		}
							                            		else
							                            		{
							                            			// When the name has no numbered pattern, it is
							                            			// downloaded as a single file.
							                            			myFileName = aAnim.nomAnim;
							                            		}
								                            	}
								                            break;
								                            
								                            // Other anim kinds download nothing, since
								                            // myFileName stays null.
								                            default:
								                            break;
								                            }
								
							                        }
							                    break;

							                    case 4:
							                        {
							                            dbg += "Video: ";
							                            final XMLDesignVideo aVideo = (XMLDesignVideo)aObject.objg;
							                            int j = aVideo.nomVideo.lastIndexOf("¤"); // tag
							                            // The name is split at the last "¤" only when at
							                            // least two characters follow it. For "p¤ab", params
							                            // is "p" and nomVideo is "ab". For "p¤a", nothing is
							                            // split.
							                            if (j >= 0 && j < (aVideo.nomVideo.length()-2))
							                            {
								                            aVideo.params = aVideo.nomVideo.substring(0, j);
								                            aVideo.nomVideo = aVideo.nomVideo.substring(j + 1);
							                            }
							                            // Names starting with "camera:", in any case, are
							                            // not files and are never downloaded.
							                            if (!aVideo.nomVideo.toLowerCase().startsWith("camera:"))
							                            {
							                            	myFileName = aVideo.nomVideo;
							                            }
							                        }
							                    break;

							                    case 5:
							                        {
							                            dbg += "Audio: ";
							                            final Scanner sc = new Scanner(((XMLDesignSon)aObject.objg).Sequence);
							                
							                            sc.useDelimiter (",");
							                
							                            while (sc.hasNext())
							                            {
							                                try
							                                {
								                            	String soundString = sc.next();
								                            	// Translate \ into / + remove path if needed
							                            		soundString = TVUtils.fixServerLocalFilename (soundString);
								                            	// Each comma-separated entry is "path-duration",
								                            	// split at the last "-". Entries without "-" are
								                            	// skipped. Non-digits are stripped from the
								                            	// duration, so "clip-12s" gives duration 12.
								                            	int separatorPos = soundString.lastIndexOf("-");
							                                    if (separatorPos >= 0)
							                                    {
							                                    	SoundEntry soundEntry = new SoundEntry ();
						                                    		soundEntry.filePath = TVUtils.fixAndroidFilename (soundString.substring(0, separatorPos));
						                                    		// A duration with no digits throws here. The catch
						                                    		// below then stops the whole sequence, so later
						                                    		// entries are neither recorded nor downloaded.
						                                    		soundEntry.duration = Long.parseLong (soundString.substring(separatorPos+1).replaceAll("[^\\d]", ""));
									                            	if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Sound entry: " + soundEntry.filePath + " duration " + soundEntry.duration);
									                            	((XMLDesignSon)aObject.objg).entries.add(soundEntry);
									                            	
						                            				String sourceFile = TVUtils.fixRemoteRoot(soundString.substring(0, separatorPos).replaceAll("\\\\","/"), remoteRoot, isContentPublished());
								                                    final String destFile = soundEntry.filePath;
								
								                                    // Decide if file has to be downloaded or if it already exists - cancel file extraction / download if so
								                		                if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", sourceFile + " => " + localRoot + destFile);
								                		                // The download is skipped when sameFileSize reports
								                		                // 1 for the local file. Otherwise the file is
								                		                // written to a ".tmp" name, and only a result of 2
								                		                // counts as an error.
								                		                if (TVUtils.sameFileSize(localRoot+destFile, null) != 1)
								                		                	if (TVUtils.downloadFile(localRoot+destFile + ".tmp", sourceFile, null, false) == 2)
								                		                		myErrorCount++;
							                                    }
						                                }
							                                catch (final Throwable aException)
							                                {
							                                	// Stop processing the sequence on error
							                                	break;
							                                }
							                            }
							                        }
							                    break;

							                    default:
							                		break;
							                }
							                
							                if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", dbg + myFileName);
							
							                // Empty or null name => skip download
							                if ((myFileName == null) || (myFileName.isEmpty()))
							                {
								               if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "invalid filename, empty or null, skipping download");
							                }
							                else
							                	myErrorCount += downloadDesignFile(remoteRoot, myFileName);
							                aObjectCounter++;
							            } // Loop over all page items
							        } else {
							        	if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Page " + aPageCounter + " ignored because end date is in the past");
							        }

							        aPageCounter++;
							    } // Loop over all pages
						}
						   if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "File extraction from server finished.");
				}
				else
			   {
			   	TVLog.e("ELDesign/extractFiles", "Failed to extract design files: failed to load design " + this.getName());
			   }
				TVUtils.clearInfoService();
				return myErrorCount;
			}
	 /*
    * Update specified BDD
    */
   public void updateBDD (int recordset)
   {
   	// Indexes outside the BDD list, or a null BDD, are only logged and nothing is updated.
   	if ((recordset >= 0) && (recordset < this.xmlDesign.xmlBDD.size()))
   	{
   		XMLDesignBDD bdd = this.xmlDesign.xmlBDD.get(recordset).xmlDesignBDD;
   		if (bdd != null)
				   bdd.update(recordset);
   		else
				   TVLog.w("ELDesign/updateBDD", "BDD is null");
   	}
   	else
			   TVLog.w("ELDesign/updateBDD", "Recordset out of range");
   }
   
    /*
     * Get Local BDD instance by name
     */
    public int getBDDIndexByName (final String n)
    {
        // Returns the first BDD whose name equals n, or -1. Callers such as getBDDByName treat -1
        // as not found.
        for (int i = 0; i < this.xmlDesign.xmlBDD.size(); i++) 
        {
        	 if (this.xmlDesign.xmlBDD.get(i).xmlDesignBDD.name.equals(n))
        		 return i;
        }
        return -1;
    }
    /*
     * Modify local BDD remote URL - use injectedName in XMLDesignBDD
     */
    public void changeBDDUrl (final int bdd, final String newURL)
    {
        // The new URL is stored as injectedName. An out-of-range index is logged and changes
        // nothing.
        if ((bdd >= 0) && (bdd < this.xmlDesign.xmlBDD.size()))
        {
        	XMLBDD xmlBDD = this.xmlDesign.xmlBDD.get(bdd);
        	if(TVLog.logLevel >= 2)TVLog.i("ELDesign", "BDD " + bdd + " injected name " + newURL);
        	xmlBDD.xmlDesignBDD.injectedName = newURL;
        }
        else
        {
        	if(TVLog.logLevel >= 2)TVLog.i("ELDesign", "BDD index " + bdd + " is out of bounds");
        }
    }
    /*
     * Get room reservation info from script engine
     */
    public TVScriptEngine.RoomBookingInfo getScriptRBInfo ()
    {
    	return scriptEngine.getRbInfo();
    }
    /*
     * Provide script engine with room reservation info
     */
    public void setScriptRBInfo (TVScriptEngine.RoomBookingInfo info)
    {
    	scriptEngine.setRbInfo(info);
    }
   /*
    * Get Room booking info for specified room
    * --> FIND RECORDSET
    * --> SEARCH ROOM NAMED searchName
    * reservationMode is not used here
    */
	   public TVScriptEngine.RoomBookingInfo getRBRoomInfo (int reservationMode,
   		int recordsetRooms, int recordsetEvents, String searchName, int roomID)
   {
   	// The events recordset is refreshed before the rooms are searched. An invalid or null events
   	// recordset is only logged, and the room search still runs.
   	if(TVLog.logLevel >= 2)TVLog.i("ELDesign", "getRBRoomInfo in recordsets " + recordsetRooms + " and " + recordsetEvents + " name " + searchName);
   	// If EVENTS are defined, make sure that they are up to date
		   if ((recordsetEvents >= 0) && (recordsetEvents < this.xmlDesign.xmlBDD.size()))
		   {
		   	XMLDesignBDD bdd = this.xmlDesign.xmlBDD.get(recordsetEvents).xmlDesignBDD;
		   	if (bdd != null)
				   bdd.update(recordsetEvents);
		   	else
				   TVLog.w("ELDesign", "Event BDD is null");
		   }
		   else
			   TVLog.w("ELDesign", "Events recordset out of range");
   	if ((recordsetRooms >= 0) && (recordsetRooms < this.xmlDesign.xmlBDD.size()))
   	{
   		XMLDesignBDD bdd = this.xmlDesign.xmlBDD.get(recordsetRooms).xmlDesignBDD;
   		if (bdd != null)
   		{
				   bdd.update(recordsetRooms);
				   // Browse records, and read every value
				   final int records = bdd.getSize();
				   int i = 0;
				   for (i = 0; i < records; i++)
				   {
					   // Read "name" property and compare it with searched value
					   final String roomName = bdd.getValue(i, "name");
					   if(TVLog.logLevel >= 2)TVLog.i("ELDesign", bdd.name + " record " + i + " comparing " + roomName + " and " + searchName);
					   // The first record whose "name" equals searchName and has non-empty "id"
					   // and "configId" wins. A matching record missing either is logged and the
					   // search continues.
					   if (searchName.equals(roomName))
					   {
						   // Found the one we're looking for
						   // Read other fields
						   if(TVLog.logLevel >= 2)TVLog.i("ELDesign", "Found room " + roomName + " in recordset");
						   final String name = bdd.getValue(i, "id");
						   final String idExch = bdd.getValue(i, "configId");
						   final String nearRooms = bdd.getValue(i, "nearRooms");
						   final String bElt = bdd.getValue(i, "idBElt");
						if (name != null && idExch != null && !name.isEmpty() && !idExch.isEmpty())
						{
							   final TVScriptEngine.RoomBookingInfo result = new TVScriptEngine.RoomBookingInfo(name, idExch, recordsetRooms, recordsetEvents, nearRooms, bElt);
							// ID
							result.roomID = (roomID >= 10000 ? Integer.toString(roomID) : name);
							// Relay
							result.setRelayInfo (bdd.bookingHeader.relayURL, bdd.bookingHeader.relayUser, bdd.bookingHeader.relayPassword);
							return result;
						}
						else
							TVLog.w("ELDesign", "Error reading room info: >" + name + "< - >" + idExch + "<");
					   }
				   }
   		   }
   		   else
   				   TVLog.w("ELDesign", "Room BDD is null");
   		}
   		else
				  TVLog.w("ELDesign", "Rooms recordset out of range");
   	// No match
   	return null;
   }
   /*
    * Find near rooms which are free
    */
	   public String[] findRBNearbyFreeRooms (int recordsetRooms, String[] nearRooms, String beginning, String duration)
	   {
		   // No free room => return empty array
		   String[] dummy = new String[0];
		   ArrayList<String> arr = new ArrayList<String>();
		   int i = 0;
		   for (i = 0; i < nearRooms.length; i++)
		   {
			   if (isRBRoomFree (recordsetRooms, nearRooms[i], beginning, duration))
			   {
				arr.add(nearRooms[i]);
			   }
		   }
		   if (!arr.isEmpty())
		   {
			String[] result = new String[arr.size()];
			for (i = 0; i < arr.size(); i++)
			{
				result[i] = arr.get(i);
			}
			return result;
		   }
		   else 
			   return dummy;
	   }
	   /*
	    * Select the EVENT where room_name==configName && idEvent==IDEvent
	    * return recordset index or -1
	    */
		public int selectEventFromID (XMLDesignBDD bdd, String IDEvent)
		{
			new MyDate();
			// The configured room is userVariables[0]. The first event of that room with a
			// matching idEvent is returned.
			String configName = TVPrefs.userVariables[0];
			int records = bdd.getSize();
			int i = 0;
			for (i = 0; i < records; i++)
			{
				// Read name
				final String room_name = bdd.getValue(i, "room_name");
				final String eventIDText = bdd.getValue(i, "idEvent");
				if ( ( configName.equals(room_name)) && ( IDEvent.equals(eventIDText) ) )
					{
						return i;
					}				
			}
			return -1;
		}
		/*
	    * Select the EVENT where room_name==configName && start_time==Date
	    * return recordset index or -1
	    */
		public int selectEventFromStartTime (XMLDesignBDD bdd, Date startTime)
		{
			// Dates are compared with equals, so only an exact start time matches, within the
			// configured room.
			String configName = TVPrefs.userVariables[0];
			int records = bdd.getSize();
			int i = 0;
			for (i = 0; i < records; i++)
			{
				// Read name
				final String room_name = bdd.getValue(i, "room_name");
				Date eventDate = bdd.getDateValue(i, "start_time");
			   if( ( configName.equals(room_name)) && ( startTime.equals( eventDate)) )
					{
						return i;
					}				
			}
			return -1;
		}
	/*
	 * Create new event in recordsets
	 * if eventID is null, create a new event, else modify the existing one
	 */
	public void createOrModifyRBEvent (int dummyRecordset, TVScriptEngine.RoomBookingEventInfo evtInfo)
	{
		// Any pending reload is pushed back by at least 60 s, so the locally added or changed
		// event is not immediately overwritten by a reload.
		nextReload = new DelayCounter(60*1000);
		nextReload.initCounter();		// Force minimum 60s before reload!
		// Create a unique key
		String fakeId = "TEMPORARY" + TVUtils.getUniqueString();

		// For each recordset manage concerned room
		int i = 0;
		// Recordsets 0, 1 and 2, those the design has, are always processed, whatever dummyRecordset holds.
		while (i >= 0 && i < Math.min(3, xmlDesign.xmlBDD.size()))
		{
			XMLDesignBDD bdd = xmlDesign.xmlBDD.get(i).xmlDesignBDD;
			if (bdd != null)
			{
				if(TVLog.logLevel >= 2)TVLog.i("ELDesign", "createOrModifyRBEvent for " + i);
				if (evtInfo.eventID == null)
				{
					if(TVLog.logLevel >= 2)TVLog.i("ELDesign", "Adding new event to recordset " + i + " with " + bdd.bddData.nombre + " records :" + evtInfo.toString());
					// The values and confiFields must keep the same length (18) and order, since
					// value n is stored in field n.
					final Object[] f = {
						evtInfo.id, evtInfo.name, evtInfo.description, 
						evtInfo.room_name, evtInfo.start, evtInfo.end, 
						fakeId, evtInfo.author, evtInfo.participants, 
						evtInfo.attachment1, evtInfo.attachment2, evtInfo.attachment3, evtInfo.colorID,
						evtInfo.categories, evtInfo.location, "", "", ""
					};
					final String[] confiFields = {
							"id", "name", "description", 
							"room_name", "start_time", "end_time",
							"idEvent", "author", "participants", 
							"attachment1", "attachment2", "attachment3", "colorID",
							"categories", "location", "alterName", "startTime", "endTime"
						};
					bdd.addRecord (f, confiFields);
					if(TVLog.logLevel >= 2)TVLog.i("ELDesign", "Recordset " + i + " now has " + bdd.bddData.nombre + " records");
				}
				else
				{
					// Modifying an event only changes start_time and end_time. An event missing
					// from one recordset is logged, and the others are still updated.
					int selectedRecord = selectEventFromID (bdd, evtInfo.eventID);
					if (selectedRecord >= 0)
					{
						if(TVLog.logLevel >= 2)TVLog.i("ELDesign", "Modifying old event in recordset " + i);
						// Event found, update its start time and end time
						bdd.setValue (selectedRecord, "start_time", evtInfo.start);
						bdd.setValue (selectedRecord, "end_time", evtInfo.end);
					}
					else
					{
						TVLog.w("ELDesign", "Unable to find old event in recordset" + i);
					}

				}
				// Start time counter
				bdd.delayCounter.initCounter();
			}
			// Increment recordset
			i += 1;
		}
		/*
		 * Play next page
		 */
		// Force operation in another thread
		new Thread (new Runnable() {
			   @Override
			   public void run() {
			       playNextPage();
			   }
			}).start();
	}

	// Access to event booking database

	public TVScriptEngine.RoomBookingEventInfo getRBSpecificRoomEventInfo(final int bddIndex, final String roomName) {
		final TVScriptEngine.RoomBookingEventInfo eventInfo;

		// An out-of-range index or missing database returns null, the same as "no current event".
		if (bddIndex >= 0 && bddIndex < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bddIndex).xmlDesignBDD;

			if (desn != null) {
				final MyDate now = new MyDate();

				for (int i = 0; i < desn.getSize(); i++) {
					if (roomName.equals(desn.getValue(i, "room_name"))) {
						final Date start = desn.getDateValue(i, "start_time");
						final Date end   = desn.getDateValue(i, "end_time");

						if (start != null && end != null) {
							// An event is current when start <= now < end: a 10:00–11:00 booking
							// counts at 10:00 but no longer at 11:00. The first matching row in
							// storage order wins.
							if ((start.before(now) || start.equals(now)) && end.after(now)) {
								final String eventRowID = desn.getValue(i, "idEvent");
								final String approverName = desn.getValue(i, "confirmed");

								eventInfo = new TVScriptEngine.RoomBookingEventInfo(start, end, eventRowID, approverName);
								return eventInfo;
							}
						}
					}
				}
			}
		}

		return null;
	}

	public TVScriptEngine.RoomBookingEventInfo getRBActualEventInfo(final int bddIndex) {
		final TVScriptEngine.RoomBookingEventInfo eventInfo;

		if (bddIndex >= 0 && bddIndex < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bddIndex).xmlDesignBDD;

			if (desn != null) {
				final MyDate now = new MyDate();

				// The room is always taken from the first user variable, not from a parameter.
				final String roomName = TVPrefs.userVariables[0];

				for (int i = 0; i < desn.getSize(); i++) {

					if (roomName.equals(desn.getValue(i, "room_name"))) {
						final Date start = desn.getDateValue(i, "start_time");
						final Date end   = desn.getDateValue(i, "end_time");

						if (start != null && end != null) {
							if ((start.before(now) || start.equals(now)) && end.after(now)) {
								final String eventRowID = desn.getValue(i, "idEvent");
								final String approverName = desn.getValue(i, "confirmed");

								eventInfo = new TVScriptEngine.RoomBookingEventInfo(start, end, eventRowID, approverName);
								return eventInfo;
							}
						}
					}
				}
			}
		}

		return null;
	}

	public int getRBActualEventIndex(final String roomName, final int bddIndex) {
		if (bddIndex >= 0 && bddIndex < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bddIndex).xmlDesignBDD;

			if (desn != null) {
				final MyDate now = new MyDate();

				for (int i = 0; i < desn.getSize(); i++) {
					final String readnroom = desn.getValue(i, "room_name");
					if (TVLog.logLevel >= 2) TVLog.i("ELDesign", "getRBActualEventIndex: room_name = " + readnroom);
					if (roomName.equals(readnroom)) {
						final Date start = desn.getDateValue(i, "start_time");
						if (TVLog.logLevel >= 2) TVLog.i("ELDesign", "getRBActualEventIndex: start_time = " + start);
						final Date end = desn.getDateValue(i, "end_time");
						if (TVLog.logLevel >= 2) TVLog.i("ELDesign", "getRBActualEventIndex: end_time = " + end);
						if (start != null && end != null) {
							if ((start.before(now) || start.equals(now)) && end.after(now)) {
								// Returns the row index of the current event, or -1 when there is
								// none, the index is out of range, or the database is missing.
								return i; // Return index where actual event is located
							}
						}
					}
				}
			}
		}

		return -1;
	}

	/*
	Same as getRBActualEventInfo but also includes next event. Returns event STARTING within the specified amount of minutes after the current date & time.
	*/
	public TVScriptEngine.RoomBookingEventInfo getRBNextOrActualEventInfo(final int bddIndex, final long minutesAfterNow) {
		// Minutes are converted to milliseconds for comparison with Date.getTime(): 15 minutes
		// becomes 900000 ms.
		final long millisecondsAfterNow = minutesAfterNow * 60000;
		final TVScriptEngine.RoomBookingEventInfo eventInfo;

		if (bddIndex >= 0 && bddIndex < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bddIndex).xmlDesignBDD;

			if (desn != null) {
				final Date now = new MyDate();

				// The room is always taken from the first user variable, not from a parameter.
				final String roomName = TVPrefs.userVariables[0];

				Date nextEventStart = null;
				Date nextEventEnd = null;
				String nextEventEventRowID = null;
				String nextEventApproverName = null;

				for (int i = 0; i < desn.getSize(); i++) {
					if (roomName.equals(desn.getValue(i, "room_name"))) {
						final Date start = desn.getDateValue(i, "start_time");
						final Date end = desn.getDateValue(i, "end_time");
						if (start != null && end != null) {
							// A current event returns at once. Otherwise only events starting
							// strictly after now and strictly less than the window away are
							// candidates. With a 15 minute window, an event exactly 15 minutes out
							// is excluded.
							if ((start.before(now) || start.equals(now)) && end.after(now)) {
								// Actual event
								final String eventRowID = desn.getValue(i, "idEvent");
								final String approverName = desn.getValue(i, "confirmed");

								eventInfo = new TVScriptEngine.RoomBookingEventInfo(start, end, eventRowID, approverName);
								return eventInfo;
							} else if (start.after(now) && start.getTime() - now.getTime() < millisecondsAfterNow) {
								// Event in the future but less than specified minutes from actual time
								if (nextEventEventRowID == null || start.before(nextEventStart)) {
									// Keep if no event yet or earlier event
									nextEventEventRowID = desn.getValue(i, "idEvent");
									nextEventApproverName = desn.getValue(i, "confirmed");
									nextEventStart = start;
									nextEventEnd = end;
								}
							}
						}
					}
				}

				// No actual event, return the next event if any
				if (nextEventEventRowID != null) {
					eventInfo = new TVScriptEngine.RoomBookingEventInfo(nextEventStart, nextEventEnd, nextEventEventRowID, nextEventApproverName);
					return eventInfo;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the earliest event STARTING within the specified amount of minutes after the current date & time.
	 * @param bdd_rs XMLDesignBDD index
	 * @param TimeInMinutes maximum delay in minutes before the event starts
	 * @return the next event, or null if none
	 */
	public TVScriptEngine.RoomBookingEventInfo getRBNextEventInfo(final int bdd_rs, final long TimeInMinutes) {
		// For example, 30 minutes becomes 1800000 ms. Events starting at or before now are never
		// returned.
		final long TimeInMilliseconds = TimeInMinutes * 60000;

		final TVScriptEngine.RoomBookingEventInfo cbei_CurrentRoomBookingEventInfo;

		if (bdd_rs >= 0 && bdd_rs < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bdd_rs).xmlDesignBDD;

			if (desn != null) {
				final Date now = new MyDate();

				final String subscribedRoomName = TVPrefs.userVariables[0];

				Date nextEventStart = null;
				Date nextEventEnd = null;
				String nextEventEventRowID = null;
				String nextEventApproverName = null;

				for (int i = 0; i < desn.getSize(); i++) {
					final String roomName = desn.getValue(i, "room_name");

					if (subscribedRoomName.equals(roomName)) {
						final Date start = desn.getDateValue(i, "start_time");
						final Date end   = desn.getDateValue(i, "end_time");
						if (start != null && end != null) {
							if (TVLog.logLevel>=2) TVLog.i("ELDesign", roomName +": " + start + " - " + end);
							// Event in the future but less than specified minutes from actual time
							if (start.after(now) && start.getTime() - now.getTime() < TimeInMilliseconds) {
								// The earliest start is kept. On equal starts the first row in
								// storage order stays.
								if (nextEventEventRowID == null || start.before(nextEventStart)) {
									// Keep if no event yet or earlier event
									nextEventEventRowID = desn.getValue(i, "idEvent");
									nextEventApproverName = desn.getValue(i, "confirmed");
									nextEventStart = start;
									nextEventEnd = end;
								}
							}
						}
					}
				}

				// If there is a next event, return its infos
				if (nextEventEventRowID != null) {
					cbei_CurrentRoomBookingEventInfo = new TVScriptEngine.RoomBookingEventInfo(nextEventStart, nextEventEnd, nextEventEventRowID, nextEventApproverName);

					return cbei_CurrentRoomBookingEventInfo;
				}
			}
		}

		return null;
	}

	/**
	 * Returns TRUE if the given room is free between date1 and date2
	 * DOESN'T TAKE INTO ACCOUNT TIME ZONES!
	 * @param desn XMLDesignBDD
	 * @param roomName target room name
	 * @param date1 Start date
	 * @param date2 End date
	 * @return True if the area is free and false if there are (at least one) event already booked
	 */
	public boolean isRBRoomFree(final XMLDesignBDD desn, final String roomName, final Date date1, final Date date2) {
		// desn must not be null. Each matching row is checked in storage order, and the first
		// overlap returns false.
		for (int i = 0; i < desn.getSize(); i++) {
			if (roomName.equals(desn.getValue(i, "room_name"))) {
				final Date start = desn.getDateValue(i, "start_time");
				final Date end = desn.getDateValue(i, "end_time");

				// Ways to have overlapping events
				if (start != null && end != null && (
						(date1.after(start) && date1.before(end)) ||
						(date2.after(start) && date2.before(end)) ||
						(date1.equals(start)) ||
						(date2.equals(start)) ||
						(start.after(date1) && start.before(date2)) ||
						(end.after(date1) && end.before(date2)))) {
					// Rows with a null start or end are ignored. A request ending exactly at an
					// event's start counts as overlapping (date2 equals start). A request starting
					// exactly at an event's end does not.
					if (TVLog.logLevel >= 2) TVLog.i("ELDesign", "isRBroomFree: Events overlap, room not free");
					return false; // Events overlap, room not free
				}
			}
		}
		if (TVLog.logLevel >= 2) TVLog.i("ELDesign", "isRBroomFree: No overlapping events found, room is free");
		return true; // No overlapping events found, room is free
	}

	/*
	Finds next 'free room' niche in agenda from given date in the format dd/mm/yyyy HH:mm and with the specified duration in format HH:mm
	*/
	public String getRBNextFreeNiche(final int bdd_rs, final String roomName, final String niche_start, final String niche_duration,
									 final String niche_time_start, final String niche_time_end) {
		Date dt_requested_date = null;

		try {
			// Start requested date/time
			dt_requested_date = dateParamFormat.parse(niche_start);
		} catch (final Exception e) {
			TVLog.w("ELDesign/getRBNextFreeNiche", "invalid start time format");
			return "";
		}

		int int_duration_in_minutes = 0;

		// Duration "01:30" yields 90 minutes. An unparsable duration returns an empty string.
		try {
			// Number of minutes between start and end times
			int_duration_in_minutes = TVUtils.getDateDiff("00:00", niche_duration, "HH:mm", "minutes");
		} catch (final Exception e) {
			TVLog.w("ELDesign/getRBNextFreeNiche", "invalid duration time format");
			return "";
		}

		// Hour ranges => The room must be free within this range
		Calendar dt_niche_time_start = null, dt_niche_time_end = null;

		try {
			// We only want the HH:mm part of this time, dd/MM/yyyy is set to 01/01/1970
			final Date date = durationParamFormat.parse(niche_time_start);
			dt_niche_time_start = MyCalendar.getInstance();
			dt_niche_time_start.setTime(date);
		} catch (final Exception e) {
			dt_niche_time_start = null;
		}

		try {
			// We only want the HH:mm part of this time, dd/MM/yyyy is set to 01/01/1970
			final Date date = durationParamFormat.parse(niche_time_end);
			// If parsing fails, dt_niche_time_end stays null and there is no upper hour bound.
			dt_niche_time_end = MyCalendar.getInstance();
			dt_niche_time_end.setTime(date);
		} catch (final Exception e) {
			// No end of hour range specified
		}

		final Calendar cal_date_niche = MyCalendar.getInstance();

		if (bdd_rs >= 0 && bdd_rs < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bdd_rs).xmlDesignBDD;

			if (desn != null) {
				Date dt_StartEvent, dt_EndEvent;

				// Each row is visited once in storage order, and dt_requested_date only moves
				// forward to event ends. The result therefore depends on that order.
				for (int i = 0; i < desn.getSize(); i++) {
					final String readRoom = desn.getValue(i, "room_name");

					if (roomName.equals(readRoom)) {
						dt_StartEvent = desn.getDateValue(i, "start_time");
						dt_EndEvent   = desn.getDateValue(i, "end_time");

						if (dt_StartEvent != null && dt_EndEvent != null) {
							// A requested date inside an event (start <= requested < end) is never
							// usable. The search jumps to that event's end below.
							final boolean eventCoversRequestedDate = (dt_StartEvent.equals(dt_requested_date) || dt_StartEvent.before(dt_requested_date)) && dt_EndEvent.after(dt_requested_date);

							if (!eventCoversRequestedDate) {
								// Events ending before the requested date don't matter
								if (!dt_StartEvent.after(dt_requested_date)) {
									// Reaching here with a start not after the requested date
									// means the event already ended by then, so it is skipped
									// without moving the search.
									continue;
								}

								// Check if we have enough time to fit before the event
								if (TVUtils.getDateDiff(dt_requested_date, dt_StartEvent, 1) >= int_duration_in_minutes) {
									// Check if we are in the requested hour range
									cal_date_niche.setTime(dt_requested_date);
									// Only the hour of day is compared, so minutes are ignored. A
									// niche starting at 08:30 passes a range start of 08:45
									// because 8 >= 8.
									if (dt_niche_time_start == null || cal_date_niche.get(Calendar.HOUR_OF_DAY) >= dt_niche_time_start.get(Calendar.HOUR_OF_DAY)) {
										// The niche end is the requested date plus the duration,
										// compared by hour only. A 16:30 start with 90 minutes
										// ends at 18:00, which fails a range end of 17:00. An end
										// at 17:45 would pass.
										cal_date_niche.setTime(TVUtils.incrementDateMinutes(dt_requested_date, int_duration_in_minutes));
										if (dt_niche_time_end == null || cal_date_niche.get(Calendar.HOUR_OF_DAY) <= dt_niche_time_end.get(Calendar.HOUR_OF_DAY)) {
											// Good niche found
											return dateParamFormat.format(dt_requested_date);
										}
									}
								}
							}

							// Search again from the end of this event
							dt_requested_date = dt_EndEvent;
						}
					}
				}

				// No niche found between events, return the last requested date
				return dateParamFormat.format(dt_requested_date);
			}
		}

		// An empty string is returned only for an unparsable start or duration, an out-of-range
		// index or a missing database. When no gap fits between events, the date after the last
		// covering or later event is returned, even if it lies outside the hour range.
		return "";
	}

	/**
	 * Returns the date of the next room status change (booked -> free or vice-versa)
	 *
	 * @param bdd_rs XMLDesignBDD index
	 * @param roomName room name
	 * @param dateText Starting 'from' date
	 * @param pattern 'dateText' format
	 * @return Date matching the specified pattern
	 */
	public String getRBNextStatusChange(final int bdd_rs, final String roomName, final String dateText, final String pattern) {
		final SimpleDateFormat dateParamFormat2;
		Date startDate, currentStart = null, currentEnd = null;
		String eventRowID = null;
		TVScriptEngine.RoomBookingEventInfo eventInfo = null;

		try {
			// An invalid pattern returns an empty string. The format uses the default locale,
			// unlike the English-locale formats above.
			dateParamFormat2 = new SimpleDateFormat(pattern);
		} catch (final Exception e2) {
			return "";
		}

		if (bdd_rs >= 0 && bdd_rs < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bdd_rs).xmlDesignBDD;

			if (desn != null) {

				// Read start date from dateText
				try {
					startDate = dateParamFormat2.parse(dateText);
				} catch (final Exception e) {
					// An unparsable dateText falls back to the current date and time.
					startDate = new MyDate();
				}

				for (int i = 0; i < desn.getSize(); i++) {
					if (roomName.equals(desn.getValue(i, "room_name"))) {
						currentStart = desn.getDateValue(i, "start_time");
						currentEnd   = desn.getDateValue(i, "end_time");

						if (currentStart != null && currentEnd != null) {
							// Room status at date specified
							final Calendar calendar1 = Calendar.getInstance();
							calendar1.setTime(currentStart);
							final int startDayOfYear = calendar1.get(Calendar.DAY_OF_YEAR);
							calendar1.setTime(currentEnd);
							final int currentEndDayOfYear = calendar1.get(Calendar.DAY_OF_YEAR);

							// Both comparisons are strict. An event starting exactly at startDate
							// counts as neither booked nor later, and is skipped.
							if (currentStart.before(startDate) && currentEnd.after(startDate)) {
								// Room booked at startDate => status changes at event end
								eventRowID = desn.getValue(i, "idEvent");
								// The event start is replaced by its end, so eventInfo.start
								// formats as the moment the room becomes free.
								currentStart = currentEnd;
								break;
							}
							// A later event only qualifies when its start and end fall on the same
							// day of year. The first qualifying row in storage order is used, not
							// the earliest by time.
							if (currentStart.after(startDate) && startDayOfYear == currentEndDayOfYear) {
								// Room free at startDate => status changes at start of a later event within one day
								eventRowID = desn.getValue(i, "idEvent");
								break;
							}
						}
					}
				}

				if (eventRowID != null) {
					eventInfo = new TVScriptEngine.RoomBookingEventInfo(currentStart, currentEnd, eventRowID, "");
				}
			}
		}

		if (eventInfo != null) {
			return dateParamFormat2.format(eventInfo.start);
		}

		return "";
	}

	/*
	Finds previous room status change (booked -> free or vice-versa)
	*/
	public String getRBPreviousStatusChange(final int bdd_rs, final String roomName, final String dateText, final String pattern) {
		Date startDate, currentStart = null, currentEnd = null;
		final SimpleDateFormat dateParamFormat2;
		int startDayOfYear, currentEndDayOfYear;
		String eventRowID = null;
		TVScriptEngine.RoomBookingEventInfo eventInfo = null;

		try {
			dateParamFormat2 = new SimpleDateFormat(pattern);
		} catch (final Exception e2) {
			return "";
		}
		if (TVLog.logLevel >= 2) TVLog.i("ELDesign/getRBPreviousStatusChange", roomName + " in " + bdd_rs + " format " + pattern);

		if (bdd_rs >= 0 && bdd_rs < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bdd_rs).xmlDesignBDD;

			if (desn != null) {
				// Read start date from dateText
				try {
					startDate = dateParamFormat2.parse(dateText);
				} catch (final Exception e) {
					// An unparsable dateText falls back to the current date and time.
					startDate = new MyDate();
				}

				// Rows are scanned from last to first, mirroring getRBNextStatusChange.
				for (int i = desn.getSize() - 1; i >= 0; i--) {
					if (roomName.equals(desn.getValue(i, "room_name"))) {
						currentStart = desn.getDateValue(i, "start_time");
						currentEnd = desn.getDateValue(i, "end_time");
						if (currentStart != null && currentEnd != null) {
							// Room status at date specified
							final Calendar calendar1 = Calendar.getInstance();
							calendar1.setTime(currentStart);
							startDayOfYear = calendar1.get(Calendar.DAY_OF_YEAR);
							calendar1.setTime(currentEnd);
							currentEndDayOfYear = calendar1.get(Calendar.DAY_OF_YEAR);

							if (currentStart.before(startDate) && currentEnd.after(startDate)) {
								// Room booked at startDate => status changed at event start
								eventRowID = desn.getValue(i, "idEvent");
								// The end is replaced by the start, so eventInfo.end formats as
								// the moment the booking began.
								currentEnd = currentStart;
								break;
							}
							// An earlier event only qualifies when it ended before startDate and
							// its start and end fall on the same day of year.
							if (currentEnd.before(startDate) && startDayOfYear == currentEndDayOfYear) {
								// Room free at startDate => status changed at end of an earlier event within one day
								eventRowID = desn.getValue(i, "idEvent");
								break;
							}
						}
					}
				}

				if (eventRowID != null) {
					eventInfo = new TVScriptEngine.RoomBookingEventInfo(currentStart, currentEnd, eventRowID, "");
				}
			}
		}

		if (eventInfo != null) {
			return dateParamFormat2.format(eventInfo.end);
		}

		return "";
	}

	/*
	Get timezone UTC difference of specific room
	*/
	public int getRBTimeZoneDiff(final int bdd_rs) {
		if (bdd_rs >= 0 && bdd_rs < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bdd_rs).xmlDesignBDD;

			if (desn != null) {
				// Out-of-range indexes and missing databases yield 0, the same as a zero offset.
				return desn.timeZoneMinutesDiff;
			}
		}

		return 0;
	}

	/*
	Get timezone name of specific room
	*/
	public String getRBTimeZoneName(final int bdd_rs) {
		if (bdd_rs >= 0 && bdd_rs < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bdd_rs).xmlDesignBDD;

			if (desn != null) {
				// Null is returned for an out-of-range index or a missing database.
				return desn.timeZoneName;
			}
		}

		return null;
	}

	/*
	Returns TRUE if the given room is free between date1 and date2
	*/
	public boolean isRBRoomFree(final int bdd_rs, final String roomName, final String dt_beginTime, final String dt_endTime) {
		if (bdd_rs >= 0 && bdd_rs < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bdd_rs).xmlDesignBDD;

			if (desn != null) {
				final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
				Date date1 = null, date2 = null;

				// Times are adapted to the time zone of the database before parsing
				try {
					// Both times are shifted to the database's time zone before parsing with
					// dd/MM/yyyy HH:mm.
					date1 = format.parse(TVUtils.adaptBookingDateToTimeZone(dt_beginTime, desn.timeZoneMinutesDiff, desn.timeZoneName));
					date2 = format.parse(TVUtils.adaptBookingDateToTimeZone(dt_endTime, desn.timeZoneMinutesDiff, desn.timeZoneName));
				} catch (final Exception e) {
					TVLog.w("ELDesign/isRBRoomFree", "Error: " + e.toString());
					date1 = null;
					date2 = null;
				}

				if (date1 != null && date2 != null) {
					return isRBRoomFree(desn, roomName, date1, date2);
				} else {
					TVLog.w("ELDesign/isRBRoomFree", "Error parsing date");
				}
			} else {
				TVLog.w("ELDesign/isRBRoomFree", "BDD is null");
			}
		} else {
			TVLog.w("ELDesign/isRBRoomFree", "Event RS out of range");
		}
		TVLog.w("ELDesign/isRBRoomFree", "isRBroomFree: Error in function, room not free");
		// Every error path reports the room as not free, so callers cannot tell a failure from a
		// booking.
		return false;
	}

	// Extra functions

	public String getMainPageScript() {
		// The main page is the first page, and its script is held in BBParamD.
		if (xmlDesign != null && !xmlDesign.pages.isEmpty())
			return xmlDesign.pages.get(0).BBParamD;
		else
			return null;
	}

	public boolean doesMainPageScriptContain(final String s) {
		final String script = getMainPageScript();
		return script != null && script.contains(s);
	}

	public String executeMainPageScript(final String s) {
		final String script = getMainPageScript();
		// When there is no script, a fixed marker string is returned instead of null.
		return script != null ? callbackScriptEngine.executeImmediate(script, s) : "NO SCRIPT FOUND";
	}

	public void setPreview(final int previewIndex, final String previewGUID) {
		this.previewIndex = previewIndex;
		this.previewGUID = previewGUID;
	}

	public void setInjectedDatabaseRoot(final String s) {
		// A null value is ignored and keeps any previously injected root.
		if (s != null) {
			if (TVLog.logLevel >= 2) TVLog.i("ELDesign", "Injection: injecting " + s + " in design " + fileName);
			injectedDatabaseRoot = s;
		}
	}

    private class PageInfo {
        private final ArrayList<VarInfo> variables = new ArrayList<VarInfo>();
        private final int numPage;
        private final long timeOut;

        public PageInfo(int numPage, long timeOut) {
            this.numPage = numPage;
            this.timeOut = timeOut;
        }

        public int getNumPage() {
            return numPage;
        }

        public int getNumVars() {
            return variables.size();
        }

        public void addVar(VarInfo var) {
            variables.add(var);
        }

        public VarInfo getVar(int i) {
            // Out-of-range indices return null instead of throwing.
            if (i >= 0 && i < variables.size()) {
                return variables.get(i);
            }
            return null;
        }

        public long getTimeOut() {
            return timeOut;
        }

        // Set all user variables contained in the page
        public void setAllVars() {
            for (int i = 0; i < variables.size(); i++) {
                VarInfo var = variables.get(i);
                // numVar goes up to 50 (flagAnswer), so userVariables needs at least 51 entries or
                // this throws ArrayIndexOutOfBoundsException.
                TVPrefs.userVariables[var.numVar] = var.content;
            }
        }

    }

    private static class VarInfo {
        int numVar;
        String content;

        public VarInfo(int numVar, String content) {
            this.numVar = numVar;
            this.content = content;
        }
    }

    public void setPageManager(String fileName) {
        pageManagerFile = fileName;
        TVXMLReader tviParams = null;
        // A failing reader is swallowed here. tviParams stays null and the warning below is logged
        // instead.
        try {
            String fullName = localRoot + pageManagerFile;
            tviParams = new TVXMLReader(fullName, true);
        } catch (Exception exc) {

        }
        if (tviParams != null) {
            String tagx = tviParams.getRootElementName();
            if (TVLog.logLevel >= 2) TVLog.i("ELDesign:setPageManager", "Root type: " + tagx);
            // Any other root, type or var1 leaves masterPageManager unchanged and logs nothing at
            // warning level.
            if (tagx.equals("TVTAwesomiumParams") &&
                    tviParams.getString("type", 0, null, null).equals("0") &&
                    tviParams.getString("var1", 0, null, null).equals("3") &&
                    tviParams.setRootElement("survey")) {


                if (pollRestartDelay == 0) {
                    // If unspecified, restart the poll after 3 minutes
                    pollRestartDelay = 180 * 1000;
                }
                String keyString;
                // thanks and guid come from the survey element before a unit is selected. The same
                // guid goes onto every page.
                keyString = "thanks";
                String thanks = tviParams.getString(keyString, 0, null, null);
                keyString = "guid";
                String guid = tviParams.getString(keyString, 0, null, null);

                // The unit name must be set before countUnits and selectUnit, which work on units
                // of that name.
                tviParams.setUnitName("TVIssue");
                int cntUnits = tviParams.countUnits();
                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign:setPageManager",
                            "MaxAnswers: 10" +
                                    " - Thanks: " + thanks + " Guid: " + guid +
                                    " Records: " + cntUnits);
                }

                // Process details
                if (cntUnits > 0) {
                    PageManager pageManager = new PageManager();
                    // Possible answers of the current record
                    String[] possibleAnswers = new String[10];

                    int idx;
                    for (int i = 0; i < cntUnits; i++) {
                        tviParams.selectUnit(i);
                        try {
                            if (TVLog.logLevel >= 2)
                                TVLog.i("ELDesign:setPageManager", "Processing record " + i + " maxAnswers 10");

                            int snumber, type;
                            keyString = "type";
                            // A missing or non-numeric type or snumber throws here. The catch
                            // below logs it and skips only this record.
                            type = Integer.parseInt(tviParams.getString(keyString));
                            // Non-zero types count their answers instead of reading snumber.
                            // Answers after the first empty one are not counted, even if later
                            // slots are filled.
                            if (type != 0) {
                                // Count the answers until the first empty one
                                snumber = 0;
                                idx = 0;
                                while (idx < 10) {
                                    possibleAnswers[idx] = tviParams.getString("answer" + (idx + 1));
                                    if (possibleAnswers[idx].isEmpty()) break;
                                    snumber++;
                                    idx++;
                                }
                            } else {
                                keyString = "snumber";
                                snumber = Integer.parseInt(tviParams.getString(keyString));
                            }

                            if (TVLog.logLevel >= 2)
                                TVLog.i("ELDesign:setPageManager", "Rec " + i + " sNumber " + snumber);

                            // Check if this record is valid for the configuration
                            if (snumber >= 2 &&
                                    ((type == 1 && snumber <= 10) ||
                                            (type == 0 && snumber <= 5))) {


                                // Calculate on which page we are
                                // Type = 0 --> Poll with 2..5 values
                                // Type = 1 --> Poll with 2..10 values

                                int pNum = (snumber - 2 <= 5 ? 4 * type + snumber - 2 : snumber + 3);

                                // The page number is derived from type and answer count. Type 0
                                // gives 0..3 for 2..5 answers. Type 1 gives 4..9 for 2..7 answers
                                // (4 + snumber - 2), and snumber + 3 for more (8 answers gives 11,
                                // 10 gives 13).
                                if (TVLog.logLevel >= 2)
                                    TVLog.i("ELDesign:setPageManager", "Rec " + i + " type " + type + " pNum " + pNum);


                                // Create list of all the variables used to customize the page
                                PageInfo pinfo;
                                // Only the first record's page has a zero timeout. Every later
                                // poll page times out after pollRestartDelay.
                                if (i == 0) {
                                    pinfo = new PageInfo(pNum, 0);
                                } else {
                                    pinfo = new PageInfo(pNum, pollRestartDelay);
                                }

                                // name
                                keyString = "name";
                                String name = tviParams.getString(keyString);
                                pinfo.addVar(new VarInfo(10, name));

                                //guid (specific poll)
                                pinfo.addVar(new VarInfo(11, guid));

                                // id
                                keyString = "id";
                                String id = tviParams.getString(keyString);
                                pinfo.addVar(new VarInfo(12, id));

                                // Answer to the poll
                                keyString = "flagAnswer";
                                String flagAnswer = tviParams.getString(keyString);
                                pinfo.addVar(new VarInfo(50, flagAnswer));

                                // Possible answer variables
                                for (idx = 0; idx < snumber; idx++) {
                                    keyString = "answer" + (idx + 1);
                                    String answer = tviParams.getString(keyString);
                                    // Answers fill var[13]..var[22], one per counted answer, so a
                                    // page never sets more answer variables than snumber.
                                    pinfo.addVar(new VarInfo(13 + idx, answer));
                                }

                                // Add page
                                pageManager.addPage(pinfo);

                            }
                        } catch (Exception e) {
                            TVLog.w("ELDesign:setPageManager", e.toString());
                        }

                    }
                    // Add waiting page for all other poll rounds
                    PageInfo pinfo = new PageInfo(14, pollRestartDelay);
                    pageManager.addPage(pinfo);

                    // Add thank you page
                    pinfo = new PageInfo(8, -1);
                    pinfo.addVar(new VarInfo(13, thanks));
                    pageManager.addPage(pinfo);

                    if (TVLog.logLevel >= 2)
                        TVLog.i("ELDesign:setPageManager", "PageManager: maxid=10" +
                                " pages: " + pageManager.getNumPages());
                    // Log the resulting pages
                    for (int i = 0; i < pageManager.getNumPages(); i++) {
                        PageInfo pinfo2 = pageManager.getPage(i);
                        if (TVLog.logLevel >= 2)
                            TVLog.i("ELDesign:setPageManager", "Page " + i + " number " + pinfo2.getNumPage());
                        for (int j = 0; j < pinfo2.getNumVars(); j++) {
                            VarInfo vinfo = pinfo2.getVar(j);
                            if (TVLog.logLevel >= 2)
                                TVLog.i("ELDesign:setPageManager", "Variable " + j + " -> " + vinfo.numVar + " : " + vinfo.content);
                        }
                    }

                    // Store pageManager as masterPageManager if it has content
                    if (pageManager.getNumPages() > 0) {
                        masterPageManager = pageManager;
                        scriptEngine.setInteractiveMode(1);
                    }

                } else {
                    // No records: single page with the poll guid
                    PageInfo pinfo = new PageInfo(0, 0);
                    pinfo.addVar(new VarInfo(11, guid));
                    PageManager pageManager = new PageManager();
                    pageManager.addPage(pinfo);
                    masterPageManager = pageManager;
                    scriptEngine.setInteractiveMode(1);
                }
            }
        } else {
            TVLog.w("ELDesign:setPageManager", "Couldn't open XML file " + pageManagerFile);
        }
    }

    /**
     * The delay is copied into each page when setPageManager builds them, so set it before that
     * call. Zero there is replaced by the 3 minute default.
     */
    public void setPollRestartDelay(long delay) {
        pollRestartDelay = delay;
    }

    public long getPollRestartDelay() {
        return pollRestartDelay;
    }

    /**
     * Names are compared exactly, with equals, against every entry.
     */
    private boolean isBDDIgnored(String name) {
        for (int i = 0; i < ignoredBBDs.length; i++) {
            if (ignoredBBDs[i].equals(name)) return true;
        }
        return false;
    }

    @Override
    public boolean init(TVPlayList parentList) {
        // init returns true on every path, including when super.init or loadDesign fails.
        if (super.init(parentList)) {

            //Check for multiple calls to init
            if (calledInit++ > 0) {
                // Only the first call that passes super.init loads the design. Later calls return
                // at once, and the counter keeps growing.
                if (TVLog.logLevel >= 2) TVLog.i("ELDesign/init", "Calling init again, ignoring for " + name);
                return true;
            }

            //Load XML
            if (loadDesign(localRoot + fileName)) {
                if (TVLog.logLevel >= 2)
                    TVLog.i("ELDesign/init", "Design " + fileName + " loaded, res. " + xmlDesign.params.resx + ", " + xmlDesign.params.resy);

                //bidouille pour masteriser le design
                xmlDesign.isMaster = true;
                xmlDesign.pageManager = masterPageManager;

                //Set up BDD
                xmlDesign.bdd = new XMLDesignBDD();
                int i, j;

                //Get fileCache
                if (TVLog.logLevel >= 2)
                    TVLog.i("ELDesign/init", "DBID: " + playListID + " for " + getName());
                // A unified cache is shared by all designs. Otherwise each design gets
                // cache/<design file>/ plus "<playListID>_M/" when an ID exists. For example
                // "a\b.xml" with ID 7 gives cache/a/b.xml/7_M/.
                if (TVPrefs.unifiedCache)
                    xmlDesign.bdd.fileCache = TVPrefs.mainActivity.baseListManager.getCache(); //Get unified local cache
                else
                    xmlDesign.bdd.fileCache = new TVCache(TVPrefs.localRoot + "cache/" + xmlDesign.fileName.replace("\\", "/") + (playListID != null ? "/" + playListID + "_M" : "") + "/", 0L, -1L);


                //Get some info from the first master page
                if (xmlDesign.pages.size() > 0) {

                    //Get first page
                    XMLDesignPage p = xmlDesign.pages.get(0);

                    //Get BBParamD
                    if (p.BBParamD == null && !p.BBParam.isEmpty()) {
                        // A script already decoded is reused. A decode failure leaves null, so no
                        // design script runs.
                        try {
                            p.BBParamD = new String(Base64.decode(p.BBParam), StandardCharsets.UTF_8);
                        } catch (Exception e) {
                            TVLog.e("ELDesign/init", "Can't decode Base64 BBParam");
                            p.BBParamD = null;
                        }
                    }

                    //BDD to ignore
                    ignoredBBDs = getScriptParameter(p.BBParamD, "IGNORE_RECORDSETS").split(",");

                    if (p.BBParamD != null) {
                        if (TVLog.logLevel >= 2) TVLog.i("ELDesign/init", "Calling onDesignInit");
                        // onDesignInit runs on the calling thread and before any page onInit.
                        scriptEngine.executeImmediate(p.BBParamD, "onDesignInit");
                    }
                }


                //Load fonts
                if (TVLog.logLevel >= 2)
                    TVLog.i("ELDesign/init", "Loading font files for design " + fileName);
                TVUtils.setInfoService("Loading font files for design " + fileName);
                // Font strings are concatenated as they are. The result is a ";" list of name and
                // file pairs, for example "Arial;arial.ttf;Foo;NOTFOUND".
                String fonts = xmlDesign.params.polices + getMasterDBFonts();
                if (TVPrefs.ignoreDesignFonts || fonts.isEmpty()) { //Ignore design fonts
                    if (TVLog.logLevel >= 2)
                        TVLog.i("ELDesign/init", "No fonts in design " + name);
                } else {
                    // The loops stop at length - 1, so an unpaired trailing element is ignored.
                    String[] files = fonts.split(";");
                    String rootURL = null;
                    int kept = 0;
                    for (i = 0; i < files.length - 1; i += 2) {
                        // An empty name marks the pair as dropped for the copy loop below.
                        if (files[i + 1].contains("NOTFOUND")) {
                            files[i] = "";
                            continue;
                        }
                        String path = TVPrefs.localRoot + "fonts/" + files[i + 1];
                        if (!new File(path).exists()) {    //The file does not exist, download it from the server
                            // The base URL is looked up only when a font file is missing. It is
                            // tried again for the next missing font if it could not be found.
                            if (rootURL == null) try {
                                rootURL = TVUtils.getURLBase(TVPrefs.tvServer);
                            } catch (Exception e) {
                                TVLog.w("ELDesign/init", "Unable to get base of url " + TVPrefs.tvServer);
                            }
                            if (rootURL != null) {
                                // A non-zero result means the download failed, so the font is
                                // dropped.
                                if (TVUtils.downloadFile(TVPrefs.localRoot + "fonts/" + files[i + 1], rootURL + "medias/fonts/" + files[i + 1], null, false) != 0) {
                                    TVLog.w("ELDesign/init", "Font " + files[i] + " has no file");
                                    files[i] = "";
                                } else
                                    kept += 2;
                            } else
                                files[i] = "";
                        } else
                            kept += 2;
                    }
                    //Get rid of empty font names and return all the fonts that could be loaded
                    xmlDesign.params.fonts = new String[kept];
                    // kept counts array slots, two per font, so fonts alternates name and file. It
                    // is reset here to serve as the write index.
                    kept = 0;
                    for (i = 0; i < files.length - 1; i += 2) {
                        if (!files[i].isEmpty()) {
                            if (TVLog.logLevel >= 2)
                                TVLog.i("ELDesign/init", "Font " + files[i] + " file " + files[i + 1]);
                            xmlDesign.params.fonts[kept++] = files[i];
                            xmlDesign.params.fonts[kept++] = files[i + 1];
                        }
                    }
                }

                //Decode page and object scripts
                if (TVLog.logLevel >= 2)
                    TVLog.i("ELDesign/init", "Decoding page scripts for design " + fileName);
                // Page 0 is visited again, but its script was decoded above and is not decoded
                // twice.
                for (i = 0; i < xmlDesign.pages.size(); i++) {
                    if (TVLog.logLevel >= 2) TVLog.i("ELDesign/init", "Page " + i + ":");
                    final XMLDesignPage page = xmlDesign.pages.get(i);
                    if (page.BBParamD == null && !page.BBParam.isEmpty()) {
                        try {
                            page.BBParamD = new String(Base64.decode(page.BBParam), StandardCharsets.UTF_8);
                        } catch (Exception e) {
                            TVLog.e("ELDesign/init", "Can't decode Base64 BBParam");
                            page.BBParamD = null;
                        }
                    }

                    if (page.BBParamD != null) {
                        if (TVLog.logLevel >= 2) TVLog.i("ELDesign/init", "onInit for page " + i);
                        // onInit runs on the UI thread while this thread waits. This keeps page
                        // scripts in page order and finished before the objects of that page are
                        // processed.
                        new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                            @Override
                            public void onRunOnUIThread() {
                                scriptEngine.execute(page.BBParamD, "onInit");
                            }
                        }).startOnUiAndWait();
                    }

                    String disp;

                    for (j = 0; j < page.objets.size(); j++) {
                        XMLDesignObject o = page.objets.get(j);
                        if (o.objg.BBParamD == null && !o.objg.BBParam.isEmpty()) {
                            try {
                                o.objg.BBParamD = new String(Base64.decode(o.objg.BBParam), StandardCharsets.UTF_8);
                            } catch (Exception e) {
                                TVLog.e("ELDesign/init", "Can't decode Base64 BBParam");
                                o.objg.BBParamD = null;
                            }
                        }
                        try {
                            // A missing or non-numeric ID gives -1.
                            o.objg.id = Integer.parseInt(o.objg.getParameter("ID"));
                        } //Get Design object ID from parameters
                        catch (Exception e) {
                            o.objg.id = -1;
                        }

                        o.objg.name = o.objg.getParameter("NAME");
                        // An object is visible unless VISIBLE is exactly "false"; the test is
                        // case-sensitive.
                        o.objg.visible = !o.objg.getParameter("VISIBLE").equals("false");

                        // "&" is treated as no active key.
                        if (o.objg.BBActiveKey.equals("&")) o.objg.BBActiveKey = "";

                        if (o.objg.effetAppName.equals("rolling") || o.objg.effetAppName.startsWith("scrolling")) {
                            // For rolling and scrolling effects, effetAppSpeed packs two values:
                            // the bits above the low four give a speed parameter divided by 100,
                            // and the low four bits give the speed. For example 499 gives 499>>4 =
                            // 31, so 0.31, and 499&15 = 3.
                            o.objg.effetAppSpeedParam = ((o.objg.effetAppSpeed >> 4) / 100f);
                            o.objg.effetAppSpeed = o.objg.effetAppSpeed & 15;
                        }


                        disp = "Object " + j + " id " + o.objg.id + "(" + o.objg.uniqueID + "): layer " + o.objg.layer + " - ";
                        // Object types: 1 background, 2 image, 3 anim, 4 video, 5 sound, 6 text.
                        switch (o.typeObjet) {
                            case 1: //Background
                                disp += "Background => ";
                                // A background becomes a full-screen image on layer 0 and then
                                // falls through to the image case as type 2.
                                XMLDesignBackground b = (XMLDesignBackground) o.objg;
                                int oldID = b.uniqueID;
                                XMLDesignImage oi = null;
                                oi = new XMLDesignImage();
                                ClassFieldsTools.copy(b, oi);
                                o.objg = oi;
                                o.typeObjet = 2;
                                // The saved uniqueID is set again so the image keeps the
                                // background's identity for the master DB lookup in the image
                                // case.
                                o.objg.uniqueID = oldID;
                                o.objg.dx = 0;
                                o.objg.dy = 0;
                                o.objg.tx = xmlDesign.params.resx;
                                o.objg.ty = xmlDesign.params.resy;
                                o.objg.layer = 0;
                                //Fall through to image processing

                            case 2: //Image
                                disp += "Image ";
                                XMLDesignImage imo = (XMLDesignImage) o.objg;
                                //Get object params from masterDB
                                ELMasterDB.ObjectParams params = masterDB.getObjectParams(imo.uniqueID);
                                if (params != null) {
                                    ELMasterDB.Field precedent = params.getField("mediaUrl");
                                    if (precedent != null) {
                                        // When mediaUrl holds exactly this encoded value, the
                                        // object shows a directory named by var5 under videos, and
                                        // its file list is fetched from the server instead of
                                        // using a single image name.
                                        if ("YXNzZXRzL2ltYWdlcy9idF9iaWJsaW90aGVxdWUuc3Zn".equals(precedent.content)) {
                                            String dir = params.getString("var5");
                                            String rawDirectory = "TVTCloud:/medias/videos/" + dir;
                                            dir = "videos/" + dir;
                                            // If "/medias/" appears in the path, only the part
                                            // after it is kept. For example "videos/a/medias/b"
                                            // becomes "b". The "videos/" prefix means a match can
                                            // never be at index 0.
                                            int si = dir.toLowerCase().indexOf("/medias/");
                                            if (si > 0) dir = dir.substring(si + 8);
                                            TVToolsResponse r = null;
                                            // The request is tried at most five times, with a 100
                                            // ms sleep after each empty answer, including the last
                                            // one.
                                            for (int rep = 0; rep < 5; rep++) {
                                                if (TVLog.logLevel >= 2)
                                                    TVLog.i("ELDesign/init", "Requesting " + dir + " from server");
                                                r = TVPrefs.mainActivity.sendServiceCommand("genericMethod", "32", "1", "0", dir.replaceAll("/", "\\\\"), "");
                                                if (r == null || r.result == null) {
                                                    TVUtils.threadSleep(100);
                                                } else break;
                                            }
                                            if (r != null && r.result != null) {
                                                TVXMLReader reader = TVXMLReader.Builder(r.result);
                                                if (reader != null) {
                                                    reader.setRootElement("files");
                                                    reader.setUnitName("string");
                                                    int num = reader.countUnits();
                                                    if (num > 0) {
                                                        if (TVLog.logLevel >= 2)
                                                            TVLog.i("ELDesign/init", "Directory with " + reader.countUnits() + " entries");
                                                        // Each server entry maps to its cache file name
                                                        // relative to localRoot. Entries not in the cache
                                                        // become empty strings, so indexes stay aligned with
                                                        // the server listing.
                                                        imo.multipleFiles = new String[num];
                                                        String rfName = TVStringParser.staticParseString("TVTCloud:medias/" + dir + "/", parserParams);
                                                        for (int ne = 0; ne < num; ne++) {
                                                            reader.selectUnit(ne);
                                                            String fName = reader.getString(null, null);
                                                            String cacheName = xmlDesign.bdd.fileCache.getLocalFileName(rfName + fName, false);
                                                            imo.multipleFiles[ne] = cacheName != null ? TVUtils.removeLocalRoot(cacheName, localRoot) : "";
                                                        }
                                                    } else TVLog.w("ELDesign/init", "Empty directory content");
                                                } else TVLog.w("ELDesign/init", "Invalid directory content");
                                            }
                                            disp += "Directory: " + rawDirectory;
                                            // This break leaves the switch, so directory images
                                            // skip the name transformation, the localized lookup
                                            // and the weather playlist handling below.
                                            break; //Skip rest of image processing
                                        } else try {
                                            String tp = new String(Base64.decode(precedent.content), StandardCharsets.UTF_8);
                                            tp = TVStringParser.staticParseString(tp, parserParams);
                                            if (TVLog.logLevel >= 2)
                                                TVLog.i("ELDesign/init", "mediaUrl: " + tp);
                                            imo.nomImage = tp;
                                        } catch (Exception e) {
                                            TVLog.w("ELDesign/init", "Error decoding mediaURL");
                                        }
                                    }

                                }
                                // Bit 0x10 of rotMode marks new-style names; only old-style names
                                // are transformed.
                                if ((imo.rotMode & 0x10) == 0x00) {
                                    //Old style filenames
                                    imo.nomImage = TVUtils.transformFileName(imo.nomImage, parserParams);
                                }
                                // A comma-separated name is a list of images, unless the directory
                                // case already filled multipleFiles.
                                if (imo.multipleFiles == null && imo.nomImage.contains(",")) { //Check for multiple images
                                    disp += " Multiple";
                                    imo.multipleFiles = imo.nomImage.split(",");
                                    for (int mf = 0; mf < imo.multipleFiles.length; mf++)
                                        imo.multipleFiles[mf] = TVUtils.fixAndroidFilename(imo.multipleFiles[mf]);
                                } else { //Single image
                                    imo.nomImage = TVUtils.fixAndroidFilename(imo.nomImage);
                                }
                                // A localized image is used only if its file exists under
                                // localRoot. The weather playlist check is then skipped.
                                if (imo.langFName != null) { //Check for localized image
                                    String langFName = TVUtils.fixAndroidFilename(imo.langFName);
                                    File f = new File(localRoot + langFName);
                                    if (f.exists()) {
                                        imo.nomImage = langFName;
                                        disp += imo.nomImage;
                                        break; //Skip rest of image processing
                                    }
                                }
                                if (imo.nomImage.toLowerCase().startsWith("playlist:meteo_")) { //Check for 'basePlayList', special weather playlists
                                    disp += "(PLW) ";
                                    // Dropping the 9 characters of "playlist:" leaves the list
                                    // name, for example "meteo_paysage". A list is created only
                                    // when none of that name exists yet.
                                    String pln = imo.nomImage.substring(9);
                                    disp += pln + " ";
                                    if (TVPrefs.mainActivity.baseListManager.getList(pln) == null) {
                                        disp += "(NEW) ";
                                        ELMasterDB mdb, pdb = TVPrefs.mainActivity.baseListManager.getMDBFromID(masterDB.dbID);
                                        String rm = null;
                                        if (pdb != null) {
                                            // The zone is the segment of the parent MDB name from
                                            // "/GD/" up to the next slash. For example
                                            // ".../GD/z1/x" gives "/GD/z1", and the weather MDB
                                            // path becomes root +
                                            // "Medias/misc/databases/GD/z1/_meteo/Portrait/masterDB.xml".
                                            int zonestart = pdb.name.indexOf("/GD/");
                                            if (zonestart >= 0) {
                                                int zoneend = pdb.name.indexOf("/", zonestart + 4);
                                                if (zoneend > zonestart) {
                                                    // "_paysage" anywhere in the image name selects
                                                    // Paysage; otherwise Portrait is used.
                                                    rm = TVUtils.getServerRoot() + "Medias/misc/databases" + pdb.name.substring(zonestart, zoneend) + "/_meteo/" + (imo.nomImage.toLowerCase().contains("_paysage") ? "Paysage" : "Portrait") + "/masterDB.xml";
                                                    disp += rm + " ";
                                                }
                                            }
                                        } else {
                                            TVLog.w("ELDesign/init", "Parent MDB not found !");
                                        }
                                        if (rm != null) {
                                            //Create baseList
                                            TVPlayList bl = new TVPlayList(pln, null, true);
                                            //Create MDB
                                            mdb = new ELMasterDB(localRoot, rm, true);
                                            //Add MDB to baseList
                                            bl.elementList.add(mdb);
                                            //Add baseList to collection
                                            TVPrefs.mainActivity.baseListManager.addPlayList(bl);
                                            //Download baseList
                                            if (TVPrefs.mainActivity.baseListManager.downloadList(bl, localRoot, TVPrefs.remoteRoot, false) != 0 || !TVUtils.moveTempToFinal(localRoot)) { //Failed to load list
                                                // If the download or the move from temp fails, the
                                                // list is removed again and finalName stays unset.
                                                TVPrefs.mainActivity.baseListManager.removeList(bl);
                                                TVLog.w("ELDesign/init", "Error downloading list");
                                                mdb = null; //No baseList
                                            } else {
                                                TVPrefs.mainActivity.baseListManager.validateListContent(bl);
                                                imo.finalName = "playlist:" + pln;
                                            }
                                            if (mdb != null)
                                                mdb.checkForChanges(false, false);
                                        } else TVLog.w("ELDesign/init", "Impossible to recover MDB Name");
                                    }
                                } else disp += imo.nomImage;
                                break;

                            case 3: //Anim
                                disp += "Anim ";
                                XMLDesignAnim mov = (XMLDesignAnim) o.objg;
                                // Flash anims (transparent 2) fall back to slideshow mode 0.
                                if (mov.transparent == 2) {
                                    //Flash file. Changes it to a simple slideshow
                                    if (TVLog.logLevel >= 2)
                                        TVLog.i("ELDesign/init", "Anim is flash, replacing with slideshow");
                                    mov.transparent = 0;
                                }
                                if (mov.transparent == 0) { //Handled as a slideshow
                                    disp += "Slideshow ";
                                    // Anim names are "name¤params". The length check always
                                    // passes, so animParams may be an empty string.
                                    int t = mov.nomAnim.indexOf("\u00A4");
                                    if (t >= 0) {
                                        if (t < mov.nomAnim.length())
                                            mov.animParams = mov.nomAnim.substring(t + 1);
                                        mov.nomAnim = mov.nomAnim.substring(0, t);

                                    }
                                    mov.nomAnim = TVUtils.fixAndroidFilename(TVUtils.fixFilenameComma(mov.nomAnim, parserParams));
                                    disp += mov.nomAnim;
                                } else {
                                    int t = mov.nomAnim.indexOf("\u00A4");
                                    if (t >= 0) {
                                        if (t < mov.nomAnim.length())
                                            mov.animParams = mov.nomAnim.substring(t + 1);
                                        mov.nomAnim = mov.nomAnim.substring(0, t);
                                    }
                                    mov.nomAnim = TVUtils.fixAndroidFilename(TVUtils.fixFilenameComma(mov.nomAnim, parserParams));
                                    mov.animFileInfo = TVUtils.getAnimFileInfo(localRoot + mov.nomAnim);

                                    if (TVLog.logLevel >= 2)
                                        TVLog.i("ELDesign/init", "AnimFileInfo: " + (mov.animFileInfo != null ? mov.animFileInfo.toString() : "NULL"));
                                    disp += mov.nomAnim;
                                }

                                break;

                            case 4: //Video
                                disp += "Video ";
                                XMLDesignVideo v = (XMLDesignVideo) o.objg;
                                // Video names are "params¤name", split at the last ¤, and only
                                // when at least two characters follow it. For example "p¤ab" is
                                // split, but "p¤a" keeps its whole text as the name.
                                int t = v.nomVideo.lastIndexOf("¤");
                                if (t >= 0 && t < v.nomVideo.length() - 2) {
                                    v.params = v.nomVideo.substring(0, t);
                                    v.nomVideo = v.nomVideo.substring(t + 1);
                                }
                                v.nomVideo = TVUtils.fixAndroidFilename(v.nomVideo);
                                disp += v.nomVideo + " - " + v.params;
                                break;

                            case 6: //Text
                                disp += "Text: ";
                                XMLDesignText txt = (XMLDesignText) o.objg;
                                // Text is selectable when empty unless the parameter is exactly
                                // "false".
                                txt.selectable_when_empty = !txt.getParameter("SELECTABLE_WHEN_EMPTY").equals("false");

                                if (!txt.selectable_when_empty) disp += "(NS) ";

                                // A text with an inline image becomes a type 2 image. The image
                                // name steps of the image case are not applied to it.
                                if (!txt.image.isEmpty()) { //Inline image
                                    XMLDesignImage image = new XMLDesignImage();
                                    ClassFieldsTools.copy(txt, image);
                                    o.typeObjet = 2;
                                    o.objg = image;
                                    disp += " Inline Image";
                                } else {
                                    try {
                                        // A decoded text already present is kept. Decode errors
                                        // are ignored and leave cleanText unchanged.
                                        if (txt.decodedText == null)
                                            txt.decodedText = new String(Base64.decode(txt.CTXT), StandardCharsets.UTF_8);
                                        txt.cleanText = TVString.removeTagsFromCTXT(txt.decodedText);
                                        disp += txt.cleanText;
                                    } catch (Exception e) {
                                    }
                                    // Bit 0 of BBSetColor makes the text ignore color spans.
                                    if ((txt.BBSetColor & 0x01) != 0) txt.ignoreColorSpans = true;

                                    if (txt.cont_h > 0) { //This is a container
                                        disp += " (container)";
                                        txt.cont_definitionFile = TVUtils.fixAndroidFilename(txt.cont_definitionFile);
                                    }
                                }

                                break;

                            case 5: //Sound
                                disp += "Audio ";
                                XMLDesignSon snd = (XMLDesignSon) o.objg;
                                // The sequence is parsed only when there are no entries yet.
                                // Entries are "path-duration" separated by commas, and entries
                                // without '-' are skipped. A duration with no digits throws, which
                                // stops parsing and keeps the earlier entries.
                                if (snd.entries.size() == 0) {
                                    Scanner sc = new Scanner(snd.Sequence);
                                    sc.useDelimiter(",");
                                    try {
                                        while (sc.hasNext()) {
                                            SoundEntry s = null;
                                            String entry = sc.next();
                                            entry = TVUtils.fixServerLocalFilename(entry);
                                            int p = entry.lastIndexOf("-");
                                            if (p < 0)
                                                continue;

                                            s = new SoundEntry();
                                            s.filePath = entry.substring(0, p);
                                            String duration = entry.substring(p + 1).replaceAll("[^\\d]", "");
                                            s.duration = Long.parseLong(duration);
                                            snd.entries.add(s);
                                        }
                                    } catch (Throwable e) {

                                    }
                                }
                                for (int si = 0; si < snd.entries.size(); si++) {
                                    SoundEntry s = snd.entries.get(si);
                                    // The file name fix is applied to every entry, including
                                    // entries that were already present.
                                    s.filePath = TVUtils.fixAndroidFilename(s.filePath);
                                    if (TVLog.logLevel >= 2)
                                        TVLog.i("ELDesign/init", "Sound entry: " + s.filePath + " duration " + s.duration);
                                }
                                break;

                            default:
                                disp += "Unknown";
                                break;
                        }
                        if (TVLog.logLevel >= 2) TVLog.i("ELDesign/init", disp);
                    }
                }

                // For a video DB, all pages are replaced by one page per record of the first
                // recordset. Each page holds one full-screen text container. The do-while is
                // entered only when getSize() > 0.
                if (isVideoDB && xmlDesign.xmlBDD.size() > 0) {
                    //Force 1 page per record
                    XMLDesignBDD db = xmlDesign.xmlBDD.get(0).xmlDesignBDD;
                    db.unpack();
                    if (db.update(0)) {
                        if (db.getSize() > 0) {
                            int pn = 0;
                            xmlDesign.pages.clear();
                            XMLDesignPage p = null;
                            do {
                                p = new XMLDesignPage();
                                XMLDesignObject o = new XMLDesignObject();
                                XMLDesignText txt = new XMLDesignText();
                                // cont_h > 0 makes each object a container for the loop below,
                                // which then builds cont_h - 1 = 1 page.
                                txt.cont_h = 2;
                                txt.tx = xmlDesign.params.resx;
                                txt.ty = xmlDesign.params.resy;
                                o.objg = txt;
                                p.objets.add(o);
                                xmlDesign.pages.add(p);
                            } while (++pn < db.getSize());

                        }
                    }
                }

                if (TVLog.logLevel >= 2)
                    TVLog.i("ELDesign/init", "Parsing containers");
                //Parse all containers
                for (i = 0; i < xmlDesign.pages.size(); i++) {
                    XMLDesignPage p = xmlDesign.pages.get(i);

                    for (j = 0; j < p.objets.size(); j++) {
                        XMLDesignObject o = p.objets.get(j);
                        if (o.typeObjet == 6) {
                            XMLDesignText txt = (XMLDesignText) o.objg;
                            if (txt.cont_h > 0) { //This is a container
                                TVLog.i("ELDesign/init", "Found container in " + txt.uniqueID);
                                txt.cont_Design = new XMLDesign();
                                txt.cont_Design.fileName = xmlDesign.fileName;
                                txt.cont_Design.containerSrc = txt;
                                txt.cont_Design.pageSrc = p;
                                try {
                                    // CONT_LAYOUT_PAGE is 1-based. A missing or invalid value
                                    // gives 0.
                                    txt.cont_layoutPage = Integer.parseInt(txt.getParameter("CONT_LAYOUT_PAGE")) - 1;
                                    if (TVLog.logLevel >= 2)
                                        TVLog.i("ELDesign/init", "Container has a layout page: " + txt.cont_layoutPage);
                                } catch (Exception e) {
                                    txt.cont_layoutPage = 0;
                                }

                                int contMode = -1;
                                try {
                                    contMode = Integer.parseInt(txt.getParameter("CONT_MODE"));
                                } catch (Exception e) {
                                }
                                // Only a positive CONT_MODE replaces the stored mode.
                                if (contMode > 0) { //Overwrite CONT_MODE
                                    txt.cont_mode = contMode;
                                    if (txt.cont_mode == 666)
                                        txt.cont_forceRebuild = true; //Test mode always rebuilds containers
                                }

                                txt.cont_forceRebuild = txt.getParameter("ALWAYS_REBUILD").equalsIgnoreCase("true");

                                // The container design is sized to the text box.
                                txt.cont_Design.params.resx = txt.tx;
                                txt.cont_Design.params.resy = txt.ty;
                                txt.cont_Design.viewWidth = txt.tx;
                                txt.cont_Design.viewHeight = txt.ty;

                                if (TVLog.logLevel >= 2)
                                    TVLog.i("ELDesign/init", "Design " + xmlDesign.fileName + " size:( " + txt.cont_Design.params.resx + ", " + txt.cont_Design.params.resy + ")");

                                if (xmlDesign.designType == 1) { //Design with prebuilt pages content is a group of pages
                                    // cont_builtPageNum packs the first source page in bits 8-15
                                    // and the page count in bits 0-7. For example 0x0305 gives
                                    // fromPage 3, numPages 5 and toPage 8, so pages 3 to 7 are
                                    // used.
                                    int fromPage = (txt.cont_builtPageNum & 0xFF00) >> 8;
                                    int numPages = (txt.cont_builtPageNum & 0xFF);
                                    int toPage = fromPage + numPages;
                                    if (TVLog.logLevel >= 2)
                                        TVLog.i("ELDesign/init", "Prebuilt container on page " + i + " starting page " + fromPage + " length " + numPages + " recordset " + txt.cont_numRecordSet);
                                    // Every page from fromPage to toPage - 1 must exist.
                                    if (fromPage < xmlDesign.pages.size() && toPage - 1 < xmlDesign.pages.size()) {
                                        XMLDesignPage pt;
                                        // Special mode is chosen by the prefix of the first source
                                        // page's name. Only pages whose second field equals
                                        // userVariables[0] and whose end time is after now are
                                        // added, up to nine pages. A field missing from a page
                                        // name keeps the value read from the previous page.
                                        if (xmlDesign.pages.get(fromPage).nomPage.startsWith("HACHETTE")) {
                                            if (TVLog.logLevel >= 2)
                                                TVLog.i("ELDesign/init", "ACME special mode");
                                            MyDate myDate = new MyDate();
                                            int maxPages = 9;
                                            String chain = "";
                                            String subChainStart = "";
                                            String subChainEnd = "";
                                            for (int pagebb = fromPage; pagebb < toPage; pagebb++) {
                                                pt = xmlDesign.pages.get(pagebb);

                                                //Page name is "HACHETTE,<user variable>,<start>,<end>"
                                                Scanner sc = new Scanner(pt.nomPage);
                                                try {
                                                    sc.useDelimiter(",");
                                                    if (!sc.hasNext() || !sc.next().equals("HACHETTE"))
                                                        continue;
                                                    if (sc.hasNext()) chain = sc.next();
                                                    if (sc.hasNext()) subChainStart = sc.next();
                                                    if (sc.hasNext()) subChainEnd = sc.next();
                                                } catch (Throwable e) {
                                                    continue;
                                                } finally {
                                                    sc.close();
                                                }
                                                try {
                                                    if (chain == null || subChainStart == null || subChainEnd == null)
                                                        continue;
                                                    if (!chain.equals(TVPrefs.userVariables[0]))
                                                        continue;
                                                    // Times are "HH:MM" with seconds appended. Both must
                                                    // parse, but only the end time is compared with now.
                                                    Date st = TVUtils.dateFromHourMinSec(subChainStart + ":00");
                                                    Date nd = TVUtils.dateFromHourMinSec(subChainEnd + ":00");
                                                    if (st != null && nd != null) if (nd.after(myDate)) {
                                                        txt.cont_Design.pages.add(pt);
                                                        // The limit of nine counts only pages that were
                                                        // added.
                                                        if (--maxPages == 0) break;
                                                    }
                                                } catch (Throwable e) {

                                                }
                                            }

                                        } else {
                                            XMLDesignPage storecurrentPage = null; //Page being assembled
                                            int p2 = fromPage;
                                            while (p2 < toPage) {
                                                // cont_h is a 1-based index of the model page. The
                                                // copy keeps the page settings but not its objects,
                                                // and it is hidden.
                                                pt = xmlDesign.pages.get(txt.cont_h - 1); //Model page
                                                storecurrentPage = new XMLDesignPage(pt, false); //Copy model page without objects
                                                storecurrentPage.visible = 0;
                                                //Stack source pages cont_w apart while they fit in the container height
                                                for (int y = 0; y < txt.ty && p2 < toPage; y += txt.cont_w) {
                                                    XMLDesignPage currentPage = xmlDesign.pages.get(p2++);
                                                    //Copy all objects from current page with y origin adjusted
                                                    for (int k = 0; k < currentPage.objets.size(); k++) {
                                                        XMLDesignObject o2 = currentPage.objets.get(k);
                                                        // Objects are moved, not copied, and dy is changed
                                                        // in place, so the objects on the source pages are
                                                        // shifted as well.
                                                        o2.objg.dy += y;
                                                        storecurrentPage.objets.add(o2);
                                                    }
                                                }
                                                txt.cont_Design.pages.add(storecurrentPage);
                                            }
                                        }
                                    } else {
                                        TVLog.e("ELDesign/init", "Invalid prebuilt container page number: from " + fromPage + " to " + (fromPage + numPages - 1) + " in a 0-" + (xmlDesign.pages.size() - 1) + " range");
                                    }
                                    // cont_defaultPage is 1-based, and 0 means no default page.
                                    if (txt.cont_defaultPage > 0)
                                        txt.cont_Design.defaultPage = new XMLDesignPage(xmlDesign.pages.get(txt.cont_defaultPage - 1)); //Copy default page
                                } else { //CONTDYNA or CONTBOOKING
                                    // Dynamic containers build cont_h - 1 pages from the chosen
                                    // recordset.
                                    int numRecordsets = xmlDesign.xmlBDD.size(); //Check the presence of recordsets
                                    int numPages = txt.cont_h - 1;
                                    if (TVLog.logLevel >= 2)
                                        TVLog.i("ELDesign/init", "Dynamic container on page " + i + " building page " + numPages);
                                    if (numRecordsets > 0) {
                                        //A recordset is present
                                        if (txt.cont_numRecordSet < numRecordsets) {
                                            XMLDesignBDD db = xmlDesign.xmlBDD.get(txt.cont_numRecordSet).xmlDesignBDD;
                                            txt.cont_Design.bdd = db;
                                            db.unpack();
                                            // With fastStart, the recordset update and the page
                                            // rebuild are skipped, but the definition file is
                                            // still parsed.
                                            if (!TVPrefs.fastStart)
                                                db.update(txt.cont_numRecordSet);
                                            if (!txt.cont_definitionFile.isEmpty()) { //Container is based on an external definition file
                                                if (TVLog.logLevel >= 2)
                                                    TVLog.i("ELDesign/init", "Parsing container definition file: " + txt.cont_definitionFile);
                                                TVXMLReader reader = null;
                                                try {
                                                    String fname;
                                                    fname = localRoot + txt.cont_definitionFile;
                                                    reader = new TVXMLReader(fname, true);
                                                } catch (Exception e1) {
                                                    TVLog.e("ELDesign/init", "Error opening " + txt.cont_definitionFile + ": " + e1.toString());
                                                }
                                                if (reader != null) {
                                                    if (TVLog.logLevel >= 2)
                                                        TVLog.i("ELDesign/init", "Root Element: " + reader.getRootElementName());
                                                    // The root element selects the definition type. Any
                                                    // other root leaves cont_def unset.
                                                    switch (reader.getRootElementName()) {
                                                        case "FHNWDefinitionFile":
                                                            try {
                                                                txt.cont_def = new XMLDesignContBoxes(reader);
                                                            } catch (Exception e1) {
                                                                TVLog.e("ELDesign/init", "Error parsing " + txt.cont_definitionFile + ": " + e1.toString());
                                                            }
                                                            break;
                                                        case "TVTBookingDefinitionFile":
                                                            try {
                                                                txt.cont_def = new XMLDesignContBooking(reader);
                                                            } catch (Exception e1) {
                                                                TVLog.e("ELDesign/init", "Error parsing " + txt.cont_definitionFile + ": " + e1.toString());
                                                            }
                                                            break;
                                                        default:
                                                            TVLog.e("ELDesign/init", "Unsupported container definition file");
                                                            break;
                                                    }
                                                }
                                                if (TVLog.logLevel >= 2)
                                                    TVLog.i("ELDesign/init", "Container definition file " + txt.cont_definitionFile + " loaded.");
                                            }
                                            if (!TVPrefs.fastStart)
                                                rebuildContainerPages(txt, db, numPages); //Rebuild container next records pages
                                        } else {
                                            TVLog.e("ELDesign/init", "Container on page " + i + " points on non existing recordset");
                                        }
                                    }
                                    if (txt.cont_defaultPage > 0) {
                                        // The default page index is checked against the page count
                                        // before copying.
                                        if (txt.cont_defaultPage - 1 < xmlDesign.pages.size())
                                            txt.cont_Design.defaultPage = new XMLDesignPage(xmlDesign.pages.get(txt.cont_defaultPage - 1)); //Copy default page
                                        else
                                            TVLog.e("ELDesign/init", "Design " + name + " has a container which points on a non existant default page " + txt.cont_defaultPage + " / " + xmlDesign.pages.size());
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } else return true;
        return true;
    }

	/**
	 * objNumber counts text objects (type 6) on the first page only, starting at 1. The whole text
	 * is replaced. Empty text does nothing.
	 */
	public void injectText(String text, int objNumber)
	{

		if (!text.isEmpty() && xmlDesign!=null)
		{
			XMLDesignPage page = xmlDesign.pages.get(0);
			int ptr = 0;

			for (int i = 0; i < page.objets.size(); i++)
			{
				XMLDesignObject currentObject = page.objets.get(i);
				if (currentObject.typeObjet == 6)
				{
					ptr++;
					if (ptr==objNumber)
					{
						XMLDesignText currentText = (XMLDesignText)currentObject.objg;
						if (currentText.decodedText==null)
						{
							try
							{
								currentText.decodedText = new String(Base64.decode(currentText.CTXT), StandardCharsets.UTF_8);
							}
							catch (Exception e)
							{
								TVLog.w("ELDesign", "injectText: error decoding text: " + e.toString());
							}

						}
						// A text whose CTXT fails to decode is left unchanged.
						if (currentText.decodedText != null)
						{
							if (TVLog.logLevel >= 2)
								TVLog.i("ELDesign", "injectText: replacing >" + currentText.decodedText + "< with >" + text + "<");
							currentText.decodedText = text;
						}
					}
				}
			}
		}
	}

	/**
	 * Both arguments pass through String.replaceAll, so each hashtag is a regular expression and
	 * '$' or '\' in text are read as replacement syntax. ¤ marks a line break.
	 */
	public void injectText(String text, String... hashTags)
	{
		if (xmlDesign != null && text != null)
		{
			text = text.replaceAll("¤","\n");
			XMLDesignPage page = xmlDesign.pages.get(0);
			for (int i=0; i<page.objets.size(); i++)
			{
				XMLDesignObject currentObject = page.objets.get(i);
				if (currentObject.typeObjet == 6)
				{
					XMLDesignText currentText = (XMLDesignText)currentObject.objg;
					if (currentText.finalText !=null)
						TVLog.w("ELDesign", "injectText: Warning, there's already a final text");
					if (currentText.decodedText==null)
					{
						try
						{
							currentText.decodedText = new String(Base64.decode(currentText.CTXT), StandardCharsets.UTF_8);
						}
						catch (Exception e)
						{
							TVLog.w("ELDesign", "injectText: error decoding text: " + e.toString());
						}
					}
					if (currentText.decodedText != null)
					{
						for (int j=0; j<hashTags.length; j++)
						{
							if (TVLog.logLevel >= 2)
								TVLog.i("ELDesign", "injectText: replacing >" + hashTags[j] + "< in >" + currentText.decodedText + "< with >" + text + "<");
							currentText.decodedText = currentText.decodedText.replaceAll(hashTags[j], text);
						}
						if (TVLog.logLevel >= 2)
							TVLog.i("ELDesign", "injectText result: >" + currentText.decodedText + "<");
					}
				}
			}

		}
	}

	public void setCondBDD(int condBDD)
	{
		this.condBDD = condBDD;
	}

	public void setVideoDB(boolean videoDB)
	{
		isVideoDB = videoDB;
	}

	public boolean isVideoDB()
	{
		return isVideoDB;
	}

	/**
	 * Lays out the records whose Level equals currentLevel, each followed by its children, whose
	 * Level equals the parent's Index. The result is the Y after the last row. Example: with
	 * currentY=0, dy=50 and a record with two children, the children go at 50 and 100, the parent
	 * at 0, and the next sibling at 150. Level and Index must form a tree: a record whose Level
	 * equals its own Index recurses without end.
	 */
	private int addTVLevelObjects(XMLDesignPage destPage, XMLDesignPage sourcePage, XMLDesignBDD bdd, XMLDesignText bDesign, int currentY, int dy, int currentX, int dx, int currentLevel)
	{
		int nbRecords = bdd.getSize();
		for (int iRec=0; iRec < nbRecords; iRec++) // for all records in BDD
		{
			Integer level = bdd.getIntFromValue(iRec,"Level");
			Integer index = bdd.getIntFromValue(iRec,"Index");
			if (level != null && index != null && level == currentLevel) // for all records at current level
			{
				String bgImage = bdd.getValue(iRec, "Background");
				if (bgImage != null && !bgImage.isEmpty())
				{
					if (TVLog.logLevel >= 2)
						TVLog.i("ELDesign/addTVLevelObjects", "Background of index " + index + ": " + bgImage);
					// Children with an empty Background take the parent's before the recursion
					// below, so a background passes down through every level.
					for (int j = 0; j < nbRecords; j++) // are there children ?
					{
						Integer child = bdd.getIntFromValue(j,"Level");
						if (child != null && child.intValue() == index.intValue()) // yes, check children background
						{
							String childBgImage = bdd.getValue(j, "Background");
							if (childBgImage != null)
							{
								if (childBgImage.isEmpty())
								{
									if (bdd.setValue(j, "Background", bgImage))
									{
										if (TVLog.logLevel >= 2)
											TVLog.i("ELDesign/addTVLevelObjects", "Background of level " + child + " replaced with " + bgImage);
									}
									else
										TVLog.w("ELDesign/addTVLevelObjects", "Background of level " + child + " replacement failed");
								}
								else
								{
									if (TVLog.logLevel >= 2)
										TVLog.i("ELDesign/addTVLevelObjects", "Background of level " + child + ": " + childBgImage);
								}
							}
						}
					}
				}
				// recursive call for all children
				int newY = addTVLevelObjects(destPage, sourcePage, bdd, bDesign, currentY + dy, dy, currentX + dx, dx, index);
				// For typeBDD 3 or 4, a record with at least one child is left without an active
				// key. A childless record gets newY == currentY+dy back from the recursion, so
				// only children push newY further.
				boolean dontRun = (bdd.typeBDD == 3 || bdd.typeBDD == 4) && newY > currentY+dy;
				for (int j=0; j<sourcePage.objets.size(); j++) // for each object
				{
					if (TVLog.logLevel >= 2)
						TVLog.i("ELDesign/addTVLevelObjects", "addTVLevelObjects from " + bdd.name+" level "+level+" index "+index+" record "+iRec+" of "+nbRecords+" number "+j);
					XMLDesignObject newObj = new XMLDesignObject(sourcePage.objets.get(j));
					XMLDesignObjectG newObjg = newObj.objg;
					newObjg.dx+=currentX;
					newObjg.dy+=currentY;
					newObjg.ignoreColorSpans = true;
					newObjg.clickOnSelection = true;
					parseHashtags(bDesign.cont_Design,newObj,iRec,false);
					if (!dontRun)
						newObjg.BBActiveKey = Integer.toString(iRec);
					else
						newObjg.BBActiveKey = "";
					// Each record adds one copy of every source object, shifted by
					// currentX/currentY and filled from record iRec.
					destPage.objets.add(newObj); // add the object
				}
				currentY = newY;
			}
		}
		return currentY;
	}

	public XMLDesignObject getObject(XMLDesign design, int pageNumber, int objectNumber)
	{
		if (pageNumber>=0 && pageNumber<design.pages.size())
		{
			XMLDesignPage page = design.pages.get(pageNumber);
			if (objectNumber>=0 && objectNumber < page.objets.size())
			{
				return page.objets.get(objectNumber);
			}
			TVLog.w("ELDesign", "getObject: object number "+objectNumber+" out of bounds");
			return null;
		}
		TVLog.w("ELDesign", "getObject: page number "+pageNumber+" out of bounds");
		return null;
	}

	/**
	 * Reads added-object entries from index 0 until the first null and returns how many were read.
	 * Example: entries 0-2 exist, so the counter ends at 4 and 3 is returned. With no entries, 0
	 * is returned.
	 */
	public int addObjectsToPage(int dstPageNo, int xOffset, int yOffset)
	{
		int addedObjectNumber = 1;
		if (TVLog.logLevel >= 2)
			TVLog.i("ELDesign/addObjectsToPage", "Page "+dstPageNo+" offset "+xOffset+", "+yOffset);
		// add added objects
		ELMasterDB.ObjectParams addedObj = masterDB.getAddedObjectParams(0);
		if (addedObj != null) {

			XMLDesignPage dstPage = xmlDesign.pages.get(dstPageNo);
			while (addedObj != null) {

				// do not add object if it's a replacement for existing object
				int objectID = addedObj.getInt("uniqueID", -1);
				// A background with no uniqueID is treated as ID 0. dstPage stays page 0 for every
				// later entry too.
				if (objectID == -1 && addedObj.getString("isback").equalsIgnoreCase("true")) {
					objectID = 0;
					dstPage = xmlDesign.pages.get(0);
				}
				XMLDesignObject existingObj = dstPage.getObjectByUniqueID(objectID);
				// Only the background (ID 0) is replaced. Any other ID already on the page adds
				// nothing.
				if (existingObj != null && objectID == 0 )
				{
					if (TVLog.logLevel >= 2)
						TVLog.i("ELDesign/addObjectsToPage", "Removing existing background");
					dstPage.objets.remove(existingObj); // remove existing background
					existingObj=null;
				}
				if (existingObj == null) { // we found no existing object with this id. Add a new one.

					String addedObjectType; // default, for background
					if (objectID == 0) {
						addedObjectType = "addBackground";
					}
					else
					{
						addedObjectType = addedObj.getString("type");
					}

					// Coordinates are stored back into addedObj relative to the page offset before
					// any object reads them.
					addedObj.setInt("dx",addedObj.getInt("dx",0)-xOffset);
					addedObj.setInt("dy",addedObj.getInt("dy",0)-yOffset);
					switch (addedObjectType) {
						case "addImageObj":
						{
							XMLDesignObject newObject = new XMLDesignObject();
							XMLDesignImage newImage = new XMLDesignImage();
							newObject.typeObjet = 2;
							newObject.objg = newImage;
							newImage.uniqueID = objectID;
							newImage.nomImage = addedObj.getString("mediaURL");
							newImage.dx = addedObj.getInt("dx",0);
							newImage.dy = addedObj.getInt("dy",0);
							newImage.tx = addedObj.getInt("tx",0);
							newImage.ty = addedObj.getInt("ty",0);
							if (TVLog.logLevel >= 2)
								TVLog.i("ELDesign/addObjectsToPage", "Adding image at " + newImage.dx + ", " + newImage.dy + " - " + newImage.tx + "x" + newImage.ty);
							dstPage.objets.add(newObject);
							break;
						}

						case "addBackground":
							String imageFile = addedObj.getString("back");
							// Only tvtcloud: backgrounds add an image. The page-colour reset below
							// runs for every background.
							if (imageFile.toLowerCase().startsWith("tvtcloud:")) {
								ScreenRatio ratio = new ScreenRatio(xmlDesign, xmlDesign.params.resx, xmlDesign.params.resy);
								XMLDesignObject newObject = new XMLDesignObject();
								XMLDesignImage newImage = new XMLDesignImage();
								newObject.typeObjet = 2;
								newImage.nomImage = imageFile;
								newObject.objg = newImage;
								newImage.uniqueID = objectID;
								newImage.dx = 0;
								newImage.dy = 0;
								// The three-argument ScreenRatio is always 1:1, so this is the
								// full design resolution.
								newImage.tx = (int)(xmlDesign.params.resx * ratio.x);
								newImage.ty = (int)(xmlDesign.params.resy * ratio.y);
								if (TVLog.logLevel >= 2)
									TVLog.i("ELDesign/addObjectsToPage", "Adding image background at " + newImage.dx + ", " + newImage.dy + " - " + newImage.tx + "x" + newImage.ty);
								// Index 0 keeps the background ahead of every other object in the
								// list.
								dstPage.objets.add(0, newObject); // first object
							}
							if (xmlDesign.pages.size() == 2) // special: clear second page
							{
								XMLDesignPage pg2 = xmlDesign.pages.get(1);
								pg2.RColor = 0;
								pg2.GColor = 0;
								pg2.BColor = 0;
							}
							break;

						case "addWidgetMeteoObj":
						case "addWidgetMeteo":
						{
							if (TVLog.logLevel >= 2)
								TVLog.i("ELDesign/addObjectsToPage", addedObj.report());
							String aobjWidgetDetails = null;
							try
							{
								aobjWidgetDetails = new String(Base64.decode(addedObj.getString("widgetDetails")), StandardCharsets.UTF_8);
							}
							catch (Exception e)
							{
							}
							if (aobjWidgetDetails != null)
							{
								if (TVLog.logLevel >= 2)
									TVLog.i("ELDesign/addObjectsToPage", aobjWidgetDetails);
								// uniqueID plus objectID gives each widget its own playlist name.
								String newPlaylistName = "DESIGN WIDGET " + uniqueID + " " + objectID;
								TVXMLReader reader = TVXMLReader.Builder(aobjWidgetDetails);
								if (reader != null)
								{
									reader.setUnitName("TVTAwesomiumParams");
									reader.selectUnit(0);
									TVPlayList designPlayList = new TVPlayList(newPlaylistName, null, true);
									String widgetURL = reader.getString("command1").replaceAll("\\\\", "/");
									// Drops the first 11 and last 4 characters. The length check
									// leaves at least one character, e.g. length 16 gives
									// substring(11,12).
									if (widgetURL.length() > 15)
									{
										widgetURL = "TVTCloud:medias/" + widgetURL.substring(11, widgetURL.length() - 4) + ".xml";
									}
									long widgetDuration = reader.getInt("var3", 0);
									if (TVLog.logLevel >= 2)
										TVLog.i("ELDesign/addObjectsToPage", "Design file " + widgetURL + " duration " + widgetDuration);
									ELDesign newWidgetDesign = new ELDesign(localRoot, widgetURL, widgetDuration, null);
									for (int i = 0; i < 8; i++)
									{
										String widgetVar = reader.getString("command" + (i + 2));
										// command2-command4 go through transformWeatherURL, and
										// command5-command9 are kept as they are.
										if (i > 2)
											newWidgetDesign.parserParams.widgetVariables[i] = widgetVar;
										else
											newWidgetDesign.parserParams.widgetVariables[i] = TVUtils.transformWeatherURL(widgetVar);
										if (TVLog.logLevel >= 2)
											TVLog.i("ELDesign/addObjectsToPage", "Widget Var " + i + "=" + newWidgetDesign.parserParams.widgetVariables[i]);
									}
									newWidgetDesign.parserParams.logoSet = reader.getInt("var4", 0);
									designPlayList.elementList.add(newWidgetDesign);
									TVPrefs.mainActivity.baseListManager.addPlayList(designPlayList);
									int error = TVPrefs.mainActivity.baseListManager.downloadList(designPlayList, localRoot, TVPrefs.remoteRoot, false);
									if (error == 0 && TVUtils.moveTempToFinal(localRoot)) // if download successful
									{
										TVPrefs.mainActivity.baseListManager.validateListContent(designPlayList);
										if (TVLog.logLevel >= 2)
											TVLog.i("ELDesign/addObjectsToPage", "Dynamic playlist " + newPlaylistName + " generated");
										XMLDesignObject newObject = new XMLDesignObject();
										XMLDesignImage newImage = new XMLDesignImage();
										newObject.typeObjet = 2;
										newObject.objg = newImage;
										newImage.uniqueID = objectID;
										newImage.nomImage = "playlist:" + newPlaylistName;
										newImage.dx = addedObj.getInt("dx", 0);
										newImage.dy = addedObj.getInt("dy", 0);
										newImage.tx = addedObj.getInt("tx", 0);
										newImage.ty = addedObj.getInt("ty", 0);
										if (TVLog.logLevel >= 2)
											TVLog.i("ELDesign/addObjectsToPage", "Adding widget at " + newImage.dx + ", " + newImage.dy + " - " + newImage.tx + "x" + newImage.ty);
										dstPage.objets.add(newObject);
									}
									else
									{
										// A failed download removes the playlist and adds no
										// object.
										TVPrefs.mainActivity.baseListManager.removeList(designPlayList);
										TVLog.w("ELDesign/addObjectsToPage", "Error downloading list");
									}
								}
								else
									TVLog.w("ELDesign/addObjectsToPage", "Invalid widget data");
							}
							else
								TVLog.w("ELDesign/addObjectsToPage", "Unable to decode widget details");

							break;
						}

						case "addTextObj":
						{
							XMLDesignObject newObject = new XMLDesignObject();
							XMLDesignText newText = new XMLDesignText();
							newObject.typeObjet = 6;
							newObject.objg = newText;
							newText.uniqueID = objectID;
							newText.dx = addedObj.getInt("dx",0);
							newText.dy = addedObj.getInt("dy",0);
							newText.tx = addedObj.getInt("tx",0);
							newText.ty = addedObj.getInt("ty",0);
							if (TVLog.logLevel >= 2)
								TVLog.i("ELDesign/addObjectsToPage", "Adding text at " + newText.dx + ", " + newText.dy + " - " + newText.tx + "x" + newText.ty);
							dstPage.objets.add(newObject);
							break;
						}

						default:
						{
							TVLog.w("ELDesign/addObjectsToPage","Warning: unknown added object id "+objectID+" type "+addedObjectType);
							break;
						}
					}
				}
				addedObj = masterDB.getAddedObjectParams(addedObjectNumber++);
			}
		}
		return addedObjectNumber-1;
	}

	/**
	 * Steps circularly to the next nonzero entry after page. Example: [1,0,0,1] from 3 gives 0,
	 * and from 0 gives 3. If no other entry is nonzero, page itself is returned. pageList must not
	 * be empty.
	 */
	private int incBuildPage(int[] pageList, int page)
	{
		int returnValue = page;
		do
		{
			returnValue++;
			if (returnValue >= pageList.length)
				returnValue = 0;
		}
		while (pageList[returnValue]==0 && returnValue != page);
		return returnValue;
	}


	/**
	 * Negatives become 0, and values at or above maxPages wrap to 0 rather than to the last page.
	 */
	private int validPageNumber(int newPage, int maxPages)
	{
		int returnValue = Math.max(newPage,0);
		if (returnValue < maxPages)
			return returnValue;
		return 0;
	}

	private static class PageCondition
	{
		String value;
		int field;
		int condition;
		int logical;

		PageCondition()
		{
			logical = 0;
		}

		@Override
		public String toString()
		{
			return value+" - "+field+" - "+condition;
		}
	}

	/**
	 * Expects five ¤-separated parts: four comparison values and a comma list. Conditions 0-1 read
	 * their field from item 2 and 2-3 from item 7, both 1-based. Their operators come from items
	 * 4, 5, 9 and 10. Fewer than 12 comma items throws inside the try, and that condition stays
	 * null.
	 */
	private void fillPageConditions(PageCondition[] conditions, String pageCondString)
	{
		String[] splitCond = pageCondString.split("¤");
		if (!pageCondString.isEmpty() && splitCond.length == 5)
		{
			String[] splitFields = splitCond[4].split(",");
			for (int i=0; i<4; i++)
			{
				if (!splitCond[i].isEmpty())
				{
					try
					{
						PageCondition currentCond = new PageCondition();
						currentCond.value = splitCond[i];
						currentCond.field = TVUtils.getIntFromString(i < 2 ? splitFields[2] : splitFields[7], 1)-1;
						currentCond.condition = TVUtils.getIntFromString(i < 2 ? splitFields[4 + i] : splitFields[7 + i], 1);
						// Logical 1 joins conditions 0 and 1, logical 2 joins the two pairs, and
						// logical 3 joins 2 and 3. Condition 0 has no left neighbour.
						switch (i)
						{
							case 0:
								currentCond.logical = -1;
								break;
							case 1:
								currentCond.logical = TVUtils.getIntFromString(splitFields[6], 0);
								break;
							case 2:
								currentCond.logical = TVUtils.getIntFromString(splitFields[1], 0);
								break;
							case 3:
								currentCond.logical = TVUtils.getIntFromString(splitFields[11], 0);
								break;
						}
						conditions[i] = currentCond;
					}
					catch (Exception e)
					{
						TVLog.e("ELDesign/fillPageConditions", "Error: " + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Absent conditions, and those whose comparison throws, stay null. A field index outside the
	 * 1000 fields of XMLDesignBDDItem throws and is caught.
	 */
	private boolean testPageConditions(PageCondition[] conditions, XMLDesignBDDItem item)
	{
		Boolean[] results = new Boolean[4];
		for (int i=0; i<4; i++)
			results[i]=null;
		XMLDesignBDDField target = new XMLDesignBDDField();
		for (int i=0; i<4; i++)
		{
			if (conditions[i]!=null)
			{
				try
				{

					XMLDesignBDDField src = item.fields[conditions[i].field];
					target.type = src.type;
					target.setValue(conditions[i].value);
					results[i] = src.compare(target, conditions[i].condition);
				}
				catch (Exception e)
				{
					TVLog.e("ELDesign/testPageConditions", "Error: " + e.toString());
				}
			}
		}
		if (TVLog.logLevel >= 2)
			TVLog.i("ELDesign/testPageConditions", "Results: "+results[0]+" "+ (conditions[1] != null ? conditions[1].logical : 0)+" "+results[1]+" "+ (conditions[2] != null ? conditions[2].logical : 0)+" "+results[2]+" "+ (conditions[3] != null ? conditions[3].logical : 0)+" "+results[3]);
		// Combined as (r0 op1 r1) op2 (r2 op3 r3), with 0 as the operator where a condition is
		// absent.
		return resultFromTwoBooleans(resultFromTwoBooleans(results[0],results[1],conditions[1] != null ? conditions[1].logical : 0),resultFromTwoBooleans(results[2],results[3],conditions[3] != null ? conditions[3].logical : 0),conditions[2] != null ? conditions[2].logical : 0);
	}

    /**
     * Scale factors from the design resolution to the display. A zero desired size gives Infinity
     * or NaN, not an exception.
     */
    public class ScreenRatio {
        float x, y;

        /**
         * Ratio between the real view size and the xml design resolution. This form always gives a 1:1 ratio.
         *
         * @param myDesign design the ratio is taken for
         * @param desiredX horizontal resolution of the design
         * @param desiredY vertical resolution of the design
         */
        ScreenRatio(XMLDesign myDesign, int desiredX, int desiredY) {
            this(myDesign, desiredX, desiredY, true);
        }

        // With a null design the real display size is used instead of the design's view size.
        ScreenRatio(XMLDesign myDesign, int desiredX, int desiredY, boolean onlyTest) {
            if (onlyTest) {
                x = 1;
                y = 1;
            } else {
                if (myDesign == null) {
                    Point size = TVUtils.getRealDisplaySize();
                    // A 1920x1080 display with a 1280x720 design gives x = y = 1.5.
                    x = (float) size.x / (float) desiredX;
                    y = (float) size.y / (float) desiredY;
                } else {
                    x = (float) myDesign.viewWidth / (float) desiredX;
                    y = (float) myDesign.viewHeight / (float) desiredY;
                }
            }
        }

        public boolean isEqual(ScreenRatio other) {
            // Exact float equality, so ratios computed from different sizes rarely compare equal.
            return (x == other.x) && (y == other.y);
        }
    }

	public static class XMLDesignBDDItem
	{
		int duration;
		int nbFields;
		public XMLDesignBDDField[] fields;

		public XMLDesignBDDItem()
		{
			duration = 0;
			nbFields = 0;
			this.fields = new XMLDesignBDDField[1000];
		}
	}

    /**
     * Drawn as object type 7. color is the fill colour.
     */
    public class XMLDesignRectangle extends XMLDesignObjectG {
        public int color;

        public XMLDesignRectangle() {
            super();
        }

        @Override
        public String getDetails() {
            return super.getDetails();
        }
    }

    /**
     * values holds slice boundaries in degrees, one more than there are slices. colors holds one
     * colour per slice.
     */
    public class XMLDesignPieChart extends XMLDesignObjectG {
        public ArrayList<Integer> colors;
        public float[] values;

        public XMLDesignPieChart() {
            super();
        }

        @Override
        public String getDetails() {
            return super.getDetails();
        }
    }
	
	/**
	 * Set through setCallback on XMLDesignObjectG. It is private, so only code inside ELDesign can
	 * implement it.
	 */
	private interface ObjectCallback 
	{
		public void onClick(float x, float y);
	}

    public void rebuildContainerPages(XMLDesignText cont, XMLDesignBDD db, int pageFrom) {
        // Moves the room booking time bar according to the current minute
        class myBarTimerTask extends TimerTask {
            final XMLDesignObject object;
            final float ratioY;

            myBarTimerTask(XMLDesignObject object, float ratioY) {
                this.object = object;
                this.ratioY = ratioY;
            }

            @Override
            public void run() {
                View view = object.view;
                // Does nothing until the view exists. The position is computed on the timer thread
                // and applied on the UI thread of the main activity.
                if (view != null) {
                    float posY = ((int) (TVUtils.getMSInDay() / 60000L) % 60 + 120) * ratioY;
                    new BlockingOnUIRunnable(TVPrefs.mainActivity, () -> view.setY(posY)).startOnUiAndWait();
                }
            }
        }
        // Scrolls the room booking timeline according to the current hour
        class myTimelineTimerTask extends TimerTask {
            final XMLDesignObject object;
            final float ratioY;

            myTimelineTimerTask(XMLDesignObject object, float ratioY) {
                this.object = object;
                this.ratioY = ratioY;
            }

            @Override
            public void run() {
                View view = object.view;
                if (view != null) {
                    // Scrolls 60 px per hour once the hour passes 05:00, matching the dy set on
                    // the background images. At 14:25 this is -(14 - 5) * 60 = -540 * ratioY.
                    // Before 05:00 the offset stays 0.
                    float posY = -(Math.max(0, (int) (TVUtils.getMSInDay() / 60000L) / 60 - 5) * 60) * ratioY;
                    new BlockingOnUIRunnable(TVPrefs.mainActivity, () -> view.setY(posY)).startOnUiAndWait();
                }
            }
        }

        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", getName()+" - "+ db.name);

        // Skips the rebuild only when the data is unchanged, pages exist, no rebuild is forced,
        // and the pages are not just the single default page. A lone default page is always
        // rebuilt.
        if (!db.hasChanged && !cont.cont_Design.pages.isEmpty() && !cont.cont_forceRebuild && (cont.cont_Design.pages.size() > 1 || !cont.cont_Design.pages.get(0).isDefault) ) {
            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "BDD hasn't changed, no need rebuilding container type "+cont.cont_mode+" with "+cont.cont_Design.pages.size()+" pages from database "+ db.name);
        	return;
        }

        // Entry 0 is the main build page, and entries 1 and 2 are the alternate pages chosen by
        // the conditions.
        int[] pageConfig = new int[] {0,0,0};
        PageCondition[] condition1 = new PageCondition[] {null,null,null,null};
        PageCondition[] condition2 = new PageCondition[] {null,null,null,null};

        if (cont.cont_typePassage > 0) {
            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Special container build pages for "+db.name);
            // cont_p2 and cont_p3 are 1-based and converted to indices, while pageFrom is already
            // an index.
            pageConfig = new int[] {validPageNumber(pageFrom, xmlDesign.pages.size()),
                    validPageNumber(cont.cont_p2 - 1, xmlDesign.pages.size()),
                    validPageNumber(cont.cont_p3 - 1, xmlDesign.pages.size())};
            if (cont.cont_typePassage == 2) {
                fillPageConditions(condition1, cont.cont_DonneesCFiltre);
                fillPageConditions(condition2, cont.cont_DonneesCFiltre1);

                if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Page Conditions 1");
                for (int c=0; c<4; c++) {
                    if (condition1[c] != null) {
                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", condition1[c].toString());
                    }
                }
                if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Page Conditions 2");
                for (int c=0; c<4; c++) {
                    if (condition2[c] != null) {
                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", condition2[c].toString());
                    }
                }
            }
        } else pageConfig[0] = pageFrom;
        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Type: "+cont.cont_mode+" Mode: "+cont.cont_typePassage+" - Buildpages: "+pageConfig[0]+","+pageConfig[1]+","+pageConfig[2]);

        final long start = System.currentTimeMillis();

        // The page list is always rebuilt from scratch.
        db.hasChanged = false;
        cont.cont_Design.pages.clear();

        boolean scrollable = cont.getParameter("SCROLLABLE").equalsIgnoreCase("true");

        // cont_defaultPage is 1-based, and the check needs index >= 1, so a value of 0 or 1 never
        // yields a default page.
        if (db.getSize() == 0 && cont.cont_defaultPage-1>0 && cont.cont_defaultPage-1 < xmlDesign.pages.size()) {
            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Generating default page");
            XMLDesignPage page = new XMLDesignPage(xmlDesign.pages.get(cont.cont_defaultPage - 1));
            page.visible = 0;     page.isDefault = true;
            cont.cont_Design.pages.add(page);

            parseHashtags(cont.cont_Design, 0, false);
        } else if (pageFrom > 0 && pageFrom < xmlDesign.pages.size()) {

            //Test if some pages does not exist
            for (int p=1; p<pageConfig.length; p++)
                if (pageConfig[p] > xmlDesign.pages.size())
                    pageConfig[p] = 0;

            // The custom page duration is written into the shared build pages themselves, so it
            // also applies to later rebuilds and other users of those pages.
            TVStringParserParams.CustomBDDFilters customFilters = parserParams.bddFilters.get(db.number);
            if (customFilters != null) { //Custom database setting
                for (int p=0; p<pageConfig.length; p++) {
                    final int pageNumber = pageConfig[p];
                    // Page 0 is never a build page, so it keeps its own duration.
                    if (pageNumber > 0 && pageNumber < xmlDesign.pages.size()) {
                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Changing build page " + p + " duration to " + customFilters.pageDuration);
                        xmlDesign.pages.get(pageConfig[p]).myTempsf = customFilters.pageDuration;
                    }
                }
            }

            if(db.number == 0){
                addObjectsToPage(pageFrom, cont.dx, cont.dy);
            }

            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Rebuilding container type "+cont.cont_mode+ " with " + db.getSize()+" entries in database "+ db.name);
            // A valid layout page overrides cont_mode entirely.
            if (cont.cont_layoutPage > 0 && cont.cont_layoutPage < xmlDesign.pages.size()) {
                if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "This container has a layout page");

                int numer = db.getSize();
             if (numer > 0) {
            	int i, j;
                int dispos, temp;
                XMLDesignPage temp_pg, temp_pg1;
                XMLDesignObject obj_obj, obj_obj1;
                XMLDesignObjectG obj_objG, obj_objG1;

                XMLDesignPage celui_ci = xmlDesign.pages.get(cont.cont_layoutPage);
                // rien[i] is the index of the layout object whose 1-based layer is i + 1. Layers
                // with no object keep index 0.
                int rien[] = new int[celui_ci.objets.size()];

                // Index of the layout object for each layer
                for (i = 0; i < celui_ci.objets.size(); i++) {
                    for (j = 0; j < celui_ci.objets.size(); j++) {
                        if (celui_ci.objets.get(j).objg.layer - 1 == i) {
                            rien[i] = j;
                            break;
                        }
                    }
                }

                XMLDesign Donnees1 = new XMLDesign();
                Donnees1.bdd = cont.cont_Design.bdd;

                for (i = 0; i < numer; i++) {
                    temp_pg = new XMLDesignPage(xmlDesign.pages.get(pageFrom));
                    Donnees1.pages.add(temp_pg);

                    parseHashtags(Donnees1, i, false);
                }

                dispos = 0;
                // Each output page takes as many records as the layout page has objects. Each
                // record is moved by its slot's layout object. With 3 layout objects, 7 records
                // give pages of 3, 3 and 1.
                while (dispos < Donnees1.pages.size()) {

                    temp = 0;
                    temp_pg = new XMLDesignPage(xmlDesign.pages.get(pageFrom), false);
                    temp_pg.visible = 0;

                    for (i = 0; i < celui_ci.objets.size(); i++) {
                        if (dispos >= Donnees1.pages.size()) break;

                        obj_obj = celui_ci.objets.get(rien[i]);

                        obj_objG = obj_obj.objg;

                        temp_pg1 = Donnees1.pages.get(dispos);
                        dispos++;

                        for (j = 0; j < temp_pg1.objets.size(); j++) {
                            obj_obj1 = temp_pg1.objets.get(j);
                            obj_objG1 = obj_obj1.objg;
                            // Slot n starts n * incTime later than slot 0.
                            obj_objG1.TD += (cont.cont_incTime * temp);
                            // dispos has already been advanced, so the record index is dispos - 1.
                            obj_objG1.bddIndex = dispos-1;
                            obj_objG1.dx += obj_objG.dx;
                            obj_objG1.dy += obj_objG.dy;
                            temp_pg.objets.add(obj_obj1);
                        }
                        temp++;
                    }
                    cont.cont_Design.pages.add(temp_pg);
                }
            } else {
                if (cont.cont_defaultPage-1>0 && cont.cont_defaultPage-1 < xmlDesign.pages.size()) {
                    XMLDesignPage page = new XMLDesignPage(
                            xmlDesign.pages.get(cont.cont_defaultPage - 1));
                    page.visible = 0;
                    cont.cont_Design.pages.add(page);

                    parseHashtags(cont.cont_Design, 0, false);
                }
            }
            } else switch (cont.cont_mode) {
                case 1: { // Vertical
                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Vertical container");
                    int numer = db.getSize();
                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Building container with vertical disposition and " + numer + " records");

                    XMLDesign Donnees1 = new XMLDesign();
                    Donnees1.bdd = cont.cont_Design.bdd;

                    int pagPrinc = 0;
                    for (int i = 0; i < numer; i++) {
                        if (cont.cont_typePassage == 2) {
                            // order maps the display position i to a record index in dEI.
                            int record = db.dE.order.get(i).intValue();
                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Index" + i + " record " + record);
                            try {
                                // Build page 1's conditions win over build page 2's. When neither
                                // matches, page 0 is used. On an exception pagPrinc keeps its
                                // previous value.
                                if (pageConfig[1] > 0 && testPageConditions(condition1, db.dE.dEI[record]))
                                    pagPrinc = 1;
                                else if (pageConfig[2] > 0 && testPageConditions(condition2, db.dE.dEI[record]))
                                    pagPrinc = 2;
                                else
                                    pagPrinc = 0;
                            } catch (Exception ex) {
                                TVLog.w("ELDesign/rebuildContainerPages", "Error: " + ex.toString());
                            }
                        }
                        XMLDesignPage celui_ci = xmlDesign.pages.get(pageConfig[pagPrinc]);
                        XMLDesignPage temp_pg = new XMLDesignPage(celui_ci);
                        Donnees1.pages.add(temp_pg);

                        parseHashtags(Donnees1, i, false);
                        pagPrinc = incBuildPage(pageConfig, pagPrinc);
                    }

                    // Row height comes from the low 16 bits of cont_w, capped at the container
                    // height.
                    int ty = cont.cont_w & 0xffff;
                    if (ty > cont.ty) ty = cont.ty;

                    int j = 0;
                    pagPrinc = 0;
                    while (j < Donnees1.pages.size()) {
                        XMLDesignPage temp_pg = new XMLDesignPage(xmlDesign.pages.get(pageConfig[pagPrinc]), false);
                        pagPrinc = incBuildPage(pageConfig, pagPrinc);
                        temp_pg.visible = 0;
                        int v2 = 0;
                        int temp = 0;
                        // Rows stack at ty spacing until the next would overflow. With cont.ty 400
                        // and ty 120, rows land at 0, 120 and 240. When scrollable, everything
                        // goes on one page.
                        while ((scrollable || v2 + ty <= cont.ty) && j < Donnees1.pages.size()) {
                            XMLDesignPage temp_pg1 = Donnees1.pages.get(j);
                            for (int i = 0; i < temp_pg1.objets.size(); i++) {
                                XMLDesignObject obj_obj1 = temp_pg1.objets.get(i);

                                manageLinkedObjects(temp_pg1, obj_obj1);

                                obj_obj1.objg.TD += cont.cont_incTime * temp;
                                obj_obj1.objg.dy += v2;
                                obj_obj1.objg.bddIndex = j;
                                // "#" marks an action key to be replaced by the record's position.
                                if (obj_obj1.objg.BBActiveKey.equals("#")) obj_obj1.objg.BBActiveKey = Integer.toString(j);
                                temp_pg.objets.add(obj_obj1);
                            }
                            v2 += ty;
                            temp++;
                            j++;
                        }
                        cont.cont_Design.pages.add(temp_pg);
                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Created page " + cont.cont_Design.pages.size() + " duration " + temp_pg.myTempsf + " with " + temp_pg.objets.size() + " objects");
                    }
                    if (TVLog.logLevel >= 2)    TVLog.i("ELDesign/rebuildContainerPages", "Total pages: "+cont.cont_Design.pages.size());
                } break;
                case 2: { // Horizontal
                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Horizontal container");
                    int numer = db.getSize();

                    XMLDesign Donnees1 = new XMLDesign();
                    Donnees1.bdd = cont.cont_Design.bdd;

                    int pagPrinc = 0;
                    for (int i = 0; i < numer; i++) {
                        if (cont.cont_typePassage == 2) {
                            int record = db.dE.order.get(i).intValue();
                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Index" + i + " record " + record);
                            try {
                                if (pageConfig[1] > 0 && testPageConditions(condition1, db.dE.dEI[record]))
                                    pagPrinc = 1;
                                else if (pageConfig[2] > 0 && testPageConditions(condition2, db.dE.dEI[record]))
                                    pagPrinc = 2;
                                else
                                    pagPrinc = 0;
                            } catch (Exception ex) {
                                TVLog.w("ELDesign/rebuildContainerPages", "Error: " + ex.toString());
                            }
                        }
                        XMLDesignPage temp_pg = new XMLDesignPage(xmlDesign.pages.get(pageConfig[pagPrinc]));
                        pagPrinc = incBuildPage(pageConfig, pagPrinc);
                        Donnees1.pages.add(temp_pg);

                        parseHashtags(Donnees1, i, false);
                    }

                    int tx = cont.cont_w & 0xffff;
                    if (tx > cont.tx) tx = cont.tx;
                    int xStep = tx;

                    int j = 0;
                    pagPrinc = 0;
                    while (j < Donnees1.pages.size()) {
                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Building page " + j);
                        XMLDesignPage temp_pg = new XMLDesignPage(xmlDesign.pages.get(pageConfig[pagPrinc]), false);
                        pagPrinc = incBuildPage(pageConfig, pagPrinc);
                        temp_pg.visible = 0;

                        int xspaced;
                        if (cont.textAlignment >= 1 && !scrollable) {
                            // Alignment codes, as the log shows: 1 right, 2 centred, 3 justified.
                            // With cont.tx 1000, tx 300 and 5 records left, 3 fit, the slack is
                            // 100 and the justified gap is 100 / 4 = 25.
                            int nbDocuments = Math.min(cont.tx / tx, Donnees1.pages.size() - j);
                            int slack = cont.tx - nbDocuments*tx;
                            xspaced = slack / (1 + nbDocuments);
                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages",
                                    ((cont.textAlignment==3)?"Justified":
                                            ((cont.textAlignment==2)?"Centered ":
                                                    (cont.textAlignment==1)?"Right":"?"))+" alignement, capacity "+(cont.tx/tx)+", items "+nbDocuments+
                                    ", slack "+slack+", spacing "+xspaced);

                            if (cont.textAlignment == 3) xStep = tx + xspaced;
                            else if (cont.textAlignment == 2) xspaced = slack / 2;
                            else xspaced = slack;
                        } else xspaced = 0;

                        // With justified spacing the last item still fits. 675 + 325 = 1000.
                        for (; (scrollable || xspaced + xStep <= cont.tx) && j < Donnees1.pages.size(); xspaced += xStep, j++) {
                            XMLDesignPage temp_pg1 = Donnees1.pages.get(j);
                            for (int i = 0; i < temp_pg1.objets.size(); i++) {
                                XMLDesignObject obj_obj1 = temp_pg1.objets.get(i);

                                manageLinkedObjects(temp_pg1, obj_obj1);

                                obj_obj1.objg.dx += xspaced;
                                obj_obj1.objg.bddIndex = j;
                                if (obj_obj1.objg.BBActiveKey.equals("#")) obj_obj1.objg.BBActiveKey = Integer.toString(j);
                                temp_pg.objets.add(obj_obj1);
                            }
                        }
                        cont.cont_Design.pages.add(temp_pg);
                    }
                    if (TVLog.logLevel >= 2)    TVLog.i("ELDesign/rebuildContainerPages", "Total pages: "+cont.cont_Design.pages.size());
                } break;
                case 666: { //<!-- Template ref multi-day time vertical
                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Agenda container");

                    XMLDesignObject labelHours = getObjectByName(pageFrom, "HOURS_BOX");
                    XMLDesignObject labelDays = getObjectByName(pageFrom, "DAYS_BOX");
                    XMLDesignObject vSep = getObjectByName(pageFrom, "V_SEPARATOR");
                    int nRecords = db.getSize();
                    if (nRecords > 0 || cont.cont_defaultPage == 0) {
                        XMLDesignPage currentPage = xmlDesign.pages.get(pageFrom);
                        XMLDesignPage eventPage = new XMLDesignPage(currentPage);
                        int xOffset = 0; int yOffset = 0;
                        eventPage.objets.clear();
                        eventPage.visible = 0;

                        final int firstHour = cont.getIntParameter("FIRST_HOUR", 0);
                        final int firstMin = firstHour * 60;
                        final int lastHour = cont.getIntParameter("LAST_HOUR", 24);
                        int firstDay = cont.getIntParameter("FIRST_DAY", 0);
                        // Day numbers are clamped to 0..6, and lastDay is kept at or after
                        // firstDay, so numDays is 1..7.
                        if (firstDay <0) firstDay = 0;
                        if (firstDay >6) firstDay = 6;
                        int lastDay = cont.getIntParameter("LAST_DAY", 4);
                        boolean hourPrecision = cont.getParameter("PRECISION").equalsIgnoreCase("hour");

                        if (lastDay < firstDay) lastDay = firstDay;
                        if (lastDay >6) lastDay = 6;
                        int numDays = lastDay - firstDay + 1;

                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Container type 666, from "+firstHour+" to "+lastHour+" - "
                                +TVUtils.getDayName(firstDay)+" to "+TVUtils.getDayName(lastDay));

                        if (labelHours != null) xOffset = labelHours.objg.tx;
                        // Example: cont.tx 1100, a 100 px HOURS_BOX and days 0 to 4 give 5 columns
                        // of (1100 - 100) / 5 = 200 px.
                        final float timeWidth = (float)(cont.tx - xOffset) / numDays;
                        if (labelDays != null) yOffset = labelDays.objg.ty;
                        // Despite its name, dayHeight is the height of one hour. With cont.ty 650,
                        // a 50 px DAYS_BOX and hours 8 to 20, that gives (650 - 50) / 12 = 50 px,
                        // and minHeight is about 0.83 px.
                        final float dayHeight = (float)(cont.ty - yOffset) / (lastHour - firstHour);
                        final float minHeight = dayHeight/60;

                        XMLDesignObject backBox = getObjectByName(pageFrom, "BACK_BOX");
                        if (backBox != null) {
                            XMLDesignObject newBacBox = new XMLDesignObject(backBox);
                            newBacBox.objg.dx = 0; newBacBox.objg.dy = 0;
                            newBacBox.objg.tx = cont.tx; newBacBox.objg.ty = cont.ty;
                            // Bounds, box size and first day/hour are captured at build time, so
                            // clicks map against the layout as it was built.
                            final RectF bounds = new RectF(xOffset, yOffset, cont.tx, cont.ty);
                            final PointF boxSize = new PointF(timeWidth, dayHeight);
                            final Point firsts = new Point(firstDay, firstHour);
                            newBacBox.objg.setCallback(new ObjectCallback() {
                                @Override
                                public void onClick(float mX, float mY) {
                                    int day = (int)((mX - bounds.left) / boxSize.x);
                                    // Snaps the click to half-hour slots. With boxSize.y 50 and a
                                    // click 130 px below the header, 130 * 2 / 50 = 5.2, which
                                    // truncates to 5, giving 2.5 h. With firstHour 8 that is
                                    // 10:30, or 10:00 with hour precision.
                                    float x = (int)((mY - bounds.top)*2/boxSize.y) / 2.f;
                                    day = day + firsts.x;
                                    float time = x + firsts.y;
                                    int hour = (int) time;
                                    int min;
                                    if (hourPrecision) {
                                        min = 0;
                                    } else {
                                        min = (int)((time - hour)*60);
                                    }
                                    Calendar cal = MyCalendar.getInstance();
                                    // Moves to that weekday while keeping the calendar's current
                                    // week. Seconds are zeroed, so the formatted string carries
                                    // only the minute the slot starts on.
                                    cal.set(Calendar.DAY_OF_WEEK, TVUtils.getDayCalendarNumber(day));
                                    cal.set(Calendar.SECOND, 0);
                                    cal.set(Calendar.HOUR_OF_DAY, hour);
                                    cal.set(Calendar.MINUTE, min);
                                    Date date = cal.getTime();
                                    String stringDate = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH).format(date);
                                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Clicked "+stringDate);
                                    if (newBacBox.objg.BBParamD!=null) {
                                        // The script receives the date as text in dd/MM/yyyy HH:mm
                                        // form, formatted with an English locale whatever the
                                        // device locale.
                                        scriptEngine.execute(newBacBox.objg.BBParamD, "onDateClick(" + stringDate + ")");
                                    }
                                }});
                            eventPage.objets.add(newBacBox);
                        }

                        // One label per hour line from firstHour to lastHour inclusive, centred
                        // vertically on the line. The label for lastHour gets empty text.
                        if (labelHours != null) if (labelHours.typeObjet == 6) for (int hour = firstHour; hour <= lastHour; hour++) {
                            XMLDesignObject newObject = new XMLDesignObject(labelHours);
                            newObject.objg.dx = 0;
                            newObject.objg.dy = (int) (yOffset + (hour - firstHour) * dayHeight - dayHeight/2);
                            newObject.objg.ty = (int) (dayHeight+1);
                            XMLDesignText newObjText = (XMLDesignText) newObject.objg;
                            String time = "";
                            if(hour<lastHour)time = String.format("%02d:%02d", (hour%60), (hour/60));
                            newObjText.decodedText = newObjText.decodedText.replaceAll("&TIME", time);
                            eventPage.objets.add(newObject);
                        }

                        if (labelDays != null) if (labelDays.typeObjet == 6) {
                            int i=0;
                            for (int day = firstDay; day <= lastDay; day++, i++) {
                                XMLDesignObject newObject = new XMLDesignObject(labelDays);
                                newObject.objg.dx = (int) (xOffset + i * timeWidth);
                                newObject.objg.dy = 0;
                                newObject.objg.tx = (int) (timeWidth + 0.5f);
                                XMLDesignText newObjText = (XMLDesignText) newObject.objg;
                                String dayName = TVUtils.getDayName(day).toUpperCase(Locale.ROOT);
                                newObjText.decodedText = newObjText.decodedText.replaceAll("&DAYNAME", dayName);
                                eventPage.objets.add(newObject);
                            }}

                        // numDays + 1 separators so both outer edges get one. Each is centred on
                        // its column boundary by subtracting half its width.
                        if (vSep != null) for (int i=0; i <= numDays; i++) {
                            XMLDesignObject newObject = new XMLDesignObject(vSep);
                            newObject.objg.dx = (int) (xOffset + i* timeWidth - newObject.objg.tx/2.f);
                            newObject.objg.dy = 0;
                            newObject.objg.ty = cont.ty;
                            eventPage.objets.add(newObject);
                        }

                        XMLDesignObject hSep = getObjectByName(pageFrom, "H_SEPARATOR");
                        XMLDesignObject thinSep = getObjectByName(pageFrom, "THIN_SEPARATOR");
                        // Separators are optional: without one, the now line and event boxes are not inset.
                        final int vSepWidth = vSep != null ? vSep.objg.tx : 0;
                        final int hSepHeight = hSep != null ? hSep.objg.ty : 0;
                        if (hSep != null)
                            for (int hour = firstHour; hour <= lastHour; hour++) {
                                XMLDesignObject newObject = new XMLDesignObject(hSep);
                                newObject.objg.dx = xOffset;
                                newObject.objg.dy = (int) (yOffset + (hour - firstHour) * dayHeight
                                        - newObject.objg.ty / 2.f);
                                newObject.objg.tx = cont.tx - xOffset;
                                eventPage.objets.add(newObject);
                                // A thin separator marks each half hour, except after the last
                                // hour line.
                                if (thinSep != null && hour < lastHour) {
                                    newObject = new XMLDesignObject(thinSep);
                                    newObject.objg.dx = xOffset;
                                    newObject.objg.dy = (int) (yOffset + (hour-firstHour) * dayHeight + dayHeight / 2.f);
                                    newObject.objg.tx = cont.tx - xOffset;
                                    eventPage.objets.add(newObject);
                                }
                        }

                        // Add time line
                        XMLDesignObject newObject = null;
                        XMLDesignObject timeline = getObjectByName(pageFrom, "NOW_LINE");
                        if (timeline != null) {
                            newObject = new XMLDesignObject(timeline);
                            Calendar cal = MyCalendar.getInstance();
                            int col = TVUtils.getDayNumberFromCalendar(cal.get(Calendar.DAY_OF_WEEK));
                            int minute = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
                            newObject.objg.dx = (int)(col * timeWidth) + xOffset + vSepWidth;
                            // Example: at 10:15 with firstHour 8, (615 - 480) * 0.83 + 50 gives
                            // about 162, minus half the line height. It is clamped so it never
                            // rises above the header.
                            newObject.objg.dy = Math.max(yOffset, (int) ((minute - firstMin) * minHeight + yOffset - newObject.objg.ty/2.f));
                            newObject.objg.tx = (int)(timeWidth) - 2*vSepWidth;
                            eventPage.objets.add(newObject);
                        }

                        XMLDesign Donnees1 = new XMLDesign();
                        Donnees1.bdd = cont.cont_Design.bdd;
                        XMLDesignObject template = getObjectByName(pageFrom, "EVENT_BOX");
                        if (template != null && template.objg instanceof XMLDesignText) {
                            Calendar cal = MyCalendar.getInstance();
                            Date startDate, endDate;

                            for (int i = 0; i < nRecords; i++) {
                                startDate = db.getDateValue(i, "start_time");
                                endDate = db.getDateValue(i, "end_time");

                                if (startDate != null && endDate != null) {
                                    XMLDesignPage partPage = new XMLDesignPage();
                                    cal.setTime(startDate);
                                    int startMinute = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
                                    int startDay = TVUtils.getDayNumberFromCalendar(cal.get(Calendar.DAY_OF_WEEK));
                                    cal.setTime(endDate);
                                    long end = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
                                    // An event ending at the same minute it starts is drawn up to
                                    // 23:59.
                                    if (end == startMinute) end = 23*60+59;

                                    newObject = new XMLDesignObject(template);
                                    newObject.objg.dx = (int) (startDay * timeWidth) + xOffset + vSepWidth;
                                    // Boxes never start above the header. They are inset by one
                                    // horizontal separator height at the top and two on the
                                    // height, and by one vertical separator width on each side.
                                    newObject.objg.dy = Math.max(yOffset, (int) ((startMinute - firstMin) * minHeight + yOffset)) + hSepHeight;
                                    newObject.objg.tx = (int) (timeWidth) - 2*vSepWidth;
                                    // The height is capped at the grid height below the header.
                                    newObject.objg.ty = Math.min(cont.ty - yOffset, (int) ((end - startMinute) * minHeight)) - 2*hSepHeight;
                                    if (newObject.objg.BBActiveKey.equals("#"))
                                        newObject.objg.BBActiveKey = Integer.toString(i);
                                    
                                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Event "+i+" from "+
                                            startMinute+"("+startDay+") to "+ end+" at "+
                                            newObject.objg.dx+","+newObject.objg.dy+" "+newObject.objg.tx+"x"+newObject.objg.ty);
                                    partPage.objets.add(newObject);

                                    Donnees1.pages.add(partPage);

                                    parseHashtags(Donnees1, i, false);
                                }
                            }
                        }

                        // Each event page holds exactly one object, the event box, so only index 0
                        // is taken.
                        for (int j = 0; j < Donnees1.pages.size(); j++) {
                            eventPage.objets.add(Donnees1.pages.get(j).objets.get(0));
                        }

                        cont.cont_Design.pages.add(eventPage);
                    } else if (cont.cont_defaultPage - 1 > 0 &&
                            cont.cont_defaultPage - 1 < xmlDesign.pages.size()) {
                        XMLDesignPage page = new XMLDesignPage(
                                xmlDesign.pages.get(cont.cont_defaultPage - 1));
                        page.visible = 0;
                        cont.cont_Design.pages.add(page);

                        parseHashtags(cont.cont_Design, 0, false);
                    }
                } // falls through to the room booking container
                case 8: { // Room booking
                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Room booking container");

                    if (cont.cont_def != null) {
                        XMLDesignContBooking cb = ((XMLDesignContBooking) cont.cont_def);

                        XMLDesignPage newPage = new XMLDesignPage();

                        //Underlay background object (moving part)
                        int layer = 1;

                        //Mapping resolutions
                        ScreenRatio ratio = new ScreenRatio(xmlDesign, xmlDesign.params.resx, xmlDesign.params.resy);

                        final int nowTime = (int) (TVUtils.getMSInDay() / 60000);
                        final int nowHour = nowTime / 60;

                        // Page number is 1-based and the object index is used as is.
                        XMLDesignObject bgObject = getObject(xmlDesign, cb.bitmapFilename[0]-1, cb.bitmapFilename[1]);
                        if (bgObject != null) {
                            if (bgObject.objg instanceof XMLDesignImage) {
                                XMLDesignObject wroteObject = new XMLDesignObject(bgObject);
                                XMLDesignImage wroteObjIm = (XMLDesignImage)wroteObject.objg;
                                wroteObjIm.dx = 0;
                                // Same scroll as myTimelineTimerTask, fixed at build time. At
                                // 14:xx, dy = -540.
                                wroteObjIm.dy = -(Math.max(0, nowHour-5) * 60);
                                wroteObjIm.stretch = false;
                                wroteObject.objg.layer = 1;
                                newPage.objets.add(wroteObject);

                                //Overlay background object (empty part revealed with timeline)
                                wroteObject = new XMLDesignObject(bgObject);
                                wroteObjIm = (XMLDesignImage)wroteObject.objg;
                                // A blank bitmap the size of the background object; the events for
                                // this room are drawn into it.
                                wroteObjIm.bmp = Bitmap.createBitmap(bgObject.objg.tx, bgObject.objg.ty, Bitmap.Config.ARGB_8888);
                                ++layer;
                                wroteObjIm.layer = layer;
                                wroteObjIm.dx = 0;
                                wroteObjIm.dy = -(Math.max(0, nowHour-5) * 60);
                                wroteObjIm.stretch = false;
                                wroteObjIm.finalName = "Custom thumbNail";
                                wroteObjIm.nomImage = "Custom thumbNail";
                                final int totalemps = db.getSize();
                                Canvas canvas = new Canvas(wroteObjIm.bmp);
                                Paint paint = new Paint();
                                paint.setStrokeWidth(cb.widthColumnBar);
                                paint.setAntiAlias(true);
                                float extent = cb.widthColumnBar;
                                Typeface typefax = null;
                                final String fontFile = TVUtils.findFontFile(cb.fontName);
                                if (fontFile != null)
                                    typefax = TVFontCollection.getTypeFace(fontFile);
                                // ratio.y is always 1 here, because the three-argument ScreenRatio
                                // constructor assumes equal resolutions, so the font sizes stay as
                                // designed.
                                float fontSizeName = (float)cb.fontSize * ratio.y;
                                Typeface typefax2 = null;
                                String fontFileH = TVUtils.findFontFile(cb.fontNameH);
                                if (fontFileH!= null)
                                    typefax2 = TVFontCollection.getTypeFace(fontFileH);
                                float fontSizeInfo = (float)cb.fontSizeH * ratio.y;
                                String deviceRoom = scriptEngine.getVar("VAL0");
                                //Iterate for columns
                                for (int t=0; t<4; t++) {
                                    for (int i = 0; i < totalemps; i++) {
                                        final String roomName = db.getValue(i, cb.fieldRoomName);
                                        // Only events for the room held in script variable VAL0
                                        // are drawn.
                                        if (roomName.equals(deviceRoom)) {
                                            final String str1 = db.getValue(i, cb.fieldName);
                                            Date start_date = db.getDateValue(i, cb.fieldStartTime);
                                            final String str2 = db.getValue(i, cb.fieldStartTime);
                                            Date end_date = db.getDateValue(i, cb.fieldEndTime);
                                            final String str3 = db.getValue(i, cb.fieldEndTime);
                                            if (TVLog.logLevel >= 2)
                                                TVLog.i("ELDesign/rebuildContainerPages", "Event " + str1 + " in room " + roomName + " from " + start_date + " to " + end_date);
                                            int startTime = (int) (TVUtils.getMSInDay(start_date, t) / 60000);
                                            int endTime = (int) (TVUtils.getMSInDay(end_date, t) / 60000);

                                            // Events outside 0..1439 minutes are skipped, not
                                            // clipped.
                                            if (startTime >= 0 && startTime < 1440 && endTime >= 0 && endTime < 1440) {
                                                if (TVLog.logLevel >= 2)
                                                    TVLog.i("ELDesign/rebuildContainerPages", "Value " + i + ": " + startTime + " to " + endTime + " valid");
                                                // The overlay is drawn at 1 px per minute with its
                                                // origin at 03:00. With the -(hour - 5) * 60 scroll,
                                                // the visible top sits two hours before the current
                                                // hour. At 14:25 the scroll is -540, the top shows
                                                // 12:00, and the bar at y 145 lands on image row
                                                // 685, which is 14:25.
                                                startTime -= 180;
                                                endTime -= 180;
                                                // Column t starts at timeblockDX + t *
                                                // widthNextColumn and ends one stroke width short of
                                                // the next column.
                                                Rect theRect = new Rect(cb.timeblockDX + cb.widthNextColumn * t, startTime,
                                                        (int) (-extent + cb.timeblockDX + cb.widthNextColumn * (t + 1)), endTime);

                                                paint.setStyle(Paint.Style.FILL);
                                                paint.setColor(cb.timeblockBackColorInt);
                                                canvas.drawRect(theRect, paint);

                                                paint.setStyle(Paint.Style.STROKE);
                                                paint.setColor(cb.timeblockBorderColorInt);
                                                canvas.drawRect(theRect, paint);

                                                paint.setTextAlign(Paint.Align.CENTER);
                                                paint.setColor(cb.fontColorInt);
                                                paint.setStyle(Paint.Style.FILL);
                                                paint.setTextSize(fontSizeName);
                                                paint.setTypeface(typefax);
                                                // The name sits one name font size above the block's
                                                // centre, and the time range one name font size
                                                // below it.
                                                canvas.drawText(str1, theRect.left + (theRect.right - theRect.left) / 2f, -fontSizeName + theRect.top + (theRect.bottom - theRect.top) / 2f, paint);

                                                paint.setColor(cb.fontColorHInt);
                                                paint.setStyle(Paint.Style.FILL);
                                                paint.setTextSize(fontSizeInfo);
                                                paint.setTypeface(typefax2);
                                                canvas.drawText(str2 + " - " + str3, theRect.left + (theRect.right - theRect.left) / 2f, theRect.top + fontSizeName + (theRect.bottom - theRect.top) / 2f, paint);
                                            } else
                                                if (TVLog.logLevel >= 2)
                                                    TVLog.i("ELDesign/rebuildContainerPages", "Value " + i + ": " + startTime + " to " + endTime + " out of bounds");
                                        } else
                                        if (TVLog.logLevel >= 2)
                                            TVLog.i("ELDesign/rebuildContainerPages", "Event in room " + roomName + " ignored, device is in room " + deviceRoom);
                                    }
                                }

                                newPage.objets.add(wroteObject);
                                layer++;
                            }
                        }

                        //Hourly timebar bottom foreground object
                        XMLDesignObject midObject = new XMLDesignObject();
                        // A 3 px bar extending barExtent past both sides of the background. Its
                        // layer follows the overlay: 3 with a background image, 1 without.
                        XMLDesignRectangle insideRect = new XMLDesignRectangle();
                        insideRect.dx = -cb.barExtent;
                        insideRect.dy = nowTime % 60 + 120;
                        insideRect.tx = (bgObject != null ? bgObject.objg.tx : 0) + cb.barExtent*2;
                        insideRect.ty = 3;
                        insideRect.color = cb.barColorInt;
                        midObject.typeObjet = 7;
                        midObject.objg = insideRect;
                        midObject.objg.layer = layer;
                        newPage.objets.add(midObject);

                        cont.cont_Design.pages.add(newPage);

                        parseHashtags(cont.cont_Design, 0,false);
                    }
                }break;
                case 10: { //<!-- Template ref pop boxes page -->
                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Flying boxes container");

                    if (cont.cont_def != null) {
                        XMLDesignContBoxes cb = ((XMLDesignContBoxes) cont.cont_def);

                        int numer = db.getSize();
                        for (int i = 0; i < numer; i++) {
                            XMLDesignPage travail = new XMLDesignPage();

                            // Get box type
                            int boxe = db.getIntValue(i, cb.boxTypeField);

                            // Get associated page
                            int dispos;
                            // Box types 0..n-1 come from boxTypes, and 10 and up from boxTypes1,
                            // offset by 10. Page numbers are 1-based.
                            if (boxe >= 0 && boxe < cb.boxTypes.length)
                                dispos = cb.boxTypes[boxe].page - 1;
                            else if (boxe-10 >= 0 && boxe-10 < cb.boxTypes1.length)
                                dispos = cb.boxTypes1[boxe - 10].page - 1;
                            else dispos = -1;

                            if (dispos >= 0 && dispos < xmlDesign.pages.size()) {
                                XMLDesignPage celui_ci = xmlDesign.pages.get(dispos);

                                // Handle main text box
                                int smallTextID;
                                if (boxe >= 0 && boxe < cb.boxTypes.length)
                                    smallTextID = cb.boxTypes[boxe].smallTextID;
                                else if (boxe-10 >= 0 && boxe-10 < cb.boxTypes1.length)
                                    smallTextID = cb.boxTypes1[boxe - 10].smallTextID;
                                else smallTextID = -1;

                                // Box position and size
                                int boxX = db.getIntValue(i, cb.dxField);
                                int boxY = db.getIntValue(i, cb.dyField);
                                int boxW = db.getIntValue(i, cb.txField);
                                int boxH = db.getIntValue(i, cb.tyField);

                                XMLDesignText text_obj = null;
                                int temp = 0;
                                if (smallTextID >= 0 && smallTextID < celui_ci.objets.size()) {
                                    XMLDesignObject obj_obj = celui_ci.objets.get(smallTextID);

                                    if (obj_obj.typeObjet == 6) {
                                        XMLDesignObject obj_obj1 = new XMLDesignObject(obj_obj);
                                        text_obj = (XMLDesignText) obj_obj1.objg;

                                        text_obj.layer = 0;
                                        text_obj.dx = boxX;
                                        text_obj.dy = boxY;
                                        text_obj.tx = boxW;
                                        text_obj.ty = boxH;

                                        text_obj.leftMargin = cb.leftMargin;
                                        text_obj.rightMargin = cb.rightMargin;
                                        text_obj.topMargin = cb.topMargin;
                                        // Stored colours carry an offset of 0x1000000, so
                                        // 0x1FF0000 becomes 0x00FF0000.
                                        text_obj.borderColor = db.getIntValue(i, cb.borderColor1Field) - 0x1000000;
                                        text_obj.backgroundColor = db.getIntValue(i, cb.backColor1Field) - 0x1000000;
                                        text_obj.textColor = db.getIntValue(i, cb.textColor1Field) - 0x1000000;

                                        travail.objets.add(obj_obj1);
                                        temp++;
                                    }
                                }

                                // Handle graphic borders
                                if (boxe < 10) {
                                    int borderID = -1;
                                    if (boxe >= 0 && boxe < cb.boxTypes.length)
                                        borderID = cb.boxTypes[boxe].leftBorderID;

                                    int leftWidth = 0;
                                    if (borderID >= 0 && borderID < celui_ci.objets.size()) {
                                        XMLDesignObject obj_obj = celui_ci.objets.get(borderID);

                                        if (obj_obj.typeObjet == 2) {
                                            XMLDesignObject obj_obj1 = new XMLDesignObject(obj_obj);
                                            XMLDesignImage imgH = (XMLDesignImage) obj_obj1.objg;
                                            imgH.layer = temp++;
                                            imgH.dx = boxX - imgH.tx;
                                            imgH.dy = boxY;
                                            imgH.ty = boxH;
                                            imgH.stretch = false;

                                            travail.objets.add(obj_obj1);
                                            leftWidth = imgH.tx;
                                            if (text_obj != null) text_obj.leftBorder = imgH;
                                        }
                                    }

                                    borderID = -1;
                                    if (boxe >= 0 && boxe < cb.boxTypes.length)
                                        borderID = cb.boxTypes[boxe].rightBorderID;

                                    int rightWidth = 0;
                                    if (borderID >= 0 && borderID < celui_ci.objets.size()) {
                                        XMLDesignObject obj_obj = celui_ci.objets.get(borderID);

                                        if (obj_obj.typeObjet == 2) {
                                            XMLDesignObject obj_obj1 = new XMLDesignObject(obj_obj);
                                            XMLDesignImage imgH = (XMLDesignImage) obj_obj1.objg;
                                            imgH.layer = temp++;
                                            imgH.dx = boxX + boxW;
                                            imgH.dy = boxY;
                                            imgH.ty = boxH;
                                            imgH.stretch = false;

                                            travail.objets.add(obj_obj1);
                                            rightWidth = imgH.tx;

                                            if (text_obj != null) text_obj.rightBorder = imgH;
                                        }
                                    }

                                    borderID = -1;
                                    if (boxe >= 0 && boxe < cb.boxTypes.length)
                                        borderID = cb.boxTypes[boxe].topBorderID;

                                    if (borderID >= 0 && borderID < celui_ci.objets.size()) {
                                        XMLDesignObject obj_obj = celui_ci.objets.get(borderID);

                                        if (obj_obj.typeObjet == 2) {
                                            XMLDesignObject obj_obj1 = new XMLDesignObject(obj_obj);
                                            XMLDesignImage imgH = (XMLDesignImage) obj_obj1.objg;
                                            imgH.layer = temp++;
                                            // Top and bottom borders span the box plus both side
                                            // borders. A 200 px box with 10 and 12 px sides gets a
                                            // 222 px border at boxX - 10.
                                            imgH.dx = boxX - leftWidth;
                                            imgH.dy = boxY - imgH.ty;
                                            imgH.tx = boxW + rightWidth + leftWidth;
                                            imgH.stretch = false;

                                            travail.objets.add(obj_obj1);

                                            if (text_obj != null) text_obj.topBorder = imgH;
                                        }
                                    }

                                    borderID = -1;
                                    if (boxe >= 0 && boxe < cb.boxTypes.length)
                                        borderID = cb.boxTypes[boxe].bottomBorderID;

                                    if (borderID >= 0 && borderID < celui_ci.objets.size()) {
                                        XMLDesignObject obj_obj = celui_ci.objets.get(borderID);

                                        if (obj_obj.typeObjet == 2) {
                                            XMLDesignObject obj_obj1 = new XMLDesignObject(obj_obj);
                                            XMLDesignImage imgH = (XMLDesignImage) obj_obj1.objg;
                                            imgH.layer = temp;
                                            imgH.dx = boxX - leftWidth;
                                            imgH.dy = boxY + boxH;
                                            imgH.tx = boxW + rightWidth + leftWidth;
                                            imgH.stretch = false;

                                            travail.objets.add(obj_obj1);

                                            if (text_obj != null) text_obj.bottomBorder = imgH;
                                        }
                                    }
                                }
                            }
                            travail.visible = 0;
                            // One page is added per record even when no page is found for its box
                            // type, so the page index always matches the record index i.
                            cont.cont_Design.pages.add(travail);

                            parseHashtags(cont.cont_Design, i, false);
                        }
                    }
                } break;
                case 5: //<!-- Template ref array (horizontal) -->
                case 6: { //<!-- Template ref array (vertical) -->
                    int tx, ty, numer, actu, temp;

                    if (cont.cont_mode == 6) {
                        tx = cont.cont_w & 65535;
                        // cont_w packs two sizes: the low 16 bits and the high 16 bits. Mode 6
                        // takes the low half as width, mode 5 as height. For cont_w 0x00C80190
                        // mode 6 gives 400x200 and mode 5 gives 200x400.
                        ty = (cont.cont_w & 0xFFFF0000) >> 16;
                    } else {
                        ty = cont.cont_w & 65535;
                        tx = (cont.cont_w & 0xFFFF0000) >> 16;
                    }
                    // Unit size as designed, tx and ty may be resized below
                    final int temp_tx = tx;
                    final int temp_ty = ty;

                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Array container, disposition: " + ((cont.cont_mode == 5) ? "H" : "V") +
                            " - Unit size: " + tx + "x" + ty + " - Inc Time: " + cont.cont_incTime + (scrollable ? " (Scrollable)" : ""));

                    numer = db.getSize();
                    // CustomParameter parameters
                    actu = cont.getIntParameter("AUTO_MODE", 0);
                    if (actu == 1) {
                        // Grid capacity at the designed cell size. For a 1920x1080 container and
                        // 480x270 cells, 4 * 4 = 16.
                        int res = cont.tx / tx * (cont.ty / ty);
                        if (numer < res) {
                            // Cells are resized only when the records do not fill the grid. 7 to 8
                            // records give a 4x2 grid, 5 to 6 give 3x2, 3 to 4 give 2x2, and fewer
                            // than 3 give two full-height halves.
                            if (numer > 6 && numer < 9) {
                            	 tx = cont.tx / 4;
                                 ty = cont.ty / 2;
                            } else
                            if (numer > 4) {
                                tx = cont.tx / 3;
                                ty = cont.ty / 2;
                            } else
                            if (numer > 2) {
                            	 tx = cont.tx / 2;
                                 ty = cont.ty / 2;
                            } else
                            if (numer > 2) {
                                tx = temp_tx;
                                ty = temp_ty;
                            } else {
                            	 tx = cont.tx / 2;
                                 ty = cont.ty;
                            }	
                        }
                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "LegalDoc mode. Records "+ numer + " Size "+res+" => " + tx + "x" + ty);
                    } else if (actu == 2) {
                        int maxDoc = cont.tx / tx * (cont.ty / ty);
                        if (numer < maxDoc) {
                            // Up to 4 records give a 2x2 grid, 5 to 8 give 4x2, and more keep the
                            // designed cell size.
                            if (numer <= 4) {
                                tx = cont.tx / 2;
                                ty = cont.ty / 2;
                            } else
                            if (numer <= 8)  {
                                tx = cont.tx / 4;
                                ty = cont.ty / 2;
                            }
                        }
                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Ikea mode. Records "+ numer + " Size "+maxDoc+" => " + tx + "x" + ty);
                    }

                    XMLDesign Donnees1 = new XMLDesign();
                    Donnees1.bdd = cont.cont_Design.bdd;

                    int pagPrinc = 0;
                    for (int i = 0; i < numer; i++) {
                        if (cont.cont_typePassage == 2) {
                            int record = db.dE.order.get(i).intValue();
                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Index " + i + " record " + record);
                            try {
                                if (pageConfig[1] > 0 && testPageConditions(condition1, db.dE.dEI[record]))
                                    pagPrinc = 1;
                                else if (pageConfig[2]>0 && testPageConditions(condition2, db.dE.dEI[record]))
                                    pagPrinc = 2;
                                else
                                    pagPrinc = 0;
                            } catch (Exception ex) { }
                        }

                        XMLDesignPage temp_pg = new XMLDesignPage(xmlDesign.pages.get(pageConfig[pagPrinc]));
                        pagPrinc = incBuildPage(pageConfig, pagPrinc);
                        Donnees1.pages.add(temp_pg);

                        parseHashtags(Donnees1, i, false);
                    }

                    // Cells are clamped to the container only after the record pages are built.
                    // The designed size stays in temp_tx/temp_ty for the autofit below.
                    if (tx > cont.tx) tx = cont.tx;
                    if (ty > cont.ty) ty = cont.ty;

                    int j = 0;
                    pagPrinc = 0;
                    while (j < Donnees1.pages.size()) {
                        XMLDesignPage temp_pg = new XMLDesignPage(xmlDesign.pages.get(pageConfig[pagPrinc]), false);
                        pagPrinc = incBuildPage(pageConfig, pagPrinc);

                        temp_pg.visible = 0;
                        temp = 0;

                        if (cont.cont_mode == 6) { // Case vertical
                            int h2 = 0;
                            while (h2 + tx <= cont.tx && j < Donnees1.pages.size()) {
                                // Fills each column top to bottom before moving right. When
                                // scrollable, the first column takes all remaining records.
                                for (int v2 = 0; (scrollable || v2 + ty <= cont.ty) && j < Donnees1.pages.size(); v2 += ty, j++) {
                                    XMLDesignPage temp_pg1 = Donnees1.pages.get(j);
                                    if (TVLog.logLevel >= 2)
                                        TVLog.i("ELDesign/rebuildContainerPages", "Adding sub-page at (" + h2 + ", " + v2 + ")");

                                    for (int i = 0; i < temp_pg1.objets.size(); i++) {
                                        XMLDesignObject obj_obj1 = temp_pg1.objets.get(i);

                                        manageLinkedObjects(temp_pg1, obj_obj1);

                                        XMLDesignObjectG obj_objG1 = obj_obj1.objg;

                                        obj_objG1.dx = obj_objG1.dx + h2;
                                        obj_objG1.dy = obj_objG1.dy + v2;
                                        obj_objG1.bddIndex = j;
                                        // The start time is delayed by incTime per record already
                                        // placed on the page, but never past TF when TF is set.
                                        // With incTime 5, the fourth record starts 15 later.
                                        obj_objG1.TD = Math.min(obj_objG1.TD + temp, obj_objG1.TF > 0 ? obj_objG1.TF : Integer.MAX_VALUE);
                                        if (obj_objG1.BBActiveKey.equals("#")) obj_objG1.BBActiveKey = Integer.toString(j);
                                        temp_pg.objets.add(obj_obj1);
                                    }
                                    temp += cont.cont_incTime;
                                }
                                h2 += tx;
                            }
                            cont.cont_Design.pages.add(temp_pg);
                        } else { // Case horizontal
                            if (scrollable) {
                                int nbObjets = (cont.tx / tx);
                                int nbPages = (int) Math.ceil(Donnees1.pages.size() / (float) nbObjets);
                                if (TVLog.logLevel >= 2)
                                    TVLog.i("ELDesign/rebuildContainerPages", "Pages: " + Donnees1.pages.size() + " - Objects: " + nbObjets + "x" + nbPages);
                                // Scrolling is dropped when all rows fit. 10 records at 3 per row
                                // need 4 rows, and 4 * 100 <= 450 turns it off, so the alignment
                                // rules below apply.
                                if (nbPages * ty <= cont.ty) scrollable = false;
                            }
                            int xStep = tx;
                            int yStep;
                            int v2;
                            // Special initial vertical spacing if vertical alignment is justified and vertical align is specific
                            if ((cont.arabe & 0x24) !=0 && !scrollable) {
                                // Example: cont.ty 450, ty 100, 7 records at 3 per row give min(4,
                                // 7 / 3 + 1) = 3 lines. Slack is 150 and the interspace is 150 / 4
                                // = 37.
                                int nbLines = Math.min(cont.ty / ty, (Donnees1.pages.size() - j) / (cont.tx / tx) + 1);
                                int slack = cont.ty - nbLines*ty;
                                int interspace = slack / (1 + nbLines);
                                if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages",
                                        "Vertical: "+ ((cont.textAlignment==3)?"Justified":
                                                ((cont.textAlignment==2)?"Centered":
                                                        (cont.textAlignment==1)?"Right":"?"))+" alignement, capacity "+(cont.tx/tx)+", items "+nbLines+
                                        ", slack "+slack+", spacing "+interspace);

                                if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Arabe: "+ Integer.toBinaryString(cont.arabe));

                                if ( (cont.arabe & 0x20) == 0x20)  {
                                    if ( (cont.arabe & 0x4) == 0) {
                                        v2 = slack;
                                        yStep = ty;
                                    } else {
                                        v2 = interspace;
                                        yStep = ty + interspace;
                                    }
                                } else if ( (cont.arabe & 0x4) == 0x4) {
                                    v2 = slack / 2;
                                    yStep = ty;
                                } else {
                                    v2 = 0;
                                    yStep = ty;
                                }
                            } else {
                                v2 = 0;
                                yStep = ty;
                            }
                            for (; (scrollable || v2 + ty <= cont.ty) && j < Donnees1.pages.size(); v2 += yStep) { // Force one line at least
                                // Initial horizontal spacing for each line is optional
                                int xspaced;
                                // Same horizontal rule as the horizontal container: 1 pushes the
                                // row right, 2 centres it, 3 spreads equal gaps. For a 1000 px row
                                // of 300 px cells the slack is 100, so positions are 100/400/700,
                                // 50/350/650 or 25/350/675.
                                if (cont.textAlignment >= 1 && !scrollable) {
                                    int nbDocuments = Math.min(cont.tx / tx, Donnees1.pages.size() - j);
                                    int slack = cont.tx - nbDocuments*tx;
                                    xspaced = slack / (1 + nbDocuments);
                                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages",
                                            "Line "+v2+": "+ ((cont.textAlignment==3)?"Justified":
                                                    ((cont.textAlignment==2)?"Centered ":
                                                            (cont.textAlignment==1)?"Right":"?"))+" alignement, capacity "+(cont.tx/tx)+", items "+nbDocuments+
                                            ", slack "+slack+", spacing "+xspaced);

                                    if (cont.textAlignment == 3) {
                                        xStep = tx + xspaced;
                                    }
                                    else if (cont.textAlignment == 2) xspaced = slack / 2;
                                    else xspaced = slack;
                                } else xspaced = 0;
                                for (; xspaced + tx <= cont.tx && j < Donnees1.pages.size(); xspaced += xStep, j++) {
                                    XMLDesignPage temp_pg1 = Donnees1.pages.get(j);
                                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Adding sub-page at (" + xspaced + ", " + v2 + ")");

                                    for (int i = 0; i < temp_pg1.objets.size(); i++) {
                                        XMLDesignObject obj_obj1 = temp_pg1.objets.get(i);

                                        manageLinkedObjects(temp_pg1, obj_obj1);

                                        XMLDesignObjectG obj_objG1 = obj_obj1.objg;
                                        //------------ Gestion de l autotaille pour l'autorefit des objets -------------
                                        if (actu > 0) {
                                            String defauto = obj_objG1.getParameter("AUTO_MODE");
                                            if (defauto.equals("stretch")) {
                                                // "stretch" keeps the object's designed margins to
                                                // the cell edges. A 380 px object in a 400 px cell
                                                // becomes 280 px in a 300 px cell.
                                                obj_objG1.tx = tx - (temp_tx - obj_objG1.tx);
                                                obj_objG1.ty = ty - (temp_ty - obj_objG1.ty);
                                                obj_objG1.dx = obj_objG1.dx + xspaced;
                                                obj_objG1.dy = obj_objG1.dy + v2;
                                            } else if (defauto.equals("recenter")) {
                                                // "recenter" only shrinks. Width scales by tx /
                                                // temp_tx. Text objects may grow taller so the text
                                                // still fits; other objects scale their height by
                                                // the same ratio. With temp_tx 400 and tx 300, width
                                                // 200 becomes 150 and text height 40 becomes 53.
                                                if (tx<temp_tx) {
                                                    obj_objG1.tx = obj_objG1.tx * tx / temp_tx;
                                                    if (obj_obj1.typeObjet==6) {
                                                        obj_objG1.ty = Math.max(obj_objG1.ty, obj_objG1.ty * temp_tx / tx);
                                                    } else obj_objG1.ty = obj_objG1.ty * tx / temp_tx;
                                                }

                                                // Centred horizontally in the cell, and moved down
                                                // by half of the change in cell height.
                                                obj_objG1.dx = xspaced + (tx - obj_objG1.tx) / 2;
                                                obj_objG1.dy = obj_objG1.dy + v2 + (ty - temp_ty) / 2;
                                            } else {
                                                obj_objG1.dx = obj_objG1.dx + xspaced;
                                                obj_objG1.dy = obj_objG1.dy + v2;
                                            }
                                        } else {
                                            obj_objG1.dx = obj_objG1.dx + xspaced;
                                            obj_objG1.dy = obj_objG1.dy + v2;
                                        }
                                        //---------------- Fin gestion d'autotaille de l'objet ------------
                                        obj_objG1.bddIndex = j;
                                        obj_objG1.TD = Math.min(obj_objG1.TD + temp, obj_objG1.TF > 0 ? obj_objG1.TF : Integer.MAX_VALUE);
                                        if (obj_objG1.BBActiveKey.equals("#")) obj_objG1.BBActiveKey = Integer.toString(j);
                                        temp_pg.objets.add(obj_obj1);
                                    }
                                    temp += cont.cont_incTime;
                                }
                            }
                            cont.cont_Design.pages.add(temp_pg);
                        }
                    }
                    if (TVLog.logLevel >= 2)    TVLog.i("ELDesign/rebuildContainerPages", "Total pages: "+cont.cont_Design.pages.size());
                } break;
                case 7: { // Tree View
                    if (TVLog.logLevel >= 2) TVLog.i("ELDesign/rebuildContainerPages", "Tree view container");
                    XMLDesignPage currentPage = xmlDesign.pages.get(pageFrom);
                    XMLDesignPage newPage = new XMLDesignPage();
                    addTVLevelObjects(newPage, currentPage, db, cont, 0, cont.cont_w & 0xffff, 0, cont.cont_w / 65536, 0);
                    newPage.visible = 0;
                    cont.cont_Design.pages.add(newPage);
                } break;
                default: { //<!-- Template ref default -->
                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Default container");

                    int numer = db.getSize();

                    if (numer > 0) {
                        for (int i = 0; i < numer; i++) {
                            XMLDesignPage page = new XMLDesignPage(xmlDesign.pages.get(pageFrom));
                            page.visible = 0;
                            // Every object on the copy is bound to record i.
                            for (XMLDesignObject obj: page.objets) {
                                obj.objg.bddIndex = i;
                            }
                            cont.cont_Design.pages.add(page);

                            parseHashtags(cont.cont_Design, i, false);
                        }
                    } else if (cont.cont_defaultPage - 1 > 0 &&
                            cont.cont_defaultPage - 1 < xmlDesign.pages.size()) {
                        XMLDesignPage page = new XMLDesignPage(
                                xmlDesign.pages.get(cont.cont_defaultPage - 1));
                        page.visible = 0;
                        cont.cont_Design.pages.add(page);

                        parseHashtags(cont.cont_Design, 0,false);
                    }
                } break;
                case 667: { //Pie chart diagram
                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Roulette container");
                    XMLDesignPage currentPage = xmlDesign.pages.get(pageFrom);
                    int numer = db.getSize();
                    int actu;
                    if (numer > 0 || cont.cont_defaultPage==0) {
                        // Each record gets an equal angle. 4 records give 90 degrees.
                        float step = (float) 360 / numer;
                        float current_pos = 0;

                        final String paramBdd = cont.getParameter("PARAMS");
                        if (paramBdd != null) {
                            final XMLDesignBDD unifiedBdd = getBDDByName(paramBdd);
                            if (unifiedBdd!=null) xmlDesign.updateBDD(paramBdd, false, false);
                        }

                        ArrayList<Integer> colors = new ArrayList<>();
                        XMLDesign Donnees1 = new XMLDesign();
                        Donnees1.bdd = cont.cont_Design.bdd;
                        XMLDesignPage newPage = new XMLDesignPage(currentPage);
                        newPage.visible = 0;
                        newPage.objets.clear();
                        for (int i = 0; i < numer; i++) {
                            if (TVLog.logLevel >= 2)
                                TVLog.i("ELDesign/rebuildContainerPages", "Parsing page " + i);
                            XMLDesignPage temp_pg = new XMLDesignPage(currentPage);
                            Donnees1.pages.add(temp_pg);

                            parseHashtags(Donnees1, i, false);

                            XMLDesignBDDField colorData = Donnees1.bdd.getField(i, "Color");
                            int color = 0;
                            if (colorData != null) {
                                try {
                                    if (TVLog.logLevel >= 2) TVLog.i("ELDesign/rebuildContainerPages", "Adding color from " + colorData.getValue());
                                    // The first character is skipped and the rest read as hex. The
                                    // cast keeps the low 32 bits, so "#FF00FF00" becomes the ARGB
                                    // int 0xFF00FF00. Unparsable values give 0.
                                    color = (int) Long.parseLong(colorData.getValue().substring(1), 16);
                                } catch (Exception ex) {
                                    color = 0;
                                }
                            }

                            colors.add(color);
                        }

                        for (actu = 0; actu < Donnees1.pages.size(); actu++) {
                            if (TVLog.logLevel >= 2)
                                TVLog.i("ELDesign/rebuildContainerPages", "Adding page " + actu);

                            XMLDesignPage temp_pg1 = Donnees1.pages.get(actu);
                            for (int i = 0; i < temp_pg1.objets.size(); i++) {
                                if (TVLog.logLevel >= 2)
                                    TVLog.i("ELDesign/rebuildContainerPages", "Adding object " + i);
                                XMLDesignObject obj_obj = temp_pg1.objets.get(i);
                                boolean isOverlay = false;
                                if (obj_obj.typeObjet == 6) {

                                    XMLDesignText text_obj = (XMLDesignText) obj_obj.objg;
                                    if (text_obj.decodedText.contains("#PIE")) {
                                        isOverlay = true;
                                        // The "#PIE" text object becomes the pie chart only on the
                                        // first record's page, keeping its uniqueID. Its copies
                                        // from the other records are dropped.
                                        if (actu == 0) {
                                            float values[] = new float[numer + 1];
                                            // Slice boundaries start half a step before -90
                                            // degrees, so the first slice is centred at the top
                                            // where the first record's objects are placed. With 4
                                            // records: -135, -45, 45, 135, 225.
                                            values[0] = -90 - step / 2;
                                            for (int v=0; v<numer; v++)
                                                values[v+1] = values[v]+step;

                                            XMLDesignPieChart pie = new XMLDesignPieChart();
                                            pie.values = values;
                                            pie.colors = colors;

                                            obj_obj.typeObjet = 8;
                                            obj_obj.objg.uniqueID = text_obj.uniqueID;
                                            obj_obj.objg = pie;
                                            obj_obj.objg.dx = 0;
                                            obj_obj.objg.dy = 0;
                                            obj_obj.objg.tx = cont.tx;
                                            obj_obj.objg.ty = cont.ty;
                                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "PIE CHART SIZE "+cont.tx+"x"+cont.ty); }
                                        else obj_obj = null; }
                                }
                                if (!isOverlay) {
                                    XMLDesignObjectG obj_objG = obj_obj.objg;
                                    // Rotated to match its angle: record 1 of 4 gets -90.
                                    obj_objG.rotz = (int) (-current_pos + 0.5f);

                                    double rotRad = Math.toRadians(-90 + current_pos);

                                    // Places objects on a circle whose radius is half the
                                    // container minus the object's designed dy, centred on the
                                    // object. The dy on the right of the next line is read before
                                    // it is overwritten. For a 600x600 container, dy 50, a 100x40
                                    // object and current_pos 90, this gives dx 500 and dy 280.
                                    obj_objG.dx = (int) (Math.cos(rotRad) * (cont.tx / 2.f - obj_objG.dy) + (float) cont.tx / 2.f - (float) obj_objG.tx / 2.f);
                                    obj_objG.dy = (int) (Math.sin(rotRad) * (cont.ty / 2.f - obj_objG.dy) + (float) cont.ty / 2.f - (float) obj_objG.ty / 2.f);
                                }
                                if (obj_obj != null)
                                    newPage.objets.add(obj_obj);
                            }

                            current_pos += step;
                        }

                        cont.cont_Design.pages.add(newPage);
                    } else if (cont.cont_defaultPage - 1 > 0 &&
                            cont.cont_defaultPage - 1 < xmlDesign.pages.size()) {
                        XMLDesignPage page = new XMLDesignPage(
                                xmlDesign.pages.get(cont.cont_defaultPage - 1));
                        page.visible = 0;
                        cont.cont_Design.pages.add(page);

                        parseHashtags(cont.cont_Design, 0, false);
                    }
                } break;
            }
        } else {
            // The page list was already cleared and hasChanged reset above, so the container is
            // left with no pages.
            TVLog.e("ELDesign/rebuildContainerPages", "ERROR: Container build page in design " + name + " is non existing");
            return;
        }

        if (TVLog.logLevel >= 2) TVLog.i("ELDesign/rebuildContainerPages", "Container type "+cont.cont_mode+" rebuilding done in "+(System.currentTimeMillis() - start)+" ms");
    }

    @Override
    public boolean isFileProtected(String fileName) {
        // A file counts as protected when the base class protects it, or when it is the page
        // manager file, a design font, an entry in a BDD cache, or a name used by any page object.
        boolean result = super.isFileProtected(fileName);

        // The comparison is case-insensitive, and a null pageManagerFile never matches.
        if (!result && fileName.equalsIgnoreCase(pageManagerFile)) {
            result = true;
        }

        if (!result) {
            //Check with fonts files
            if (xmlDesign != null) {
                // Font entries are stored in pairs, and only the second entry of each pair is
                // compared, as "fonts/" + name. The bound length - 1 keeps font + 1 in range, so a
                // trailing unpaired entry is ignored. For example, with length 5, only indexes 1
                // and 3 are checked.
                for (int font = 0; font < xmlDesign.params.fonts.length - 1; font += 2) {
                    if (("fonts/" + xmlDesign.params.fonts[font + 1]).equalsIgnoreCase(fileName)) {
                        return true;
                    }
                }

                XMLDesignPage page;
                // The BDD caches are checked here only when the cache is not unified.
                if (!TVPrefs.unifiedCache) {
                    //Check if BDD files has this file.
                    //Check if file is in local cache
                    if ((xmlDesign.bdd != null) && (xmlDesign.bdd.fileCache != null)) {
                        // Cache entries are keyed by localRoot + fileName.
                        if (xmlDesign.bdd.fileCache.isFileInCache(TVPrefs.localRoot + fileName)) {
                            return true;
                        }
                    } else {
                        TVLog.w("ELDesign/isFileProtected", "WARNING: XMLDESIGN WITHOUT BDD => " + name);
                    }
                    if (xmlDesign.xmlBDD.size() > 0) {
                        for (int i = 0; i < xmlDesign.xmlBDD.size(); i++) {
                            TVCache fileCache = xmlDesign.xmlBDD.get(i).xmlDesignBDD.getFileCache();
                            if ((fileCache != null) && (fileCache.isFileInCache(TVPrefs.localRoot + fileName))) {
                                if (TVLog.logLevel >= 2) {
                                    TVLog.i("ELDesign/isFileProtected", "In file cache of " + getName() + ": " + fileName);
                                }
                                return true;
                            }
                        }
                    }
                }

                //Check with medias files
                for (int nu = 0; nu < xmlDesign.pages.size(); nu++) {
                    page = xmlDesign.pages.get(nu);
                    for (int i = 0; i < page.objets.size(); i++) {
                        if (page.objets.get(i).isFileProtected(fileName)) {
                            return true;
                        }
                    }
                }
            } else {
                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign/isFileProtected", "Design not loaded yet");
                }
            }
        }

        return result;
    }


    public ScreenRatio getScreenRatio() {
        // Uses the real display size and needs a loaded xmlDesign.
        return new ScreenRatio(null, xmlDesign.params.resx, xmlDesign.params.resy, false);
    }

    /**
     * Resolves a single object of one page. Text gets no fontCase handling here.
     */
    private void parseHashtags(XMLDesign myDesign, XMLDesignObject myObject, int pageNumber, boolean staticOnly) {
        ScreenRatio myRatio = new ScreenRatio(myDesign, myDesign.params.resx, myDesign.params.resy);
        String designBBParam;
        // An out-of-range page number leaves the page parameter null.
        if ((pageNumber >= 0) && (pageNumber < myDesign.pages.size())) {
            designBBParam= myDesign.pages.get(pageNumber).BBParamD;
        } else {
            designBBParam = null;
        }

        XMLDesignBDD currentSelBDD = null;
        // A record is selected only outside static passes, when the design has a BDD and the
        // loaded design's type is 0. The record index is the BDD offset plus the page number. If
        // selectRec fails, currentSelBDD stays null and text is parsed without a record.
        if (!staticOnly && myDesign.bdd != null && xmlDesign.designType == 0) {
            if (myDesign.bdd.selectRec(myDesign.bdd.offset + pageNumber)) {
                currentSelBDD = myDesign.bdd;
            }
        }

        switch (myObject.typeObjet) {
            case 6: {
                XMLDesignText objText = (XMLDesignText) myObject.objg;
                // Texts bound to a container design are skipped entirely.
                if (objText.cont_Design == null) try {
                    // The Base64 text is decoded once and cached. A decode failure goes to the
                    // catch below.
                    if (objText.decodedText == null) {
                        objText.decodedText = new String(Base64.decode(objText.CTXT), StandardCharsets.UTF_8);
                    }
                    TVString textString;
                    // Static passes reuse the existing TVString and only rerun its static parse.
                    // They use record 0 when none is selected and pass 1-based page numbers.
                    if (staticOnly && objText.finalText != null) {
                        textString = objText.finalText;
                        textString.staticParse(objText, (currentSelBDD == null ? 0 : currentSelBDD.getActualRec()), pageNumber + 1, myDesign.pages.size(), scriptEngine, designBBParam, parserParams);
                    } else {
                        textString = new TVString(objText.decodedText, objText, myRatio, pageNumber, myDesign.pages.size(), currentSelBDD, xmlDesign.xmlBDD, scriptEngine, designBBParam, xmlDesign.params.fonts, parserParams);
                    }
                    //Only replace the text when its content changed.
                    if ((objText.finalText == null) || (!textString.getSpannableString().equals(objText.finalText.getSpannableString()))) {
                        objText.finalText = textString;
                    }
                } catch (Exception e) {
                    if (TVLog.logLevel >= 2) {
                        TVLog.i("ELDesign", "Failed to decode Base64 text.");
                    }
                    // Any failure leaves an empty text rather than the previous one.
                    objText.finalText = new TVString("", objText, myRatio, pageNumber, myDesign.pages.size(), null, null, xmlDesign.params.fonts, parserParams);
                }
                break;
            }
            case 4: {
                // Videos are resolved only on non-static passes of type-0 designs.
                if (!staticOnly && xmlDesign.designType == 0) {
                    String parsedName;
                    XMLDesignVideo objVideo = (XMLDesignVideo) myObject.objg;
                    try {
                        parsedName = TVUtils.fixTVToolsPath(TVStringParser.bddParseString(objVideo.nomVideo, currentSelBDD, xmlDesign.xmlBDD, parserParams), isContentPublished());
                        // The cache fetch runs only when the resolved name changes, not on every
                        // pass.
                        if ((objVideo.finalName == null) || !objVideo.finalName.equals(parsedName)) {
                            objVideo.finalName = parsedName;
                            //Check if finalName is TVTools relative path.
                            if ((objVideo.finalName.length() >= 4) && objVideo.finalName.startsWith(":\\", 1)) {
                                objVideo.finalName = MediaUtils.getMediasUrl(isContentPublished()) + objVideo.finalName.substring(3).replace("\\", "/");
                            }
                            // Streams are not fetched. Any exception here, including a design
                            // without a BDD, is only logged in the catch.
                            if (!TVUtils.isStream(objVideo.finalName)) {
                                myDesign.bdd.fileCache.getLocalFileName(objVideo.finalName, false);
                            }
                        }
                    } catch (Exception e) {
                        if (TVLog.logLevel >= 2) {
                            TVLog.i("ELDesign", "Failed to load BDD video: " + objVideo.nomVideo + " - " + e.toString());
                        }
                    }
                }
                break;
            }
            case 3: {
                if (!staticOnly && xmlDesign.designType == 0) {
                    String parsedName;
                    XMLDesignAnim objAnim = (XMLDesignAnim) myObject.objg;
                    try {
                        parsedName = TVUtils.fixTVToolsPath(TVStringParser.bddParseString(objAnim.nomAnim, currentSelBDD, xmlDesign.xmlBDD, parserParams), isContentPublished());
                        if ((objAnim.finalName == null) || !objAnim.finalName.equals(parsedName)) {
                            objAnim.finalName = parsedName;
                            //Check if finalName is TVTools relative path.
                            if ((objAnim.finalName.length() >= 4) && objAnim.finalName.startsWith(":\\", 1)) {
                                objAnim.finalName = MediaUtils.getMediasUrl(isContentPublished()) + objAnim.finalName.substring(3).replace("\\", "/");
                            }
                            // Only names containing "://" are fetched into the cache.
                            if (objAnim.finalName.contains("://")) {
                                myDesign.bdd.fileCache.getLocalFileName(objAnim.finalName, false);
                            }
                        }
                    } catch (Exception e) {
                        if (TVLog.logLevel >= 2) {
                            TVLog.i("ELDesign", "Failed to load BDD anim: " + objAnim.nomAnim + " - " + e.toString());
                        }
                    }
                }
                break;
            }
            case 2: {
                // Images are resolved only with a selected record and published content.
                if (!staticOnly && (currentSelBDD != null) && isContentPublished()) {
                    XMLDesignImage objImage = (XMLDesignImage) myObject.objg;
                    //Multi-files are already working with a parsed string version of the original BDD, so, avoid parsing it again.
                    if (objImage.multipleFiles == null) {
                        try {
                            // Only the part before the first ';' is parsed, so "a.jpg;b.jpg"
                            // resolves "a.jpg".
                            String parsedName = ((objImage.nomImage.indexOf(";") >= 0)
                                    ? TVStringParser.bddParseString(objImage.nomImage.substring(0, objImage.nomImage.indexOf(";")), currentSelBDD, xmlDesign.xmlBDD, parserParams)
                                    : TVStringParser.bddParseString(objImage.nomImage, currentSelBDD, xmlDesign.xmlBDD, parserParams));
                            parsedName = TVUtils.fixTVToolsPath(parsedName, isContentPublished());
                            if ((objImage.finalName == null) || !objImage.finalName.equals(parsedName)) {
                                objImage.finalName = parsedName;
                                if (objImage.finalName.contains("://")) {
                                    myDesign.bdd.fileCache.getLocalFileName(objImage.finalName, false);
                                }
                            }
                        } catch (Exception e) {
                            if (TVLog.logLevel >= 2) {
                                TVLog.i("ELDesign", "Failed to load BDD thumbNail (1): " + objImage.nomImage + " (" + objImage.finalName + ") - " + e.toString());
                            }
                        }
                    }
                }
                break;
            }
        }
    }


    /**
     * Only page 0 is scanned. A text object with a non-null cont_Design counts as a container.
     */
    private boolean hasContainer() {
        if ((xmlDesign != null) && (xmlDesign.pages.size() > 0)) {
            XMLDesignPage page = xmlDesign.pages.get(0);
            for (int obj = 0; obj < page.objets.size(); obj++) {
                XMLDesignObject pageObject = page.objets.get(obj);
                if (pageObject.objg instanceof XMLDesignText) {
                    XMLDesignText pageObjectText = (XMLDesignText) pageObject.objg;
                    if (pageObjectText.cont_Design != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void forceDuration(boolean value) {
        forceDuration = value;
    }

    public void setFirstPageDuration(long duration) {
        // Applies only when masterDB.tvtID is negative, the duration is positive and a design with
        // at least one page is loaded. The duration arrives in milliseconds and is truncated to
        // seconds, so 15500 becomes 15. A value under 1000 becomes 0.
        if ((masterDB.tvtID < 0) && (duration > 0) && (xmlDesign != null) && (xmlDesign.pages.size() > 0)) {
            duration /= 1000;
            XMLDesignPage page = xmlDesign.pages.get(0);

            if (TVLog.logLevel >= 2) {
                TVLog.i("ELDesign/setFirstPageDuration", (forceDuration ? "FORCED" : "FREE"));
            }
            //Keep the page duration when it is free, not forced and the design has no container.
            if ((forceDuration || (page.myTempsf != 0) || hasContainer())) {
                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign/setFirstPageDuration", "Setting page 0 duration from " + page.myTempsf + " to " + duration + " for " + name);
                }
                page.myTempsf = (int) duration;
            } else {
                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign/setFirstPageDuration", "Keeping page 0 duration " + page.myTempsf + " instead of " + duration + " for " + name);
                }
            }
        }
    }

    private void setPageDuration(XMLDesign myDesign, int pageNumber) {
        // Without a BDD nothing changes. Out-of-range pages fall back to defaultPage.
        if (myDesign.bdd != null) {
            XMLDesignBDD bdd = myDesign.bdd;
            XMLDesignPage page;
            if ((pageNumber >= 0) && (pageNumber < myDesign.pages.size())) {
                page = myDesign.pages.get(pageNumber);
            } else {
                page = myDesign.defaultPage;
            }

            if ((bdd != null) && (page != null)) {
                // The duration entry is picked by pageNumber alone, not by offset + pageNumber as
                // used for record selection. A result of 0 or less leaves the page's duration
                // unchanged.
                long duration = bdd.getDuration(bdd.dE.dEI[pageNumber]);
                if (duration > 0) {
                    if (TVLog.logLevel >= 2) {
                        TVLog.i("ELDesign/setPageDuration", ((myDesign.isMaster) ? "Mast. " : "Cont. ") + "RecordSet " + bdd.name + " page " + pageNumber + " duration " + duration);
                    }
                    page.myTempsf = (int) duration;
                }
            }
        }
    }

    /**
     * Resolves every object of one page. An out-of-range page number falls back to defaultPage,
     * and nothing is done if that is null.
     */
    private void parseHashtags(XMLDesign myDesign, int pageNumber, boolean staticOnly) {
        int desiredX = myDesign.params.resx;
        int desiredY = myDesign.params.resy;

        ScreenRatio myRatio = new ScreenRatio(myDesign, desiredX, desiredY);

        XMLDesignPage page;
        String designBBParam;
        if ((pageNumber >= 0) && (pageNumber < myDesign.pages.size())) {
            page = myDesign.pages.get(pageNumber);
        } else {
            page = myDesign.defaultPage;
        }
        if (page != null) {
            designBBParam = page.BBParamD;
        } else {
            designBBParam = null;
        }

        if (page != null) {
            XMLDesignBDD currentSelBDD = null;
            if (!staticOnly && myDesign.bdd != null) {
                if (xmlDesign.designType == 0) {
                    if (myDesign.bdd.selectRec(myDesign.bdd.offset + pageNumber)) {
                        currentSelBDD = myDesign.bdd;
                    }
                }
            }

            for (int objectNu = 0; objectNu < page.objets.size(); objectNu++) {
                XMLDesignObject object = page.objets.get(objectNu);

                switch (object.typeObjet) {
                    case 6: {
                        XMLDesignText objText = (XMLDesignText) object.objg;
                        if (objText.cont_Design == null) try {
                            if (objText.decodedText == null) {
                                objText.decodedText = new String(Base64.decode(objText.CTXT), StandardCharsets.UTF_8);
                            }
                            TVString textString;
                            if (staticOnly && (objText.finalText != null)) {
                                textString = objText.finalText;
                                textString.staticParse(objText, (currentSelBDD == null ? 0 : currentSelBDD.getActualRec()), pageNumber + 1, myDesign.pages.size(), scriptEngine, designBBParam, parserParams);
                            } else {
                                textString = new TVString(objText.decodedText, objText, myRatio, pageNumber, myDesign.pages.size(), currentSelBDD, xmlDesign.xmlBDD, scriptEngine, designBBParam, xmlDesign.params.fonts, parserParams);
                            }
                            // fontCase 1 forces lower case and 2 forces upper case. This is
                            // applied on every pass, including reused static texts.
                            if (objText.fontCase == 1) {
                                textString.toLowerCase();
                            } else if (objText.fontCase == 2) {
                                textString.toUpperCase();
                            }
                            //Only replace the text when its content changed.
                            if ((objText.finalText == null) || (!textString.getSpannableString().equals(objText.finalText.getSpannableString()))) {
                                objText.finalText = textString;
                            }
                        } catch (Exception e) {
                            if (TVLog.logLevel >= 2) {
                                TVLog.i("ELDesign", "Failed to decode Base64 text.");
                            }

                            objText.finalText = new TVString("", objText, myRatio, pageNumber, myDesign.pages.size(), null, null, xmlDesign.params.fonts, parserParams);
                        }
                        break;
                    }
                    case 4: {
                        String parsedName;
                        XMLDesignVideo objVideo = (XMLDesignVideo) object.objg;

                        // Unlike the single-object overload, video record parsing here needs a
                        // selected record. Without one, the static branch below runs.
                        if (!staticOnly && currentSelBDD != null) {
                            if (xmlDesign.designType == 0) {
                                try {
                                    parsedName = TVUtils.fixTVToolsPath(TVStringParser.bddParseString(objVideo.nomVideo, currentSelBDD, xmlDesign.xmlBDD, scriptEngine, objVideo.BBParamD, parserParams), isContentPublished());
                                    //Keep the BDD value so a later static parse can start from it.
                                    if ((objVideo.finalName == null) || !objVideo.finalName.equals(parsedName)) {
                                        // dbName keeps the record-resolved name. Static passes in
                                        // the else branch start from it, so record values survive
                                        // a later static-only pass.
                                        objVideo.dbName = parsedName;
                                        objVideo.finalName = TVStringParser.staticParseString(parsedName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                                        //Check if finalName is TVTools relative path.
                                        if ((objVideo.finalName.length() >= 4) && objVideo.finalName.startsWith(":\\", 1)) {
                                            objVideo.finalName = MediaUtils.getMediasUrl(isContentPublished()) + objVideo.finalName.substring(3).replace("\\", "/");
                                        }
                                        if (!TVUtils.isStream(objVideo.finalName)) {
                                            myDesign.bdd.fileCache.getLocalFileName(objVideo.finalName, false);
                                        }
                                    }
                                } catch (Exception e) {
                                    if (TVLog.logLevel >= 2) {
                                        TVLog.i("ELDesign", "Failed to load BDD video: " + objVideo.nomVideo + " - " + e.toString());
                                    }
                                }
                            }
                        } else {
                            //Apply static changes and fixes!!!
                            if (objVideo.dbName == null) {
                                // Static passes start from dbName when a record pass has set it.
                                // Otherwise they start from the raw nomVideo. The record number is
                                // always 0 and the page number is 1-based.
                                objVideo.finalName = TVStringParser.staticParseString(objVideo.nomVideo, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                            } else {
                                objVideo.finalName = TVStringParser.staticParseString(objVideo.dbName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                            }
                        }
                        break;
                    }
                    case 3: {
                        String parsedName;
                        XMLDesignAnim objAnim = (XMLDesignAnim) object.objg;

                        if (!staticOnly && xmlDesign.designType == 0) {
                            try {
                                parsedName = TVUtils.fixTVToolsPath(TVStringParser.bddParseString(objAnim.nomAnim, currentSelBDD, xmlDesign.xmlBDD, scriptEngine, objAnim.BBParamD, parserParams), isContentPublished());
                                // With transparent 0, the name is treated as a slide show URL. The
                                // same conversion is applied on the static path below, so both
                                // paths start from the same form.
                                if (objAnim.transparent == 0) {
                                    parsedName = TVUtils.parseSlideShowURL(parsedName);
                                }
                                // The comparison is made against dbName, the record-resolved name,
                                // not finalName.
                                if ((objAnim.finalName == null)
                                        || !objAnim.dbName.equals(parsedName)) {
                                    objAnim.dbName = parsedName;
                                    objAnim.finalName = TVStringParser.staticParseString(parsedName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                                    //Check if finalName is TVTools relative path.
                                    if ((objAnim.finalName.length() >= 4) && objAnim.finalName.startsWith(":\\", 1)) {
                                        objAnim.finalName = MediaUtils.getMediasUrl(isContentPublished()) + objAnim.finalName.substring(3).replace("\\", "/");
                                    }
                                    if (objAnim.transparent == 0) {
                                        // A slide show name can list several comma-separated
                                        // files, and each one is fetched.
                                        String[] fileParts = objAnim.finalName.split(",");
                                        for (int i = 0; i < fileParts.length; i++) {
                                            myDesign.bdd.fileCache.getLocalFileName(fileParts[i], false);
                                        }
                                    } else if (objAnim.finalName.contains("://") && objAnim.finalName.toLowerCase().startsWith("http")) {
                                        myDesign.bdd.fileCache.getLocalFileName(objAnim.finalName, false);
                                    }
                                }
                            } catch (Exception e) {
                                if (TVLog.logLevel >= 2) {
                                    TVLog.i("ELDesign", "Failed to load BDD anim: " + objAnim.nomAnim + " - " + e.toString());
                                }
                            }
                        } else {
                            //Apply static changes and fixes!!!
                            if (objAnim.dbName == null) {
                                String fileName = objAnim.nomAnim;
                                if (objAnim.transparent == 0) {
                                    fileName = TVUtils.parseSlideShowURL(fileName);
                                }
                                objAnim.finalName = TVStringParser.staticParseString(fileName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                            } else {
                                objAnim.finalName = TVStringParser.staticParseString(objAnim.dbName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                            }
                        }
                        break;
                    }
                    case 2: {
                        XMLDesignImage objImage = (XMLDesignImage) object.objg;
                        //Multi-files are already working with a parsed string version of the original BDD, so, avoid parsing it again.
                        if (objImage.multipleFiles == null) {
                            // Only the part before the first ';' of the design name is used.
                            // Further sources come from the record value instead.
                            String fileName = (objImage.nomImage.indexOf(";") >= 0) ? objImage.nomImage.substring(0, objImage.nomImage.indexOf(";")) : objImage.nomImage;
                            if (!staticOnly && currentSelBDD != null) {
                                if (xmlDesign.designType == 0) {
                                    try {
                                        String localFile;
                                        String parsedName = TVStringParser.bddParseString(fileName, currentSelBDD, xmlDesign.xmlBDD, scriptEngine, objImage.BBParamD, parserParams);
                                        // A ';' in the record value means several sources. The
                                        // value is URL-decoded and HTML-unescaped, and the raw
                                        // value is kept if decoding throws. It is then
                                        // static-parsed and split, so "a.jpg;b.jpg" gives two
                                        // entries.
                                        if (parsedName.contains(";")) {//multiple sources
                                            if (objImage.multipleFiles == null) {
                                                try {
                                                    objImage.finalName = StringHelper.unescapeHTML(URLDecoder.decode(parsedName, "UTF-8"));
                                                } catch (Exception _e) {
                                                    objImage.finalName = parsedName;
                                                }
                                                //Static parse for the placeholders the record did not fill.
                                                objImage.finalName = TVStringParser.staticParseString(objImage.finalName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                                                // Once multipleFiles is set, the check on
                                                // objImage.multipleFiles above skips this image on
                                                // every later pass, static ones included. Its list
                                                // is therefore built only once.
                                                objImage.multipleFiles = objImage.finalName.split(";");
                                                for (int name = 0; name < objImage.multipleFiles.length; name++) {
                                                    localFile = myDesign.bdd.fileCache.getLocalFileName(objImage.multipleFiles[name], false);
                                                    // Each entry is fetched through the cache and stored
                                                    // without the localRoot prefix.
                                                    objImage.multipleFiles[name] = TVUtils.removeLocalRoot(localFile, localRoot);
                                                }
                                            }
                                        } else {
                                            //Fix file if relative TVTools path!
                                            parsedName = TVUtils.fixTVToolsPath(parsedName, isContentPublished());
                                            if ((objImage.finalName == null) || !objImage.finalName.equals(parsedName)) {
                                                objImage.dbName = parsedName;
                                                objImage.finalName = TVStringParser.staticParseString(objImage.dbName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                                                //Only remote files are fetched into the cache.
                                                if (objImage.finalName.contains("://")) {
                                                    myDesign.bdd.fileCache.getLocalFileName(objImage.finalName, false);
                                                    String thumbnailFileName = null;
                                                    // When the THUMBNAIL parameter is "true" (any case),
                                                    // the thumbnail URL is fetched into the cache as
                                                    // well.
                                                    if (objImage.getParameter("THUMBNAIL").equalsIgnoreCase("true")) {
                                                        thumbnailFileName = TVUtils.getThumbnailFileURL(objImage.finalName);
                                                        if (TVLog.logLevel >= 2) {
                                                            TVLog.i("ELDesign", "Thumbnail URL: " + thumbnailFileName);
                                                        }
                                                    }
                                                    if ((thumbnailFileName != null) && !thumbnailFileName.isEmpty()) {
                                                        myDesign.bdd.fileCache.getLocalFileName(thumbnailFileName, false);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        if (TVLog.logLevel >= 2) {
                                            TVLog.i("ELDesign", "Failed to load BDD image (2): " + objImage.nomImage + " (" + objImage.finalName + ") - " + e.toString());
                                        }
                                    }
                                }
                            } else {
                                //Apply static changes and fixes!!!
                                if (objImage.dbName == null) {
                                    objImage.finalName = TVStringParser.staticParseString(fileName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                                } else {
                                    objImage.finalName = TVStringParser.staticParseString(objImage.dbName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

	/**
	 * Hard on/off blink. Alpha is 1 for the first `trigger` fraction of each cycle and 0 for the
	 * rest. With trigger 0.66 and a 900 ms duration, the view shows for about 594 ms and hides for
	 * about 306 ms.
	 */
	public static class MyBlinkingAnimation extends Animation {
		View view;
		float trigger;

		public MyBlinkingAnimation(View v, float trig) {
			view = v;
			trigger = trig;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if ( interpolatedTime <= trigger) {
				t.setAlpha(1f);
			} else {
				t.setAlpha(0f);
			}
		}
	}

	private void cleanDynamicContainersCache() {
		// Only design type 0 carries recordsets, so other types have no container caches to clear.
		if (xmlDesign.designType != 0) {
			return;
		}
		for (int i = 0; i < xmlDesign.pages.size(); i++) {
			XMLDesignPage p = xmlDesign.pages.get(i);
			for (int j = 0; j < p.objets.size(); j++) {
				XMLDesignObject dobj = p.objets.get(j);
				if ( dobj.typeObjet == 6) {
					XMLDesignText dt = (XMLDesignText) dobj.objg;
					if (dt.cont_Design != null  &&  dt.cont_h > 0) {
						// Found dynamic container
						int nbMDB = xmlDesign.xmlBDD.size() ;
						if (nbMDB > 0) {
							// A recordset index past the end is skipped silently here.
							// parseDynamicContainers logs it instead.
							if (dt.cont_numRecordSet < nbMDB) {
								XMLDesignBDD cbdd = xmlDesign.xmlBDD.get(dt.cont_numRecordSet).xmlDesignBDD;
								if (cbdd.fileCache != null) {
									cbdd.fileCache.cleanCache();
								}
							}
						}
					}
				}
			}
		}
	}
	private void parseDynamicContainers(int pcnt) {
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign", "Parsing dynamic containers of " + name);
		}

		XMLDesignPage page = xmlDesign.pages.get(pcnt);

		for (int pos = 0; pos < page.objets.size(); pos++) {
			XMLDesignObject dobj = page.objets.get(pos);
			if ( dobj.typeObjet == 6) {
				XMLDesignText dt = (XMLDesignText) dobj.objg;
				if (dt.cont_Design != null  &&  dt.cont_h > 0) {
					if (TVLog.logLevel >= 2) {
						TVLog.i("ELDesign", "Design size:( " + dt.cont_Design.params.resx + ", " + dt.cont_Design.params.resy + ")");
					}
					if(xmlDesign.designType == 0) {
						// Found dynamic container
						int nbMDB = xmlDesign.xmlBDD.size() ;
						// cont_h is one-based, so cont_h = 3 builds page 2. A value of 0 means the
						// object is not a dynamic container.
						int pageNumber = dt.cont_h -1;
						if (TVLog.logLevel >= 2) {
							TVLog.i("ELDesign", "Dynamic container on page " + pcnt + " building page " + pageNumber);
						}
						if (nbMDB > 0) {
							// Calling query renders new fields - if present!
							if (dt.cont_numRecordSet < nbMDB) {
								XMLDesignBDD cbdd = xmlDesign.xmlBDD.get(dt.cont_numRecordSet).xmlDesignBDD;
								dt.cont_Design.bdd = cbdd;

								int ct = cbdd.getSize();
								// The recordset is refreshed before the pages are rebuilt. Its
								// file cache is cleaned only after the rebuild has used it.
								cbdd.update(dt.cont_numRecordSet);
								ct = cbdd.getSize();

								if (TVLog.logLevel >= 2) {
									TVLog.i("ELDesign", "Container with RSS/XML stream: " + ct + " entries");
								}

								rebuildContainerPages(dt, cbdd, pageNumber);

								if (cbdd.fileCache != null) {
									cbdd.fileCache.cleanCache();
								}
							} else {
								TVLog.e("ELDesign", "Container on page " + pcnt + " points on non existing recordset");
							}
						}
					}
				}
			}
		}
	}

	public void manageLinkedObjects(XMLDesignPage page, XMLDesignObject object) {
		if ( object.typeObjet != 6) {
			return;
		}
		XMLDesignText dt = (XMLDesignText) object.objg;

		String linkedObjectsString = dt.getParameter("LINKED_VISIBILITY");
		// Splitting an empty parameter still yields one empty entry. That entry fails to parse,
		// keeps ID -1 and is skipped.
		String[] linkedArray = linkedObjectsString.split(",");

		if ( linkedArray.length > 0 ) {
			boolean mainObjectVisibility = false;
			// Without an explicit VISIBLE parameter, linked objects follow whether the text
			// actually rendered any characters.
			if ( dt.getParameter("VISIBLE").isEmpty() ) {
				if (dt.finalText != null  && dt.finalText.getSpannableString().length() > 0) {
					mainObjectVisibility = true;
				}
			} else {
				mainObjectVisibility = dt.visible;
			}
			for ( int pcnt = 0; pcnt < linkedArray.length; pcnt++ ) {
				int linkedID = -1;
				try {
					linkedID = Integer.parseInt(linkedArray[pcnt]);
				} catch (Exception e) {
					// Ignore errors
				}
				if ( linkedID >= 0 ) {
					XMLDesignObject linked = getObjectByID(page, linkedID);
					setObjectVisibility(linked, mainObjectVisibility);
				}
			}
		}
	}

	public void disableInteractivity() {
		if (xmlDesign != null  &&  xmlDesign.player != null) {
			xmlDesign.player.disableInteractivity();
		}
	}
	public void enableInteractivity() {
		if (xmlDesign != null  &&  xmlDesign.player != null) {
			xmlDesign.player.enableInteractivity();
		}
	}
	public void restoreInteractivity() {
		if (xmlDesign != null  &&  xmlDesign.player != null) {
			xmlDesign.player.restoreInteractivity();
		}
	}
	public void setAllowMultiple(boolean value) {
		if (xmlDesign != null  &&  xmlDesign.player != null) {
			xmlDesign.player.setAllowMultiple(value);
		}
	}
	public void setPageVisibility(int value, boolean bvalue) {
		if (value >= 0  &&  value < xmlDesign.pages.size()) {
			XMLDesignPage page = xmlDesign.pages.get(value);
			page.visible = !bvalue? 1: 0;
		}
	}
	private boolean checkCondJ(int condJ, long minDate, long maxDate, long minTime, long maxTime) {
		// Checking time of day.
		if (minTime > 0 && maxTime > 0) {
			// Get now to see if we're inside timeframe
			long ms = TVUtils.getMSInDay()/1000;
			if(ms < minTime || ms > maxTime) {
				return false;
			}
		}

		// Check if it's inside date frame
		Calendar cal = MyCalendar.getInstance();
		if ( minDate > 0  &&  maxDate > 0 ) {
			Date d1 = cal.getTime();
			long now = d1.getTime()/1000;

			if (now < minDate || now > maxDate ) {
				return false;
			}
		}
		if ( condJ == 0 ) {
			return true;
		}

		// The low 7 bits form the weekday mask. Bit 128 is the recordset flag checked in
		// shouldPlayNow.
		int dmask = xmlDesign.params.condJ & 127;
		// An empty day mask places no weekday restriction.
		if ( dmask == 0 ) {
			// Day mask is 0? Useless!
			return true;
		}

		int weekday = TVUtils.getDayMask(cal);
		return (dmask & weekday) != 0;
	}
	/**
	 * Returns true as soon as any object might show content. It returns false only when every
	 * object is a playlist image whose playlist is missing, empty, or holds a single master DB
	 * with no dynamic entries.
	 */
	public boolean checkPlaylists() {
		boolean mayShow = false;
		if (xmlDesign == null  ||  xmlDesign.pages.isEmpty()) {
			return mayShow;
		}
		XMLDesignPage page = xmlDesign.pages.get(0);
		String result = scriptEngine.executeImmediate(page.BBParamD, "shouldPlayNow()");
		// The first page's script can veto playback by returning "false" in any letter case.
		if (result.toLowerCase(Locale.ROOT).equals("false")) {
			return false;
		}
		for (int i = 0; !mayShow  &&  i < xmlDesign.pages.size(); i ++) {
			page = xmlDesign.pages.get(i);

			for (int j = 0; !mayShow  &&  j < page.objets.size(); j++) {
				XMLDesignObject ob = page.objets.get(j);
				// Any non-image object is assumed to have content.
				if (ob.typeObjet != 2) {
					TVLog.i("ELDesign", "Found non image " + ob.objg);
					return true;
				}
				// Checking image content at full size
				XMLDesignImage im = (XMLDesignImage) ob.objg;
				TVLog.i("ELDesign", "Checking " + im.nomImage + " - " + im.finalName);
				if (!im.nomImage.startsWith("playlist:")) {
					TVLog.i("ELDesign", "Found non playlist " + ob.objg);
					// Non playlist element, can't assume empty
					return true;
				}
				// Skips the 9 characters of the "playlist:" prefix.
				String pname = im.nomImage.substring(9);
				TVPlayList pl = TVPrefs.mainActivity.baseListManager.getSpecificList(pname);
				TVLog.i("ELDesign", pname + " => " + pl + " - " + (pl == null? "N/A": pl.elementList.size()));
				if (pl != null && !pl.elementList.isEmpty()) {
					if (pl.elementList.size() != 1) {
						// Can't-be only masterdb
						TVLog.i("ELDesign", "Found non empty playlist " + ob.objg);
						return true;
					}
					ELBase b = pl.elementList.get(0);
					if (!(b instanceof ELMasterDB)) {
						// Playlist non containing masterdb => can't assume empty
						TVLog.i("ELDesign", "Found non empty playlist " + ob.objg);
						return true;
					}
					// Get inside masterdb and check if empty
					ELMasterDB db = (ELMasterDB) b;
					TVPlayList dynPlaylist = db.dynPlayList;
					if (dynPlaylist != null && !dynPlaylist.elementList.isEmpty()) {
						TVLog.i("ELDesign", "Found non empty MDB " + db.getName());
						return true;
					}
					TVLog.i("ELDesign", "MDB of " + pname + " is empty");
				}
			}
		}
		return mayShow;
	}
	@Override
	public boolean shouldPlayNow(boolean animation) {
		if (!super.shouldPlayNow(animation)) {
			return false;
		}
		// condBDD of -1 disables this recordset condition.
		if (condBDD >= 0  &&  isBDDEmpty(condBDD)) {
			return false;
		}
		boolean flag = true;
		if ( xmlDesign != null ) {
			if (!checkPlaylists()) {
				return false;
			}
			if ( xmlDesign.params.condJ != 0 ) {
				// With bit 128 set, for example condJ 0x85, the design plays only if at least one
				// non-ignored recordset has rows. Day mask 5 still applies afterwards.
				if ( 128 == (xmlDesign.params.condJ & 128) ) {
					if (xmlDesign.designType == 0) {
						if ( !xmlDesign.xmlBDD.isEmpty()) {
							int cnt = 0;
							// Each recordset is refreshed only when it currently reports zero
							// rows. The loop breaks on the first non-empty one, so cnt reaching
							// the size means none had rows.
							for ( ; cnt < xmlDesign.xmlBDD.size(); cnt++ ) {
								XMLDesignBDD cbdd = xmlDesign.xmlBDD.get(cnt).xmlDesignBDD;
								if (!isBDDIgnored(cbdd.name)) {
									// Only check non-ignored recordsets
									if (cbdd.getSize() == 0) {
										cbdd.update(cnt);
										if (cbdd.getSize() == 0) {
											continue;
										}
									}
									// Found non-empty recordset
									break;
								}
							}
							if (cnt >= xmlDesign.xmlBDD.size()) {
								// No non-empty recordset
								if ( TVLog.logLevel >= 2 ) {
									TVLog.i("ELDesign/shouldPlayNow", "Design" + name + ": all recordsets are empty");
								}
								return false;
							}
						}
					}
				}
			}
			// Date, time-of-day and weekday windows are the final gate once recordset checks pass.
			return checkCondJ(
				xmlDesign.params.condJ, 
				xmlDesign.params.dateDebut * 1000L,
				xmlDesign.params.dateFin * 1000L, 
				xmlDesign.params.heurejDebut,
				xmlDesign.params.heurejFin
			);
		}
		return flag;
	}
	public boolean isBDDEmpty(int recordset) {
		boolean empty = false;
		// Reports empty only for type-0 designs with a valid recordset index. Every other case
		// counts as not empty.
		if (xmlDesign != null  && xmlDesign.designType == 0 && xmlDesign.xmlBDD.size() > 0) {
			if (recordset < xmlDesign.xmlBDD.size()) {
				// Updated first so the emptiness check sees current data.
				xmlDesign.xmlBDD.get(recordset).xmlDesignBDD.update(recordset);
				empty = xmlDesign.xmlBDD.get(recordset).xmlDesignBDD.getSize() == 0;
			}
		}
		if ( TVLog.logLevel >= 2 ) {
			TVLog.i("TAG", "Database " + recordset + " empty: " + empty);
		}
		return empty;
	}
	@Override
	public boolean prepareView(TVPlayList par) {
		if (xmlDesign != null) {
			xmlDesign.viewWidth = par.w;
			xmlDesign.viewHeight = par.h;
			if ( TVLog.logLevel >= 2 ) {
				TVLog.i("ELDesign/prepareView", "Design " + name + " res.:" + xmlDesign.params.resx + ", "+ xmlDesign.params.resy);

				TVLog.i("ELDesign/prepareView", "Design " + name + " view:" + xmlDesign.viewWidth + ", "+ xmlDesign.viewHeight);
			}
		}

		super.prepareView(par);
		return true;
	}
	@Override
	public View createView(final Context context) {
		if (xmlDesign == null) {
			TVLog.e("ELDesign/createView", "Warning, design " + getName() + " without xml !");
			elementView = null;
			return elementView;
		}
		elementView = new TVContainerView(context, this, name+" MAIN");

		// The design is laid out at its native resolution and scaled to the view. For example,
		// 1920x1080 in a 960x540 view gives 0.5 on each axis.
		xmlDesign.scaleX = (float) xmlDesign.viewWidth / xmlDesign.params.resx;
		xmlDesign.scaleY = (float) xmlDesign.viewHeight / xmlDesign.params.resy;
		if ( TVLog.logLevel >= 2 ) {
			TVLog.i("ELDesign/createView", name + " size (" + xmlDesign.viewWidth + "x" + xmlDesign.viewHeight+") " +
				"scale (" + xmlDesign.scaleX + ", " + xmlDesign.scaleY + ")");
		}

		// A top-left pivot keeps the scaled design anchored at the origin instead of shrinking
		// toward the center.
		elementView.setPivotX(0.f);
		elementView.setPivotY(0.f);
		elementView.setScaleX(xmlDesign.scaleX);
		elementView.setScaleY(xmlDesign.scaleY);

		return elementView;
	}
	@Override
	public void startView() {
		super.startView();

		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/startView", name + " size (" + xmlDesign.params.resx+"x"+xmlDesign.params.resy + ") - view ("
					+ xmlDesign.viewWidth + "x"+ xmlDesign.viewHeight + ")");
		}

		final View view = elementView;
		if (view == null) {
			TVLog.w("ELDesign/startView", "Cancelling startView, elementView is null");
			return;
		}
		BlockingOnUIRunnable action = new BlockingOnUIRunnable(
				TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				TVBaseLayout.LayoutParams lpCont = new TVBaseLayout.LayoutParams(
						xmlDesign.params.resx, xmlDesign.params.resy);
				if (TVLog.logLevel >= 2) {
					TVLog.i("ELDesign/startView", "In startView for " + ELDesign.this.getName());
				}
				view.setLayoutParams(lpCont);
			}
		});
		// Blocks until the layout params are applied on the UI thread, so the player is created on
		// a laid-out view.
		action.startOnUiAndWait();

		if (xmlDesign == null) {
			// NPE safe point
			return;
		}
		// Passing our main view to the global xmlDesign view
		xmlDesign.player = new DesignPlayer(xmlDesign, (TVContainerView) view);
		// The first page duration and the onDesignStart script must both be set before play()
		// starts the first page.
		setFirstPageDuration(duration);
		if (!xmlDesign.pages.isEmpty()) {
			if (xmlDesign.pages.get(0).BBParamD != null) {
				if (TVLog.logLevel >= 2) {
					TVLog.i("ELDesign/startView", "Calling onDesignStart");
				}
				scriptEngine.executeImmediate(xmlDesign.pages.get(0).BBParamD, "onDesignStart");
			}
		}

		xmlDesign.player.play();
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/startView", "play called successfully");
		}
	}
	@Override
	public boolean isFirstPageReady() {
		// With no design there is nothing to wait for, so it reports ready.
		return xmlDesign != null ? xmlDesign.firstPageReady : true;
	}
	public void resetSelection() {
		if (xmlDesign.player != null) {
			xmlDesign.player.resetSelection();
		}
	}
	public void playSpecificPageOnce(int pageNum) {
		playNextPage(pageNum);
	}
	public void pageBack() {
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign", "pageBack: " + xmlDesign.playedPage + " - " + xmlDesign.previousPage);
		}
		// A recorded previous page takes priority. Otherwise it steps back one from the current
		// page.
		if (xmlDesign.previousPage > 0) {
			playNextPage(xmlDesign.previousPage);
		} else {
			playNextPage(xmlDesign.playedPage - 1);
		}
	}
	public void playPreviousPage() {
		if (xmlDesign.playedPage > 0) {
			playNextPage(xmlDesign.playedPage - 1);
		}
	}
	public void playNextPage() {
		playNextPage(-1);
	}
	/**
	 * -1 asks the player for the following page. Interactivity is disabled before the page switch,
	 * which runs off the caller's thread on the player captured now.
	 */
	public void playNextPage(final int pageNum) {
		if (xmlDesign != null && xmlDesign.player != null) {
			disableInteractivity();
			final DesignPlayer player = xmlDesign.player;
			Runnable myRun = new Runnable() {
				@Override
				public void run() {
					player.playNextPage(pageNum);
				}
			};
			Thread th = new Thread(myRun);
			th.start();
		}
	}
	public void setObjectValue(int id, String name, String value) {
		XMLDesignObject obj = getObjectByID(id);
		if (obj != null) {
			TVUtils.setValue(obj, name, value);
		}
	}
	public void changeConstructionPage(int id, int pageNumber) {
		XMLDesignObject obj = getObjectByID(id);
		if (pageNumber < 0  ||  pageNumber >= xmlDesign.pages.size()) {
			return;
		}

		if (obj != null  &&  obj.objg instanceof XMLDesignText) {
			XMLDesignText td = (XMLDesignText) obj.objg;
			// Only objects that are already dynamic containers get a new construction page.
			if (td.cont_h > 0) {
				td.cont_h = pageNumber;
			}
		}
	}
	public void redrawContent(int id) {
		XMLDesignObject obj = getObjectByID(id);
		if (obj != null) {
			if (obj.contentUpdater != null) {
				obj.contentUpdater.redrawContent();
			}
		}
	}
	public void setObjectVisibility(XMLDesignObject obj, final boolean visible) {
		if (obj == null) {
			TVLog.w("ELDesign/setObjectVisibility", "No object!");
			return;
		}
		// The model flag is updated even when there is no view yet, so a later view can pick it
		// up.
		obj.objg.visible = visible;
		final View view = obj.view;
		if ( view != null ) {
			if (TVLog.logLevel >= 2) {
				TVLog.i("ELDesign/setObjectVisibility", "Setting visiblity of " + obj.objg.uniqueID + " to " + visible);
			}
			Runnable setVisibilityOnUI = new Runnable() {
				@Override
				public void run() {
					if (!visible) {
						// Clears any blink animation so it cannot keep changing the hidden view.
						view.clearAnimation();
					}
					view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				}
			};
			TVPrefs.mainActivity.runOnUiThread(setVisibilityOnUI);
		} else {
			TVLog.w("ELDesign/setObjectVisibility", "No view!");
		}
	}
	public void setObjectVisibility(int id, boolean visible) {
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/setObjectVisibility", "Visibility " + visible + " on " + id + " in design " + fileName);
		}
		XMLDesignObject obj = getObjectByID(id);
		setObjectVisibility(obj, visible);
	}
	public void setObjectBlinkRate(int id, int blinkingRate, int repeatCount) {
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/setObjectBlinkRate", "Blink " + blinkingRate + " on " + id);
		}
		XMLDesignObject obj = getObjectByID(id);
		if (obj == null) {
			return;
		}

		final View view = obj.view;
		if (view == null) {
			return;
		}

		if ( blinkingRate > 0) {
			final MyBlinkingAnimation anim = new MyBlinkingAnimation(obj.view, 0.66f);
			anim.setDuration(blinkingRate);
			anim.setRepeatMode(Animation.RESTART);
			// A zero or negative count blinks indefinitely.
			if ( repeatCount <= 0 ) {
				anim.setRepeatCount(Animation.INFINITE);
			} else {
				anim.setRepeatCount(repeatCount);
			}
			// Change alpha from fully visible to invisible
			Runnable blinkingAnimationStart = new Runnable() {
				@Override
				public void run() {
					view.startAnimation(anim);
				}
			};
			view.post(blinkingAnimationStart);
		} else {
			// Stop blinking
			Runnable blinkingAnimationStop = new Runnable() {
				@Override
				public void run() {
					view.clearAnimation();
					// Restores full opacity in case the blink stopped in its hidden phase.
					view.setAlpha(1.f);
				}
			};
			view.post(blinkingAnimationStop);
		}
	}
	public void setObjectTextColor(int id, final int color) {
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/setObjectTextColor", "Color " + Integer.toHexString(color) + " on " + id);
		}
		XMLDesignObject obj = getObjectByID(id);
		if (obj == null  ||  obj.typeObjet != 6) {
			return;
		}
		XMLDesignText txt = (XMLDesignText) obj.objg;
		txt.colorChanged = true;
		// Change color for complete text only.
		txt.textStrokeColor = color;
		// Per-span colors would override the new color, so they are removed to recolor the whole
		// text.
		txt.finalText.removeSpans(ForegroundColorSpan.class);
		// Change color immediately
		final DesignTextView view = (DesignTextView) obj.view;
		if (view != null) {
			Runnable updateColor = new Runnable() {
				@Override
				public void run() {
					view.setTextColor(color);
				}
			};
			view.post(updateColor);
		}
	}
	public void setObjectBackgroundColor(int id, final int color) {
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/setObjectBackgroundColor", "Color " + Integer.toHexString(color) + " on " + id);
		}
		XMLDesignObject obj = getObjectByID(id);
		if (obj == null  ||  obj.typeObjet != 6) {
			return;
		}
		XMLDesignText txt = (XMLDesignText) obj.objg;
		txt.textFillColor = color;
		txt.transparent = 0;
		// The long mask keeps the alpha byte unsigned for colors with the top bit set. Alpha 0x80
		// gives 128 * 100 / 255 = 50 percent.
		long alpha = (color & 0xFF000000L) >> 24;
		alpha = (alpha * 100) / 255;
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/setObjectBackgroundColor", "Color " + Integer.toHexString(color) + " alpha " + (alpha));
		}
		// Keeps the low byte of paramsupp and stores the alpha percent above it. 50 percent adds
		// 12800.
		txt.paramsupp = (txt.paramsupp & 0xFF) + ((int)alpha)*256;

		final View dView = obj.view;
		if (dView != null) {
			dView.post(new Runnable() {
				@Override
				public void run() {
					// View alpha is reset because transparency now comes from the color itself.
					dView.setAlpha(1.f);
					dView.setBackgroundColor(color);
				}
			});
		}
	}
	private XMLDesignObject getObjectByID(XMLDesignPage page, int objId) {
		// Try the common case first
		for (int j = 0; j < page.objets.size(); j++) {
			XMLDesignObject obj = page.objets.get(j);
			if (obj.objg.id == objId) {
				return obj;
			}
		}
		// When no ID matches, the ID is used as a list index. A missing ID 3 therefore returns the
		// fourth object.
		if (objId >= 0  &&  objId < page.objets.size()) {
			return page.objets.get(objId);
		}
		return null;
	}
	private XMLDesignObject getObjectByID(XMLDesign design, int pageNumber, int objId) {
		if (pageNumber < 0  ||  pageNumber >= design.pages.size()) {
			// Page number out of bounds
			return null;
		}
		XMLDesignPage page = design.pages.get(pageNumber);
		// Try the common case first
		for (int j = 0; j < page.objets.size(); j++) {
			XMLDesignObject obj = page.objets.get(j);
			if (obj.objg.id == objId) {
				return obj;
			}
		}
		if (objId >= 0  &&  objId < page.objets.size()) {
			return page.objets.get(objId);
		}
		return null;
	}
	private XMLDesignObject getObjectByName(int pageNumber, String name) {
		if (pageNumber < 0  ||  pageNumber >= xmlDesign.pages.size()) {
			// Page number out of bounds
			return null;
		}
		XMLDesignPage page = xmlDesign.pages.get(pageNumber);
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/getObjectByName", "Searching " + name + " by object name");
		}
		for (int pos = 0; pos < page.objets.size(); pos++) {
			XMLDesignObject obj = page.objets.get(pos);
			// Exact, case-sensitive match, and the first object with that name wins.
			if ( obj.objg.name.equals(name)) {
				return obj;
			}
		}
		return null;
	}
	private XMLDesignObjectG getObjectGByName(int pageNumber, String name) {
		XMLDesignObject obj = getObjectByName(pageNumber, name);
		if (obj != null) {
			return obj.objg;
		}
		return null;
	} 
	
	// Returns the object by ID or TV ID, in the page with the specified index
	private XMLDesignObject getObjectByID(final int pageIndex, final int objectID) {
		XMLDesignObject obj = null;
		if (pageIndex >= 0 && pageIndex < xmlDesign.pages.size()) {
			XMLDesignPage page = xmlDesign.pages.get(pageIndex);
			if (TVLog.logLevel >= 2)  TVLog.i("ELDesign/getObjectByID", "Searching " + objectID + " by SCRIPT ID");
			// Lookup order matters: a script ID wins over a TVTools unique ID, which wins over a
			// position in the page. A number that matches both resolves to the script ID.
			for (int i = 0; i < page.objets.size(); i ++) { if (page.objets.get(i).objg.id == objectID) { obj = page.objets.get(i); break; } }
			if (obj == null) { // if not found, search by TVTools ID
				if (TVLog.logLevel >= 2)  TVLog.i("ELDesign/getObjectByID", "Searching " + objectID + " by TVTools ID");
				for (int i = 0; i < page.objets.size(); i ++) { if (page.objets.get(i).objg.uniqueID == objectID) { obj = page.objets.get(i); break; } }
			}			
			// This is the last resort: the ID is treated as a zero-based index into the page's
			// objects. If it is out of range, or the page index is out of range, the result is
			// null.
			if (obj == null) { // still not found, use objectID as index.
				if (TVLog.logLevel >= 2)  TVLog.i("ELDesign/getObjectByID", "Searching " + objectID + " by number in page");
				if (objectID >= 0 && objectID < page.objets.size()) obj = page.objets.get(objectID);
			}
		}
		return obj;
	}
	
	// Returns the object by ID or TV ID, on the actually played page
	private XMLDesignObject getObjectByID(final int objectID) {
		// Always resolves against playedPage, so the same ID can reach a different object after a
		// page change.
		return getObjectByID(xmlDesign.playedPage, objectID);
	}
	
	// Takes a picture with the camera
	public void takeCameraPicture(final int objectID) {
		if (TVLog.logLevel >= 2)  TVLog.i("ELDesign/takeCameraPicture", "Starting");
		XMLDesignObject obj = getObjectByID(objectID);
		View v = obj.view;
		if (v instanceof CamTextureView) {
			if (TVLog.logLevel >= 2)  TVLog.i("ELDesign/takeCameraPicture", "Object is a camera, taking picture");
			((CamTextureView) v).takePicture(new CamTextureView.Callback() {
				@Override
				public void onImage(Bitmap bmp) {
					if (TVLog.logLevel >= 2)  TVLog.i("ELDesign/takeCameraPicture", "Picture taken, size (" + bmp.getWidth() + ", " + bmp.getHeight() + "), storing and calling callback");
					// The bitmap is kept in a shared field so displayCameraPicture can show it
					// later. Each new picture replaces the previous one.
					TVUtils.cameraBitmap = bmp;
					int pageNumber = xmlDesign.getCurrentPage();
					if (pageNumber >= 0 && pageNumber < xmlDesign.pages.size()) {
						XMLDesignPage currentCard = xmlDesign.pages.get(pageNumber);
						scriptEngine.execute(currentCard.BBParamD, "onCameraPicture");
					}
				}
			});
		}
	}

	// Put camera image in an image object
	public void displayCameraPicture(final int objectID) {
		if (TVLog.logLevel >= 2)  TVLog.i("ELDesign/displayCameraPicture", "Starting");
		XMLDesignObject obj = getObjectByID(objectID);
		final View v = obj.view;
		if (v instanceof ImageView) {
			final ImageView imgView = (ImageView) v;
			if (TVLog.logLevel >= 2) TVLog.i("ELDesign/displayCameraPicture", "Putting camera image into image object "+objectID);
			BlockingOnUIRunnableListener listener = new BlockingOnUIRunnableListener() {
				@Override
				public void onRunOnUIThread() {
					imgView.setImageBitmap(TVUtils.cameraBitmap);
				}
			};
			BlockingOnUIRunnable bOnUIRunnable = new BlockingOnUIRunnable(TVPrefs.mainActivity, listener);
			// Blocks the calling thread until the image has been set on the UI thread, so a script
			// continues only after the view shows the picture.
			bOnUIRunnable.startOnUiAndWait();
		}
	}
	
	public void setObjectVolume(final int objectID, final float v) {
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			TVLog.i("ELDesign/setObjectVolume", "Object volume: " + v);
			obj.objg.mediaVolume = v;
			if (obj.objg instanceof XMLDesignText) {
				XMLDesignText objg = (XMLDesignText) obj.objg;
				if (objg.cont_Design != null) {
					TVLog.i("ELDesign/setObjectVolume", "Setting construction page volumes too");
					// Only one level is covered: objects on the container's construction pages get
					// the volume, but nested containers inside them do not.
					for (int i = 0; i < objg.cont_Design.pages.size(); i ++) {
						XMLDesignPage page = objg.cont_Design.pages.get(i);
						for (int j = 0; j < page.objets.size(); j ++) {
							page.objets.get(j).objg.mediaVolume = v;
						}
					}
				}
			}
		}
	}

	// Change the image of an image object
	public void changeObjectImage(final int objectID, String file) {
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			if (obj.objg instanceof XMLDesignImage) {
				final XMLDesignImage objg = (XMLDesignImage) obj.objg;
				final Bitmap bmp = TVUtils.loadBitmap(file);
				// The stored names change only when the file actually loads. A failed load leaves
				// both the object and its view untouched.
				if (bmp != null) {
					// The name kept on the object is relative to localRoot, not the path passed
					// in.
					String fileClean = TVUtils.removeLocalRoot(file, localRoot);
					if (TVLog.logLevel >= 2) TVLog.i("ELDesign/changeObjectImage", objg.nomImage + " -> " + fileClean + " from " + file);
					objg.nomImage = fileClean;
					objg.finalName = fileClean;
					View v = obj.view;
					if (v instanceof ImageView) {
						final ImageView imgView = (ImageView) v;
						BlockingOnUIRunnableListener listener = new BlockingOnUIRunnableListener() {
							@Override
							public void onRunOnUIThread() {
								imgView.setImageBitmap(bmp);
							}
						};
						BlockingOnUIRunnable bOnUIRunnable = new BlockingOnUIRunnable(TVPrefs.mainActivity, listener);
						bOnUIRunnable.startOnUiAndWait();
					} else {
						if (TVLog.logLevel >= 2) TVLog.i("ELDesign/changeObjectImage", "View is not an image: " + v);
					}
				}
			}
		}
	}

	// Resets all the checkboxes contained in the object container
	public void clearContainerChecks(final int objectID) {
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			// Type 6 is a container and type 2 is an image. Only image children are reset, and
			// only one level deep.
			if (obj.typeObjet == 6) {
				XMLDesignText objg = (XMLDesignText) obj.objg;
				if (objg.cont_Design != null) {
					XMLDesign D = objg.cont_Design;
					// for all object pages
					for (int i = 0; i < D.pages.size(); i ++) {
						XMLDesignPage P = D.pages.get(i);
						// for each object page
						for (int j = 0; j < P.objets.size(); j ++) {
							XMLDesignObject childObj = P.objets.get(j);
							if (childObj.typeObjet == 2) { // it's an image object
								checkObject(childObj, false);
							}
						}
					}
				}
			}
		}
	}

	// Checks/unchecks all the checkboxes contained in the object container which have key == activeKey
	public void checkContainerElement(final int objectID, final int activeKey, boolean check) {
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			if (obj.typeObjet == 6) {
				XMLDesignText objg = (XMLDesignText) obj.objg;
				if (objg.cont_Design != null) {
					XMLDesign D = objg.cont_Design;
					// for all object pages
					for (int i = 0; i < D.pages.size(); i ++) {
						XMLDesignPage P = D.pages.get(i);
						// for each object page
						for (int j = 0; j < P.objets.size(); j ++) {
							XMLDesignObject childObj = P.objets.get(j);
							if (childObj.typeObjet == 2) { // it's an image object
								XMLDesignImage objg2 = (XMLDesignImage) childObj.objg;
								int key = -1;
								// A BBActiveKey that is not numeric stays -1. A call with
								// activeKey -1 therefore also hits every image whose key is
								// missing or unparsable.
								try { key = Integer.parseInt(objg2.BBActiveKey); } catch (Exception ex) {}
								if (key == activeKey)
									checkObject(childObj, check);
							}
						}
					}
				}
			}
		}
	}
	
	// Returns the contents of the image component laid on the object specified by objectID
	public Bitmap getImage(int objectID) {
		if (TVLog.logLevel >= 2) TVLog.i("ELDesign/getImage", "Starting");
		XMLDesignObject obj = getObjectByID(objectID);
		View v = obj.view;
		if (v instanceof ImageView) {
			ImageView iv = (ImageView) v;
			BitmapDrawable drawable = (BitmapDrawable) iv.getDrawable();
			if (drawable != null) {
				Bitmap bmp = drawable.getBitmap();
				if (bmp != null) {
					// A zero-sized bitmap is reported as null, the same as having no image.
					if (bmp.getWidth() > 0 && bmp.getHeight() > 0) {
						return bmp;	
					}
				}
			}
		}
		return null;
	}

	// Updates the content of objects
	public void updateObject(final int objectID) {
		final XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			if (obj.typeObjet == 6) { // it's a container
				XMLDesignText objg = (XMLDesignText)obj.objg; 
				if (objg.cont_Design == null || objg.cont_Design.bdd == null) {
					if (obj.contentUpdater != null) {
						new Thread(new Runnable() {
							public void run() {
								obj.contentUpdater.updateContent();									
							}
						}).start();
					}
					else if (TVLog.logLevel >= 2) TVLog.i("ELDesign/updateObject", "object is not a container or doesn't have a BDD and has no content updater");								
				} else { // rebuild all pages
					final XMLDesignText objgf = objg;
					new Thread(new Runnable() {
						public void run() {
							if (TVLog.logLevel >= 2) TVLog.i("ELDesign/updateObject", "Reloading container " + objectID);
							// The force flag is set only for this rebuild and then restored, so
							// the container's own setting survives.
							boolean oldRebuild = objgf.cont_forceRebuild;
							objgf.cont_forceRebuild = true;
							rebuildContainerPages(objgf, objgf.cont_Design.bdd, objgf.cont_h - 1);
							objgf.cont_forceRebuild = oldRebuild;
							// Restarts playback after the rebuild so the refreshed pages are
							// shown.
							objgf.cont_Design.player.playNextPage(-1, false);
						}
					}).start();	
				}
			}
			
			if (obj.contentUpdater != null) {
				new Thread(new Runnable() {
					public void run() {
						obj.contentUpdater.updateContent();									
					}
				}).start();
			}
		}
	}

	// Resets the contents of the object
	public void resetObject(final int objectID) {
		final XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null && obj.contentUpdater != null) {
			// Reset runs on a background thread, so this returns before the content is actually
			// cleared.
			new Thread(new Runnable() {
				public void run() {
					obj.contentUpdater.resetContent();									
				}
			}).start();
		}
	}
	
	// Sends an object to the printing queue
	public void printObject(final int objectID) {
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			View v = obj.view;
			if (v instanceof DesignPDFViewInteractive) {
				DesignPDFViewInteractive pdf = (DesignPDFViewInteractive) v;
				pdf.print();
			}
		}
	}

	// Sends an object to the USB port to be printed
	public void printObjectToUSB(final int objectID) {
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			View v = obj.view;
			Bitmap bmp = null;
			v.setDrawingCacheEnabled(true);
			try {
				bmp = v.getDrawingCache();
				if (bmp != null) {
					// The drawing cache is copied because destroyDrawingCache below releases the
					// cached bitmap.
					bmp = Bitmap.createBitmap(bmp);
				}			
			} catch (Exception ex2) { }
			v.setDrawingCacheEnabled(false);
			v.destroyDrawingCache();
			if (bmp != null) {
				
				// bounds holds left, top, right and bottom, with right and bottom exclusive. For
				// example, {10, 20, 110, 70} crops to 100 by 50.
				int[] bounds = findBitmapBoundaries(bmp);
				Bitmap graph2 = Bitmap.createBitmap(bmp, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
				bmp.recycle();
				Bitmap bmpPrint = Bitmap.createBitmap(bounds[2] - bounds[0], bounds[3] - bounds[1], Bitmap.Config.ARGB_8888);
				// Transparent pixels of the crop end up white on the printed bitmap instead of
				// staying transparent.
				bmpPrint.eraseColor(Color.WHITE);
				Canvas canvas = new Canvas(bmpPrint);
				canvas.drawBitmap(graph2, 0, 0, null);  // draw the cropped bitmap on a white background
				graph2.recycle(); 
				
				NPIPrinters.printBitmap(TVPrefs.mainActivity, bmpPrint);
			}
		}
	}
	
	// Sets the image of the object starting from another, bitmapped object
	public void transferImage(final int objectIDsrc, final int objectIDdst) {
		XMLDesignObject objsrc = getObjectByID(objectIDsrc);
		XMLDesignObject objdst = getObjectByID(objectIDdst);
		if (objsrc != null && objdst != null) {
			if (objdst.typeObjet == 2) { // objdst is an image
				View vsrc = objsrc.view;
				View vdst = objdst.view;
				if (vsrc != null && vdst instanceof ImageView) {
					Bitmap bmp = null;
					vsrc.setDrawingCacheEnabled(true);
					try {
						bmp = vsrc.getDrawingCache();
						if (bmp != null) {
							// The copy has to be taken before the cache is disabled and destroyed,
							// or the destination would hold a released bitmap.
							bmp = Bitmap.createBitmap(bmp);
						}			
					} catch (Exception ex2) { }
					vsrc.setDrawingCacheEnabled(false);
					vsrc.destroyDrawingCache();
					if (bmp != null) {
						((ImageView)vdst).setImageBitmap(bmp);
					}
				}
			}
		}
	}

	public void printContainerObject(final int objectID, final int pageContainerID) {
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null && obj.typeObjet == 6) {
			XMLDesignText objg = (XMLDesignText) obj.objg;
			if (objg.cont_Design != null) {
				// The child is searched only in page 0 of the container's design, using the same
				// three-step ID lookup.
				XMLDesignObject childObj = getObjectByID(objg.cont_Design, 0, pageContainerID);
				if (childObj != null) {
					View v = childObj.view;
					if (v instanceof DesignPDFViewInteractive) {
						DesignPDFViewInteractive pdf = (DesignPDFViewInteractive) v;
						pdf.print();
					}
				}
			}
		} else {
			// Warns only when the object is missing or is not a container. A container without a
			// design, a missing child or a non-PDF child is skipped silently.
			TVLog.w("ELDesign/printContainerObject", "Container not found");
		}
	}
	
	// Shows the checked or unchecked image of a checkbox image object
	public void checkObject(final XMLDesignObject childObj, boolean check) {
		if (childObj.typeObjet == 2) {
			XMLDesignImage objg2 = (XMLDesignImage) childObj.objg;
			objg2.checked = check;
			final ImageView oView = (ImageView) childObj.view;
			if (oView != null) {
				if (objg2.getParameter("CHECKBOX").equals("true")) {
					int P = objg2.getIntParameter("BUILD_PAGE", 0);
					// BUILDPAGE is consulted whenever BUILD_PAGE is 0, including when BUILD_PAGE
					// is explicitly set to 0.
					if (P == 0) 
						P = objg2.getIntParameter("BUILDPAGE", 0);
					if (P >= 0) {
						int O = -1;
						if (objg2.checked) 
							O = objg2.getIntParameter("CHECKED", -1);
						else 
							O = objg2.getIntParameter("UNCHECKED", -1);
						// CHECKED and UNCHECKED give an object index on build page P of the main
						// design. A value of -1 or a missing value leaves the image unchanged,
						// although the checked flag was already updated.
						if (O >= 0) {
							String file = xmlDesign.getObjectFileName(P, O);
							if (!file.isEmpty()) {
								final Bitmap bmp = TVUtils.loadBitmap(file);
								if (bmp != null) {
									// Posted rather than run directly, so the call can come from a
									// script thread. The image changes after this method returns.
									oView.post(new Runnable() {
										public void run() {
											oView.setImageBitmap(bmp);
										}
									});
								}
							}
						}
					}
				}			
			}
		}
	}
	
	// Gives the focus to the container element whose BDD field matches the selector
	public void selectContainerElement(final int objectID, String selector) {
		if (TVLog.logLevel >= 2) TVLog.i("ELDesign/selectContainerElement", selector + " on " + objectID);
		int testPage = xmlDesign.playedPage;
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null && obj.typeObjet == 6) {
			XMLDesignText objg = (XMLDesignText) obj.objg;
			if (objg.cont_Design != null && objg.cont_Design.bdd != null) {
				// The selector must be "field=value". "name=Bob" is accepted, while "name=" and
				// "a=b=c" both fail the length check, so a value cannot contain "=".
				String[] sels = selector.split("=");
				if (sels.length == 2) { // selector is only composed of 2 values separated by an equal sign
					if (TVLog.logLevel >= 2) TVLog.i("ELDesign/selectContainerElement", "Selector: " + sels[0] +" = "+sels[1]);					
					// for all object pages
					for (int i = 0; i < objg.cont_Design.pages.size(); i ++) {
						XMLDesignPage P = objg.cont_Design.pages.get(i);
						// for each object page
						for (int j = 0; j < P.objets.size(); j ++) {
							XMLDesignObject childObj = P.objets.get(j);
							final View view = childObj.view;
							if (view != null) {
								XMLDesignObjectG objg2 = childObj.objg;
								if (!objg2.BBActiveKey.isEmpty()) {
									if (TVLog.logLevel >= 2) TVLog.i("ELDesign/selectContainerElement", "Found active key: "+objg2.BBActiveKey);
									int activeKeyIndex = -1;
									try {
										// BBActiveKey is used as the record index into the
										// container's database, and the named field of that record
										// is compared with the value.
										activeKeyIndex = Integer.parseInt(objg2.BBActiveKey);
									} catch (Exception ex) {
										TVLog.w("ELDesign/selectContainerElement", "Error converting string \""+objg2.BBActiveKey+"\": " + ex.toString());
									}
									if (activeKeyIndex >= 0) {
										if (TVLog.logLevel >= 2) TVLog.i("ELDesign/selectContainerElement", "Index is " + activeKeyIndex);
										String fieldContent = objg.cont_Design.bdd.getValue(activeKeyIndex, sels[0]);
										if (fieldContent != null) {
											if (TVLog.logLevel >= 2) TVLog.i("ELDesign/selectContainerElement", sels[1] + " <=> " + fieldContent);
											if (fieldContent.equals(sels[1])) {
												if (TVLog.logLevel >= 2) {
													TVLog.i("ELDesign/selectContainerElement", "Sending focus request for object " + j + " record " + activeKeyIndex);
												}
												// Every matching child is marked and asked for
												// focus, not just the first one.
												objg.cont_Design.setLastSelectableObject(childObj);
												final View view2 = view;
												view2.post(new Runnable() {
													public void run() {
														view2.requestFocus();														
													}
												});
											}
										}
										else
											TVLog.w("ELDesign/selectContainerElement", "Can't get BDD field " + sels[0] + " at index " + activeKeyIndex);
												
									} else TVLog.w("ELDesign/selectContainerElement", "The index is negative");
								}
							}
						}
					}					
					
				} else TVLog.w("ELDesign/selectContainerElement", "Invalid selector");
			} else TVLog.w("ELDesign/selectContainerElement", "Object is not a container");
		} else TVLog.w("ELDesign/selectContainerElement", "Object is not a text");
	}

	private XMLDesign getContainer(int objectID) {
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null && obj.typeObjet == 6) {
			XMLDesignText objg = (XMLDesignText) obj.objg;
			// Only containers backed by a database count. Other containers fall through to the
			// playlist branch of playContainerPage and to the non-container paths below.
			if (objg.cont_Design != null && objg.cont_Design.bdd != null) {
				return objg.cont_Design;
			}
		}
		return null;
	}

	public void playContainerPage(int objectID, final int pageNum) {
		final XMLDesign cont = getContainer(objectID);
		if (cont != null) {
			if (pageNum < cont.pages.size()) {
				if (cont.player != null) {
					if (TVLog.logLevel >= 2)
						TVLog.i("ELDesign/playContainerPage", "Playing container " + objectID + " page " + pageNum + " - Current : " + cont.playedPage);
					// Playback starts on a background thread, so this returns before the page
					// changes.
					new Thread(new Runnable() {
						public void run() {
							cont.player.playNextPage(pageNum);
						}
					}).start();
				} else TVLog.w("ELDesign/playContainerPage", "No player for this design");
			} else TVLog.w("ELDesign/playContainerPage", "Failed");
		} else {
			// If the object is not a database container, a playlist view is played instead. Any
			// other object is ignored.
			XMLDesignObject obj = getObjectByID(objectID);
			if (obj != null) {
				View view = obj.view;
			    if (view instanceof DesignPlayListView) {
			    	if (TVLog.logLevel >= 2) {
						TVLog.i("ELDesign/playContainerPage", "Playlist View");
					}
					DesignPlayListView dpv = (DesignPlayListView)view;
					dpv.playElement(pageNum);
		    		return;
				}
			}
		}
	}
	
	/** Returns the total number of pages */
	public int getObjectPages(int objectID) { 
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			// View : PDF
			View view = obj.view;
		    // Checked in order: a PDF view, then a playlist, then a container with more than one
		    // page, then the first PDF on a single-page container.
		    if (view instanceof DesignPDFView) {
		    	if (TVLog.logLevel >= 2) {
					TVLog.i("ELDesign/playNextContainerPage", "PDF View");
				}
				DesignPDFView dpdf = (DesignPDFView)view;
		    	return dpdf.getNumPages();
			} else if(view instanceof DesignPlayListView){
				DesignPlayListView dplv = (DesignPlayListView)view;
				return dplv.getSize();
			} else {         
				// Container
				XMLDesign D = getContainer(objectID);
		        if (D != null) {
		        	if (D.pages.size() > 1) {
		        		return D.pages.size();
		        	} else {
		        		if (TVLog.logLevel >= 2) {
							TVLog.i("ELDesign/playNextContainerPage", "Container with one page");
						}
						// find PDF in pages, take first found
		        		XMLDesignPage P = D.pages.get(0);
		        		for (int i = 0; i < P.objets.size(); i ++) {
		        			XMLDesignObject O = P.objets.get(i);
		        			view = O.view;
			    	        if (view instanceof DesignPDFView) {
			    	        	if (TVLog.logLevel >= 2) {
									TVLog.i("ELDesign/playNextContainerPage", "PDF in Container");
								}
								DesignPDFView dpdf = (DesignPDFView)view;
						    	return dpdf.getNumPages();
			    			}		        			
		        		}
		        	}
		        }
			}
		} else if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/playNextContainerPage", "Object " + objectID + " not found");
		}
		// Returns 1 when nothing applies, including an unknown ID, so callers always get a page
		// count of at least one.
		return 1;
	}

	/** Returns the actual played page */
	public int getActualObjectPage(int objectID){
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			// View : PDF
			View view = obj.view;
		    if (view instanceof DesignPDFView) {
		    	if (TVLog.logLevel >= 2) {
					TVLog.i("ELDesign/playNextContainerPage", "PDF View");
				}
				DesignPDFView dpdf = (DesignPDFView)view;
		    	return dpdf.getActualPage();
			} else if(view instanceof DesignPlayListView){
				DesignPlayListView dplv = (DesignPlayListView)view;
				return dplv.getActualElement();
			}else {         
				// Container
				XMLDesign D = getContainer(objectID);
		        if (D != null) {
		        	// Mirrors the order used in getObjectPages so the page number and page count
		        	// come from the same source.
		        	if (D.pages.size() > 1) { 
		        		return D.getCurrentPage();
		        	} else {
		        		if (TVLog.logLevel >= 2) {
							TVLog.i("ELDesign/playNextContainerPage", "Container with one page");
						}
						// find PDF in pages, take first found
		        		XMLDesignPage P = D.pages.get(0);
		        		for (int i = 0; i < P.objets.size(); i ++) {
		        			XMLDesignObject O = P.objets.get(i);
		        			view = O.view;
			    	        if (view instanceof DesignPDFView) {
			    	        	if (TVLog.logLevel >= 2) {
									TVLog.i("ELDesign/playNextContainerPage", "PDF in Container");
								}
								DesignPDFView dpdf = (DesignPDFView)view;
						    	return dpdf.getActualPage();
			    			}		        			
		        		}
		        	}
		        }
			}
		} else if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/playNextContainerPage", "Object " + objectID + " not found");
		}
		// Falls back to 1, matching the default page count of getObjectPages.
		return 1;	
	}

    // ------------------------------------------------------------
    // XMLDesignContDef
    // ------------------------------------------------------------
    public static class XMLDesignContDef
    {
    }

	public void playNextContainerPage(int idObjet) {
		XMLDesignObject o = getObjectByID(idObjet);
		if (o != null) {
			if (o.view instanceof DesignPDFView) {
				if (TVLog.logLevel >= 2)
					TVLog.i("ELDesign/playNextContainerPage", "PDF View");
				((DesignPDFView)o.view).showNextPage();
			} else if (o.view instanceof DesignPlayListView) {
				if (TVLog.logLevel >= 2)
					TVLog.i("ELDesign/playNextContainerPage", "Playlist View");
				((DesignPlayListView)o.view).playNextElement();
			} else {
				XMLDesign xmlCont = getContainer(idObjet);
				if (xmlCont != null) {
					int pagesCount = xmlCont.pages.size();
					if (pagesCount > 1) {
						int page = xmlCont.playedPage + 1;
						if (page >= pagesCount)
							page = 0;
						if (TVLog.logLevel >= 2)
							TVLog.i("ELDesign/playNextContainerPage", "Container");
						playContainerPage(idObjet, page);
					} else if (pagesCount == 1) {
						if (TVLog.logLevel >= 2)
							TVLog.i("ELDesign/playNextContainerPage", "Container with one page");
						/* If there is only one page, test if there is a PDF on it */
						XMLDesignPage page = xmlCont.pages.get(0);
						for (int j = 0; j < page.objets.size(); j++) {
							XMLDesignObject container_obj = page.objets.get(j);
							if (container_obj.view instanceof DesignPDFView) {
								if (TVLog.logLevel >= 2)
									TVLog.i("ELDesign/playNextContainerPage", "PDF in Container");
								((DesignPDFView)container_obj.view).showNextPage();
							}
						}
					}
				}
			}
		} else if (TVLog.logLevel >= 2)
			TVLog.i("ELDesign/playNextContainerPage", "Object " + idObjet + " not found");
	}

	public void playPreviousContainerPage(int idObjet) {
		XMLDesignObject o = getObjectByID(idObjet);
		if (o != null) {
			if (o.view instanceof DesignPDFView) {
				if (TVLog.logLevel >= 2)
					TVLog.i("ELDesign/playPreviousContainerPage", "PDF View");
				((DesignPDFView)o.view).showPreviousPage();
			} else if (o.view instanceof DesignPlayListView) {
				if (TVLog.logLevel >= 2)
					TVLog.i("ELDesign/playPreviousContainerPage", "Playlist View");
				((DesignPlayListView)o.view).playPreviousElement();
			} else {
				XMLDesign xmlCont = getContainer(idObjet);
				if (xmlCont != null) {
					int pagesCount = xmlCont.pages.size();
					if (pagesCount > 1) {
						int page = xmlCont.playedPage - 1;
						if (page < 0)
							page = pagesCount - 1;
						if (TVLog.logLevel >= 2)
							TVLog.i("ELDesign/playPreviousContainerPage", "Container with several pages");
						playContainerPage(idObjet, page);
					} else if (pagesCount == 1) {
						if (TVLog.logLevel >= 2)
							TVLog.i("ELDesign/playPreviousContainerPage", "Container with one page");
						/* If there is only one page, test if there is a PDF on it */
						XMLDesignPage page = xmlCont.pages.get(0);
						for (int j = 0; j < page.objets.size(); j++) {
							XMLDesignObject container_obj = page.objets.get(j);
							if (container_obj.view instanceof DesignPDFView) {
								if (TVLog.logLevel >= 2)
									TVLog.i("ELDesign/playPreviousContainerPage", "PDF in Container");
								((DesignPDFView)container_obj.view).showPreviousPage();
							}
						}
					}
				}
			}
		} else if (TVLog.logLevel >= 2)
			TVLog.i("ELDesign/playPreviousContainerPage", "Object " + idObjet + " not found");
	}

	public int getBookingRoomRecordset() {
		TVScriptEngine.RoomBookingInfo rb = scriptEngine.getRbInfo();
		if (rb != null) {
			return rb.roomRecordSet;
		}
		return -1;
	}

	public void updateRecordsets(int recordSetIndex) {
		if (TVLog.logLevel >= 2)
			TVLog.i("ELDesign/updateRecordsets", "Recordset number " + recordSetIndex);
		if (xmlDesign != null) {
			if (recordSetIndex >= 0 && recordSetIndex < xmlDesign.xmlBDD.size()) {
				XMLDesignBDD bdd = xmlDesign.xmlBDD.get(recordSetIndex).xmlDesignBDD;
				if (bdd != null) {
					String filename = TVStringParser.staticParseString(bdd.DonneesMDBFilename, 0, 0, 0, parserParams);
					if (filename != null) {
						int lastslash = filename.lastIndexOf("/");
						if (lastslash >= 0) {
							filename = filename.substring(lastslash);
							if (TVLog.logLevel >= 2)
								TVLog.i("ELDesign/updateRecordsets", "Filename: " + filename);
							boolean found = false;
							for (int i = 0; i < xmlDesign.xmlBDD.size(); i++) {
								bdd = xmlDesign.xmlBDD.get(i).xmlDesignBDD;
								String path = TVStringParser.staticParseString(bdd.DonneesMDBFilename, 0, 0, 0, parserParams);
								if (path != null && path.endsWith(filename)) {
									if (TVLog.logLevel >= 2)
										TVLog.i("ELDesign/updateRecordsets", "Updating recordset " + i);
									found = true;
									bdd.update(i, true);
								}
							}
							if (found && bookingPlayNext) {
								DesignPlayer player = xmlDesign.player;
								new Thread(new Runnable() {
									@Override
									public void run() {
										player.playNextPage(0, false);
									}
								}).start();
							}
						} else
							TVLog.w("ELDesign/updateRecordsets", "Couldn't find filename for: " + filename);
					} else
						TVLog.w("ELDesign/updateRecordsets", "xmlURL is null");
				} else
					TVLog.w("ELDesign/updateRecordsets", "bdd is null");
			} else
				TVLog.w("ELDesign/updateRecordsets", "Recorset number out of range: " + recordSetIndex + "/" + xmlDesign.xmlBDD.size());
		} else
			TVLog.w("ELDesign/updateRecordsets", "xmlDesign is null");
	}

	public void receiveKeyAction(int keyCode, KeyEvent event, String action, String parameters) {
		if (action != null) {
			if (TVLog.logLevel >= 2)
				TVLog.i("ELDesign/receiveKeyAction", "Received key action: " + action);
			String onKeyEventPage = getMainPageScript();
			String onKeyEvent = "onKeyEvent(\"" + action + "\",\"" + parameters + "\")";
			if (TVLog.logLevel >= 2)
				TVLog.i("ELDesign/receiveKeyAction", onKeyEvent);
			scriptEngine.execute(onKeyEventPage, onKeyEvent);
		}

		final TVGalleryView gallery = (TVGalleryView)TVUtils.getView(this.elementView, "TVGalleryView");
		if (gallery != null) {
			if (TVLog.logLevel >= 2)
				TVLog.i("ELDesign/receiveKeyAction", "Found gallery view");
			gallery.myKeyEvent(keyCode, event);
		}

		final TVEpgView epg = (TVEpgView)TVUtils.getView(this.elementView, "TVEpgView");
		if (epg != null) {
			if (TVLog.logLevel >= 2)
				TVLog.i("ELDesign/receiveKeyAction", "Found EPG view");
			TVPrefs.mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					epg.myKeyEvent(keyCode, event);
				}
			});
		}
	}

	public void setKeyboardCase(XMLDesign design, boolean uppercase) {

		if (design != null) {


			XMLDesignPage currentPage = null;

			int playedPage = design.playedPage;
			if ((playedPage < 0) && (design.defaultPage != null)) {


				currentPage = design.defaultPage;


			} else if ((playedPage >= 0) && (playedPage < design.pages.size())) {


				currentPage = design.pages.get(playedPage);


			}

			if (currentPage != null) {



				for (int j = 0; j < currentPage.objets.size(); j++) {



					final XMLDesignObject o = currentPage.objets.get(j);



					// Text objects only
					if (o.typeObjet == 6) {



						final XMLDesignText objg = (XMLDesignText) o.objg;
						String keyboardCase = objg.getParameter("KEYBOARD_CASE");
						if (keyboardCase.equals("true")) {



							objg.fontCase = uppercase ? 2 : 1;
							if ((objg.finalText != null) && (o.view instanceof TextView)) {



								if (uppercase)
									objg.finalText.toUpperCase();
								else
									objg.finalText.toLowerCase();
								final TextView view = (TextView)o.view;
								view.post(new Runnable() {



									@Override
									public void run() {
										view.setText(objg.finalText.getSpannableString());
									}
								});
							}
						}



						if ((objg.cont_Design != null) && (objg.getParameter("KEYBOARD").equals("true"))) {
							setKeyboardCase(objg.cont_Design, uppercase);
							return;
						}
					}
				}
			}
		}
	}

	public void setKeyboardCase(boolean uppercase) {

		setKeyboardCase(xmlDesign, uppercase);

	}

	View getObjectView(int objectID) {
    	XMLDesignObject o = getObjectByID(objectID);
    	if (o != null)
    		return o.view;
		return null;
	}

    public void onNFCId(final String nfc_id) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				scriptEngine.callAllDesignPageScripts("onNFCId(\"" + quoteScriptString(nfc_id) + "\")");
			}
		}).start();
    }

	private static String quoteScriptString(String value) {
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\'' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void onNFCMessage(final String[] records) {
		new Thread(new Runnable() {
			@Override
			public void run() {
					for (int i = 0; i <records.length; i++) {
						scriptEngine.callAllDesignPageScripts("onNFCMessage(" + i + "," + records[i] + ")");
					}
			}
		}).start();
    }

	public void reloadBooking(final String configID) {
		reloadBooking(configID, true);
	}

	public void reloadBooking(final String configID, final boolean force) {
		String[] configIDs = configID.split(",");
		if (TVLog.logLevel >= 2)
			TVLog.i("ELDesign", "reloadBooking for " + configIDs.length + " configIDs");
		for (int i = 0; i < configIDs.length; i++) {
			if (configIDs[i].equals(scriptEngine.getRbConfigID())) {
				if (TVLog.logLevel >= 2)
					TVLog.i("ELDesign", "reloadBooking configID is found, reloading design page");
				final DesignPlayer player = xmlDesign.player;
				new Thread(new Runnable() {
					@Override
					public void run() {
						player.playNextPage(-1, force);
					}
				}).start();
				return;
			}
		}
		if (TVLog.logLevel >= 2)
			TVLog.i("ELDesign", "reloadBooking ignored, no valid configID found");
	}

	@Override
	public String getStatus() {
		return xmlDesign.getStatus(0);
	}

	@Override
	public String getInfo() {
		String rbInfo = "";
		String designIndexInfo = "";
		if (xmlDesign != null) {

			if (xmlDesign.pages.size() > 0) {

				XMLDesignPage page = xmlDesign.pages.get(0);

				String i = scriptEngine.executeImmediate(page.BBParamD, "getMonitoringInfo()");
				if (!i.isEmpty())
					rbInfo = i + " - ";

			}

			int playedPage = xmlDesign.playedPage;


			designIndexInfo = "(";


			designIndexInfo += (playedPage + 1);


			if ((playedPage >= 0) && (playedPage < xmlDesign.pages.size()))


				designIndexInfo += " - " + xmlDesign.pages.get(playedPage).nomPage;


			designIndexInfo += ")";


		}
		return rbInfo + super.getInfo() + " " + designIndexInfo;
	}

	public boolean setPlayedPage(int playedPage) {
		boolean validated = false;
		if (playedPage >= 0 && playedPage < xmlDesign.pages.size()) {
			for (int i = 0; i < xmlDesign.pages.size(); i++) {
				if (i == playedPage)
					xmlDesign.pages.get(i).visible = 0;
				else
					xmlDesign.pages.get(i).visible = 1;
			}
			validated = true;
		}
		return validated;
	}

	public void setInactivityTimer(long timer) {
		if (xmlDesign != null) {
			if (TVLog.logLevel >= 2)
				TVLog.i("ELDesign", "Inactivity timer: " + timer);
			xmlDesign.inactivityTimer = timer;
		}
	}
	public void setEventTimer(long timer) {
		if (xmlDesign != null) {
			if (TVLog.logLevel >= 2)
				TVLog.i("ELDesign", "Event timer: " + timer);
			xmlDesign.eventTimer = timer;
			xmlDesign.timerIterations = 0;
			xmlDesign.lastEventTimerEvent = System.currentTimeMillis();
		}
	}

	@Override
	public void startMedia() {
		super.startMedia();
		mediaIsReady = true;
	}

	public void stop() {
		if (playList != null) {
			disableInteractivity();
			Runnable runnable = new Runnable() {
				public void run() {
					playList.pageEndCallback();
				}
			};
			Thread t = new Thread(runnable);
			t.start();
		} else
			TVLog.e("ELDesign", "stop: PlayList is null...");
	}

	@Override
	public void stopView() {
		super.stopView();
		if (TVLog.logLevel >= 2)
			TVLog.i("ELDesign", "stopView for " + name);
		if (xmlDesign != null) {
			xmlDesign.firstPageReady = false;
			if (xmlDesign.player != null)
				xmlDesign.player.stop();
		}
	}

	@Override
	public void removeView() {
		if (TVLog.logLevel >= 2)
			TVLog.i("ELDesign", "removeView for " + name);
		if ((xmlDesign != null) && (xmlDesign.player != null)) {
			xmlDesign.player.free();
		}
		super.removeView();
	}

	public void changeContainerElementImage(int objectID, int elementIndex, String imageFile) {

	}

	/***********************************
	 * Implements JNI native calls     *
	 ***********************************/
	public static native int[] findBitmapBoundaries(Bitmap bitmap);
	private static native int[] outlineBitmap(Bitmap bitmap, int start, int end);

	public class XMLDesignText extends XMLDesignObjectG {
		public String formattedType = null;
        public int formattedSubType = -1;
        public int textLen = 0;
		public String RTF = "";
		public String HTML = "";
		public String CTXT = "";
		public int textAlignment = 0;
		public int textSpacing = 0;
		public float lineSpacing = 0;
		public int Ombrage;
		public int top;
		public int textFirstLineMargin;
		public int textLeftMargin;
		public int textRightMargin;
		public int textTabSpacing;
		public int textTabType;
		public int textStrokeColor;
		public int textFillColor;
		public String textFontFace = "";
		public int textFontSize = 0;

		public int modeTableau = 0;

		public int arabe;
		
		public int cont_h;
		public int cont_w;
		public int cont_mode;
		public boolean cont_forceRebuild;
		public int cont_numRecordSet;
		public int cont_p2;
		public int cont_p3;
		public int cont_typePassage;
		public int cont_ajusterLongueur;
		public int cont_defaultPage;
		public int cont_incTime;
		public int cont_builtPageNum;
		public String cont_DonneesCFiltre = "";
		public String cont_DonneesCFiltre1 = "";
		public String cont_definitionFile = "";
		public XMLDesignContDef cont_def;
        
        public String textNbreLigne = "";
        
        public int tO_type;
        public int tO_templateNum;
        public String tO_title = "";
        public String tO_vars0 = "";
        public String tO_vars1 = "";
        public String tO_vars2 = "";
        public String tO_vars3 = "";
        public String tO_vars4 = "";
        public String tO_vars5 = "";
        public String tO_vars6 = "";
        public String tO_vars7 = "";
        public String tO_vars8 = "";
        public String tO_vars9 = "";
        public int tO_var0;
        public int tO_var1;
        public int tO_var2;
        public int tO_var3;
        public int tO_var4;
        public int tO_var5;
        public int tO_var6;
        public int tO_var7;
        public int tO_var8;
        public int tO_var9;
        
        public int transparent;
        public int myTemps;
        public int	OmbrageDx;
        public int	OmbrageDy;
        public int	OmbrageRayon;
        public int	OmbrageAngle;
        public int	OmbrageFlou;
        public int	OmbrageIntensite;
        public int	OmbrageR;
        public int	OmbrageG;
        public int	OmbrageB;
        public int Extrusion;
        public int ETaille;
        public int EDx;
        public int EDy;
        public int ExtrusionR;
        public int ExtrusionG;
        public int ExtrusionB;

        String Texture = "";
        String TextureT = "";
        String Cadre = "";
        public int TextureMode;
        public int TextureTMode;
        public int CadreMode;
        public int AntiAR;
        public int AntiAG;
        public int AntiAB;
        public int C1Degrade;
        public int C2Degrade;
        public int ModeDegrade;
                
        public int ratio;
        public String image = "";

        public String decodedRTF = null;
        public String decodedHTML = null;
		int fontCase = 0;
        public String decodedText = null;
        public String cleanText = null;
		/* final text is the text we display */
		public TVString originalFinalText = null;
        public TVString finalText = null;
        boolean editable = false;
        boolean selectable_when_empty = true;
        public String editVariable = "";
        public String editedText = "";
        
        public XMLDesign cont_Design = null;
        public int cont_layoutPage = 0;

        public boolean colorChanged = false;

        public XMLDesignImage topBorder = null;
        public XMLDesignImage leftBorder = null;
        public XMLDesignImage rightBorder = null;
        public XMLDesignImage bottomBorder = null;
        public int borderColor;
        public int backgroundColor;
        public int textColor;

        public XMLDesignText() {
		}
		
		public boolean isFileProtected(String filePath) {
			if (cont_h > 0)
				return filePath.equalsIgnoreCase(cont_definitionFile.replace("\\", "/"));
			return false;
		}

		@Override
		public String getDetails() {
			return super.getDetails();
		}
    }
	
	public class XMLDesignSon extends XMLDesignObjectG {
		public String nomSon = "";
		public int pointEntree = 0;
		public int pointSortie = 0;
		public int sonMode = 0;
		public int Volume = 0;
		public int fonduIn = 0;
		public int fonduOut = 0;
		public int fonduInDuree = 0;
		public int fonduOutDuree = 0;
		public int modeArret = 0;
		public int continueR = 0;
		public int doitBoucle = 0;
		public int doitAlea = 0;
		public int doitCross = 0;
		public String Sequence = "";

		MediaPlayer player = null;
        public ArrayList<SoundEntry> entries = new ArrayList<SoundEntry>();

        public XMLDesignSon() {
        }

		@Override
		public boolean isFileProtected(String filePath) {
			for (int i = 0; i < entries.size(); i++) {
				if (entries.get(i).filePath.equalsIgnoreCase(filePath))
					return true;
			}
			return false;
		}
		
		@Override
		public String getDetails() {
			return super.getDetails();
		}
	}

	// XML params structure: 
	public static class XMLDesignParam
	{
		public String Version = "";
		public int nbrePage = 0;
		public int dateDebut = 0;
		public int dateFin = 0;
		public int heurejDebut = 0;
		public int heurejFin = 0;
		public int Duree = 0;
		public String Alias = "";
		public int condJ = 0;
		public String condJP = "";
		public String dateDebutS = "";
		public String dateFinS = "";
		public int resx = 0;
		public int resy = 0;
		public String polices = "";
		public String[] fonts = new String[]{};	// Table of fonts name:filename pairs
		public int numBDD = 0;
		public String myName = "";
	}
	public class XMLDesignObject
	{
		public int typeObjet = 0; // 1: background; 2: pict; 3: anim; 4: vidéo; 5: audio; 6: texte
		public String Core = "";
		public String decodedCore = "";
		public XMLDesignObjectG objg = new XMLDesignObjectG();
		public View view = null;	// View of this object
		public AnimationSet startAnimation = null;	// Animation used to display this object
		public boolean startAnimationPlayed = true;	// If true, animation must not be played again
		public ContentUpdater contentUpdater = null;
		public Object privateData = null;
		
		public XMLDesignObject()
		{			
		}
		
		/**
		 * Copies only the type, the core strings and objg. The view, animation, contentUpdater and
		 * privateData start fresh, and startAnimationPlayed stays true.
		 */
		public XMLDesignObject(XMLDesignObject obj)
		{
			typeObjet = obj.typeObjet;
			Core = obj.Core;
			decodedCore = obj.decodedCore;
			try {
				// Object.clone makes a shallow copy that keeps the runtime subclass, so an
				// XMLDesignImage stays an XMLDesignImage, but its bitmaps, timer, callback and
				// keyFNode list are shared with the source object.
				objg = obj.objg.clone();
			} catch (Exception e) {
				TVLog.e("ELDesign", e.toString());
			}
		}
		
		@Override
		public String toString() {
			String res = "";
			int i = typeObjet;
			switch(i)
			{
			// 1: background; 2: pict; 3: anim; 4: vidéo; 5: audio; 6: texte
			case 1:
				res = "UNKNOWN";
				if (objg != null)
				{
					// The cast depends on typeObjet matching the subclass stored in objg. A
					// mismatch throws ClassCastException.
					XMLDesignBackground xo = (XMLDesignBackground)objg;
					res = "BACKGROUND - "+xo.nomImage;
				}
				else
					res = "BACKGROUND";
				break;
			case 2:
				res = "UNKNOWN";
				if (objg != null)
				{
					XMLDesignImage xo = (XMLDesignImage)objg;
					// A '#' in the name means the file is stored under finalName, so that name is
					// shown as well.
					res = "IMAGE - "+xo.nomImage+(xo.nomImage.contains("#")?" - "+xo.finalName:"");
				}
				else
					res = "IMAGE";
				break;
			case 3:
				res = "UNKNOWN";
				if (objg != null)
				{
					XMLDesignAnim xo = (XMLDesignAnim)objg;
					int trans = xo.transparent;
					switch(trans)
					{
						case 1:
							res = "IMG"; break;
						case 2:
							res = "FLV"; break;
						case 3:
							res = "CMD"; break;
						case 4:
							res = "URL"; break;
						case 5:
							res = "PPT"; break;
						case 10:
							res = "PDF";
							// The PDF status is added only when the view is a DesignPDFView.
							if(view instanceof DesignPDFView)
								res += " - "+((DesignPDFView)view).getStatus();
							break;
						case 11:
							res = "VNC"; break;
						default:
							res = "N/A"; break;
					}
					
					res = "ANIM - "+res+" - "+xo.nomAnim+(xo.nomAnim.contains("#")?" - "+xo.finalName:"");
				}
				else
					res = "ANIM";
				break;
			case 4:
				res = "UNKNOWN";
				if (objg != null)
				{
					XMLDesignVideo xo = (XMLDesignVideo)objg;
					res = "VIDEO - "+xo.nomVideo;
					res = res+" - "+xo.nomVideo+(xo.nomVideo.contains("#")?" - "+xo.finalName:"");
				}
				else
					res = "VIDEO";
				break;
			case 5:
				res = "UNKNOWN";
				if (objg != null)
				{
					XMLDesignSon xo = (XMLDesignSon)objg;
					res = "AUDIO - "+xo.nomSon;
				}
				else
					res = "AUDIO";
				break;
			case 6:
				res = "UNKNOWN";
				if (objg != null)
				{
					XMLDesignText xo = (XMLDesignText)objg;
					if(xo.cont_Design != null)
					{
						res = "TEXT";
						res = res+" - "+TVString.removeTagsFromCTXT(xo.decodedText)+"\n";
						try {
							res += xo.cont_Design.getStatus(1);
						} catch (Exception e) {
							res += "Error getting container status: "+e.toString();
						}
					}
					else
					{
						res = "TEXT";
						try 
						{
							// Any failure here is swallowed and the result stays "TEXT".
							String firstLine = TVUtils.getFirstLine(xo.finalText.toString());
							res = "TEXT - "+xo.decodedText + " - " + firstLine + " - " + xo.finalText.getSourceText();
						}
						catch(Exception e) 
						{
						}						
					}
				}
				else
					res = "TEXT";
				break;
			default:
				res = "UNKNOWN"; break;
			}
			
			return res;
		}

	    public boolean isFileProtected(String f)
	    {
	    	return objg.isFileProtected(f);
	    }
	}

	/*
	 * KeyFramer node data of an object
	 */
	public static class XMLDesignKeyFramerNode
	{
		int dx;
		int dy;
		int tx;
		int ty;
		int ti; // Node time
		
		int op; // Opacity of the object
		
		int rx; // X rotation
		int ry; // Y rotation
		int rz; // Z rotation
		
		public XMLDesignKeyFramerNode(String nodeString)
		{
			// Expects at least nine comma-separated key=value entries in a fixed order: dx, dy,
			// tx, ty, ti, op, rx, ry, rz. With fewer entries, every field stays 0. Keys are not
			// checked, only positions.
			String[] substrings = nodeString.split(",");
			if(substrings.length >= 9)
			{
				// An entry with nothing after '=' (for example "dx=") splits to a single element,
				// so index 1 throws ArrayIndexOutOfBoundsException, which is not caught here.
				dx = getIntFromString(substrings[0].split("=")[1]);
				dy = getIntFromString(substrings[1].split("=")[1]);
				tx = getIntFromString(substrings[2].split("=")[1]);
				ty = getIntFromString(substrings[3].split("=")[1]);
				// The stored time is 100 times the given value, so "ti=5" gives 500.
				ti = getIntFromString(substrings[4].split("=")[1])*100;
				op = getIntFromString(substrings[5].split("=")[1]);
				
				rx = getIntFromString(substrings[6].split("=")[1]);
				ry = getIntFromString(substrings[7].split("=")[1]);
				rz = getIntFromString(substrings[8].split("=")[1]);
			}
		}

		private int getIntFromString(String s){
			// Any value that is not a plain integer gives 0. For example, " 12" with a space, or
			// "1.5", both give 0.
			try{
				return Integer.parseInt(s);
			}
			catch (Exception e){
				return 0;
			}
		}
		
		@Override
		public String toString()
		{
			return "keyFNode: " + dx + "," + dy + "," + tx + "," + ty + "," + ti + "," + op + "," + rx + "," + ry + "," + rz;
		}
	}
	
	/*
	 * Data common to all objects
	 */
	public class XMLDesignObjectG implements Cloneable
	{
		public String name = "";	// Name of the object
		public int uniqueID = -1;
		public int dx = 0; // Display position
		public int dy = 0;
		public int tx = 0; // Object size
		public int ty = 0;
		public int ordre = 0;
		public int layer = 0; // Layer on which this object is located
		public int TD = 0; // Display start time
		public int TF = 0; // Display stop time
		public String effetAppName = "";	// Name of effect used to display this object
		public String effetAppParam = "";	// Parameters of the effect used to display this object
		public int effetAppSpeed = 0;		// Speed of the effect used to display this object
		public float effetAppSpeedParam = 0;
		public String effetDispName = ""; 	// Effect used to stop displaying this object
		public String effetDispParam = "";  // Parameters of the effect used to stop displaying this object
		public int effetDispSpeed = 0;      // Speed of the effect used to stop displaying this object		
		public String effetMoveAppName = "";
		public String effetMoveAppParam = "";
		public int effetMoveAppSpeed = 0;
		public String effetMoveDispName = "";
		public String effetMoveDispParam = "";
		public int effetMoveDispSpeed = 0;
		public int paramsupp = 0;
		public int paramsupp1 = 0;
		public int taillex = 0;
		public int tailley = 0;
		public int layerMode = 0;
		public int rotx = 0; // Rotation
		public int roty = 0;
		public int rotz = 0;
		public int rotMode = 0;
		public int rotMode1 = 0;
		public String BBActiveKey = ""; // Name of the active key
		public int BBGotoPage = 0; // Page number to go to
		public String BBParam = ""; // Base64 encoded script parameter
		public String BBParamD = null; // Decoded script parameter
		public int BBTextColor = 0; // Text color
		public int BBBackColor = 0; // Background color
		public int BBSetColor = 0;
		public String BBpointStat = "";
		public int leftMargin = 0; //Left Margin for text
		public int rightMargin = 0; //Right Margin for text
		public int topMargin = 0; //Top Margin for text
		public int bottomMargin = 0; //Bottom Margin for text
		
		
		// KeyFramer data
		public int keyFMode = 0;
		public int keyFNbreNodes = 0;
		public ArrayList<XMLDesignKeyFramerNode> keyFNode = new ArrayList<XMLDesignKeyFramerNode>();
		
		boolean ignoreColorSpans = false;
		boolean clickOnSelection = false;
		ObjectCallback callback = null;
		
		boolean started = false; // This object has been started
		boolean ready = false; // This object has been loaded and is ready to be started
		boolean finished = false;	// Object is finished
		public String finalName = null; // Name of file used to store this object if it's different from 'nomxxxx'
		public String dbName = null;
		public String actualName = ""; // Actual name of this object
		public boolean checked = false;
		boolean interactive = false;	// If set to true, the object can be selected
		boolean visible = true;		// If false, object is currently hidden
		int id = -1;
		int finalOrder = -1;
		int bddIndex = -1;			// Index in database
		/**
		 * Set when the object is constructed, not when it is first clicked.
		 */
		long lastClick = System.currentTimeMillis(); // Time of last click on this object (Milliseconds since January 1, 1970)
		Integer forcedBGColor = null; // Force BG color to this value
		long timerDelay = 0;	// Delay before launching the timer
		Timer timer = null;		// Timer attached to the object
		TimerTask timerTask = null; // Task to start the timer with, or null
		float mediaVolume = 1.0f;	// Volume of sound in media
		
		@Override
		public XMLDesignObjectG clone() throws CloneNotSupportedException
		{
			return (XMLDesignObjectG)super.clone();
		}
		
		/**
		 * Only stores the task and delay. Nothing is scheduled here.
		 */
		public void setTimer(TimerTask t, long delay)
		{
			timerDelay = delay;
			timerTask = t;
		}
		
		public void setCallback(ObjectCallback c)
		{
			callback = c;
		}
		
		public String getParameter(String name)
		{
			// Decodes on the first call only and caches the result in BBParamD. A failed decode
			// leaves it null, so the decode is retried on each later call. An empty BBParam always
			// gives "".
			if(BBParamD == null && !BBParam.isEmpty())
			{
				try {
					BBParamD = new String(Base64.decode(BBParam), StandardCharsets.UTF_8);
				} catch (Exception e) {
					TVLog.e("XMLDesignObjectG/getParameter", "Can't decode Base64 BBParam");
					BBParamD = null;
				}
			}
			return BBParamD != null ? getScriptParameter(BBParamD, name):"";
		}
		
		public int getIntParameter(String name, int def)
		{
			String value = getParameter(name);
			try {
				// A missing parameter ("") or a non-numeric one returns def.
				return Integer.parseInt(value);
			} catch (Exception e) {
				return def;
			}
		}
		
		public String getDetails()
		{
			return "";
		}
		
	    public boolean isFileProtected(String f)
	    {
	    	// Base objects protect no file. Subclasses that reference files override this.
	    	return false;	// Method should be subclassed
	    }
	}
	
	/*
	 * Data common to image objects
	 */
	public class XMLDesignImage extends XMLDesignObjectG
	{
		public String nomImage = ""; // Nom de l'image
		public String langFName = null;
		public String pressedFName = null;
		
		public int transparent = 0;
		public int chromaKey = 0;
		public int myTemps = 0;
		public int Ombrage = 0;
		public int OmbrageDx = 0;
		public int OmbrageDy = 0;
		public int OmbrageRayon = 0;
		public int OmbrageAngle = 0;
		public int OmbrageFlou = 0;
		public int OmbrageIntensite = 0;
		public int OmbrageR = 0;
		public int OmbrageG = 0;
		public int OmbrageB = 0;
		public int Extrusion = 0;
		public int ETaille = 0;
		public int EDx = 0;
		public int EDy = 0;
		public int ExtrusionR = 0;
		public int ExtrusionG = 0;
		public int ExtrusionB = 0;
		
		String Texture = "";
		String TextureT = "";
		String Cadre = "";
		
		public int TextureMode = 0;
		public int TextureTMode = 0;
		public int CadreMode = 0;
		
		public int AntiAR = 0;
		public int AntiAG = 0;
		public int AntiAB = 0;

		public int C1Degrade = 0;
		public int C2Degrade = 0;
		public int ModeDegrade = 0;
		public int ratio = 0;
		public int cont_numRecordSet = 0; // Record set number
		public String image = "";
		public boolean stretch = true;
		
		public Bitmap bmp = null;
		public Bitmap selectedBmp = null;		// Image used when object is selected
		public Bitmap nonSelectedBmp = null;	// Image used when object is not selected
		
		public String[] multipleFiles = null; 
		
		public XMLDesignImage()
		{
			super();
		}
		
		@Override
	    public boolean isFileProtected(String f)
	    {
			// When multipleFiles is set, nomImage is ignored and each entry is compared as is,
			// with no slash conversion.
			if(multipleFiles != null)
			{
				for(int i=0;i < multipleFiles.length;i++)
				{
					if(f.equalsIgnoreCase(multipleFiles[i]))
						return true;
				}
				return false;
			}
			else
				return f.equalsIgnoreCase(nomImage.replace("\\", "/"));
	    }
		
		@Override
		public String getDetails()
		{
			return super.getDetails();
		}
	}
	
	public class XMLDesignContBoxes extends XMLDesignContDef
	{
		public int type = 0;
		public int boxTypeField = 0;
		public int dxField = 0;
		public int dyField = 0;
		public int txField = 0;
		public int tyField = 0;
		public int backColor1Field = 0;
		public int borderColor1Field = 0;
		public int textColor1Field = 0;
		
		public int minTY = 0;
		public int incTY = 0;
		public int topMargin = 0;
		public int rightMargin = 0;
		public int leftMargin = 0;
		public int minTY1 = 0;
		public int incTY1 = 0;
		public int topMargin1 = 0;
		public int rightMargin1 = 0;
		public int leftMargin1 = 0;
		
		public int backColor = 0;
		public int backColor1 = 0;
		
		public int boxTypesNumber = 0;
		public int boxTypesNumber1 = 0;
		
		public BoxTypes[] boxTypes = null;
		public BoxTypes[] boxTypes1 = null;
		
		public XMLDesignContBoxes(TVXMLReader r) throws Exception
		{
			r.selectRoot();

			setValueFromXML(r, this, "type");
			setValueFromXML(r, this, "boxTypeField");
			setValueFromXML(r, this, "dxField");
			setValueFromXML(r, this, "dyField");
			setValueFromXML(r, this, "txField");
			setValueFromXML(r, this, "tyField");
			setValueFromXML(r, this, "backColor1Field");
			setValueFromXML(r, this, "borderColor1Field");
			setValueFromXML(r, this, "textColor1Field");
			setValueFromXML(r, this, "minTY");
			setValueFromXML(r, this, "incTY");
			setValueFromXML(r, this, "topMargin");
			setValueFromXML(r, this, "rightMargin");
			setValueFromXML(r, this, "leftMargin");
			setValueFromXML(r, this, "minTY1");
			setValueFromXML(r, this, "incTY1");
			setValueFromXML(r, this, "topMargin1");
			setValueFromXML(r, this, "rightMargin1");
			setValueFromXML(r, this, "leftMargin1");
			
			try {
				// "#" is prepended, so the XML must hold the hex digits only, e.g. "FF0000". A
				// missing or unparsable value leaves the color at 0.
				backColor = Color.parseColor("#"+r.getString("backColor"));
			} catch (Exception e) {
			}	
			
			try {
				backColor1 = Color.parseColor("#"+r.getString("backColor1"));
			} catch (Exception e) {
			}
			
			setValueFromXML(r, this, "boxTypesNumber");
			setValueFromXML(r, this, "boxTypesNumber1");
			
			// At least one box type is required. A zero or missing count aborts the whole
			// construction.
			if(boxTypesNumber > 0)
			{
				boxTypes = new BoxTypes[boxTypesNumber];
			}
			else
			{
				throw new IllegalArgumentException("boxTypesNumber is zero");
			}
			
			r.setUnitName("boxType");
			// Each entry is created before its unit is selected. If selection fails, the loop
			// stops and any later entries stay null.
			for(int i=0;i < boxTypesNumber;i++)
			{
				boxTypes[i] = new BoxTypes();
				if(!r.selectUnit(i))
					break;
				String s = r.getString(null);
				
				if(TVLog.logLevel >= 2) TVLog.i("ELDesign", "Box Type String: "+s);
				
				// A unit with no text keeps an all-zero BoxTypes.
				if(s != null)
				{
					// Whitespace around the commas is allowed, e.g. "1, 2,3". Any non-integer
					// field throws NumberFormatException.
					String[] elems = s.split("\\s*,\\s*");
					if(elems.length == 8)
					{
						// There are eight fields: type, page, left border, shared top/bottom
						// border, right border, then big, medium and small text IDs.
						boxTypes[i].type = Integer.parseInt(elems[0]);
						boxTypes[i].page = Integer.parseInt(elems[1]);
						boxTypes[i].leftBorderID = Integer.parseInt(elems[2]);
						boxTypes[i].topBorderID = boxTypes[i].bottomBorderID = Integer.parseInt(elems[3]);
						boxTypes[i].rightBorderID = Integer.parseInt(elems[4]);
						boxTypes[i].bigTextID = Integer.parseInt(elems[5]);
						boxTypes[i].mediumTextID = Integer.parseInt(elems[6]);
						boxTypes[i].smallTextID = Integer.parseInt(elems[7]);
					}
					else
					{
						throw new IllegalArgumentException("Unable to parse box type for 0");
					}					
				}
			}
	
			// Checked only after the first list has been fully parsed, so a zero here still fails
			// the constructor.
			if(boxTypesNumber1 > 0)
			{
				boxTypes1 = new BoxTypes[boxTypesNumber1];
			}
			else
			{
				throw new IllegalArgumentException("boxTypesNumber1 is zero");
			}
			
			r.setUnitName("boxType1");
			for(int i=0;i < boxTypesNumber1;i++)
			{
				boxTypes1[i] = new BoxTypes();
				if(!r.selectUnit(i))
					break;
				String s = r.getString(null);
	
				if(TVLog.logLevel >= 2) TVLog.i("ELDesign", "Box Type String: "+s);
				
				if(s != null)
				{
					String[] elems = s.split("\\s*,\\s*");
					// The second list has five fields and no borders, so the border IDs stay 0.
					if(elems.length == 5)
					{
						boxTypes1[i].type = Integer.parseInt(elems[0]);
						boxTypes1[i].page = Integer.parseInt(elems[1]);
						boxTypes1[i].bigTextID = Integer.parseInt(elems[2]);
						boxTypes1[i].mediumTextID = Integer.parseInt(elems[3]);
						boxTypes1[i].smallTextID = Integer.parseInt(elems[4]);
					}
					else
					{
						throw new IllegalArgumentException("Unable to parse box type for 1");
					}					
				}
			}
		}
		
		public class BoxTypes
		{
			public int type = 0;
			public int page = 0;
			public int leftBorderID = 0;
			public int topBorderID = 0;
			public int bottomBorderID = 0;
			public int rightBorderID = 0;
			public int bigTextID = 0;
			public int mediumTextID = 0;
			public int smallTextID = 0;
		}
	}
	
	/*
	 * Lets an object's content be updated, redrawn or reset
	 */
	public interface ContentUpdater
	{
		public void updateContent();
		
		/*
		 * Redraw all content
		 */
		public void redrawContent();
		
		/*
		 * Reset content
		 */
		public void resetContent();
	}
	
	/*
	 * Data common to pages
	 */
	public class XMLDesignPage
	{
		public int visible = 0;
		public int myTemps = 0;
		public int myTempsf = 0;
		public String effetAppName = ""; // Name of effect used to display page
		public String effetAppParam = "";
		public int effetAppSpeed = 0;
		public int tempsDepasse = 0;
		public String pointStat = "";
		public int condJ = 0;
		public int dateDebut = 0;
		public int dateFin = 0;
		public int heurejDebut = 0;
		public int heurejFin = 0;
		public int nbreObjet = 0;
		public int dureePage = 0;
		public int RColor = 0;
		public int GColor = 0;
		public int BColor = 0;
		public String dateDebutS = "";
		public String dateFinS = "";
		public String nomPage = "";
		public String BBParam = ""; // Base64 encoded script parameter
		public String BBParamD = null; // Decoded script parameter
		
		public ArrayList<XMLDesignObject> objets = new ArrayList<XMLDesignObject>();
        TVDesignView view = null; // View used to display this page
    	
        public AnimationSet animation = null;
        boolean isDefault = false;
        
		public XMLDesignPage()
		{
		}

		/*
		 * Copy the page, and its objects if copyObjects is set to true
		 */
		public XMLDesignPage(XMLDesignPage page, boolean copyObjects)
		{
			// The view, animation and isDefault are not copied, so the new page has no view until
			// one is assigned.
			visible = page.visible;
			myTemps = page.myTemps;
			myTempsf = page.myTempsf;
			effetAppName = page.effetAppName;
			effetAppParam = page.effetAppParam;
			effetAppSpeed = page.effetAppSpeed;
			tempsDepasse = page.tempsDepasse;
			pointStat = page.pointStat;
			condJ = page.condJ;
			dateDebut = page.dateDebut;
			dateFin = page.dateFin;
			heurejDebut = page.heurejDebut;
			heurejFin = page.heurejFin;
			nbreObjet = page.nbreObjet;
			dureePage = page.dureePage;
			RColor = page.RColor;
			GColor = page.GColor;
			BColor = page.BColor;
			dateDebutS = page.dateDebutS;
			dateFinS = page.dateFinS;
			nomPage = page.nomPage;
			BBParam = page.BBParam;
			BBParamD = page.BBParamD;

			pointStat = page.pointStat;
			
			// When objects are not copied, objets is empty while nbreObjet still holds the source
			// page's count.
			if(copyObjects)
			{
				for(int i=0;i < page.objets.size();i++)
				{
					// Each object goes through XMLDesignObject's copy constructor, so objg is
					// cloned, but views and animations are not carried over.
					objets.add(new XMLDesignObject(page.objets.get(i)));
				}
			}
		}

		public XMLDesignPage(XMLDesignPage page)
		{
			this(page, true);
		}
		
		
		public int getHighestLayer()
		{
			// Starts at 0, so an empty page, or one whose layers are all negative, reports layer
			// 0.
			int curr = 0;
			
			for(int i=0;i < objets.size();i++)
			{
				curr = Math.max(curr, objets.get(i).objg.layer);
			}
			return curr;
		}

		public XMLDesignObject getObjectByUniqueID(int uniqueID)
		{
			for(int i=0;i < objets.size();i++)
			{
				XMLDesignObject obj = objets.get(i);
				// Returns the first match, or null. Because unassigned objects keep uniqueID -1, a
				// lookup for -1 returns the first unassigned object.
				if(obj.objg.uniqueID == uniqueID)
					return obj;
			}
			return null;
		}
		
		public XMLDesignObject getObjectByName(String name)
		{
			for(int i=0;i < objets.size();i++)
			{
				XMLDesignObject obj = objets.get(i);
				// Objects.equals lets either name be null. The match is case-sensitive and returns
				// the first hit, or null.
				if(Objects.equals(obj.objg.name, name))
					return obj;
			}
			return null;
		}
	}

    /**
     * Non-static inner class, so an enclosing ELDesign instance is needed to construct it.
     */
    public class XMLDesignContBooking extends  XMLDesignContDef
    {
        public int type = 0;
        public int[] bitmapFilename = new int[2];
        public int[] bookNowImage = new int[2];
        public int[] fondSalleHaut = new int[2];
        public int[] visioImage = new int[2];
        public int[] projectorImage = new int[2];
        public int[] iWhiteboardImage = new int[2];
        public int[] screenImage = new int[2];
        public int[] computerImage = new int[2];

        public int[] bookNowPos = new int[3];
        public int[] pictoPos = new int[3];
        public int startHour = 0;

        public int fieldId = 0;
        public int fieldName = 0;
        public int fieldDescription = 0;
        public int fieldRoomName = 0;
        public int fieldStartTime = 0;
        public int fieldEndTime = 0;
        public int fieldIdEvent = 0;
        public int fieldAuthor = 0;
        public int fieldParticipants = 0;
        public int fieldAttachment1 = 0;
        public int fieldAttachment2 = 0;
        public int fieldAttachment3 = 0;
        public int fieldColorId = 0;
        public int fieldId1 = 0;
        public int fieldCalendarId = 0;
        public int fieldRoomName1 = 0;
        public int fieldConfigId1 = 0;
        public int fieldNearRooms = 0;
        public int fieldCapacity = 0;
        public int fieldVisio = 0;
        public int fieldProjector = 0;
        public int fieldIWhiteboard = 0;
        public int fieldScreen = 0;
        public int fieldComputer = 0;

        public int timeblockDX = 0;
        public int timeblockFX = 0;
        public String timeblockBackColor = "";
        public int timeblockBackAlpha = 0;
        public int timeblockBackColorInt = 0;
        public String timeblockBackSelColor = "";
        public int timeblockBackSelAlpha = 0;
        public int timeblockBackSelColorInt = 0;
        public String timeblockBorderColor = "";
        public int timeblockBorderAlpha = 0;
        public int timeblockBorderColorInt = 0;
        public String fontName = "";
        public int fontSize = 0;
        public String fontColor = "";
        public int fontColorInt = 0;
        public int nameTailleY = 0;
        public String fontNameH = "";
        public int fontSizeH = 0;
        public String fontColorH = "";
        public int fontColorHInt = 0;
        public int nameTailleHY = 0;
        public int nameIntervalY = 0;
        public int widthFirstColumn = 0;
        public int widthNextColumn = 0;
        public int widthColumnBar = 0;
        public String barColor = "";
        public int barColorInt  = 0;
        public int barAlpha = 0;
        /**
         * Defaults to 10 when the XML does not set it.
         */
        public int barExtent = 10;


        public XMLDesignContBooking(TVXMLReader reader) throws Exception
        {
            reader.selectRoot();

            int pos = 0;
            String name;
            // Reads fields by index until the reader returns null. setValueFromXML runs in both
            // branches, so the log level changes only the output, never which fields are set.
            while (true)
            {
                name = reader.getFieldName(pos);
                if (name == null)
                    break;
                if (TVLog.logLevel >= 2)
                {
                    // The raw string is read before setting so it can be logged next to the
                    // result.
                    String value = reader.getString(name, null);
                    boolean valid = setValueFromXML(reader, this, name);
                    TVLog.i("ELDesign", "Field " + pos + " name " + name + " value " + value + ": " + valid);
                }
                else
                    setValueFromXML(reader, this, name);
                pos++;
            }

            // Colour conversions run after the field loop because they need both the colour
            // strings and the alpha values it fills. Each conversion has its own try, so one bad
            // colour leaves the others intact.
            try
            {
                // Expects exactly six hex digits (RGB), with the alpha added into the top byte.
                // "336699" with alpha 255 gives 0x336699 + 0xFF000000 = 0xFF336699. An empty or
                // non-hex string throws, is logged, and the Int field keeps 0.
                timeblockBackColorInt = Integer.parseInt(timeblockBackColor, 16) + (timeblockBackAlpha << 24);
            }
            catch (Exception e)
            {
                TVLog.e("ELDesign", "Color conversion error: " + e.toString());
            }
            try
            {
                timeblockBackSelColorInt = Integer.parseInt(timeblockBackSelColor, 16) + (timeblockBackSelAlpha << 24);
            }
            catch (Exception e)
            {
                TVLog.e("ELDesign", "Color conversion error: " + e.toString());
            }
            try
            {
                timeblockBorderColorInt = Integer.parseInt(timeblockBorderColor, 16) + (timeblockBorderAlpha << 24);
            }
            catch (Exception e)
            {
                TVLog.e("ELDesign", "Color conversion error: " + e.toString());
            }
            try
            {
                // Fonts have no alpha field. Subtracting 0x1000000 from a six-digit value sets the
                // top byte to 0xFF, so the colour is fully opaque: "000000" gives 0xFF000000 and
                // "FFFFFF" gives -1 (0xFFFFFFFF).
                fontColorInt = Integer.parseInt(fontColor, 16) - 0x1000000;
            }
            catch (Exception e)
            {
                TVLog.e("ELDesign", "Color conversion error: " + e.toString());
            }
            try
            {
                fontColorHInt = Integer.parseInt(fontColorH, 16) - 0x1000000;
            }
            catch (Exception e)
            {
                TVLog.e("ELDesign", "Color conversion error: " + e.toString());
            }
            try
            {
                barColorInt = Integer.parseInt(barColor, 16) + (barAlpha << 24);
            }
            catch (Exception e)
            {
                TVLog.e("ELDesign", "Color conversion error: " + e.toString());
            }
        }


    }
    // ------------------------------------------------------------
    // XMLDesignBDD
    // ------------------------------------------------------------
    public static class BookingHeader
    {
        String relayURL = "";
        String relayUser = "";
        String relayPassword = "";
    }

    public static class XMLDesignBDDFieldInfo
    {
        String name;
        int type;
        String tag;
        int inFormat = 0;
        int outFormat = 0;
        int dataType = 0;

        public XMLDesignBDDFieldInfo(String _name, String _tag, int _type)
        {
            name = _name;
            type = _type;
            tag = _tag;
        }

        public void setFormats(int _inFormat, int _outFormat, int _dataType)
        {
            inFormat = _inFormat;
            outFormat = _outFormat;
            dataType = _dataType;
        }

        /**
         * If both name and tag are given, both must match, ignoring case. If only one is given, it
         * matches only when this field's other member is null. If neither is given, nothing
         * matches.
         */
        public boolean isThisField(String _name, String _tag)
        {
            try
            {
                if (_name == null)
                {
                    if (_tag == null)
                        return false;
                    if (name == null)
                        return _tag.equalsIgnoreCase(tag);
                }
                else
                {
                    if (_tag == null)
                    {
                        if (tag == null)
                            return _name.equalsIgnoreCase(name);
                    }
                    else if (_name.equalsIgnoreCase(name)  &&  _tag.equalsIgnoreCase(tag))
                        return true;
                }
            }
            catch (Exception ignored) {}

            return false;
        }
    }

    public static class XMLDesignBDDField implements Cloneable
    {
        /**
         * Type codes index fieldTypes: 0 INVALID, 1 TEXT, 2 INT, 3 FLOAT, 4 DATE.
         */
        int type;       // Type du champ

        long myInteger;
        float myFloat;
        Date myDate;

        int inFormat = 0;
        int outFormat = 0;
        String myValue = "";


        /**
         * Object.clone makes a shallow copy, so the clone shares the same mutable Date instance in
         * myDate.
         */
        @Override
        public ELDesign.XMLDesignBDDField clone() throws CloneNotSupportedException
        {
            return (ELDesign.XMLDesignBDDField)super.clone();
        }

        public void setFormats(int _inFormat, int _outFormat)
        {
            inFormat = _inFormat;
            outFormat = _outFormat;
        }

        public String getValue()
        {
            if (type == 0)
                return "";
            return myValue;
        }

        public String getRawValue()
        {
            switch (type)
            {
                case 0:
                    return "";
                case 4:
                    return myDate.toString();
                case 3:
                    return Float.toString(myFloat);
                case 2:
                    return Long.toString(myInteger);
                case 1:
                    return myValue;
            }
            return myValue;
        }

        public String getFieldType()
        {
            // Codes outside 0 to 4 report "NONE" instead of throwing.
            if (type < 0  ||  type >= fieldTypes.length)
                return "NONE";
            return fieldTypes[type];
        }

        /**
         * Stores the text and tries every interpretation. A failed number parse leaves the
         * previous myInteger or myFloat in place rather than resetting it. Input is read with the
         * English locale and inFormat, and the method always returns true.
         */
        public boolean setValue(String value)
        {
            myValue = value;
            try
            {
                myInteger = Long.parseLong(value);
            }
            catch (Exception ignored) {}
            try
            {
                myFloat = Float.parseFloat(value);
            }
            catch (Exception ignored) {}
            myDate = TVUtils.parseDate(value, Locale.ENGLISH, inFormat, null, false);
            return true;
        }

        /**
         * Output uses the default locale and outFormat, unlike setValue(String), which reads with
         * English. If formatting returns null, nothing is changed and false is returned.
         */
        public boolean setValue(Date value)
        {
            String res = TVUtils.formatDate(value, Locale.getDefault(), outFormat);
            if (res == null)
                return false;
            myValue = res;
            myDate = value;
            return true;
        }

        public boolean compare(XMLDesignBDDField v1, int compFunc)
        {
            // A reference whose text is "#DISABLED" turns the condition off, so it always passes.
            if (v1.getValue().equals("#DISABLED"))
                return true;

            switch (compFunc)
            {
                case 1:
                    return isEqual(v1);
                case 2:
                    return !isEqual(v1);
                case 3:
                    return isGreater(v1);
                case 4:
                    return isGreater(v1) || isEqual(v1);
                case 5:
                    return isSmaller(v1);
                case 6:
                    return isSmaller(v1) || isEqual(v1);
                case 7:
                    // Codes 7 to 10 use the raw text, so they are case- and accent-sensitive and
                    // ignore the field type, unlike equality and contains.
                    return myValue.startsWith(v1.myValue);
                case 8:
                    return !myValue.startsWith(v1.myValue);
                case 9:
                    return myValue.endsWith(v1.myValue);
                case 10:
                    return !myValue.endsWith(v1.myValue);
                case 11:
                    return contains(v1);
                case 12:
                    return !contains(v1);
                case 13:
                    if (myDate != null)
                        return ((new MyDate().getTime() - myDate.getTime()) / 3600000L) < v1.myInteger;
                    TVLog.w("ELDesign", "Very bad: date for compare is null in field type " + v1.getFieldType());
                    // fall through
                case 14:
                    if (myDate != null)
                        return ((new MyDate().getTime() - myDate.getTime()) / 86400000L) < v1.myInteger;
                    TVLog.w("ELDesign", "Very bad: date for compare is null in field type " + v1.getFieldType());
                    break;
                case 15:
                    break;
                case 16:
                    if (myDate != null)
                    {
                        Calendar cal = MyCalendar.getInstance();
                        cal.setTime(myDate);
                        switch (cal.get(Calendar.DAY_OF_WEEK))
                        {
                            // Maps the Calendar day to Monday=1 through Sunday=7, so the reference
                            // integer uses that numbering, not Calendar's Sunday=1.
                            case Calendar.SUNDAY:
                                return v1.myInteger == 7;
                            case Calendar.MONDAY:
                                return v1.myInteger == 1;
                            case Calendar.TUESDAY:
                                return v1.myInteger == 2;
                            case Calendar.WEDNESDAY:
                                return v1.myInteger == 3;
                            case Calendar.THURSDAY:
                                return v1.myInteger == 4;
                            case Calendar.FRIDAY:
                                return v1.myInteger == 5;
                            case Calendar.SATURDAY:
                                return v1.myInteger == 6;
                        }
                        return false;
                    }
                    // With a null date, code 16 falls into default and passes.
                    TVLog.w("ELDesign", "Very bad: date for compare is null in field type " + v1.getFieldType());
                    // fall through
                default:
                    return true;
            }
            // Test du bit de la valeur de référence dans le masque
            return (myInteger & (1 << (int) (v1.myInteger))) != 0;
        }

        /**
         * Substring test that ignores case and accents. An empty reference text matches every
         * value.
         */
        public boolean contains(XMLDesignBDDField v1)
        {
            String s1 = TVUtils.stripAccents(myValue.toLowerCase());
            String s2 = TVUtils.stripAccents(v1.myValue.toLowerCase());
            return s1.contains(s2);
        }

        public boolean isEqual(XMLDesignBDDField v1)
        {
            try
            {
                // INVALID (type 0) fields never equal anything, not even each other. Floats are
                // compared exactly.
                if (v1.type != type)
                    return false;
                if (type == 1)
                {
                    String s1 = TVUtils.stripAccents(v1.myValue.toLowerCase());
                    String s2 = TVUtils.stripAccents(myValue.toLowerCase());
                    return s1.equals(s2);
                }
                else if (type == 2)
                {
                    return v1.myInteger == myInteger;
                }
                else if (type == 3)
                {
                    return v1.myFloat == myFloat;
                }
                else if (type == 4)
                {
                    // Dates compare as Date objects when the reference has one, and fall back to
                    // comparing the stored text when the reference date could not be parsed.
                    if (v1.myDate != null)
                        return v1.myDate.equals(myDate);
                    else
                        return v1.myValue.equals(myValue);
                }
            }
            catch (Exception e)
            {
                TVLog.e("ELDesign", "Error comparing field: " + e.toString());
            }
            return false;
        }

        public boolean isGreater(XMLDesignBDDField v1)
        {
            // The types must match; otherwise greater, smaller and equal are all false, so codes 4
            // and 6 fail too.
            if (v1.type != type)
                return false;
            switch (type)
            {
                case 2:
                    // "Greater" means this field is greater than the reference v1.
                    return v1.myInteger < myInteger;
                case 3:
                    return v1.myFloat < myFloat;
                case 1:
                    // Text ordering here is case-sensitive compareTo, while isEqual ignores case
                    // and accents. So "a" and "A" are equal, yet one also counts as greater.
                    return v1.myValue.compareTo(myValue) < 0;
                case 4:
                    return v1.myDate.before(myDate);
            }

            return false;
        }

        public boolean isSmaller(XMLDesignBDDField v1)
        {
            if (v1.type != type)
                return false;
            switch (type)
            {
                case 2:
                    return v1.myInteger > myInteger;
                case 3:
                    return v1.myFloat > myFloat;
                case 1:
                    return v1.myValue.compareTo(myValue) > 0;
                case 4:
                    return v1.myDate.after(myDate);
            }

            return false;
        }
    }

    public static class XMLDesignBDDData
    {
        int cur;                            // élément actuel (item courant)
        int nombre;                         // nombre d'éléments
        int nombreCol;                      // nombre de colones
        String decimalType;
        String dateType;

        /**
         * Fixed capacity: 5000 items and 1000 field descriptors.
         */
        XMLDesignBDDItem[] dEI = new XMLDesignBDDItem[5000];    // Items
        ArrayList<Integer> order = new ArrayList<>();
        XMLDesignBDDFieldInfo[] fieldInfo = new XMLDesignBDDFieldInfo[1000];   // Information sur les champs

        String FiltreCond1Var1, FiltreCond1Var2;    // termes des filtres conditionnels
        String FiltreCond2Var1, FiltreCond2Var2;
        String FiltreCond3Var1, FiltreCond3Var2;
        String FiltreCond4Var1, FiltreCond4Var2;

        int roomBookingVars[] = new int[1000];
        int DonneesTrieVars[] = new int[1000];
        int DonneesFiltreVars[] = new  int[1000];
        int DonneesFiltreVars1[] = new int[1000];
        int typeDonneesOEntree[] = new int[1000];
        int typeDonneesEntree[] = new int[1000];
        int typeDonneesEntreeSub[] = new int[1000];
        String typeDonneesEntreeSubVal[] = new String[1000];
        int typeDonneesSortieSub[] = new int[1000];
        String typeDonneesSortieSubVal[] = new String[1000];

        boolean xmlV2 = false;
        boolean expandMultipleTags = false;

        String forcedEncoding = null;

        /**
         * The size is the length of order, not nombre.
         */
        public int getSize()
        {
            return order.size();
        }
    }

    /**
	 * This is not static, so each instance reads the enclosing design's injection root, parser
	 * parameters and preview state.
	 */
    public class XMLDesignBDD
    {
        // Constantes du parser
        private static final String DB_ROOT = "medias/misc/databases/";
        /**
         * Resolves to "TVTCloud:medias/misc/databases/".
         */
        private static final String DB_URL = "TVTCloud:" + DB_ROOT;
        private static final String TVTDBROOT = "TVTDatabase";
        private static final String TVTBOOKINGROOT = "TVTBooking";
        private static final String TVTDIRLIST = "xmlDir2";

        // Encodages du texte
        static final int TEXT_ANSI = 0;
        static final int TEXT_UTF8 = 1;
        static final int TEXT_ISO8859 = 2;
        static final int TEXT_WIN1251 = 3;
        static final int TEXT_UTF8HTLM = 4;

        // Types de conversions
        static final int CONV_NONE = 0;
        static final int CONV_INTEGER = 1;
        static final int CONV_DECIMAL = 2;
        static final int CONV_DATE = 3;

        // Decimal types
        static final int DEC_STANDARD = 0;
        static final int DEC_LOCAL = 1;
        static final int DEC_INTEGER = 2;
        static final int DEC_DEC1 = 3;
        static final int DEC_DEC2 = 4;
        static final int DEC_DEC3 = 5;
        static final int DEC_FAHRENHEIT = 6;
        static final int DEC_MILES = 7;
        static final int DEC_DEC4 = 8;
        static final int DEC_DEC5 = 9;
        static final int DEC_DEC6 = 10;

        static final int DEC_SEP_POINT = 0;
        static final int DEC_SEP_COMMA = 1;

        // Modifiers
        static final int DATE_UTC = 64;


        int typeBDD = 0;
        public int DonneesFL = 0;
        public int DonneesNombreChamps = 0;
        public int DonneesOrg = 0;
        public String DonneesExcelFilename = "";
        public String DonneesExcelSheet = "";
        public String DonneesExcelStartCell = "";
        public String DonneesMDBSQL = "";
        public String DonneesMDBFilename = "";
        public String DonneesConnectionString = "";
        public String DonneesRSSName = "";
        public String RoomBookingVar = "";
        public String customDate = "";
        public String DonneesTrie = "";
        public String DonneesFiltre = "";
        public int DonneesFirst = 0;
        public int DonneesPage = 0;
        public String typeDonneesEntree = "";
        public String name = "";
        public String tempFile = "";
        public int datasCollectorMode = 0;
        public int datasCollectorDelai = 0;
        public String DonneesFiltre1 = "";
        public String fieldNames = "";

        XMLDesignBDDData dE = new XMLDesignBDDData();      // Informations de la BDD (taille, nombre de champs, etc.)

        boolean hasChanged = false;
        String actualContent = null;

        boolean masterDBHasChanged = true;
        boolean disableContentCheck = false;
        int number = -1;
        boolean unpacked = false;
        TVCache fileCache = null;
        boolean cacheError = false;
        /**
         * cacheUpdateDelay is in seconds and is converted to milliseconds as a long (60 gives
         * 60000), so large values cannot overflow an int.
         */
        DelayCounter delayCounter = new DelayCounter(TVPrefs.cacheUpdateDelay * 1000L);

		String unitName = "";	// Unit name matched against the UNIT part of "UNIT/FIELD" column names
        String subUnitName = null;
        ArrayList<Integer> fieldOrder = null;
        String customSorting = null;
        String customFiltering = null;
        String injectedName = null;
        int offset = 0;
        int lastIndex = 0;
        int realSize = 0;
        boolean isDirList = false;
        String subDir = "";
        boolean isTvtDb = false;
        boolean isBookingDB = false;
        /**
         * Taken once, when the object is created.
         */
        int timeZoneMinutesOffset = TVUtils.getTimeZoneOffsetMinutes();
        int timeZoneMinutesDiff = 0;
        String timeZoneName = null;
        String fullName = "";
        BookingHeader bookingHeader = new BookingHeader();
        final Object updating = new Object();

		// =============
		// BDD Selection
		// =============
		
		int selectedRec = -1;	// By default no record is selected
        int firstIndex;


        /**
         * Lists only the Donnees and related configuration fields, not the loaded data or the
         * cache state.
         */
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("XMLDesignBDD{");
            sb.append("DonneesFiltre1='").append(DonneesFiltre1).append('\'');
            sb.append(", DonneesFL=").append(DonneesFL);
            sb.append(", DonneesNombreChamps=").append(DonneesNombreChamps);
            sb.append(", DonneesOrg=").append(DonneesOrg);
            sb.append(", DonneesExcelFilename='").append(DonneesExcelFilename).append('\'');
            sb.append(", DonneesExcelSheet='").append(DonneesExcelSheet).append('\'');
            sb.append(", DonneesExcelStartCell='").append(DonneesExcelStartCell).append('\'');
            sb.append(", DonneesMDBSQL='").append(DonneesMDBSQL).append('\'');
            sb.append(", DonneesMDBFilename='").append(DonneesMDBFilename).append('\'');
            sb.append(", DonneesConnectionString='").append(DonneesConnectionString).append('\'');
            sb.append(", DonneesRSSName='").append(DonneesRSSName).append('\'');
            sb.append(", RoomBookingVar='").append(RoomBookingVar).append('\'');
            sb.append(", customDate='").append(customDate).append('\'');
            sb.append(", DonneesTrie='").append(DonneesTrie).append('\'');
            sb.append(", DonneesFiltre='").append(DonneesFiltre).append('\'');
            sb.append(", DonneesFirst=").append(DonneesFirst);
            sb.append(", DonneesPage=").append(DonneesPage);
            sb.append(", typeDonneesEntree='").append(typeDonneesEntree).append('\'');
            sb.append(", name='").append(name).append('\'');
            sb.append(", tempFile='").append(tempFile).append('\'');
            sb.append(", datasCollectorMode=").append(datasCollectorMode);
            sb.append(", datasCollectorDelai=").append(datasCollectorDelai);
            sb.append('}');
            return sb.toString();
        }
		XMLDesignBDDData bddData = new XMLDesignBDDData();

		public void unpack() {
			// The flag is set only at the very end, so a parse that throws partway runs again on
			// the next call.
			if (unpacked)
				return;

			final String TAG = "ELDesign/unpackXMLDesignBDD " + name;

			// cache mode in the low bits, delay in minutes
			int mode = datasCollectorMode & 0xf;
			// For non-negative values this keeps the low 16 bits as minutes, e.g. 0x1001E gives
			// 30, which is 1800000 ms in mode 2.
			int delay = datasCollectorDelai % 65536;
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "Cache mode " + mode + " delay " + delay);

			switch(mode) {
			case 1:
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "Cache mode: no cache");
				this.delayCounter.setDelay(0);
				break;
			case 3:
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "Cache mode: only cache");
				this.delayCounter.setDelay(0);
				break;
			case 2:
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "Cache mode: custom " + delay + "mn (" + (delay*60*1000) + "ms)");
				this.delayCounter.setDelay(delay*60*1000);
				break;
			default:
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "Cache mode: default");
			}

			XMLDesignBDDData bddData = this.bddData;
			String splitString;
			int seploc, len, ind, voc=0;

			if(!this.customDate.isEmpty()) {
				len = this.customDate.length();
				splitString = this.customDate;
				// Text before "¤" is the date type and text after it is the decimal type. Without
				// a separator, or with nothing after it, the unset field keeps its previous value.
				seploc = splitString.indexOf("¤");
				if(seploc >= 0) {
					bddData.dateType = splitString.substring(0, seploc);
					voc = 1+seploc; if(voc<len) bddData.decimalType = splitString.substring(voc);
				}
			} else {
				bddData.dateType = "";
				bddData.decimalType = "";
			}

			// init
			for(ind = 0; ind < 1000; ind++)
			{
				// 0 is the "unset" value for these four lists. 1000 matches the cap used by every
				// list parsed below.
				bddData.roomBookingVars[ind] = bddData.DonneesTrieVars[ind] = bddData.DonneesFiltreVars[ind] = bddData.DonneesFiltreVars1[ind] = 0;
			}
			bddData.FiltreCond1Var1 = bddData.FiltreCond1Var2 = bddData.FiltreCond2Var1 = bddData.FiltreCond2Var2 = bddData.FiltreCond3Var1 = bddData.FiltreCond3Var2 = bddData.FiltreCond4Var1 = bddData.FiltreCond4Var2 = "";

			// "RoomBookingVariable" (array)
			String varArray = this.RoomBookingVar;
			int max = varArray.length(), i, j, element = 0;

			// Each comma-separated entry fills the next slot. An entry that is not a number leaves
			// 0 but still uses its slot, so later positions stay aligned.
			for(i=0; i<max && element<1000; element++) {
				seploc = eitherAPositiveOrB(varArray.indexOf(",", i), max);
				if(seploc >= i) {
					try { bddData.roomBookingVars[element] = Integer.parseInt(varArray.substring(i, seploc));}
					catch (Exception e1) {}
				}
				i = 1+seploc;
			}

			// "SortField"
			varArray = this.DonneesTrie;
			max = varArray.length(); element = 0;

			for(i=0; i<max && element<1000; element++) {
				seploc = eitherAPositiveOrB(varArray.indexOf(",", i), max);
				if(seploc >= i) {
					try { bddData.DonneesTrieVars[element] = Integer.parseInt(varArray.substring(i, seploc));}
					catch (Exception e1) {}
				}
				i = 1+seploc;
			}

			// "FilterFields"
			// it is an array !
			varArray = this.DonneesFiltre;
			max = varArray.length();

			// The format is four "¤"-separated strings followed by a comma list of field numbers.
			// Parsing stops at the first missing part, and any condition not reached keeps "" from
			// the reset above.
			if(!varArray.isEmpty()) {
				// var1
				i = 0;
				seploc = eitherAPositiveOrB(varArray.indexOf("¤"), max);
				if(seploc >= i) {
					bddData.FiltreCond1Var1 = varArray.substring(i, seploc);
					voc = 1+seploc; if(voc<max) {
						i = voc;

						// var2
						seploc = eitherAPositiveOrB(varArray.indexOf("¤", i), max);
						if(seploc >= i) {
							bddData.FiltreCond1Var2 = varArray.substring(i, seploc);
							voc = 1+seploc; if(voc<max) {
								i = voc;

								// var3
								seploc = eitherAPositiveOrB(varArray.indexOf("¤", i), max);
								if(seploc >= i) {
									bddData.FiltreCond2Var1 = varArray.substring(i, seploc);
									voc = 1+seploc; if(voc<max) {
										i = voc;

										// var4
										seploc = eitherAPositiveOrB(varArray.indexOf("¤", i), max);
										if(seploc >= i) {
											bddData.FiltreCond2Var2 = varArray.substring(i, seploc);
											voc = 1+seploc; if(voc<max) {
												i = voc;

												for(element = 0; i<max && element<1000; element++) {
													seploc = eitherAPositiveOrB(varArray.indexOf(",", i), max);
													if(seploc >= i) {
														try { bddData.DonneesFiltreVars[element] = Integer.parseInt(varArray.substring(i, seploc));}
														catch (Exception e1) {TVLog.e(TAG, "Error parsing filter");}
													}
													i = 1+seploc;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// "FilterFields1"
			// it is an array !
			varArray = this.DonneesFiltre1;
			max = varArray.length();

			if(!varArray.isEmpty()) {
				// var1
				i = 0;
				seploc = eitherAPositiveOrB(varArray.indexOf("¤"), max);
				if(seploc >= i) {
					bddData.FiltreCond3Var1 = varArray.substring(i, seploc);
					voc = 1+seploc; if(voc<max) {
						i = voc;

						// var2
						seploc = eitherAPositiveOrB(varArray.indexOf("¤", i), max);
						if(seploc >= i) {
							bddData.FiltreCond3Var2 = varArray.substring(i, seploc);
							voc = 1+seploc; if(voc<max) {
								i = voc;

								// var3
								seploc = eitherAPositiveOrB(varArray.indexOf("¤", i), max);
								if(seploc >= i) {
									bddData.FiltreCond4Var1 = varArray.substring(i, seploc);
									voc = 1+seploc; if(voc<max) {
										i = voc;

										// var4
										seploc = eitherAPositiveOrB(varArray.indexOf("¤", i), max);
										if(seploc >= i) {
											bddData.FiltreCond4Var2 = varArray.substring(i, seploc);
											voc = 1+seploc; if(voc<max) {
												i = voc;

												for(element = 0; i<max && element<1000; element++) {
													seploc = eitherAPositiveOrB(varArray.indexOf(",", i), max);
													if(seploc >= i) {
														try { bddData.DonneesFiltreVars1[element] = Integer.parseInt(varArray.substring(i, seploc));}
														catch (Exception e1) {TVLog.e(TAG, "Error parsing filter");}
													}
													i = 1+seploc;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// "typeDonneesEntree"
			varArray = this.typeDonneesEntree;
			max = varArray.length();

			// each entry: field number, field type, reformat mode, value, output mode, output value, then '$'
			i = 0;
			while(i<max) {
				// field #
				seploc = eitherAPositiveOrB(varArray.indexOf(",", i), max);
				if(seploc < i) break;
				// a field number that cannot be parsed keeps the previous one
				try {element = Integer.parseInt(varArray.substring(i, seploc));}
				catch (Exception e1) {}
				// A field number of 1000 or more ends the whole list, dropping any later entries.
				if(element >= 1000) break;
				i = 1+seploc;
				if(i >= max) continue;

				// field type
				j = eitherAPositiveOrB(varArray.indexOf(",", i), max);
				if(j < i) continue;
				try {bddData.typeDonneesEntree[element] = Integer.parseInt(varArray.substring(i, j));}
				catch (Exception e1) {}

				j++;
				if(j<max) {
					// reformat mode
					seploc = eitherAPositiveOrB(varArray.indexOf(",", j), max);
					if(seploc >= j) {
						try {bddData.typeDonneesEntreeSub[element] = Integer.parseInt(varArray.substring(j, seploc));}
						catch (Exception e1) {}
						j = 1+seploc;
						if(j<max) {
							// value
							seploc = eitherAPositiveOrB(varArray.indexOf(",", j), max);
							if(seploc >= j) {
								String val = varArray.substring(j, seploc);
								voc = 1+seploc;
								if(voc<max) {
									// output mode
									seploc = eitherAPositiveOrB(varArray.indexOf(",", voc), max);
									if(seploc >= voc) {
										if(!val.isEmpty() && (val.charAt(0) != ',')) {
											bddData.typeDonneesEntreeSubVal[element] = val;
										} else {
											bddData.typeDonneesEntreeSubVal[element] = "";
										}
										try {bddData.typeDonneesSortieSub[element] = Integer.parseInt(varArray.substring(voc, seploc));}
										catch (Exception e1) {}
										j = 1+seploc;
										if(j<max) {
											bddData.typeDonneesSortieSubVal[element] = "";
											// output value: a literal up to the '$' delimiter
											if(varArray.charAt(j) != '$') {
												while(j<max && varArray.charAt(j) != '$') bddData.typeDonneesSortieSubVal[element] += varArray.charAt(j++);
											} else {
												j = eitherAPositiveOrB(varArray.indexOf("$", j), max);
											}
										}
									} else j = voc;
								} else j = voc;
							}
						}
					}
				}
				ind = bddData.typeDonneesEntree[element];
				// After an entry, the cursor must be on '$' or at the end. Anything else stops
				// parsing.
				if(j<max && varArray.charAt(j) != '$') break;
				// Skips the '$' so the next entry starts on its field number.
				i = 1+j;
			}

			// Only DonneesFL 6 takes part in injection. Recordset 0 takes the injected root as is;
			// others look for a same-named file in the injection's directories. The result is
			// cached in TVPrefs.injectionList under (database directory, injection directory). A
			// cached "" means "searched, nothing found", while null means "not cached yet".
			if (DonneesFL == 6) {
				String injection = ELDesign.this.injectedDatabaseRoot;

				if (this.number == 0) {
					this.injectedName = injection;
				} else if (injection != null && DonneesMDBFilename.toLowerCase().startsWith("tvtcloud:")) {
					String bddRoot = getBDDRootName(DonneesMDBFilename);
					if (TVLog.logLevel >= 2) TVLog.i("ELDesign/bddInjection", "Checking BDD file for " + bddRoot + " injection " + injection);
					String splitInjRoot[], splitBDDRoot[];
					splitInjRoot = injection.split("/");
					splitBDDRoot = bddRoot.split("/");
					if ((splitInjRoot.length > 0) && (splitBDDRoot.length > 0)) {
						// assemble what would be the local url with this bdd file and the injection
						String originalBDDUrl = assembleUrl(splitBDDRoot, splitBDDRoot.length-1);
						String injectionRoot = assembleUrl(splitInjRoot, splitInjRoot.length-1);

						String retrievedInjection = TVPrefs.injectionList.getInjection(originalBDDUrl, injectionRoot);

						if (retrievedInjection == null) {
							// not found in cache, compute and cache result
							int indLast = splitBDDRoot.length-1;
							String indLastValue = splitBDDRoot[indLast];
							// check each injection, from the deepest directory up
							ind = splitInjRoot.length-1;
							while (ind > 0) {
								String inj = assembleUrl(splitInjRoot, ind) + indLastValue;
								String remFile = TVStringParser.staticParseString("TVTCloud:medias/misc/databases/"+inj, 0, 0, 0, ELDesign.this.parserParams);
								if (TVLog.logLevel >= 2) TVLog.i("ELDesign/bddInjection", "Checking "+ remFile);
								// Any non-zero result counts as absent and moves one directory up.
								if (TVUtils.checkRemoteFile(remFile) != 0) {
									ind--;
									continue;
								}
								if (TVLog.logLevel >= 2) TVLog.i("ELDesign/bddInjection", "Found BDD file at "+ remFile);
								if (TVLog.logLevel >= 2) TVLog.i("ELDesign/bddInjection", "Injecting BDD "+ inj);
								if (TVLog.logLevel >= 2) TVLog.i("ELDesign/bddInjection", "Caching injection " + inj +
									" bddPath " + originalBDDUrl + " mstPath " + injectionRoot);

								TVPrefs.injectionList.addInjection(originalBDDUrl, injectionRoot, inj);
								this.injectedName = inj;
								break;
							}

							if (ind == 0) {
								// mark that there is no injection, so that we do not check the directories every time
								TVPrefs.injectionList.addInjection(originalBDDUrl, injectionRoot, "");
							}
						} else {
							if (TVLog.logLevel >= 2) TVLog.i("ELDesign/bddInjection", "Injection "+ retrievedInjection + " was in cache");
							if (!retrievedInjection.isEmpty()) {
								this.injectedName = retrievedInjection;
							}
						}
					} else if (TVLog.logLevel >= 2) TVLog.i("ELDesign/bddInjection", "Not injected: bad url format");
				} else if (TVLog.logLevel >= 2) TVLog.i("ELDesign/bddInjection", "No injection");
			}
			this.unpacked = true;
		}

		/**
		 * Joins the first min(maxInd, length-1) segments, each followed by "/", so the last
		 * element is never included.
		 */
		private String assembleUrl(String srcTab[], int maxInd) {
			int ind;
			String result = "";
			for (ind = 0 ; ind < Math.min(maxInd, srcTab.length-1) ; ind++) {
				result += srcTab[ind] + "/";
			}
			return result;
		}

		private String getBDDRootName(String complete) {
			String result = complete;
			String activeDbStr = "medias/misc/databases/";

			int pos = result.toLowerCase().indexOf(activeDbStr);

			// The marker is matched ignoring case and only when it is not at index 0, e.g.
			// "TVTCloud:medias/misc/databases/a/b.xml" gives "a/b.xml".
			if (pos > 0) {
				result = result.substring(pos+activeDbStr.length());
			}

			return result;
		}

		/**
		 * An injected name takes precedence. A relative one is resolved under the cloud databases
		 * folder. As a side effect, fullName gets the unresolved name with variables replaced,
		 * which is kept apart from the returned URL.
		 */
		public String getXMLDBUrl() {
			final String TAG = "ELDesign/getXMLDBUrl";
			String result;

			if (this.injectedName != null) {
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "From " + this.injectedName + " for " + this.number);
				this.fullName = this.injectedName;
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "Recordset has an injected file name: " + this.injectedName);
				String lcInjectedName = this.injectedName.toLowerCase();
				if (lcInjectedName.startsWith("tvtcloud:") || lcInjectedName.contains("://")) {
					// do not reencode if TVTCloud or full url
					result = TVStringParser.staticParseString(this.injectedName, 0, 0, 0, ELDesign.this.parserParams);
				} else {
					result = TVStringParser.staticParseString("TVTCloud:medias/misc/databases/"+ this.injectedName, 0, 0, 0, ELDesign.this.parserParams);
				}
			} else {
				this.fullName = this.DonneesMDBFilename;
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "Name from DonneesMDBFilename for " + this.number + ": >"+ this.fullName +"<");
				result = TVStringParser.staticParseString(this.DonneesMDBFilename, 0, 0, 0, ELDesign.this.parserParams);
			}

			if (TVLog.logLevel >= 2) TVLog.i(TAG, "Managing variables for " + this.number + " in " + this.fullName);

			// manage variables
			if(this.fullName != null)
				this.fullName = TVStringParser.replaceUserVariables(
										TVStringParser.replaceVariables(this.fullName, ELDesign.this.parserParams),
										ELDesign.this.parserParams);

			if (TVLog.logLevel >= 2) TVLog.i(TAG, "XML URL: " + result + " - Original URL: " + this.fullName);

			return result;
		}

		/**
		 * Used only for TVT databases. A "validate" field of "false" drops the row only when there
		 * is no preview and no master ID. For row 0 only, the "id" must match the preview index or
		 * the master ID.
		 */
		public boolean isValidated(int i, XMLDesignBDDItem element) {

			int index, val = -1;

			if (isTvtDb) {
				for(index = 0; index < element.nbFields; index++) {
					if (ELDesign.this.previewGUID == null && ELDesign.this.masterDB.tvtID < 0 &&
						this.bddData.fieldInfo[index].name.equalsIgnoreCase("validate") &&
						element.fields[index].getValue().equalsIgnoreCase("false"))
					{
						return false;
					} else if (this.bddData.fieldInfo[index].name.equalsIgnoreCase("id")) {
						try {val = Integer.parseInt(element.fields[index].getValue());}
						catch (Exception e) {
							// Falls back to truncating a decimal, e.g. "12.0" gives 12. An
							// unreadable id becomes -1.
							try {val = (int) Float.parseFloat(element.fields[index].getValue());}
							catch (Exception e1) {val = -1;}
						}
						if (i == 0 && ELDesign.this.previewGUID != null && val != ELDesign.this.previewIndex) {
							return false;
						} else if (i == 0 && ELDesign.this.masterDB.tvtID >= 0 && val != ELDesign.this.masterDB.tvtID) {
							return false;
						}
					}
				}
			}

			return true;
		}

		/**
		 * Returns -1 for a null element, for non-TVT data, or when no "dur" can be read. An
		 * ignored recordset gives 0. With a master ID it gives the design's duration divided by
		 * 1000, e.g. 15000 gives 15. There is no break, so the last "tvtcond" field decides.
		 */
		public long getDuration(XMLDesignBDDItem element) {
			if (element == null) return -1;
			long defaultDuration = -1;

			if(isTvtDb) {
				if(ELDesign.this.masterDB.tvtID < 0) {
					int val, i;
					boolean isIgnored = isBDDIgnored(this.name);
					if (!isIgnored) {
						for(i=0; i<element.nbFields; i++) {
							if (this.bddData.fieldInfo[i].name.toLowerCase().equals("tvtcond")) {
								final String value = element.fields[i].getValue();
								defaultDuration = -1;
								try { val=Integer.parseInt(TVUtils.getCondValue(value, "dur")); defaultDuration=val;}
								catch(Exception e){}
							}
						}
					} else defaultDuration = 0;
				} else defaultDuration = ELDesign.this.elDesign.duration/1000;
			}
			return defaultDuration;
		}

		/**
		 * Only the first "tvtcond" field is checked. A row without one is always shown.
		 */
		public boolean shouldBeDisplayedNow(XMLDesignBDDItem element) {
			if (!isTvtDb) return true;
			int i;
			boolean show = true;
			for(i=0; i<element.nbFields; i++) {
				if (this.bddData.fieldInfo[i].name.toLowerCase().equals("tvtcond")) {
					final String value = element.fields[i].getValue();
					show = TVUtils.checkConditions(value);
					break;
				}
			}
			return show;
		}

		/**
		 * Depth first, with each parent added before its children. Children are rows of type "1"
		 * whose "level" equals the parent's id.
		 */
		public void findValidDirIDs(String rootID, ArrayList<String> idList) {
			idList.add(rootID);
			for (int i = 0 ; i < this.bddData.nombre ; i++) {
				if ("1".equals(getValueNoOrder(i, "type")) && rootID.equals(getValueNoOrder(i, "level"))) {
					String id = getValueNoOrder(i, "id");
					if (id != null) {
						findValidDirIDs(id, idList);
					}
				}
			}
		}

		/**
		 * The directory match ignores case. Rows without a "level", and recordsets that are not
		 * directory lists, always pass.
		 */
		public boolean isInDirList(int i, ArrayList<String> dirList) {
			if (this.isDirList) {
				final String directoryName = getValueNoOrder(i, "level");
				if (directoryName != null) {
					for (int j = 0 ; j < dirList.size() ; j++) {
						if (dirList.get(j).equalsIgnoreCase(directoryName)) {
							return true;
						}
					}
					return false;
				}
			}
			return true;
		}

		public boolean update(int i) {return update(i, null, false);}

		public boolean update(int i, boolean preview) {return update(i, null, preview);}

		public boolean update(int i, String rootpath, boolean preview) {return update(i, rootpath, preview, false);}
		
		public boolean update(int number,String data,boolean forceUpdate,boolean justFilterAndSort) {
			
			String tag = "ELDesign/XMLDesignBDD/update "+this.name+" ("+number+")";
			
			synchronized(updating) {
				ArrayList<Integer> oldOrder = dE.order;
				long tt = System.currentTimeMillis();
				if(TVLog.logLevel >= 2)TVLog.i( tag, "----- BDD UPDATE called fileUrl = "+data+", force = "+forceUpdate+", justFilterAndSort = "+justFilterAndSort+" -----");
				synchronized(nextReloadSync) {
					if(nextReload != null) {
						if(!nextReload.checkCounter()) {
							justFilterAndSort = true;
							if(TVLog.logLevel >= 2)TVLog.i( tag,"nextReload timer up, justFilterAndSort = "+justFilterAndSort);
						} else {
							if(TVLog.logLevel >= 2)TVLog.i( tag,"nextReload expired");
							nextReload = null;
						}
					} else 
						if(TVLog.logLevel >= 2)TVLog.i( tag,"nextReload is null");						
				}
				
				if(!unpacked)
				{
					if(number<0) {
						if(TVLog.logLevel >= 2)TVLog.i( tag,"Negative recordset, cancelling");
						return false;
					}
					justFilterAndSort = false;
				}

				unpack();
				
				if(!justFilterAndSort) {
					if(!forceUpdate) {
						if(!delayCounter.checkCounter()) {
							justFilterAndSort = true;
							if(TVLog.logLevel >= 2)TVLog.i( tag,"DelayCounter not up, just filtering and sorting");
						} else {
							if(TVLog.logLevel >= 2)TVLog.i( tag,"DelayCounter up, refreshing data");							
						}

					} else {
						if(TVLog.logLevel >= 2)TVLog.i( tag,"Forced refresh");
						delayCounter.initCounter();
					}
				} else
					if(TVLog.logLevel >= 2)TVLog.i( tag,"Forced filtering and sorting without refreshing data");

				final TVStringParserParams.CustomBDDFilters customFilters = parserParams.bddFilters.get(this.number);


				if(unpacked) {


					if(!justFilterAndSort) {
						switch(DonneesFL) {
						case 4:
						case 6:
						case 9: {
							dE.xmlV2 = DonneesExcelStartCell.equals("XMLV2");
							dE.expandMultipleTags = !DonneesConnectionString.isEmpty();
							if(DonneesExcelStartCell.startsWith("ENCODING="))
								dE.forcedEncoding = DonneesExcelStartCell.substring(9);
							String dirName = DonneesMDBFilename;
							if(dirName.startsWith("TVTools:"))
								dirName = dirName.substring(8);
							String content = null;
							if(data == null) {
								switch(DonneesFL) {
								case 9: {
									if(TVLog.logLevel >= 2)TVLog.i( tag,"Recordset type DIRECTORY");
									TVToolsResponse response = null;
									for(int attempt=0;attempt<5;attempt++) {
										response = TVPrefs.mainActivity.sendServiceCommand("genericMethod", "32", "1", "0", dirName.replaceAll("/", "\\\\"), "");
										if(response != null && response.result != null)
											break;
										try {
											Thread.sleep(100L);
										} catch(Exception e) {}
									}
									if(response != null && response.result != null) {
										if(TVLog.logLevel >= 2)TVLog.i( tag,"Directory content: "+response.result);
										content = response.result;
									}
								} break;
								case 6: {
									if(TVLog.logLevel >= 2)TVLog.i( tag,"Recordset type XML "+(dE.xmlV2 ? "V2" : "V1")+(dE.expandMultipleTags ? " - Multi: "+this.DonneesConnectionString : ""));
									if(TVLog.logLevel >= 2)TVLog.i( tag,"Still alive !");
									data = getXMLDBUrl();
									if(TVLog.logLevel >= 2)TVLog.i( tag,"Still alive !");
								} break;
								case 4: {
									if(TVLog.logLevel >= 2)TVLog.i( tag,"Recordset type RSS");
									data = TVStringParser.staticParseString(DonneesRSSName, 0, 0, 0, parserParams);
									int ind = data.indexOf("\"");
									if(ind >= 0 && ind < data.length()-1) {
										int indEnd = data.indexOf("\"",ind+1);
										if(indEnd-ind > 1)
											data = data.substring(ind+1,indEnd);
									}
								} break;
								}
							}
							if(DonneesFL != 9 && data == null || DonneesFL == 9 && content == null) {
								TVLog.e( tag,"Unable to update recordset, no data source");
								return false;
							}
							if(TVLog.logLevel >= 2)TVLog.i( tag,"Recordset name: "+data+(content != null ? " with content from webservice" : " with no external content"));
			          if(TVLog.logLevel >= 2) TVLog.i( tag,"Recordset data source: "+data);
			          
						if(fileCache == null) {
							long cacheTTL,cacheUpdateDelay;
							cacheTTL = TVPrefs.cacheTTL;
							cacheUpdateDelay = TVPrefs.cacheUpdateDelay * 1000L;
							int mode = this.datasCollectorMode & 0xf;
							// datasCollectorDelai holds the expiration in its high 16 bits and the update delay in its low 16 bits
							int intDelay = this.datasCollectorDelai / 0x10000;
							int fracDelay = this.datasCollectorDelai % 0x10000;
							if(masterDB.tvtID >= 0) {
								if(TVLog.logLevel >= 2)TVLog.i( tag,"In a MasterDB, cache mode forced to only cache");
								mode = 3;
							}
							switch(mode) {
							case 1: {
								cacheUpdateDelay = 0;
								cacheTTL = 0;
							} break;
							case 2: {
								cacheTTL = intDelay;
								cacheUpdateDelay = fracDelay*1000L;
							} break;
							case 3: {
								cacheUpdateDelay = -1;
								cacheTTL = 0;
							} break;
							}				
							if(TVLog.logLevel >= 2) TVLog.i( tag,"Design "+ TVUtils.getFileName(xmlDesign.fileName)+" cache mode: "+mode+" updateDelay "+cacheUpdateDelay+" expiration "+cacheTTL);
			
							if(TVLog.logLevel >= 2)TVLog.i( tag,"DBID: "+playListID+" for "+ELDesign.this.getName());
							if(TVPrefs.unifiedCache)
								fileCache = TVPrefs.mainActivity.baseListManager.getCache();							
							else
								fileCache = xmlDesign.bdd.fileCache;
						}
						
						
						if("EMPTY".equals(data)||"#EMPTY".equals(data)) {
							hasChanged = false;
							return true;
						}
							String url;							
							if(DonneesFL != 9) {
								if(TVLog.logLevel >= 2)TVLog.i( tag,"Trying to download data for "+toString());
								data = TVUtils.fixRemoteRoot(data,TVPrefs.remoteRoot,isContentPublished());						
								String url2 = null;
								if(data.contains(";") && name.startsWith("#GFA_TOKEN")) {
									String s[] = data.split(";");
									data = s[0];
									url2 = s[1];
								}
								String userName = null, password=null;
								String credentials[] = DonneesRSSName.split("¤");
								if(credentials.length == 3) {
									if(TVLog.logLevel >= 2) TVLog.i( tag,"Login: \""+credentials[1]+"\" - Pass: \"****\"");
									userName = credentials[1]; password = credentials[2];
								}
								boolean checkInCache = !disableContentCheck && (masterDB.tvtID < 0 || masterDBHasChanged);
								if(TVLog.logLevel >= 2) TVLog.i( tag,"File from cache: "+data+" - "+checkInCache);
								url = fileCache.getLocalFileName(data,checkInCache,userName,password);
								if(url != null && url2 != null && name.startsWith("#GFA_TOKEN")) {
									if(TVLog.logLevel >= 2) TVLog.i( tag,"Database is a GFA TOKEN at "+url2);
									TVXMLReader reader;
									try {
										reader = new TVXMLReader(url,true,this.dE.forcedEncoding);
									} catch(Exception e) {
										reader = null;
									}
									if(reader != null) {
										reader.selectRoot();
										String tokenResult = TVUtils.downloadTextFile(url2, false, false,null,null,reader.getString("token"));
										if(TVLog.logLevel >= 2) TVLog.i( tag,"Result: "+tokenResult);
										url = fileCache.getLocalVirtualFileName("gfa.json", tokenResult != null ? tokenResult.getBytes() : new byte[0]);
									} else
										TVLog.w( tag,"Failed to open token .XML file");
								}
									if(url != null) {
										this.cacheError = false;
										this.masterDBHasChanged = false;
									}
							} else {
								url = fileCache.getLocalVirtualFileName(dirName+".xml", content != null ? content.getBytes() : new byte[0]);
							}
				             int dbType = -1;
				             boolean readerInited = false;
				             TVXMLReader r = null;

				            if (url != null || content != null) {
				            	if(TVLog.logLevel >= 2)TVLog.i( tag,"Reading local .xml file into memory");
				            	String newContent = (content != null ? content : TVUtils.loadTextFile(url));
				            	if(TVLog.logLevel >= 2) TVLog.i( tag,"Content change check for: "+url);
				            	if(newContent != null && !newContent.isEmpty() && !newContent.equals(actualContent)) {
				            		actualContent = newContent;
				            		hasChanged = true;
				            		if(TVLog.logLevel >= 2) TVLog.i( tag,"Content has changed, reloading database "+name);

				    	if(data != null && data.toLowerCase().startsWith("https://my.topad.network")) {
				    		if(TVLog.logLevel >= 2) TVLog.i( tag,"Parsing TOPAD Data Source");
				    		dE.typeDonneesEntree[0] = 0;
				    		dE.fieldInfo[0] = new XMLDesignBDDFieldInfo("media", null, 2);
				        	try {
				    			JSONArray ads = new JSONObject(actualContent).getJSONObject("response").getJSONArray("ads");
				    			if(TVLog.logLevel >= 2) TVLog.i( tag,"TOPAD source with "+ads.length()+" medias");
				    			dE.nombre = 0;
				    			for(int i=0;i<ads.length();i++) {
				    				String imageUrl = "https://my.topad.network"+ads.getString(i);
									if (dE.dEI[i] == null) {
										dE.dEI[i] = new XMLDesignBDDItem();										
									}									
				                    dE.dEI[i].nbFields = 1;									
									if (dE.dEI[i].fields[0] == null)
										dE.dEI[i].fields[0] = new XMLDesignBDDField();
									dE.dEI[i].fields[0].myValue = imageUrl;
									dE.dEI[i].fields[0].type = 1;
				    			}
				    			dE.nombre = ads.length();
				    		} catch (Exception e) {
				    			TVLog.e( tag,"Error parsing TOPAD file: "+e.toString());
				    		}
				    	} else
				    	try {
				            	if(TVLog.logLevel >= 2) TVLog.i( tag,"Initializing XML Reader for "+data+" encoding "+dE.forcedEncoding);
				            	switch(DonneesFL) {
				            	case 4: r = new TVXMLReader(url,true,this.dE.forcedEncoding); unitName="item"; break;
				            	case 6: r = new TVXMLReader(url,true,this.dE.forcedEncoding); unitName=DonneesExcelSheet;
					            		int ind = DonneesRSSName.indexOf("¤");
					            		if(ind > 0) subUnitName = DonneesRSSName.substring(0,ind);
					            		else subUnitName = DonneesRSSName;
					            		subUnitName = subUnitName.replaceAll("¤", "");
					            		break;
				            	case 9: r = new TVXMLReader(content,this.dE.forcedEncoding); r.setRootElement("files"); this.unitName="string"; break;
				            	}
				            	String s = r.getRootElementName();
								if(TVLog.logLevel >= 2) TVLog.i( tag,"RootElement: "+s);
				            	if (s.equals("TVTDatabase")) {
                                    if(TVLog.logLevel >= 2) TVLog.i( tag,"XML is a TVTools Database");
                                    isTvtDb = true;
                                    r.selectRoot();
                                    String ts = r.getString( "typeBDD", null);
                                    if (!ts.isEmpty()) {
                                        try {
                                            dbType = Integer.parseInt(ts);
                                            typeBDD = dbType;
                                        } catch (Exception ex) {
                                            TVLog.e( tag,"Failed to read type of TVTDatabase "+data);
                                        }
                                    }
                                } else if(s.equals("TVTBooking")) {
				            		if(TVLog.logLevel >= 2) TVLog.i( tag,"XML is a Booking Database");
				            		isBookingDB = true;
				            		r.selectRoot();
				            		bookingHeader.relayURL = r.getString("IPX800URL");
				            		bookingHeader.relayUser = r.getString("IPX800User");
				            		bookingHeader.relayPassword = r.getString("IPX800Password");
				            		timeZoneMinutesOffset = r.getInt("timeZone",timeZoneMinutesOffset );
				                    timeZoneName = r.getString("timeZoneIANA", null);
				            		timeZoneMinutesDiff = TVUtils.getTimeZoneOffsetMinutes()-timeZoneMinutesOffset;
				            		if(timeZoneMinutesDiff != 0 &&  TVLog.logLevel >= 2) TVLog.i( tag,"Booking time zone difference: "+timeZoneMinutesDiff+" minutes, offset "+timeZoneMinutesOffset);				            		
				            	} else if(s.equals("xmlDir2")) {
			                    	isDirList = true;
			                    	subDir = scriptEngine.getVar("VAL07");
			                    	if(TVLog.logLevel >= 2) TVLog.i( tag,"XML is a Directory List, subDir "+subDir);
				            	}
								if(TVLog.logLevel >= 2) TVLog.i( tag,"Setting unit name for "+data+" to "+unitName+" sub unit "+this.subUnitName);
							r.setUnitName(unitName);
							readerInited = true;
				    	} catch (Exception ex) {
				    		TVLog.e( tag,"Couldn't init xmlReader for "+url+" error "+ex.toString());
				    	}
				            	} else {
				            		if(TVLog.logLevel >= 2) TVLog.i( tag,"Content has not changed, just filtering and sorting database "+name);
				            	} 
				            }

				            if (readerInited) {
				            	if(TVLog.logLevel >= 2)TVLog.i( tag,"Counting units for "+(DonneesFL==9?"DIRECTORY":data));
						         int result = r.countUnits();
						         switch(DonneesFL) {
						         case 4: 
						        	 if(TVLog.logLevel >= 2)TVLog.i( tag,"Database from RSS stream: "+result+" records"+(dbType >= 0 ? " TVTools DB type " +dbType : ""));
						         break;
						         case 6:
						        	   if(TVLog.logLevel >= 2)TVLog.i( tag,"Database from XML stream: "+result+" records"+(dbType >= 0 ? " TVTools DB type " +dbType : ""));
						            break;
						         case 9: 
						        	 if(TVLog.logLevel >= 2)TVLog.i( tag,"Database from DIRECTORY: "+result+" records"+(dbType >= 0 ? " TVTools DB type " +dbType : ""));
						        	 break;
						         }
						         dE.nombre = 0;
						         if(result > 0) {
						            	if(r.selectUnit(0)) {
						            		int n = 0;
						            		int i;
						            		switch(DonneesFL) {
						            		case 9:
				                                dE.fieldInfo[0] = new XMLDesignBDDFieldInfo("name", null, 0);
				                                dE.fieldInfo[1] = new XMLDesignBDDFieldInfo("type", null, 0);
				                                n = 2;
						            			break;
						            		case 4:
						            			dE.typeDonneesEntree[0] = 0;
						            			dE.fieldInfo[0] = new XMLDesignBDDFieldInfo("Title", null,2);
						            			dE.typeDonneesEntree[1] = 0;
						            			dE.fieldInfo[1] = new XMLDesignBDDFieldInfo("Description", null,2);
						            			dE.typeDonneesEntree[2] = 0;
						            			dE.fieldInfo[2] = new XMLDesignBDDFieldInfo("Category", null,2);
						            			dE.typeDonneesEntree[3] = 0;
						            			dE.fieldInfo[3] = new XMLDesignBDDFieldInfo("Link", null,2);
						            			dE.typeDonneesEntree[4] = 0;
						            			dE.fieldInfo[4] = new XMLDesignBDDFieldInfo("Enclosure", "url",2);
						            			dE.typeDonneesEntree[5] = 0;
						            			dE.fieldInfo[5] = new XMLDesignBDDFieldInfo("Rights", null,2);
						            			dE.typeDonneesEntree[6] = 3;
						            			dE.fieldInfo[6] = new XMLDesignBDDFieldInfo("PubDate", null,2);
						            			n=7;
						            			break;
						            		case 6: {
						            			if(dE.xmlV2) {
						            				String unitTagName=r.getUnitTagName(0);
						            				int t=0;
						            				while(unitTagName != null) {
						            					dE.fieldInfo[n] = new XMLDesignBDDFieldInfo(null, unitTagName, 1);
						            					unitTagName=r.getUnitTagName(++t);
						            					n++;
						            				}
						            			}
						            			
						            			String fields = r.getFieldName(0);
						            			i=1;
						            			while (fields != null) {
						            				if(!fields.isEmpty()) {							            					
						            					int j=0;
						            					while(j < n) {
						            						if(dE.fieldInfo[j] == null) {
						            							TVLog.w( tag,"Trying to access null field info "+j);
						            							j++;
						            							continue;
						            						}
						            						if(fields.equals(dE.fieldInfo[j].name))
						            							break;
						            						j++;
						            					}
						            					if(j == n) {
						            						dE.fieldInfo[n] = new XMLDesignBDDFieldInfo(fields, null, 2);
						            						// formats are taken from the entry following the field's position
						            						dE.fieldInfo[n].setFormats(dE.typeDonneesEntreeSub[i] & 0x3f, dE.typeDonneesSortieSub[i] & 0x3f, dE.typeDonneesEntree[i]);
						            						n++;
						            						if(dE.xmlV2) {
							            						String tagName = r.getTagName(fields, 0);
							            						int k=1;
							            						while(tagName != null) {
							            							dE.fieldInfo[n] = new XMLDesignBDDFieldInfo(fields, tagName, 3);
							            							tagName=r.getTagName(fields,k++);
							            							n++;
							            						}
						            						}
						            					}
						            				}
						            				fields = r.getFieldName(i++);
						            			}
						            		} break;
						            			
						            		}
						            		if(!fieldNames.isEmpty()) {
						            			if(TVLog.logLevel >= 2)TVLog.i( tag,"Sorting fields in original order: " + fieldNames);
						            			String orig[] = fieldNames.split(";");
						            			if(orig.length > 0) {
						            				int added = 0;
						            				fieldOrder = new ArrayList<Integer>();
						            				for(i=0;i<n;i++) {
						            					int j;
						            					for(j=0;j<orig.length;j++) {
						            						String name = dE.fieldInfo[i].name == null ? unitName : dE.fieldInfo[i].name;
						            						if(dE.fieldInfo[i].name == null) {
						            							if(dE.fieldInfo[i].tag != null) name += "/"+dE.fieldInfo[i].tag;						            							
						            						}
					            							if(name.equals(orig[j]))
						            							break;
					            						}
						            					if(j == orig.length) {
						            						fieldOrder.add(j+added);
						            						dE.typeDonneesEntree[j+added] = 0;
						            						dE.typeDonneesEntreeSub[j+added] = 4;
						            						dE.typeDonneesEntreeSubVal[j+added] = "";
						            						dE.typeDonneesSortieSub[j+added] = 0;
						            						added++;
						            					} else
						            						fieldOrder.add(j);
						            					
						            				} 
						            				{
						            					String dbg = "Original indexes:";
						            					for(i=0;i<fieldOrder.size();i++)
						            						dbg += " "+fieldOrder.get(i);
					            						dbg += " ("+added+" new fields)";
								            			if(TVLog.logLevel >= 2)TVLog.i( tag,dbg);						            					
						            				}
						            			}
						            		}
						            		for(i=0;i<n;i++) {
						            			int j = TVUtils.getIndexFromArrayList(fieldOrder, i);
												if(TVLog.logLevel >= 2) TVLog.i( tag,"Field "+String.format("%02d",i)+" ("+String.format("%02d",j)+") name "+dE.fieldInfo[i].name+" tag "+dE.fieldInfo[i].tag+" type "+dE.fieldInfo[i].type+" format "+dE.typeDonneesEntree[j]+" in "+(dE.typeDonneesEntreeSub[j] & 63)+" out "+(dE.typeDonneesSortieSub[j] & 63));
						            		}
						            		r.getEncoding();
											int tzDifferenceMinutes = TVUtils.getTZDifferenceMinutes(TVPrefs.serverTimeZone,TVPrefs.timeZone);
											int unitCount = r.countUnits();
						            		int curItem = 0;
											for(i=0;i<unitCount && r.selectUnit(i);i++) {
						    					if (dE.dEI[curItem] == null) {
						                                dE.dEI[curItem] = new XMLDesignBDDItem();										
						                            }
				                                dE.dEI[curItem].nbFields = n;								
												String value;
												int lastField = -1;
												int cnt = 0;
												for(int fi = 0; fi<n; fi++) {
					    							int j = TVUtils.getIndexFromArrayList(fieldOrder, fi);
					    							if (dE.dEI[curItem].fields[fi] == null)
					    								dE.dEI[curItem].fields[fi] = new XMLDesignBDDField();
					    							else
					    								dE.dEI[curItem].fields[fi].type = 0;
													// consecutive fields with the same name read successive occurrences
													if(fi>0 && dE.fieldInfo[fi-1].name != null && dE.fieldInfo[fi-1].name.equals(dE.fieldInfo[fi].name)) {
														cnt++;
													} else
														cnt = 0;
													r.setFieldIndex(cnt);
													if(dE.fieldInfo[fi].type==0) {									
					                        		 value = r.getString(null, null);
					                        	} else {
					                        		value = r.getString(dE.fieldInfo[fi].name, dE.fieldInfo[fi].tag);
					                        	if((value == null|| value.isEmpty()) && dE.fieldInfo[fi].tag != null) {
					                        		TVLog.w( tag,"Field "+dE.fieldInfo[fi].name+" tag "+dE.fieldInfo[fi].tag+" not found, trying without tag");
					                        		value = r.getString(dE.fieldInfo[fi].name);
					                        	}
					                        }
													if(DonneesFL == 9)
														value = "TVTCloud:medias/"+dirName+(dirName.endsWith("/") ? "" : "/")+value;
					
													if (value != null) {		
														int in=dE.typeDonneesEntreeSub[j] & 63;
														int out=dE.typeDonneesSortieSub[j] & 63;
														dE.dEI[curItem].fields[fi].setFormats(in, out);
						                                switch (dE.typeDonneesEntree[j]) {
						                                case CONV_NONE: {
		                                   boolean upper = dE.typeDonneesEntreeSubVal[j] != null && dE.typeDonneesEntreeSubVal[j].length() > 1 && dE.typeDonneesEntreeSubVal[j].charAt(dE.typeDonneesEntreeSubVal[j].length() - 2) == '1';
						                                   if(this.isTvtDb) in=TEXT_UTF8HTLM;
						                                	switch(in) {
						                                	case TEXT_ANSI:
						                                        break;
						                                	case TEXT_UTF8:
						                                		try {
						                                			value = new String(value.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
						                                		} catch(Exception e) {
						                                			TVLog.e( tag,"Record "+curItem+"Field "+dE.fieldInfo[fi].name+" conversion error: "+e.toString());
						                                			value="";
						                                		}
						                                		break;
						                                	case TEXT_ISO8859:
						                                		try {										
						                                			value = new String(value.getBytes("ISO-8859-2"), StandardCharsets.UTF_8);								                                		
						                                		} catch(Exception e) {
						                                			TVLog.e( tag,"Record "+curItem+"Field "+dE.fieldInfo[fi].name+" conversion error: "+e.toString());
						                                			value="";
						                                		}
						                                		
						                                		break;
						                                	case TEXT_WIN1251:
						                                		try {
						                                			value = new String(value.getBytes("WINDOWS-1251"), StandardCharsets.UTF_8);
						                                		} catch(Exception e) {
						                                			TVLog.e( tag,"Record "+curItem+"Field "+dE.fieldInfo[fi].name+" conversion error: "+e.toString());
						                                			value="";
						                                		}
						                                		break;
						                                	case TEXT_UTF8HTLM:	value = StringHelper.unescapeHTML(value);
						                                		break;
					                                		default:TVLog.e( tag,"Text subformat "+in+" for field "+dE.fieldInfo[fi].name+" not supported.");
						                                	}
						                            if (value == null) value = "";
						                            else if (upper) value = value.toUpperCase();
						                            	dE.dEI[curItem].fields[fi].myValue = value;
						                                dE.dEI[curItem].fields[fi].type = 1;
						                                if(dE.expandMultipleTags && lastField < 0 && dE.fieldInfo[fi].name.equalsIgnoreCase(DonneesConnectionString) && value.contains("?")) {
						                                	if(TVLog.logLevel >= 2)TVLog.i( tag,"Field "+fi+" ("+dE.fieldInfo[fi].name+") is multiple: "+value);
						                                	lastField = fi;
						                                }
						                                }
						                                break;
						                            case CONV_DECIMAL: {
						                                Float articleCost = null;
						                                    switch(in) {
						                                    	case 0:
						                                    		try {
						                                    			articleCost = Float.parseFloat(value.replaceAll(",","."));
						                                    		} catch (Exception ex) {
						                                    		}
						                                    		break;
						                                    	case 1:
						                                    		try {
						                                                articleCost = Float.parseFloat(value.replace(',', '.'));
						                                    		} catch (Exception ex) {
						                                    		}
						                                    		break;
					                                    	default:TVLog.e( tag,"Decimal subformat "+in+" not supported.");						                                    	
						                                    }
						                                if (articleCost != null) {
						                                	dE.dEI[curItem].fields[fi].myFloat = articleCost;
						                                    switch(out) {
						                                    case 1: {
						                                        String value2 = Float.toString(articleCost);
						                                        value2 = value2.replace('.',',');
						                                        dE.dEI[curItem].fields[fi].myValue = value2;
						                                    }
						                                    break;
						                                    case 2: {
						                                        dE.dEI[curItem].fields[fi].myValue = Integer.toString(Math.round(articleCost));
						                                        break;
						                                    }
						                                    case 3:
						                                    case 4:
						                                    case 5: {
						                                        String value2 = String.format("%.0"+(out-2)+"f", articleCost);
						                                        value2 = value2.replaceAll(",", ".");
						                                        String splitted[] = value2.split("\\.");
						                                        value2 = splitted[0] +"<TVTFontRatio=0.60/>," + splitted[1]+"<TVTFontRatio=false/>";
						                                        dE.dEI[curItem].fields[fi].myValue = value2;
						                                        break;
						                                    }
						                                    case 10: {
						                                    	String s;
						                                    	if(articleCost == Math.round(articleCost)) {
						                                    		s=String.format(Locale.FRANCE,"%.0f", articleCost)+"<TVTFontRatio=0.60/><TVTFontSuperscript=true/>\u20AC<TVTFontSuperscript=false/><TVTFontRatio=false/>";
						                                    	} else {
						                                    		String decimals="2";
						                                    		int k = value.indexOf(",");
						                                    		if(k<0)k = value.indexOf(".");
					                                    			if(k>=0 && value.length()-k>3)
					                                    				decimals="3";
						                                    		s=String.format(Locale.FRANCE,"%."+decimals+"f", articleCost);
						                                    		k = s.indexOf(",");
						                                    		if(k>0 && k<s.length()-1) 
						                                    			s = s.substring(0,k)+"<TVTFontRatio=0.60/><TVTFontSuperscript=true/>\u20AC<TVTFontSuperscript=false/>,"+s.substring(k+1)+"<TVTFontRatio=false/>";
						                                    	}
						                                        dE.dEI[curItem].fields[fi].myValue = s;
						                                        break;
						                                    }
						                                    default:
						                                    	dE.dEI[curItem].fields[fi].myValue = Float.toString(articleCost);
						                                	}
						                                    dE.dEI[curItem].fields[fi].type = 3;
						                                }}
						                            break;
						                            case CONV_INTEGER: {
						                                Long articleCost = null;
						                                try {
						                                articleCost = (long)Float.parseFloat(value.replaceAll(",","."));
						                                } catch (Exception e) {
						                                   TVLog.w( tag,"Unable to convert field "+dE.fieldInfo[fi].name+" content "+value+" to integer ");
						                                } 
						                                if (articleCost != null) {
						                                    dE.dEI[curItem].fields[fi].myInteger = articleCost;
						                                    dE.dEI[curItem].fields[fi].myValue = Long.toString(articleCost);
						                                    dE.dEI[curItem].fields[fi].type = 2;
						                                }}
						                            break;
						                            case CONV_DATE: {
						                                boolean timeZone = (dE.typeDonneesEntreeSub[fi] & DATE_UTC) != 0;
						                                String timezoneID = timeZone ? "UTC" : null;												
								                        Date d = TVUtils.parseDate(value, Locale.getDefault(), in, timezoneID);
								                        
										                if(d == null) {
												         d = TVUtils.parseDate(value, Locale.ENGLISH, in, timezoneID);
										                }
										                if(d != null) {        
											        d = TVUtils.incrementDateMinutes(d,timeZoneMinutesDiff-tzDifferenceMinutes);
											        String sd;
											        if(out != 10)
		                                        	sd = TVUtils.formatDate(d,Locale.getDefault(),out);							                                    	
		                                        else
		                                        	try { sd = new SimpleDateFormat(dE.typeDonneesSortieSubVal[fi]).format(d); } catch(Exception e) { sd = "";}
											                if (sd != null) value = sd;
											                if (value != null) {
														        dE.dEI[curItem].fields[fi].myDate = d;
											                    dE.dEI[curItem].fields[fi].myValue = value;
											                    dE.dEI[curItem].fields[fi].type = 4;
											                } else TVLog.e( tag,"Date output format "+out+" not supported.");
											            } else {
										                	TVLog.e( tag,"Date subformat "+in+" not supported for data "+value);
										                }
						                            }
						                            break;
					                            default:TVLog.e( tag,"Field type "+in+" not supported.");
					                            }								                        
											}
					                        }
												// a multiple field adds one entry per extra value, copying the other fields
												if(lastField >= 0) {
													int next = curItem + 1;
													String values[] = dE.dEI[curItem].fields[lastField].myValue.replaceFirst("\\?", ",").split(",");
													for(int v=1;v<values.length;v++) {
														if(dE.dEI[next] == null)
															dE.dEI[next] = new XMLDesignBDDItem();
														dE.dEI[next].nbFields = n;
														for(int k=0;k<n;k++) {
															try {
																dE.dEI[next].fields[k] = dE.dEI[curItem].fields[k].clone();
															} catch(Exception e) {
																TVLog.w( tag,"Unable to clone field");
															}
														}
														dE.dEI[next].fields[lastField].myValue = values[v];
														next++;
													}
													curItem = next;
												} else
													curItem++;					
					            	}
						            
					            	if(TVLog.logLevel >= 2)TVLog.i( tag,i+" records read into "+curItem+" entries");
					            	dE.nombre = curItem;
						            } else
						            	TVLog.e( tag,"BDD update failed: can't select record 0");
						         }
				            }
						} break;
						case 15: {
							if(TVLog.logLevel >= 2)TVLog.i( tag,"Union of recordsets "+DonneesExcelFilename);
							String dbNames[] = DonneesExcelFilename.split(",");
							if(dbNames.length > 0) {
								int count = 0;
								for(int d=0;d<dbNames.length;d++) {
									XMLDesignBDD bdd = getBDDByName(dbNames[d]);
									if(bdd != null) {
										bdd.update(d, data, forceUpdate, justFilterAndSort);
										int size = bdd.dE.order.size();
										for(int k=0;k<size;k++) {
											int index = bdd.dE.order.get(k);
											if(d == 0 && k == 0) {
												for(int f=0;f<bdd.dE.dEI[index].nbFields;f++)
													dE.fieldInfo[f] = bdd.dE.fieldInfo[f];
											}
											dE.dEI[count++] = bdd.dE.dEI[index];
										}
									} else
										TVLog.w( tag,"Recordset "+dbNames[d]+" doesn't exist !");
								}
								dE.nombre = count;
							} else
								TVLog.w( tag,"Error: recordset list empty or invalid");
						} break;
						default:
							TVLog.e( tag,"Recordset type "+DonneesFL+" not supported yet: "+toString());
						}
					}

					ArrayList<String> dirDBIDs = new ArrayList<String>();
					
					if(TVLog.logLevel >= 2) TVLog.i( tag,"isDirList "+isDirList+" subDir "+subDir);
					if(isDirList) {
						String rootDirId = getValueNoOrder(0, "id");
						String rootDir = getValueNoOrder(0, "name");
						if(subDir.isEmpty()) subDir = rootDir;
						if(rootDirId != null) {
							String baseDirId = rootDirId;
							if(subDir != null && !subDir.isEmpty() && !rootDir.equals(subDir)) {
								baseDirId = null;
								for(int n=1;n<dE.nombre;n++) {
									if(!"1".equalsIgnoreCase(getValueNoOrder(n, "type")) || !rootDirId.equalsIgnoreCase(getValueNoOrder(n, "level")))
										continue;
									String name = getValueNoOrder(n, "name");
									if(subDir.equalsIgnoreCase(name)) {
										String s = getValueNoOrder(n, "id"); 
										if(s != null) {
											baseDirId = s;
											break;
										}
									}
								}
							}
							
							if(TVLog.logLevel >= 2)TVLog.i( tag,"XML is a Directory List, root "+rootDirId+" subDir "+subDir+"("+baseDirId+")");
						
							if(baseDirId != null) {
								scriptEngine.setVar("BASE_DIR_ID", baseDirId);
								findValidDirIDs(baseDirId,dirDBIDs);
								if(TVLog.logLevel >= 2)TVLog.i( tag,"Done getting valid dir IDs");
								String dbg="";
								for(int dbi=0;dbi<dirDBIDs.size();dbi++)
									dbg+=dirDBIDs.get(dbi)+" ";
					
								if(TVLog.logLevel >= 2)TVLog.i( tag,"Directory List root dir "+rootDirId+" base dir "+baseDirId+" valid IDs "+dbg);
							}
						}
					}
					if(TVLog.logLevel >= 2)TVLog.i( tag,"Read and decoded in "+(System.currentTimeMillis()-tt)+"ms");
					
					long t0 = System.currentTimeMillis();
					
					dE.order = new ArrayList<Integer>();
					if(dE.DonneesFiltreVars[0] == 0) {
						if(TVLog.logLevel >= 2)TVLog.i( tag,"Checking "+dE.nombre+" records...");
	
						for(int n=0;n<dE.nombre;n++) {
							if(isInDirList(n, dirDBIDs) && isValidated(number, dE.dEI[n]) && shouldBeDisplayedNow(dE.dEI[n]))
								dE.order.add(n);
						}
					} else {
						if(TVLog.logLevel >= 2)TVLog.i( tag,"Filtering "+dE.nombre+" records...");
						
						XMLDesignBDDField myFilter = new XMLDesignBDDField();
						int filterField[] = new int[4];
						int filterOp1[] = new int[4];
						int filterOp2[] = new int[4];
						Boolean fastFilter[] = { null, null, null, null, null, null, null, null };
						Boolean filterResult = false;
						String filterValue1[] = { dE.FiltreCond1Var1, dE.FiltreCond1Var2, dE.FiltreCond2Var1, dE.FiltreCond2Var2, dE.FiltreCond3Var1, dE.FiltreCond3Var2, dE.FiltreCond4Var1, dE.FiltreCond4Var2 };	
						String filterValue2[] = new String[8];
						for(int i=0;i<4;i++) {
							if(i < 2) {
								filterField[i] = TVUtils.reverseGetIndexFromArrayList(fieldOrder, this.dE.DonneesFiltreVars[i*5+2]-1);
								filterOp1[i] = this.dE.DonneesFiltreVars[i*5+4];
								filterOp2[i] = this.dE.DonneesFiltreVars[i*5+5];
							} else {
								filterField[i] = TVUtils.reverseGetIndexFromArrayList(fieldOrder,this.dE.DonneesFiltreVars1[(i-2)*5+2]-1);
								filterOp1[i] = this.dE.DonneesFiltreVars1[(i-2)*5+4];
								filterOp2[i] = this.dE.DonneesFiltreVars1[(i-2)*5+5];
							}
							if(TVLog.logLevel >= 2) TVLog.i( tag,"parseBDDFilterVar "+filterValue1[i*2]); 
							filterValue2[i*2] = TVStringParser.parseBDDFilterVar(this,filterValue1[i*2],parserParams);
							if(TVLog.logLevel >= 2) TVLog.i( tag,"parseBDDFilterVar "+filterValue1[i*2+1]); 
							filterValue2[i*2+1] = TVStringParser.parseBDDFilterVar(this,filterValue1[i*2+1],parserParams);
							
							if(filterOp1[i] > 0 || filterOp2[i] > 0) {
								if(TVLog.logLevel >= 2)TVLog.i( tag,"Filter "+i+" active, index "+filterField[i]+" values: "+filterValue2[i*2]+" - "+filterValue2[i*2+1]); 
							}
						}

						boolean fastMode1 = dE.DonneesFiltreVars[1] == 0 && dE.DonneesFiltreVars1[1] == 0;
						boolean fastMode2 = dE.DonneesFiltreVars[1] == 1 && dE.DonneesFiltreVars1[1] == 1;
						
						if(fastMode1 || fastMode2) {
							if(TVLog.logLevel >= 2)TVLog.i( tag,"Fast filtering mode "+(fastMode1?"AND":"OR"));
						}
						
						for(int n=0;n<dE.nombre;n++) {
							XMLDesignBDDItem b = dE.dEI[n];
							if(!isInDirList(n, dirDBIDs)) continue;
							if(!isValidated(number, b)) continue;
							if(!shouldBeDisplayedNow(b)) continue;
							boolean decided = false;
							for(int m=0;m<4;m++) {
								if((filterOp1[m] > 0 || filterOp2[m] > 0) && filterField[m] >= 0 && filterField[m] < b.nbFields) {
									XMLDesignBDDField fv = b.fields[filterField[m]];
									myFilter.type = fv.type;
									
									if(filterOp1[m] > 0 && myFilter.setValue(filterValue2[2*m])) {
										if(customFiltering == null)
											fastFilter[2*m] = fv.compare(myFilter, filterOp1[m]);
										else {
											String script = customFiltering+"("+m+",1,"+JSONObject.quote(fv.myValue)+","+JSONObject.quote(myFilter.myValue)+")";
											fastFilter[2*m] = callbackScriptEngine.executeImmediate(getMainPageScript(), script,true).equalsIgnoreCase("true");
										}
									}
									if(filterOp2[m] > 0 && myFilter.setValue(filterValue2[2*m+1])) {
										if(customFiltering == null)
											fastFilter[2*m+1] = fv.compare(myFilter, filterOp2[m]);
										else {
											String script = customFiltering+"("+m+",2,"+JSONObject.quote(fv.myValue)+","+JSONObject.quote(myFilter.myValue)+")";
											fastFilter[2*m+1] = callbackScriptEngine.executeImmediate(getMainPageScript(), script,true).equalsIgnoreCase("true");
										}
									}
									if(fastMode1 || fastMode2) {
										int varOffset=m<2 ? dE.DonneesFiltreVars[m*5+6] : dE.DonneesFiltreVars1[(m-2)*5+6];
										Boolean partial = resultFromTwoBooleans(fastFilter[2*m],fastFilter[2*m+1],varOffset);
										boolean partialValue = partial;
										if(fastMode1 && !partialValue || fastMode2 && partialValue) {
											filterResult = partial;
											decided = true;
											break;
										}
									}
								}
							}
	
							if(!decided)
								filterResult = resultFromTwoBooleans(resultFromTwoBooleans(resultFromTwoBooleans(
											fastFilter[0], fastFilter[1], dE.DonneesFiltreVars[6]),
											resultFromTwoBooleans(fastFilter[2], fastFilter[3], dE.DonneesFiltreVars[11]),
											dE.DonneesFiltreVars[1]),
										resultFromTwoBooleans(resultFromTwoBooleans(
												fastFilter[4], fastFilter[5], dE.DonneesFiltreVars1[6]),
												resultFromTwoBooleans(fastFilter[6], fastFilter[7], dE.DonneesFiltreVars1[11]),
												dE.DonneesFiltreVars1[1]),
										0);
							
							if(filterResult == null || filterResult) { dE.order.add(n);                                     
							}
					        }
					}

				if(!dE.order.isEmpty() && customFilters != null) {
					if(TVLog.logLevel >= 2)TVLog.i( tag,"Found "+customFilters.size()+" custom filter(s) for the remaining "+dE.order.size()+" record(s)");
					final ArrayList<Integer> oldMyOrder = dE.order; 
					final ArrayList<Integer> newMyOrder = new ArrayList<>();
					
					for (int n=0;n<oldMyOrder.size();n++) {
						int  value= oldMyOrder.get(n);

						if(customFilters.filter(dE.fieldInfo, dE.dEI[value]))                        
							newMyOrder.add(value);
					}
					dE.order = newMyOrder;
				}
					if(TVLog.logLevel >= 2)TVLog.i( tag,  "Filtered in "+(System.currentTimeMillis()-t0)+"ms, number of records after filtering: "+dE.order.size());
					
					
					t0=System.currentTimeMillis();
					if(TVLog.logLevel >= 2)TVLog.i( tag,"Sorting...");
					
					ArrayList<Integer> next = null;
							
					if(!dE.order.isEmpty() && dE.DonneesTrieVars[0] != 0) {
									// sort criteria are applied from the last one to the first one
									int lastIndex = 1;
									while(lastIndex < 1000 && dE.DonneesTrieVars[lastIndex] != 0) lastIndex+=4;
									lastIndex -= 4;
									ArrayList<Integer> next2 = dE.order;
	
									for(int index=lastIndex;index>0;index-=4) {
										next = new ArrayList<Integer>();
										int sortField = TVUtils.reverseGetIndexFromArrayList(fieldOrder, dE.DonneesTrieVars[index]-1);
										boolean sortDescending = dE.DonneesTrieVars[index+3] == 1;
										for( int j=0;j<next2.size(); j++ ) {
											int m2 = next2.get(j);
	
											boolean valueGreaterOrEqual;
												
													XMLDesignBDDField field1 = dE.dEI[m2].fields[sortField];
													int k=0;
													for(;k<next.size();k++) {
														XMLDesignBDDField field2 = dE.dEI[next.get(k)].fields[sortField];													
														if(customSorting != null) {															
															String script = customSorting+"("+(index/4)+","+JSONObject.quote(field1.myValue)+","+JSONObject.quote(field2.myValue)+")";
															valueGreaterOrEqual = callbackScriptEngine.executeImmediate(getMainPageScript(), script,true).equalsIgnoreCase("true");
															if(sortDescending) valueGreaterOrEqual = !valueGreaterOrEqual;
															if(TVLog.logLevel >= 2)TVLog.i( tag,"Custom sorting: "+script+" = "+valueGreaterOrEqual);
														} else {															
															valueGreaterOrEqual = sortDescending ? field1.isGreater(field2) : field1.isSmaller(field2);							
														}
														if(valueGreaterOrEqual) {
															next.add(k,m2);
															break;
														}
													}
													if(k == next.size()) {
														next.add(m2);
													}
											}
	
										next2 = next;
								}
									if(next!=null) {
	
										dE.order = next;
									}
	
						}
					if(TVLog.logLevel >= 2) TVLog.i( tag,"Sorted in "+ (System.currentTimeMillis()-t0+"ms"));
				}
				
				if(TVLog.logLevel >= 2)TVLog.i( tag,"Getting required records out of "+dE.order.size()+"...");
				
				if(!dE.order.isEmpty()) {
					ArrayList<Integer> newOrder = new ArrayList<Integer>();
					
					if(DonneesFirst ==0 || DonneesFirst == 3) {
						int indexDeb = 0;
						if(!tempFile.isEmpty()) {
							try { indexDeb = Integer.parseInt(tempFile); } catch(Exception e) { indexDeb = 0; }
						}
						if(indexDeb >= 0 && indexDeb < dE.order.size() ) {
							int nbToRetrieve = DonneesOrg;
							if(customFilters != null) {
								if(customFilters.maxRecords != 0)
									nbToRetrieve = customFilters.maxRecords;
								if(TVLog.logLevel >= 2)TVLog.i( tag,"Getting "+nbToRetrieve+" records starting at "+indexDeb+" from filters");
							} else
								if(TVLog.logLevel >= 2)TVLog.i( tag,"Getting "+nbToRetrieve+" records starting at "+indexDeb+" from design");
							for(int n=indexDeb;n<Math.min((nbToRetrieve!=0?nbToRetrieve:dE.order.size())+indexDeb,dE.order.size());n++) {
								newOrder.add(dE.order.get(n));
							}
						}
						dE.order = newOrder;
					}
					realSize = dE.order.size();
					if(DonneesFirst ==1 && dE.order.size() > DonneesOrg || customFilters != null && customFilters.maxPlayedPerCycle > 0 && dE.order.size() > customFilters.maxPlayedPerCycle) {
						newOrder = new ArrayList<Integer>();
						int index = lastIndex < dE.order.size() ? lastIndex : 0;
						int nb = DonneesFirst == 1 ? DonneesOrg : customFilters.maxPlayedPerCycle;
						if(TVLog.logLevel >= 2)TVLog.i( tag,"Getting "+nb+" records starting at "+index);
						while(nb > 0) {
							newOrder.add(dE.order.get(index++));
							if(index >= dE.order.size()) index=0;
							nb--;
						}
						if(!hasChanged) {
							firstIndex = lastIndex;
							lastIndex=index;
						}
						dE.order = newOrder;
					}
				}
				
				if(this.isTvtDb && number == 0) {
				 XMLDesignBDDField param = getField(0,"tvtparam1");
					if(param != null) {
						String s = null;
						try {
							s = new String(android.util.Base64.decode(param.myValue, android.util.Base64.NO_PADDING + android.util.Base64.NO_WRAP));
						} catch(Exception e) {}
						if(s != null) {
								masterDB.addObjectParams(s, 2);
						}						
					}
				}

				if(!hasChanged) {
					 if(oldOrder.size() != dE.order.size())
					 {
						 if(TVLog.logLevel >= 2) TVLog.i( tag,"Number of records has changed: "+oldOrder.size()+" vs "+dE.order.size());
						hasChanged = true;
				 } else
					 for(int i=0;i<oldOrder.size();i++) {
						 int n = oldOrder.get(i);
						 int m = dE.order.get(i);
						 if(n!=m) { 
								 if(TVLog.logLevel >= 2) TVLog.i( tag,"Order has changed at position "+i+": "+n+" vs "+m);
							 hasChanged = true;
							 break;
							}
					 }
					}
				if(TVLog.logLevel >= 2)TVLog.i( tag,"----- BDD update finished: "+dE.order.size()+" records obtained in "+(System.currentTimeMillis()-tt)+"ms ("+(hasChanged ? "CHANGED" : "NO CHANGE")+") -----");
				return true;
			}
		}
	
	
		public TVCache getFileCache()
		{
			// Reading under the same lock as the BDD updates means the cache is never read in the
			// middle of an update.
			synchronized (updating)
			{
				return fileCache;
			}
		}

		public boolean selectRec(int recNo)
		{
			// A negative recNo passes this check and is stored. getValue and getValues then treat
			// it as no selection and return "".
			if(recNo<dE.getSize())
			{
				selectedRec = recNo;
				return true;
			}
			selectedRec = -1;
			return false;
		}

		public int getActualRec()
		{
			return selectedRec;
		}

		/**
		 * Returns "" when no record is selected, but null when a record is selected and the field
		 * is not found.
		 */
		public String getValue(String field)
		{
			int recNo = selectedRec;
			if (recNo >= 0)
				return getValue(recNo, field);
			else
				return "";
		}

		public String getValues(String field)
		{
			int recNo = selectedRec;
			if (recNo >= 0)
				return getValues(recNo, field);
			else
				return "";
		}
	

		// =============
		// BDD functions
		// =============
		public XMLDesignBDDField[] getFields(int index, String colName)
		{
			synchronized (updating)
			{
				String unit = null;
				String field = null;
				XMLDesignBDDField[] myArray = new XMLDesignBDDField[0];
				ArrayList<XMLDesignBDDField> foundFieldData = new ArrayList<>();
				// Column names only take the "UNIT/FIELD" form in V2 data. An empty unit or one
				// equal to unitName becomes null. A name without a slash is used whole as the
				// unit.
				if (dE.xmlV2)
				{
					// Decode field name and unit (format is "UNIT/FIELD"):
					int sep;
					sep = colName.indexOf("/");
					if(sep>=0)
					{
						unit = colName.substring(0, sep);
						field = colName.substring(sep + 1);
						if ((unit.isEmpty()) || (unit.equalsIgnoreCase(unitName)))
							unit = null;
						if (field.isEmpty())
							field = null;
					} else
						unit = colName;
				}
	
				if((index >=0) && (index < dE.getSize()))
				{
					// index is a position in dE.order, not a raw record index. Every match is
					// returned, in column order.
					int scoreindex = dE.order.get(index);
					if (!dE.xmlV2)		// XML
						for(int i=0;i<dE.dEI[scoreindex].nbFields;i++)
						{
							if(colName.equalsIgnoreCase(dE.fieldInfo[i].name))
								foundFieldData.add(dE.dEI[scoreindex].fields[i]);
						}
					else	// BXML
						for(int i=0;i<dE.dEI[scoreindex].nbFields;i++)
						{
							if(	(colName.equalsIgnoreCase(dE.fieldInfo[i].name))
								||((dE.fieldInfo[i].isThisField(unit, field))) )
								foundFieldData.add(dE.dEI[scoreindex].fields[i]);
						}
				
					// Field arrays are fixed at 1000 entries, so a record holds at most 1000
					// columns.
					myArray = foundFieldData.toArray(myArray);
				}
				return (myArray);
			}
		}

		/**
		 * index here is a raw storage index bounded by dE.nombre, not a position in dE.order.
		 */
		public XMLDesignBDDField getField(int index, int colNum)
		{
			// Get a field from a BDD using the record index and the field number (colNum)
			synchronized (updating)
			{
				XMLDesignBDDField retVal = null;
				if ((index >= 0) && (index<dE.nombre)
				  &&(colNum >= 0) && (colNum<dE.dEI[index].nbFields))
					retVal = dE.dEI[index].fields[colNum];
				return (retVal);
			}
		}
	
		public XMLDesignBDDField getField(int index, String colName)
		{
			// Get a field from a BDD using the record index and the field's column name
			return (getField(index, colName, false));
		}
		
		private int eitherAPositiveOrB(int a, int b)
		{
			// Returns either a if a>=0 or b
			int retVal;
			if(a<0)
				retVal = b;
			else
				retVal = a;
			return retVal;
		}
	
		public XMLDesignBDDField getField(int index, String colName, boolean doNotUseOrder)
		{
			// Get a field from a BDD using the record index and the field's column name
			XMLDesignBDDField retVal = null;
			synchronized (updating)
			{
				int inc;
				String unit = null;
				String field = null;
				if (dE.xmlV2)
				{
					// Decode field name and unit (format is "UNIT/FIELD"):
					int sep;
					sep = colName.indexOf("/");
					if(sep>=0)
					{
						unit = colName.substring(0, sep);
						field = colName.substring(sep + 1);
						if ((unit.isEmpty()) || (unit.equalsIgnoreCase(unitName)))
							unit = null;
						if (field.isEmpty())
							field = null;
					} else
						unit = colName;
				}
	
				// With doNotUseOrder the index is checked against the raw record count
				// (dE.nombre). Otherwise it is checked against the ordered view and then mapped
				// through dE.order.
				if ((index>=0)&&(((!doNotUseOrder)&&(index<dE.getSize()))
						||(doNotUseOrder&&(index<dE.nombre))))
				{
					if(!doNotUseOrder)
						index = dE.order.get(index);
					inc = 0;
					// The scan stops at the first unset column info, so columns after a gap are
					// not searched.
					if(!dE.xmlV2)	// XML
						while((dE.fieldInfo[inc]!=null)&&(inc<dE.dEI[index].nbFields)&&(!colName.equalsIgnoreCase(dE.fieldInfo[inc].name)))
							inc++;
					else	// BXML
						while((dE.fieldInfo[inc]!=null)&&(inc<dE.dEI[index].nbFields)&&(!colName.equalsIgnoreCase(dE.fieldInfo[inc].name))&&(!(dE.fieldInfo[inc].isThisField(unit, field))))
							inc++;
					if(inc<dE.dEI[index].nbFields)
						retVal = dE.dEI[index].fields[inc];
					else
						retVal = null;
				}
			}
			return (retVal);
		}

		public boolean setValue(int index, String colName, String value)
		{
			// Set a value in a BDD using the record index and the field's column name
			boolean retVal;
			XMLDesignBDDField field = null;
			
			field = getField(index, colName);
			if(field!=null)
			{
				field.setValue(value);
				retVal = true;
			} else
				retVal = false;
			return (retVal);
		}
	
		public boolean setValue(int index, String colName, Date value)
		{
			// Set a value in a BDD using the record index and the field's column name
			boolean retVal;
			XMLDesignBDDField field = null;
			
			field = getField(index, colName);
			if(field!=null)
			{
				field.setValue(value);
				retVal = true;
			} else
				retVal = false;
			return (retVal);
		}

		public String getValues(int index, String colName)
		{
			XMLDesignBDDField myArray[] = new XMLDesignBDDField[0];
			boolean first = true;
			int i;
			String retVal = null;

			try
			{
				myArray = getFields(index, colName);
			} catch (Exception e)
			{
				TVLog.w("ELDesign", "getFields error: "+e.toString());
			}
			// Matches are joined as first?second,third, e.g. A, B, C gives "A?B,C". Returns null
			// when nothing matches or getFields throws.
			for(i=0;i<myArray.length;i++)
			{
				if(retVal!=null)
				{
					if(first)
					{
						first = false;
						retVal = retVal+"?";
					} else
						retVal = retVal+",";
					retVal = retVal + myArray[i].myValue;
				} else
					retVal = myArray[i].myValue;
			}
			return(retVal);
		}

		public String getValue(int index, String colName)
		{
			XMLDesignBDDField data;
			String retVal = null;
			
			data = getField(index, colName);
			if(data!=null)
				retVal=data.myValue;
			return(retVal);
		}

		public String getValueNoOrder(int index, String colName)
		{
			XMLDesignBDDField data;
			String retVal = null;
			
			data = getField(index, colName, true);
			if(data!=null)
				retVal=data.myValue;
			return(retVal);
		}

		public Integer getIntFromValue(int index, String colName)
		{
			// Get the string associated to a field and convert it to an integer
			XMLDesignBDDField data;
			Integer retVal = null;
			
			data = getField(index, colName);
			if(data!=null)
				try{ retVal=Integer.parseInt(data.myValue); } catch(Exception e){ return (null);}
			return(retVal);
		}

		public Integer getIntValue(int index, String colName)
		{
			// Get the integer value associated to a field treating it as an Integer field
			XMLDesignBDDField data;
			Integer retVal = null;
			
			data = getField(index, colName);
			if(data!=null)
				retVal=(int)data.myInteger;
			return(retVal);
		}

		public Date getDateValue(int index, String colName)
		{
			XMLDesignBDDField data;
			Date retVal = null;
			
			data = getField(index, colName);
			if(data!=null)
				retVal=data.myDate;
			return(retVal);
		}

		public String getValue(int index, int colNum)
		{
			String retVal = null;
			if((index >= 0)&&(index<dE.getSize()))
			{
				int recIndex = dE.order.get(index);
				// Only the upper bound of colNum is checked.
				if(colNum<dE.dEI[recIndex].nbFields)
					retVal = dE.dEI[recIndex].fields[colNum].myValue;
			}
			return(retVal);
		}
		
		public int getIntValue(int index, int colNum)
		{
			int retVal = 0;
			if((index >= 0)&&(index<dE.getSize()))
			{
				int recIndex = dE.order.get(index);
				if(colNum<dE.dEI[recIndex].nbFields)
					retVal = (int)dE.dEI[recIndex].fields[colNum].myInteger;
			}
			return(retVal);
		}
		
		public long getLongValue(int index, int colNum)
		{
			long retVal = 0;
			if((index >= 0)&&(index<dE.getSize()))
			{
				int recIndex = dE.order.get(index);
				if(colNum<dE.dEI[recIndex].nbFields)
					retVal = (long)dE.dEI[recIndex].fields[colNum].myInteger;
			}
			return(retVal);
		}
		
		public Date getDateValue(int index, int colNum)
		{
			Date retVal=null;
			if((index >= 0)&&(index<dE.getSize()))
			{
				int recIndex = dE.order.get(index);
				if(colNum<dE.dEI[recIndex].nbFields)
					retVal = dE.dEI[recIndex].fields[colNum].myDate;
			}
			return(retVal);
		}
		
		public void addRecord(Object[] values, String[] columns)
		{
			synchronized (updating)
			{
				int nb;
				// An existing slot at dE.nombre is reused and its field count reset, so stale
				// fields past the new count are never read.
				if (dE.dEI[dE.nombre]==null)
					dE.dEI[dE.nombre] = new XMLDesignBDDItem();
				dE.dEI[dE.nombre].nbFields = 0;
				for (nb = 0; nb < values.length; nb++)
				{
					// Only the low six bits of the sub-types are kept as input and output formats.
					int type = dE.typeDonneesEntreeSub[nb]&0x3F;
					int typeSortie = dE.typeDonneesSortieSub[nb]&0x3F;
					int origType = dE.typeDonneesEntree[nb];
					XMLDesignBDDField bddField = new XMLDesignBDDField();
					bddField.type = 0;
					bddField.setFormats(type, typeSortie);
					if(TVLog.logLevel>=2)
						TVLog.i("ELDesign", "Object "+nb+" type "+values[nb].getClass()+" into field type "+origType);
					// A value whose runtime class does not match the declared column type leaves
					// the field at type 0 with no value set.
					switch(origType)
					{
						// 0: Chaîne
						// 1: Entier
						// 2: Décimal-> (utiliser type de sortie)
						//      -> type 1: réel avec virgule décimale
						//      -> type 2: arrondi à l'entier
						//      -> autres: réel avec point décimal
						// 3: Date -> (utiliser type de sortie)
						case 0:
							if(values[nb] instanceof String)
							{
								bddField.type = 1;
								bddField.myValue = (String) values[nb];
							}
							break;
						case 1:
							if(values[nb] instanceof Long)
							{
								bddField.type = 2;
								bddField.myInteger = (Long) values[nb];
								bddField.myValue = Long.toString(bddField.myInteger);
							}
							break;
						case 2:
							if(values[nb] instanceof Float)
							{
								bddField.type = 3;
								bddField.myFloat = (Float) values[nb];
								// First convert the float to String without rounding it:
								bddField.myValue = Float.toString(bddField.myFloat);

								switch(typeSortie)
								{
									case 1:
										// Output type 1 uses a decimal comma: 3.5f gives "3,5".
										// Type 2 rounds half up to an integer: 3.5f gives "4" and
										// -2.5f gives "-2".
										bddField.myValue = Float.toString((bddField.myFloat)).replace('.', ',');
										break;
									case 2:
										bddField.myValue = Integer.toString(Math.round(bddField.myFloat));
										break;
									default:
										bddField.myValue = Float.toString((bddField.myFloat));
										break;
								}
							}
							break;
						case 3:
							if(values[nb] instanceof Date)
							{
								bddField.type = 4;
								bddField.myDate = (Date) values[nb];
								bddField.myValue = TVUtils.formatDate(bddField.myDate, Locale.getDefault(), typeSortie);
							}
							break;
					}
					dE.dEI[dE.nombre].fields[nb] = bddField;
					// Column info is created only for the first record that reaches this column,
					// so column names passed with later records are ignored.
					if(dE.fieldInfo[nb]==null)
					{
						dE.fieldInfo[nb] = new XMLDesignBDDFieldInfo(columns[nb], null, 2);
					}
					dE.dEI[dE.nombre].nbFields++;
				}
				// The whole record is built under the lock, so getField and getFields never see a
				// half-filled record.
				dE.nombre++;
			}
		}
		
		public int getTotalSize()
		{
			return (realSize);
		}

		public int getSize()
		{
			return (dE.order.size());
		}
    }

	// XML animation structure:
	public class XMLDesignAnim extends XMLDesignObjectG
	{
		public String nomAnim = "";
		public int pointEntree = 0;
		public int pointSortie = 0;
		public int transparent = 0;
		public int boucle = 0;
		public int temps = 0;
		public int coller = 0;
		public int dxD = 0;
		public int dyD = 0;
		public int opacite = 0;
		public int nbreImageSeconde = 0;
		public int keyFMode = 0;
		public int keyFNbreNodes = 0;
		public String[] files = null;
		public int offX = 0;
		public int offY = 0;
		public int scrollX = 0;
		public int scrollY = 0;
		public int zoom = 100;

		TVUtils.AnimFileInfo animFileInfo = null;
		String animParams = "";

		public XMLDesignAnim()
		{
			super();
		}

		@Override
		public boolean isFileProtected(String filename)
		{
			boolean retVal;
			// For transparent animations, files are matched as a sequence. The local root is
			// prepended and the name must start with the core name and end with the extension.
			// Otherwise only the exact animation file name matches, ignoring case.
			if((transparent==1)&&(animFileInfo!=null))
			{
				String fName = localRoot+filename;
				retVal = fName.startsWith(animFileInfo.coreName) && fName.endsWith(animFileInfo.extension);
			}
			else
				retVal = filename.equalsIgnoreCase(nomAnim);
			return(retVal);
		}
			
		@Override
		public String getDetails()
		{
			String retVal;
			retVal = super.getDetails();
			return retVal;
		}
	}

	// XML parameters structure: same as XMLParam
	/**
     * Runtime model of one design: its pages, its recordsets and the playback position. The BDD
     * operations below lock updatingBDD first and then the recordset's own updating lock. Keep
     * that order when adding code that takes both.
     */
	public class XMLDesign
	{
		public static final int TOUCHREACTION_PUSH = 0;
		public static final int TOUCHREACTION_HIGHLIGHT = 1;

		String	fileName = "";
		public XMLDesignParam params = new XMLDesignParam();
		public ArrayList<XMLDesignPage>	pages = new ArrayList<>();
		public XMLDesignPage	defaultPage = null;
		public ArrayList<XMLBDD> xmlBDD = new ArrayList<>();	// XML BDD parameters
		public boolean isMaster = false;
		public int designType = 0;
		public XMLDesignBDD bdd = null;
		
		public TVXMLReader contDef = null;
		
		public XMLDesignPage	pageSrc = null;
		public XMLDesignText	containerSrc = null;
        /**
         * Written by the worker thread in updateBDD and read by the waiting caller. The caller
         * holds updatingBDD for the whole exchange.
         */
        private boolean bddUpdated;

		int viewWidth, viewHeight;

		float scaleX, scaleY;

		Thread eventLoopThread = null;

		int firstPageToDisplay = 0;
		boolean firstPageReady = false;

		long inactivityTimer = 0;

		long lastEventTimerEvent = System.currentTimeMillis();
		long eventTimer = 0;

		long timerIterations = 0;
		Timer pageTimer = null, exitTimer = null;
		
		public int currentPage = 0;
		public int playedPage = -1;		// The page being played
		public int lastPlayedPage = -1;
		public int parentPage = -1;
		public int previousPage = -1;
		public boolean looped = false;

		private XMLDesignObject lastSelectableObject = null;
		public PageManager pageManager = null;
		public DesignPlayer player = null;
		public int touchReaction = TOUCHREACTION_PUSH;

		private final Object updatingBDD = new Object();

		private boolean retVal = false;

		public void setLastSelectableObject(XMLDesignObject obj)
		{
			if(TVLog.logLevel>=2)
				TVLog.i("ELDesign/setLastSelectableObject ", (obj==null)?"NULL":obj.toString());
			lastSelectableObject = obj;
		}
		
		// ***************************
		// *** Tools
		// ***************************
		private void rectangle(char grid[][], int x1, int y1, int x2, int y2, char c)
		{
			int sizeX = grid[0].length;
			int sizeY = grid.length;
			x1 = Math.max(0, Math.min(x1,sizeX-1));
			y1 = Math.max(0, Math.min(y1,sizeY-1));
			// The end corner is clamped to at least the start corner, so a rectangle that lies
			// wholly off the grid still paints one edge cell instead of nothing.
			x2 = Math.max(x1, Math.min(x2, sizeX-1));
			y2 = Math.max(y1, Math.min(y2, sizeY-1));
			
			if(TVLog.logLevel>=2)
				TVLog.i("ELDesign", "Rect: ("+x1+", "+y1+") to ("+x2+", "+y2+") in ("+sizeX+", "+sizeY+") with "+c);
			for(int x=x1;x<=x2;x++)
				for(int y=y1;y<=y2;y++)
					grid[y][x]=c;
		}
		
		static final int PREVIEW_HEIGHT	= 30;
		static final char WALL	= '*';
		static final char SPAC	= ' ';
		
		//
		// *************
		// * GET STATUS
		// *************
		//
		
		public String getStatus(int levels)
		{
			String tabs = TVUtils.getTabs(levels);
			String retVal = tabs+"DESIGN ("+params.resx+", "+params.resy+") with "+pages.size()+" pages ("+(isMaster ? "MASTER":"CONTAINER")+")\n";
			int i, k;
			Point size = new Point(params.resx, params.resy);
			ArrayList<Integer> drawOrder;
			int id;
			final int previewHeight = PREVIEW_HEIGHT;
			// Characters are about twice as tall as wide, so the width is doubled. Integer math:
			// 1920x1080 gives 30*2*1920/1080 = 106 columns. params.resy must be non-zero here.
			final int previewWidth = (PREVIEW_HEIGHT*2*size.x/size.y);	// Width doubled for the text preview
			int x1, y1, x2, y2;
			
			// Scales design pixels to preview cells. At 1920x1080 with 106x30 cells, x=960 maps to
			// column 53.
			PointF ratio = new PointF((float)previewWidth / size.x, (float)previewHeight / size.y);
			
			// Define a wall and FILL IT
			char[][] map = new char[previewHeight][previewWidth];

			for(x1=0;x1<previewWidth;x1++)
				for(y1=0;y1<previewHeight;y1++)
					if((x1==0)||(x1==(previewWidth-1))||(y1==0)||(y1==(previewHeight-1)))
						map[y1][x1] = WALL;
					else
						map[y1][x1] = SPAC;
				
			
			if(params.fonts.length>0)
			{
				retVal = retVal+"Fonts: ";
				// fonts holds name/filename pairs. Stopping at length-1 skips an odd trailing
				// entry.
				for(i=0;i<(params.fonts.length-1);i+=2)
				{
					if(i>0) retVal+=" - ";
					retVal += params.fonts[i]+" : "+params.fonts[i+1];
				}
				retVal += "\n";
			}
			
			// Reporting all variables
			if(isMaster)
			{
				boolean hasVar = false;
				for(i=0;i<parserParams.widgetVariables.length;i++)
					if((parserParams.widgetVariables[i]!=null)&&(!parserParams.widgetVariables[i].isEmpty()))
					{
						if(!hasVar)
						{
							hasVar = true;
							retVal +="\nWidget variables:\n";
						}
						retVal += "#VAL(number="+i+") = "+parserParams.widgetVariables[i]+"\n";
					}
				if(hasVar)
					retVal += "\n";
			}
			//
			// This gets the currently played page
			//
			int playedPage = this.playedPage;
			XMLDesignPage page = null;
			if((playedPage >= 0)&&(playedPage < pages.size()))
			{
				page = pages.get(playedPage);
			}
			//
			// FIRST LOOP: lists the frames and stores them in an ordered list:
			//
			if(page != null)
			{
				// Insertion sort by layer. Lower layers come first, and an object is inserted only
				// before a strictly higher layer, so equal layers keep their page order.
				int pageSize = page.objets.size();
				drawOrder = new ArrayList	<Integer>();
				drawOrder.add(0);
				for(i=1;i<pageSize;i++)
				{
					XMLDesignObject object = page.objets.get(i);
					for(k=0;k<drawOrder.size();k++)
					{
						if(object.objg.layer<page.objets.get(drawOrder.get(k)).objg.layer)
						{
							drawOrder.add(k, i);
							break;
						}
					}
					if(k == drawOrder.size())
						drawOrder.add(i);
				}
				
				//
				// SECOND LOOP: reports the objects in order
				//
				retVal = retVal+tabs+"Playing page " + playedPage + " (" + pageSize + " objects)\n";
				retVal = retVal+tabs+"ID  | UID | STATUS   | V | DETAILS\n";
				for(k=0; k<drawOrder.size();k++)
				{
					XMLDesignObject object = page.objets.get(drawOrder.get(k));
					retVal = retVal+tabs+TVUtils.padLeft(Integer.toString((object.objg.id>=0)?object.objg.id:k), 3)
							+" | "+TVUtils.padLeft(Integer.toString(object.objg.uniqueID), 3)
							+" | "+(object.objg.finished?"FINISHED":"PLAYING ")
							+" | "+(object.objg.visible?"Y":"N")
							+" | "+object.objg.dx+","+object.objg.dy+" - "+object.objg.tx+"x"+object.objg.ty
							+" - ";
					x1 = (int)(object.objg.dx*ratio.x);
					y1 = (int)(object.objg.dy*ratio.y);
					x2 = (int)((object.objg.dx+object.objg.tx)*ratio.x);
					y2 = (int)((object.objg.dy+object.objg.ty)*ratio.y);
					id = (object.objg.id>=0)?object.objg.id:k;
					// Ids 0-9 are drawn as '0'-'9' and 10 and up as letters, so id 12 is drawn as
					// 'C'.
					if(id<10) id = id + '0'; else id = 'A'+(id-10);
					rectangle(map, x1,y1, x2,y2, (char)id);
					
					// Playlist views report the element currently playing, or "(paused)" when
					// there is none.
					if(object.view instanceof DesignPlayListView)
					{
						ELBase playlistElement = ((DesignPlayListView)(object.view)).getPlayList().getActualElement();
						retVal = (playlistElement==null)?(retVal+"(paused)"):(retVal+playlistElement.getStatus());
					} else {
						retVal += object.toString();
					}
					retVal += "\n";
					// This next part reports the object params from the MasterDB
					ELMasterDB.ObjectParams masterObjParams = masterDB.getObjectParams(object.objg.uniqueID);
					if(masterObjParams!=null)
					{
						retVal += masterObjParams.report("                        ");
					}
				}
				
				retVal = retVal+"\n\n";
				// THIRD LOOP: Displays the whole page in text form:
				for(y1=0;y1<previewHeight;y1++)
					retVal = retVal+new String(map[y1])+"\n";
				retVal = retVal+"\n";
			}
			return (retVal);
		}

		public String getFontFileName(String fontName)
		{
			String retVal = null;
			if(params.fonts.length>0)
			{
				// If a matching name points to a file that does not exist, the search continues,
				// so a later pair with the same name can still match.
				for(int i=0;i<(params.fonts.length-1);i+=2)
				{
					if(params.fonts[i].equals(fontName))
					{
						String filename = TVPrefs.localRoot+"fonts/"+params.fonts[i+1];
						// A font is returned only if its file exists under the local fonts folder.
						if(new File(filename).exists())
						{
							retVal = filename;
							break;
						}
					}
				}
			}
			if(retVal==null)
			{
				// If we do not find any such font, we just look for a font file with this fontName:
				retVal = TVUtils.findFontFile(fontName);
			}
			return(retVal);
		}

        /**
         * Builds a plain-text diagnostic report covering fonts, text-box fonts, recordsets and
         * widget variables. Checking a recordset also calls update on it, so running the report
         * changes recordset state.
         */
        public String analyse () {
            int pageIndex;
            String detailedReport = "";

            if (params.fonts.length > 0) {
                // fonts holds pairs: the display name at even indexes and the file name right
                // after it. The bound of length - 1 drops an unpaired last entry. With 5 entries,
                // only pairs 0/1 and 2/3 are checked.
                for (int fontIndex = 0; fontIndex < (params.fonts.length - 1); fontIndex += 2) {
                    File fontFile = new File(TVPrefs.localRoot + "fonts/" + params.fonts[fontIndex + 1]);
                    if (TVLog.logLevel >= 2) {
                        TVLog.i("ELDesign/analyse", "Checking font " + params.fonts[fontIndex] + " file " + fontFile);
                    }
                    if (!fontFile.exists()) {
                        detailedReport += "Font " + params.fonts[fontIndex] + " file " + fontFile + " not found on device" + "\n";
                    }
                }
            }
            for (pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
                XMLDesignPage page = pages.get(pageIndex);
                for (int objIndex = 0; objIndex < page.objets.size(); objIndex++) {
                    XMLDesignObject obj = null;
                    // If the lookup throws, obj stays null and the object is skipped without any
                    // report line.
                    try {
                        obj = page.objets.get(objIndex);
                    } catch (Exception e) {
                    }
                    if (obj != null) {
                        if (obj.objg == null) {
                            detailedReport += "Object " + objIndex + " Page " + pageIndex + " without OBJG" + "\n";
                        } else if (obj.typeObjet == 6) {
                            // Objects of type 6 are read as text boxes. Their CTXT is
                            // Base64-encoded UTF-8 text, which is scanned for font names.
                            XMLDesignText text = (XMLDesignText) obj.objg;
                            String CTXT = new String(Base64.decode(text.CTXT), StandardCharsets.UTF_8);
                            if (TVLog.logLevel >= 2) {
                                TVLog.i("ELDesign/analyse", "Checking text box " + objIndex + ": " + CTXT);
                            }
                            ArrayList<String> fontList = TVString.getFontsFromCTXT(CTXT);
                            // A set, so a font missing several times in one text box is reported
                            // once. The order of the lines follows HashSet iteration, not the
                            // text.
                            HashSet<String> fontsNotFound = new HashSet<>();
                            for (int fontIndex = 0; fontIndex < fontList.size(); fontIndex++) {
                                String fileName = getFontFileName(fontList.get(fontIndex));
                                if (TVLog.logLevel >= 2) {
                                    TVLog.i("ELDesign/analyse", "Checking font " + fontList.get(fontIndex) + " file " + fileName);
                                }
                                // A null file name means the font is in no known list, which is
                                // reported differently from a listed font whose file is absent.
                                if (fileName != null) {
                                    File fontFile = new File(fileName);
                                    if (!fontFile.exists()) {
                                        fontsNotFound.add("    Font file " + fileName + " (" + fontList.get(fontIndex) + ") not found on device" + "\n");
                                    }
                                } else {
                                    fontsNotFound.add("    Font " + fontList.get(fontIndex) + " can't be found in any font list" + "\n");
                                }
                            }
                            if (!fontsNotFound.isEmpty()) {
                                detailedReport += "    --- FONT PROBLEMS ---" + "\n";
                                detailedReport += "    Design fonts: " + params.polices + "\n";
                                for (String fontDetail : fontsNotFound) {
                                    detailedReport += fontDetail;
                                }
                            }
                        }
                    }
                }
            }
            for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                XMLDesignBDD bdd = xmlBDD.get(bddIndex).xmlDesignBDD;
                if (bdd != null) {
                    // Not forced. The report line shows whether this update succeeded.
                    final boolean result = bdd.update(bddIndex, false);
                    detailedReport += "Recordset " + bddIndex + ": " + bdd.name + " (" + bdd.DonneesFL + ") " + (result ? "UPDATED" : "FAILED") + "\n";
                    if ((bdd.DonneesFL == 6) || (bdd.DonneesFL == 4)) {
                        if (result) {
                            for (int recordIndex = 0; recordIndex < bdd.getSize(); recordIndex++) {
                                // Field 0 is fetched before the loop and each later fetch
                                // post-increments. Inside the loop the current field is therefore
                                // fieldIndex - 1: on the first pass, field 0 is checked with
                                // fieldIndex == 1. The loop stops at the first field that getField
                                // returns as null.
                                int fieldIndex = 1; // used for detailed message and in loop at the end
                                XMLDesignBDDField field = bdd.getField(recordIndex, 0);
                                while (field != null) {
                                    String value = field.getValue();
                                    if (value != null) {
                                        String parsedValue = TVStringParser.staticParseString(value, recordIndex, 0, 0, null, null, null, parserParams);
                                        // Only parsed values containing "://" are treated as
                                        // remote URLs and checked.
                                        if (parsedValue.contains("://")) {
                                            int errCode = TVUtils.checkRemoteFile(parsedValue);
                                            if (errCode != 0) {
                                                detailedReport += bdd.name + ": field " + bdd.bddData.fieldInfo[fieldIndex - 1].name + " (" + (fieldIndex - 1) + ") of record " + recordIndex + " invalid URL" + "\n";
                                                detailedReport += parsedValue + "\n";
                                            }
                                        }
                                    }
                                    field = bdd.getField(recordIndex, fieldIndex++);
                                }
                            }
                        } else {
                            String fileName = bdd.getXMLDBUrl();
                            String userName = null;
                            String password = null;
                            // If DonneesRSSName splits into exactly three parts on "¤", parts 1
                            // and 2 are the login and password. Any other count checks the file
                            // without credentials. The password is never logged.
                            String details[] = bdd.DonneesRSSName.split("¤");
                            if (details.length == 3) {
                                if (TVLog.logLevel >= 2) {
                                    TVLog.i("ELDesign/analyse", "Login: \"" + details[1] + "\" - Pass: \"****\"");
                                }
                                userName = details[1];
                                password = details[2];
                            }
                            int errCode = TVUtils.checkRemoteFile(fileName, userName, password);
                            // Only -2 (connection error) and -1 (missing file) add to the report.
                            // Any other code adds nothing.
                            if (errCode == -2) {
                                detailedReport += "Recordset \"" + bdd.name + "\": error connecting to remote file " + fileName;
                            } else if (errCode == -1) {
                                detailedReport += "Recordset \"" + bdd.name + "\": remote file does not exist " + fileName;
                            }
                        }
                    }
                    TVCache cache = bdd.fileCache;
                    if (cache != null) {
                        detailedReport += "Cache status:" + "\n";
                        detailedReport += cache.toString();
                    }
                } else {
                    detailedReport += "ERROR: Recordset " + bddIndex + " without database" + "\n";
                }
            }
            boolean hasWidgetVars = false;
            // Only non-null, non-empty variables are listed. The header is written once, before
            // the first one.
            for (int varIndex = 0; varIndex < parserParams.widgetVariables.length; varIndex++) {
                if ((parserParams.widgetVariables[varIndex] != null) && !parserParams.widgetVariables[varIndex].isEmpty()) {
                    if (!hasWidgetVars) {
                        detailedReport += "\n" + "Widget variables:" + "\n";
                        hasWidgetVars = true;
                    }
                    detailedReport += "#VAL(number=" + varIndex + ") = " + parserParams.widgetVariables[varIndex] + "\n";
                }
            }
            if (hasWidgetVars) {
                detailedReport += "\n";
            }
            return detailedReport;
        }

        public String executeScript(String script, String fileName) {
            return scriptEngine.executeImmediate(script, fileName);
        }

        public void callCurrentPageScript(String event) {
            // Before any page has played, lastPlayedPage is -1 and page 0's script is used.
            int pageNum = Math.max(0, lastPlayedPage);
            if (pageNum < pages.size()) {
                XMLDesignPage xmlPage = pages.get(pageNum);
                if ((xmlPage.BBParamD != null) && !xmlPage.BBParamD.isEmpty()) {
                    if (TVLog.logLevel >= 2) {
                        TVLog.i("ELDesign", "Calling page " + pageNum + " script: " + event + " in design " + getName());
                    }
                    scriptEngine.execute(xmlPage.BBParamD, event);
                } else {
                    TVLog.w("ELDesign", "Call page script: no page script on page " + pageNum);
                }
            } else {
                TVLog.w("ELDesign", "Call page script: page number " + pageNum + " out of bounds");
            }
        }

        /**
         * Returns -1 until a page has been played.
         */
        public int getCurrentPage () {
            return playedPage;
        }

        /**
         * Without a page manager, counts pages whose bit 0 of visible is clear. With one, the
         * manager's count is used instead.
         */
        public int getTotalPages() {
            if (pageManager == null) {
                int visiblePages = 0;
                for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
                    XMLDesignPage tmpPage = pages.get(pageIndex);
                    if ((tmpPage.visible & 1) == 0) { // Not hidden in player
                        visiblePages++;
                    }
                }
                return visiblePages;
            } else {
                return pageManager.getNumPages();
            }
        }

        /**
         * Exact, case-sensitive name match that returns the first hit, or -1. Unlike analyse, this
         * and the lookups below expect every entry's xmlDesignBDD to be non-null.
         */
        public int getBDDFromName(String bddName) {
            for (int bddNumber = 0; bddNumber < xmlBDD.size(); bddNumber++) {
                if (xmlBDD.get(bddNumber).xmlDesignBDD.name.equals(bddName)) {
                    return bddNumber;
                }
            }
            return -1;
        }

        /**
         * Returns "" when no recordset has that name.
         */
        public String getBDDOriginalURL(String bddName) {
            for (int bddNumber = 0; bddNumber < xmlBDD.size(); bddNumber++) {
                if (xmlBDD.get(bddNumber).xmlDesignBDD.name.equals(bddName)) {
                    return xmlBDD.get(bddNumber).xmlDesignBDD.fullName;
                }
            }
            return "";
        }

        /**
         * fieldNumber goes where the other lookups pass a record index. Returns "" when the
         * recordset or field is missing or the value is null. Only the recordset's own lock is
         * held, not updatingBDD.
         */
        public String getBDDField(String bddName, int fieldNumber, String fieldName) {
            String bdddField = "";
            for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(bddName)) {
                    XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                    synchronized (db.updating) {
                        XMLDesignBDDField ff = db.getField(fieldNumber, fieldName);
                        if (ff != null) {
                            if (ff.myValue != null) {
                                bdddField = ff.myValue;
                            }
                        }
                    }
                    break;
                }
            }
            return bdddField;
        }

        /**
         * Same lookup as getBDDField, but returns whatever getRawValue gives without a null check.
         */
        public String getRawBDDField(String bddName, int fieldNumber, String fieldName) {
            String bdddField = "";
            for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(bddName)) {
                    XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                    synchronized (db.updating) {
                        XMLDesignBDDField ff = db.getField(fieldNumber, fieldName);
                        if (ff != null) {
                            bdddField = ff.getRawValue();
                        }
                    }
                    break;
                }
            }
            return bdddField;
        }

        public String getBDDFieldFromValue(String bddName, String finder, String fieldName) {
            synchronized (updatingBDD) {
                //finder is a name-value pair: "fieldname=value"
                //Returns, from the first record matching finder, the value of fieldName
                //Returns "" if not found, or no value
                String bdddField = "";

                // The selector must split into exactly two parts. "a=b=c" is rejected, and so is
                // "a=": split drops trailing empty strings, leaving one part, so an empty value
                // can never be selected.
                String details[] = finder.split("=");
                if (details.length != 2) {
                    TVLog.w("ELDesign/getBDDFieldFromValue", "Invalid selector " + finder);
                    return "";
                }

                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign/getBDDFieldFromValue", "Selector: " + details[0] + " = " + details[1]);
                }

                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(bddName)) {
                        XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                        if (TVLog.logLevel >= 2) {
                            TVLog.i("ELDesign/getBDDFieldFromValue", "Found database " + bddName);
                        }
                        synchronized (db.updating) {
                            int fieldIndex = 0;
                            // Despite its name, fieldIndex walks record positions from 0 to
                            // getSize() - 1.
                            while (fieldIndex < db.getSize()) {
                                XMLDesignBDDField ff = db.getField(fieldIndex, details[0]);
                                if ((ff != null) && ff.myValue.equals(details[1])) {
                                    if (TVLog.logLevel >= 2) {
                                        TVLog.i("ELDesign/getBDDFieldFromValue", "Found field " + details[0] + "=" + details[1] + " in record " + fieldIndex);
                                    }
                                    int fieldIndexFromName = fieldIndex;
                                    // Reads fieldName from the same record that matched the
                                    // selector.
                                    XMLDesignBDDField ff2 = db.getField(fieldIndexFromName, fieldName);
                                    if ((ff2 != null) && (ff2.myValue != null)) {
                                        if (TVLog.logLevel >= 2) {
                                            TVLog.i("ELDesign/getBDDFieldFromValue", "Returning " + ff2.myValue);
                                        }
                                        bdddField = ff2.myValue;
                                    } else {
                                        TVLog.w("ELDesign/getBDDFieldFromValue", "Field " + fieldName + " not found");
                                    }
                                    break;
                                }
                                fieldIndex++;
                            }
                        }
                        // Only the first recordset with the name is searched.
                        break;
                    }
                }

                return bdddField;
            }
        }

        public int getBDDIndexFromValue (String bddName, String finder) {
            // Same selector rules as getBDDFieldFromValue, but returns the record position instead
            // of a value.
            synchronized (updatingBDD) {
                //finder is a name-value pair: "fieldname=value"
                //Returns the number of the first record matching finder
                //Returns -1 if not found
                String details[] = finder.split("=");
                if (details.length != 2) {
                    TVLog.w("ELDesign/getBDDIndexFromValue", "Invalid selector " + finder);
                    return -1;
                }

                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign/getBDDIndexFromValue", "Selector: " + details[0] + " = " + details[1]);
                }

                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(bddName)) {
                        XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                        if (TVLog.logLevel >= 2) {
                            TVLog.i("ELDesign/getBDDIndexFromValue", "Found database " + bddName);
                        }
                        synchronized (db.updating) {
                            int fieldIndex = 0;
                            while (fieldIndex < db.getSize()) {
                                XMLDesignBDDField ff = db.getField(fieldIndex, details[0]);
                                if ((ff != null) && ff.myValue.equals(details[1])) {
                                    if (TVLog.logLevel >= 2) {
                                        TVLog.i("ELDesign/getBDDIndexFromValue", "Found selector at index " + fieldIndex);
                                    }
                                    return fieldIndex;
                                }
                                fieldIndex++;
                            }
                        }
                        break;
                    }
                }
                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign/getBDDIndexFromValue", "Didn't find that value");
                }
                return -1;
            }
        }

        public void changeBDDFilterValue(String bddName, int index, String value) {
            // Eight slots map to four conditions with two variables each. The condition is index /
            // 2 + 1; even indexes set Var1 and odd ones set Var2. For example, index 5 sets
            // FiltreCond3Var2.
            if ((index < 0) || (index > 7)) {
                TVLog.w("ELDesign/changeBDDFilterValue", "Invalid filter index " + index);
                return;
            }
            synchronized (updatingBDD) {
                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(bddName)) {
                        XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                        if (TVLog.logLevel >= 2) {
                            TVLog.i("ELDesign/changeBDDFilterValue", "Found database " + bddName + ", changing filter " + index + " to " + value);
                        }
                        synchronized (db.updating) {
                            switch (index) {
                                case 0:
                                    db.bddData.FiltreCond1Var1 = value;
                                    break;
                                case 1:
                                    db.bddData.FiltreCond1Var2 = value;
                                    break;
                                case 2:
                                    db.bddData.FiltreCond2Var1 = value;
                                    break;
                                case 3:
                                    db.bddData.FiltreCond2Var2 = value;
                                    break;
                                case 4:
                                    db.bddData.FiltreCond3Var1 = value;
                                    break;
                                case 5:
                                    db.bddData.FiltreCond3Var2 = value;
                                    break;
                                case 6:
                                    db.bddData.FiltreCond4Var1 = value;
                                    break;
                                case 7:
                                    db.bddData.FiltreCond4Var2 = value;
                                    break;
                            }
                        }
                        return;
                    }
                }
                TVLog.w("ELDesign/changeBDDFilterValue", "Recordset " + bddName + " not found");
            }
        }

        /**
         * Every recordset with the name gets the expression, not just the first. The recordset's
         * own lock is not taken here.
         */
        public void setBDDCustomSorting(String bddName, String expression) {
            synchronized (updatingBDD) {
                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(bddName)) {
                        XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                        if (TVLog.logLevel >= 2) {
                            TVLog.i("ELDesign", "Found database " + bddName + ", custom sorting function " + expression);
                        }
                        db.customSorting = expression;
                    }
                }
            }
        }

        public void setBDDCustomFiltering(String bddName, String expression) {
            synchronized (updatingBDD) {
                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(bddName)) {
                        XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                        if (TVLog.logLevel >= 2) {
                            TVLog.i("ELDesign", "Found database " + bddName + ", custom filtering function " + expression);
                        }
                        db.customFiltering = expression;
                    }
                }
            }
        }

        /**
         * Runs the update on a new thread but blocks the caller, polling every 1 ms until it ends.
         * Holding updatingBDD throughout makes other BDD calls wait. With "*", every recordset is
         * updated without applyFilter, and the result is the last recordset's hasChanged. An
         * unknown name returns false.
         */
        public boolean updateBDD(String DonneesName, boolean force, boolean applyFilter) {
            synchronized (updatingBDD) {
                // Both flags are reset before the thread starts, so a value left from an earlier
                // call cannot end this wait early.
                retVal = false;
                bddUpdated = false;

                final String bddName = DonneesName;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean updateAll = bddName.equals("*");
                        for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                            XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                            if (updateAll) {
                                db.hasChanged = false;
                                db.update(bddIndex, force);
                                retVal = db.hasChanged;
                            } else {
                                if (db.name.equals(bddName)) {
                                    db.hasChanged = false;
                                    db.update(bddIndex, null, force, applyFilter);
                                    retVal = db.hasChanged;
                                    // Must be set before returning, or the caller never leaves its
                                    // wait loop.
                                    bddUpdated = true; // UNLOCK the wait loop
                                    return;
                                }
                            }
                        }
                        bddUpdated = true; // UNLOCK the wait loop
                    }
                }).start();
                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign", "updateBDD: Waiting for BDD " + bddName + " update");
                }
                // If update throws inside the worker, bddUpdated is never set, but the uncaught
                // exception ends the process (Android's default handler) and this wait with it.
                while (!bddUpdated) { // While not unlocked from within the thread
                    TVUtils.threadSleep(1);
                }
                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign", "updateBDD: BDD " + bddName + " update finished");
                }

                return retVal;
            }
        }

        /**
         * Returns -1 when no recordset has the name.
         */
        public int getBDDSize(String DonneesName) {
            synchronized (updatingBDD) {
                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(DonneesName)) {
                        return xmlBDD.get(bddIndex).xmlDesignBDD.getSize();
                    }
                }
                return -1;
            }
        }

        public void setBDDContentCheck(String DonneesName, boolean state) {
            synchronized (updatingBDD) {
                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(DonneesName)) {
                        // The flag is stored inverted: state true enables content checking. Every
                        // recordset with the name is affected.
                        xmlBDD.get(bddIndex).xmlDesignBDD.disableContentCheck = !state;
                    }
                }
            }
        }

        public void forceBDDUpdate(String DonneesName) {
            synchronized (updatingBDD) {
                // "*" resets the delay counter of every recordset. A name resets only the first
                // match.
                boolean updateAll = DonneesName.equals("*");
                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                    if (updateAll) {
                        if (TVLog.logLevel >= 2) {
                            TVLog.i("ELDesign", "Reseting delay counter for recordset " + bddIndex);
                        }
                        db.delayCounter.resetCounter();
                    } else {
                        if (db.name.equals(DonneesName)) {
                            if (TVLog.logLevel >= 2) {
                                TVLog.i("ELDesign", "Reseting delay counter for recordset " + bddIndex);
                            }
                            db.delayCounter.resetCounter();
                            break;
                        }
                    }
                }
            }
        }

        /**
         * The URL is parsed with the shared parser parameters before the cache lookup. A path
         * under localRoot comes back relative: with localRoot "/data/tv/", "/data/tv/cache/a.jpg"
         * gives "cache/a.jpg". If one recordset's cache has no entry, later recordsets with the
         * same name are still tried. The result is "" when none has one.
         */
        public String getBDDLocalFileName(String DonneesName, String url) {
            synchronized (updatingBDD) {
                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(DonneesName)) {
                        XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                        String parsedURL = TVStringParser.staticParseString(url, 0, 0, 0, parserParams);
                        String localFileName = db.fileCache.getLocalFileName(parsedURL, false);
                        if (localFileName != null) {
                            if (localFileName.startsWith(localRoot)) {
                                return localFileName.substring(localRoot.length());
                            }
                            return localFileName;
                        }
                    }
                }
                return "";
            }
        }

        public String getObjectFileName(int pageNumArg, int objectID) {
            // Callers pass 1-based page numbers. Page 1 becomes index 0, and the log below prints
            // that 0-based index.
            int pageNum = pageNumArg - 1;
            String filename = "";
            XMLDesignObject xmlDesignObject = getObjectByID(pageNum, objectID);

            if (xmlDesignObject != null) {
                // Only types 2, 4 and 5 have files, read as image, video and sound. Any other type
                // returns "". Paths are prefixed with localRoot.
                if (xmlDesignObject.typeObjet == 2) {
                    XMLDesignImage xmlImage = (XMLDesignImage) xmlDesignObject.objg;
                    filename = localRoot + xmlImage.nomImage;
                } else if (xmlDesignObject.typeObjet == 4) {
                    XMLDesignVideo xmlVideo = (XMLDesignVideo) xmlDesignObject.objg;
                    filename = localRoot + xmlVideo.nomVideo;
                } else if (xmlDesignObject.typeObjet == 5) {
                    XMLDesignSon xmlSon = (XMLDesignSon) xmlDesignObject.objg;
                    // For sound only the first entry's file is returned. A sound with no entries
                    // gives "".
                    if (xmlSon.entries.size() > 0) {
                        filename = localRoot + xmlSon.entries.get(0).filePath;
                    }
                }
            } else {
                if (TVLog.logLevel >= 2)
                    TVLog.i("ELDesign", "Object ID " + objectID + " on page " + pageNum + " not found");
            }
            return filename;
        }


        public void clearTextBox(int pageNum) {
            // lastPlayedPage is -1 before any page has played, so the lookup then uses page 0.
            int safePageNum = Math.max(0, lastPlayedPage);

            if (safePageNum >= pages.size()) {
                return;
            }

            XMLDesignObject cachedObject = getObjectByID(safePageNum, pageNum);

            // Only objects with typeObjet 6 are handled. All other types are ignored.
            if ((cachedObject == null) || (cachedObject.typeObjet != 6)) {
                return;
            }

            View cachedView = cachedObject.view;

            if (cachedView == null) {
                return;
            }

            @SuppressWarnings("unused") boolean unused = cachedView instanceof EditText;
        }

        public void updateListFilter(int position, String filter) {
            int safePageNum = Math.max(0, lastPlayedPage);

            if ((safePageNum < 0) || (safePageNum >= pages.size())) {
                return;
            }

            XMLDesignObject cachedObject = getObjectByID(safePageNum, position);

            if ((cachedObject == null) || (cachedObject.typeObjet != 6)) {
                return;
            }

            View cachedView = cachedObject.view;

            if ((cachedView == null) || (!(cachedView instanceof RecyclerView))) {
                return;
            }

            final DesignRecyclerAdapter adapter;
            
            adapter = (DesignRecyclerAdapter) ((RecyclerView)cachedView).getAdapter();
            // The filter runs on a new thread, so this returns before filtering ends. The adapter
            // has to accept calls made off the UI thread.
            Thread myThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    adapter.setFilter(filter);
                }
            });
            myThread.start();
        }

        public void clearListSelections(int position) {
            int safePageNum = Math.max(0, lastPlayedPage);

            if ((safePageNum < 0) || (safePageNum >= pages.size())) {
                return;
            }

            XMLDesignObject cachedObject = getObjectByID(safePageNum, position);

            if ((cachedObject == null) || (cachedObject.typeObjet != 6)) {
                return;
            }

            View cachedView = cachedObject.view;

            if ((cachedView == null) || (!(cachedView instanceof RecyclerView))) {
                return;
            }

            final DesignRecyclerAdapter adapter;

            adapter = (DesignRecyclerAdapter) ((RecyclerView)cachedView).getAdapter();
            // The reset runs on a new thread and is not awaited by the caller.
            Thread myThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    adapter.resetChecks();
                }
            });
            myThread.start();
        }

        public void setEditText(int position, String text) {
            int safePageNum = Math.max(0, lastPlayedPage);

            if ((safePageNum < 0) || (safePageNum >= pages.size())) {
                return;
            }

            XMLDesignObject cachedObject = getObjectByID(safePageNum, position);

            if ((cachedObject == null) || (cachedObject.typeObjet != 6)) {
                return;
            }

            View cachedView = cachedObject.view;

            if ((cachedView == null) || (!(cachedView instanceof DesignEditText))) {
                return;
            }

            // Text that decrypts is shown decrypted. When decrypt returns null, the text is shown
            // as given.
            String rsaText = TVRSA.decrypt(text);

            final String finalText = (rsaText != null) ? rsaText : text;

            // The view is changed on the UI thread through mainActivity, because Android views
            // must only be touched there.
            TVPrefs.mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ((DesignEditText) cachedView).setText(finalText);
                }
            });
        }
	}

    private class PageManager {
        private static final String CTAG = "ELDesign:pageManager";
        private final ArrayList<PageInfo> pageList = new ArrayList<>();
        private PageInfo actualInfo = null;
        private int actualPage = 0;
        private boolean looped = false;

        public PageManager() {
        }

        public void addPage(PageInfo pageInfo) {
            pageList.add(pageInfo);
        }

        public PageInfo resetPage() {
            actualPage = 0;
            looped = false;
            // Throws if no page was added, because index 0 must exist.
            actualInfo = pageList.get(actualPage);

            return actualInfo;
        }

        public PageInfo getPage(int iPage) {
            if (iPage < pageList.size()) {
                return pageList.get(iPage);
            }
            return null;
        }

        public int getNumPages() {
            return pageList.size();
        }

        public void setAllVars() {
            if (actualInfo != null) {
                actualInfo.setAllVars();
            }
        }

        public int getActualPage() {
            return actualPage;
        }

        public PageInfo getNextPageInfo() {
            if (TVLog.logLevel >= 2) {
                TVLog.i(CTAG, "getNextPage called");
            }
            // Wraps to the first page after the last one and records that the sequence looped. An
            // empty list throws here.
            actualPage++;
            if (actualPage >= pageList.size()) {
                actualPage = 0;
                looped = true;
            }
            actualInfo = pageList.get(actualPage);

            return actualInfo;
        }

        public int getNextPage() {
            int nextPageIndex = Integer.MAX_VALUE;

            // Entries whose page number is not below pages.size() are skipped until one is in
            // range. At least one entry must be in range, otherwise this loop never ends. Each
            // skip advances the manager and may set looped.
            while (nextPageIndex >= xmlDesign.pages.size()) {
                nextPageIndex = getNextPageInfo().getNumPage();
            }

            return nextPageIndex;

        }

        public PageInfo getActualPageInfo() {
            return actualInfo;
        }

        public long getPageTimeOut() {
            if (actualInfo != null) {
                return actualInfo.getTimeOut();
            }

            return 0;
        }

        public boolean hasLooped() {
            return looped;
        }
    }

    public static class MyShakingAnimation extends Animation {
        View view;
        float x;
        float y;
        float amplitude;
        float lastTime = 0;
        float oldAngle = 0;

        public MyShakingAnimation(View view, float x, float y, float amplitude) {
            this.view = view;
            this.x = x;
            this.y = y;
            this.amplitude = amplitude;
        }

        @Override
        protected void applyTransformation(float timeF, Transformation t) {
            // Repositions only when time has moved more than 0.01 since the last jump, which
            // limits how often it shakes. lastTime starts at 0, so nothing happens until time
            // passes 0.01.
            if (Math.abs(lastTime - timeF) > .01f) {
                // Each jump adds 180 plus a random amount in [-25, 25) to the previous angle and
                // wraps values above 360. The offset from (x, y) never exceeds amplitude on either
                // axis.
                float actualAngle = oldAngle + 180 + (float) ((Math.random() * 50) - 25);

                if (actualAngle > 360) {
                    actualAngle -= 360;
                }

                view.setTranslationX((float) ((x) + Math.sin(actualAngle) * amplitude));
                view.setTranslationY((float) ((y) + Math.cos(actualAngle) * amplitude));
                lastTime = timeF;
            }
        }
    }

    public static class MyPulseAnimation extends Animation {
        View view;
        float x;
        float y;
        float amplitude;

        public MyPulseAnimation(View view, float x, float y, float amplitude) {
            this.view = view;
            this.x = x;
            this.y = y;
            this.amplitude = amplitude;
            view.setPivotX(x);
            view.setPivotY(y);
        }

        @Override
        protected void applyTransformation(float timeF, Transformation t) {
            float result;

            if (timeF <= 0.5) {
                // cos(2t) falls from 1 at t=0 to about 0.54 at t=0.5. With amplitude 1.5 the scale
                // starts at 1.5 and reaches about 0.81, which the clamp below raises to 1.
                result = (float) Math.cos(timeF * 2) * amplitude;
            } else {
                result = 1;
            }

            // Scale never drops below 1. The second half of the animation always holds the view at
            // its normal size.
            result = Math.max(1, result);

            view.setScaleX(result);
            view.setScaleY(result);
        }
    }

    public static class MyPendulumAnimation extends Animation {
        private static final int AXIS_X = 1;
        private static final int AXIS_Y = 2;
        private static final int AXIS_Z = 4;
        View view;
        float x;
        float y;
        float amplitude;
        int axis;

        public MyPendulumAnimation(View view, float x, float y, float amplitude, int axis) {
            this.view = view;
            this.x = x;
            this.y = y;
            this.amplitude = amplitude;
            this.axis = axis;
            view.setPivotX(x);
            view.setPivotY(y);
        }

        @Override
        protected void applyTransformation(float timeF, Transformation t) {
            // Swings linearly from -amplitude/2 to +amplitude/2. With amplitude 30 that is -15
            // degrees at the start and 15 at the end.
            float result = (float) (-(amplitude / 2) + (amplitude * timeF));

            // axis is a bit mask (1 = X, 2 = Y, 4 = Z). Several bits can be set, and they rotate
            // those axes together by the same angle.
            if ((axis & 1) == 1) {
                view.setRotationX(result);
            }
            if ((axis & 2) == 2) {
                view.setRotationY(result);
            }
            if ((axis & 4) == 4) {
                view.setRotation(result);
            }
        }
    }

    public static class MyTranslateAnimation extends Animation {
        private static final String TAG = "MyTranslateAnimation";
        private final View view;
        private final float newX;
        private final float newY;
        private final float oldX;
        private final float oldY;
        private float lastTime = -1;

        public MyTranslateAnimation(View view, float oldX, float newX, float oldY, float newY) {
            this.view = view;
            this.newX = newX;
            this.newY = newY;
            this.oldX = oldX;
            this.oldY = oldY;
        }

        @Override
        protected void applyTransformation(float time, Transformation t) {
            // lastTime starts at -1 so the first frame always applies. Later calls with an
            // unchanged time are skipped.
            if (time != lastTime) {
                lastTime = time;

                float tempX = oldX;
                float tempY = oldY;

                if (oldX != newX) {
                    // Linear interpolation. From 0 to 100 at time 0.25 this gives 25.
                    tempX = oldX + ((newX - oldX) * time);
                }
                if (oldY != newY) {
                    tempY = oldY + ((newY - oldY) * time);
                }

                view.setTranslationX(tempX);
                view.setTranslationY(tempY);
            }
        }
    }

    public static class MyScaleAnimation extends Animation {
        private static final String TAG = "MyScaleAnimation";
        private final View view;
        private final float newX;
        private final float newY;
        private final float oldX;
        private final float oldY;
        private final float px;
        private final float py;
        private float lastTime = -1;

        public MyScaleAnimation(View view, float oldX, float newX, float oldY, float newY, float px, float py) {
            this.view = view;
            this.newX = newX;
            this.newY = newY;
            this.oldX = oldX;
            this.oldY = oldY;
            this.px = px;
            this.py = py;
        }

        @Override
        protected void applyTransformation(float time, Transformation t) {
            if (time != lastTime) {
                lastTime = time;

                float tempX = oldX;
                float tempY = oldY;

                if (oldX != newX) {
                    tempX = oldX + ((newX - oldX) * time);
                }
                if (oldY != newY) {
                    tempY = oldY + ((newY - oldY) * time);
                }

                view.setPivotX(px);
                view.setPivotY(py);
                view.setScaleX(tempX);
                view.setScaleY(tempY);
            }
        }
    }

    public static class MySizeAnimation extends Animation {
        private static final String TAG = "MySizeAnimation";
        private final View view;
        private final float newX;
        private final float newY;
        private final float oldX;
        private final float oldY;
        private float lastTime = -1;

        public MySizeAnimation(View view, float oldX, float newX, float oldY, float newY) {
            this.view = view;
            this.newX = newX;
            this.newY = newY;
            this.oldX = oldX;
            this.oldY = oldY;
        }

        @Override
        protected void applyTransformation(float time, Transformation t) {
            if (time != lastTime) {
                lastTime = time;

                float tempX = oldX;
                float tempY = oldY;

                if (oldX != newX) {
                    tempX = oldX + ((newX - oldX) * time);
                }
                if (oldY != newY) {
                    tempY = oldY + ((newY - oldY) * time);
                }

                ViewGroup.LayoutParams lp = view.getLayoutParams();

                // Fractions are truncated to whole pixels. The view must already have layout
                // params. Every changed frame triggers a new layout pass.
                lp.width = (int) tempX;
                lp.height = (int) tempY;

                view.setLayoutParams(lp);
            }
        }
    }

    public static class MyRotateAnimation extends Animation {

        private final View view;
        private final float newX;
        private final float newY;
        private final float newZ;
        private final float oldX;
        private final float oldY;
        private final float oldZ;

        public MyRotateAnimation(View view, float oldX, float newX, float oldY, float newY, float oldZ, float newZ) {
            this.view = view;
            this.newX = newX;
            this.newY = newY;
            this.newZ = newZ;
            this.oldX = oldX;
            this.oldY = oldY;
            this.oldZ = oldZ;
        }

        @Override
        protected void applyTransformation(float time, Transformation t) {

            // No repeated-time check here, so every call reapplies all three rotations.
            float tempX = oldX;
            float tempY = oldY;
            float tempZ = oldZ;

            if (oldX != newX) {
                tempX = oldX + ((newX - oldX) * time);
            }
            if (oldY != newY) {
                tempY = oldY + ((newY - oldY) * time);
            }
            if (oldZ != newZ) {
                tempZ = oldZ + ((newZ - oldZ) * time);
            }

            view.setRotationX(tempX);
            view.setRotationY(tempY);
            view.setRotation(tempZ);
        }
    }

    public static class MyRotationAnimation extends Animation {
        private static final String TAG = "MyScaleAnimation";
        private final View view;
        private final float newX;
        private final float newY;
        private final float newZ;
        private final float oldX;
        private final float oldY;
        private final float oldZ;
        private final float px;
        private final float py;
        private float lastTime = -1;

        public MyRotationAnimation(View view, float oldX, float newX, float oldY, float newY, float oldZ, float newZ, float px, float py) {
            this.view = view;
            this.oldX = oldX;
            this.oldY = oldY;
            // Both Z angles are negated here, so a requested Z rotation from 10 to 90 plays from
            // -10 to -90 on the view.
            this.oldZ = -oldZ;
            this.newX = newX;
            this.newY = newY;
            this.newZ = -newZ;
            this.px = px;
            this.py = py;
        }

        @Override
        protected void applyTransformation(float time, Transformation t) {
            if (time != lastTime) {
                lastTime = time;

                float tempX = oldX;
                float tempY = oldY;
                float tempZ = oldZ;

                if (oldX != newX) {
                    tempX = oldX + ((newX - oldX) * time);
                }
                if (oldY != newY) {
                    tempY = oldY + ((newY - oldY) * time);
                }
                if (oldZ != newZ) {
                    tempZ = oldZ + ((newZ - oldZ) * time);
                }


                view.setRotationX(tempX);
                view.setRotationY(tempY);
                view.setRotation(tempZ);
            }
        }
    }
	/**
	 * Custom animation customize for opacity change animation
	 */
	public static class MyOpacityAnimation extends Animation {
		private final View view;
		private final float fromX;
		private final float toX;
		/**
		 * Starts at −1 so the first frame, even at time 0, always sets alpha.
		 */
		private float lastTime = -1;

		private static final String TAG = "MyTranslateAnimation";
		
		public MyOpacityAnimation(final View aView, final float fX, final float tX) {
			view=aView;
			fromX=fX;
			toX=tX;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if (interpolatedTime!=lastTime) {
				lastTime=interpolatedTime;
				float newOpacity = fromX;
				if (fromX!=toX) newOpacity = fromX + ((toX-fromX) * interpolatedTime);
				view.setAlpha(newOpacity);
			}
		}
	}
	/**
	 * Custom animation customize for flottant
	 */
	public static class MyFloatingAnimation extends Animation {
		View view;
		private final float amplitude;
		private final float x,y;
		
		public MyFloatingAnimation(View aView, float aX, float aY, float ampli) {
			view = aView;
			x = aX;
			y = aY;
			amplitude = ampli;
		}
		
	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {
	    	double angle = interpolatedTime*2*Math.PI;
	    	float newHorAdd = (float)(Math.sin(angle)*amplitude);
	    	// cos·sin·2 equals sin(2·angle), so the vertical offset cycles twice per horizontal
	    	// cycle and traces a figure eight.
	    	float newVerAdd = (float)(Math.cos(angle)*Math.sin(angle)*amplitude*2);
	    	view.setTranslationX(x+newHorAdd);
	    	view.setTranslationY(y+newVerAdd);
	    }
	}

    private class ObjectHandler extends DefaultHandler {
        private XMLDesignObjectG hObject = null;
        private String content;

        ObjectHandler(int typeObject) {
            // Type codes 1 to 6 select the object kind. Any other code leaves hObject null, and
            // setValue then receives null for every element.
            switch (typeObject) {
                case 1:
                    hObject = new XMLDesignBackground();
                    break;
                case 2:
                    hObject = new XMLDesignImage();
                    break;
                case 3:
                    hObject = new XMLDesignAnim();
                    break;
                case 4:
                    hObject = new XMLDesignVideo();
                    break;
                case 5:
                    hObject = new XMLDesignSon();
                    break;
                case 6:
                    hObject = new XMLDesignText();
                    break;
                default:
                    break;
            }
        }

        public XMLDesignObjectG getObject() {
            return hObject;
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            content = "";
        }

        @Override
        public void startElement(String uri, String localName,
                                 String name, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            super.endElement(uri, localName, ELDesign.this.name);

            // Called for every closing tag, with the text gathered since the previous closing tag.
            // Resetting content keeps one element's text out of the next.
            setValue(hObject, localName, content);
            content = "";
        }

        @Override
        public void characters(char ch[], int start, int length)
                throws SAXException {
            super.characters(ch, start, length);

            // Drops a single leading newline from each chunk. A chunk holding only that newline
            // adds nothing.
            if (ch[start] == '\n') {
                start++;
                length--;
                if (length == 0) {
                    return;
                }
            }

            String morceau = new String(ch, start, length);

            // SAX may deliver one element's text in several chunks, so they are appended.
            content = content + morceau;
        }
    } // ObjectHandler

    /*
     * Class to play a design
     */
    /**
	 * Plays the animations of the design objects
	 */
    public class DesignPlayer {
        private static final int SEARCH_RIGHT = 0;
        private static final int SEARCH_DOWN = 1;
        private static final int SEARCH_LEFT = 2;
        private static final int SEARCH_UP = 3;
        private String TAG = "DesignPlayer";
		
		// Design currently played
		private XMLDesign design = null;
		
		// The ELDesign that created this player and owns its design
		final ELDesign elDesign = ELDesign.this;
        private TVContainerView containerView = null;
        private TVDesignView designView = null;
        private boolean playing = false;
        private boolean eventLoopRunning = false;
        private String designID = null;
        private boolean oldInteractivity = true;
        private View tmpView;
        private final Object nextPageSync = new Object();
		
		// Screen ratio used for the on-screen checks
		private ScreenRatio screenRatio = null;

        public DesignPlayer(XMLDesign xmlDesign, TVContainerView container) {
            design = xmlDesign;
            this.containerView = container;
            // The design name is appended so each player's log lines can be told apart.
            TAG += getDesignName();
        }

        public void play() {
            // -1 is passed as the start page when none is given.
            play(-1);
        }

        public void play(final int startPage) {
            playing = true;

            design.currentPage = 0;

            if (design.pageManager != null) {
                // When a page manager exists, the first page played is the one its first entry
                // names, not index 0.
                design.currentPage = design.pageManager.resetPage().getNumPage();
            }

            design.looped = false;

            if (TVLog.logLevel >= 2) {
                TVLog.i(TAG, ((design.isMaster) ? "MASTER" : "CONTAINER") + " with " + design.pages.size() + " pages");
            }

            for (int i = 0; i < design.pages.size(); i++) {
                final XMLDesignPage xmlPage = design.pages.get(i);

                if (TVLog.logLevel >= 2) {
                    // Bit 1 of visible set means the page is hidden. A cleared bit is logged as
                    // visible.
                    TVLog.i(TAG, "Page " + i + " duration " + xmlPage.myTempsf + (((xmlPage.visible & 1) == 0) ? " visible" : " not visible"));
                }
            }

            // A container plays on its own named thread and play returns at once. A master plays
            // on the calling thread.
            if (!design.isMaster) {
                if (TVLog.logLevel >= 2) {
                    TVLog.i(TAG, "Playing CONTAINER " + ELDesign.this.name);
                }

                Runnable pageRunner = new Runnable() {
                    @Override
                    public void run() {
                        playNextPage(startPage);
                    }
                };

                Thread playingThread;

                playingThread = new Thread(pageRunner);
                // The unique suffix keeps thread names distinct when several players of the same
                // design run.
                playingThread.setName("Design " + name + " " + ((design.isMaster) ? "MASTER" : "CONTAINER") + " playback thread " + TVUtils.getUniqueString());
                playingThread.start();
            } else {
                if (TVLog.logLevel >= 2) {
                    TVLog.i(TAG, "Playing MASTER " + ELDesign.this.name);
                }
                playNextPage(startPage);
            }
        }
		
		class myPageTimerTask extends TimerTask {
			@Override
			public void run() {
				// Runs on the Timer's thread. The synchronized playNextPage serialises it with
				// other callers.
				if (TVLog.logLevel >= 2) TVLog.i(TAG, getDesignID()+" timer is calling playNextPage");
				playNextPage();
				
			}
			
		}
		
		/**
		 * Tells the playlist that the page has ended.
		 */
		class myExitTimerTask extends TimerTask {
			@Override
			public void run() {
				if (TVLog.logLevel >=2 ) TVLog.i(TAG, "Design "+getDesignID()+" calling playlist pageEnd");
				playList.pageEndCallback();
			}
			
		}
		
		
		public void stop() {
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "stopping "+ELDesign.this.name+" "+(design.isMaster?"MASTER":"CONTAINER"));
			
			// Clearing playing first makes startEventLoop and both timers refuse new work.
			playing = false;
			
			stopEventLoop();
			
			// Reset only after stopEventLoop, which still needs lastPlayedPage to find the objects
			// to free. With -1, the next sequential play starts at page 0.
			design.lastPlayedPage = -1;
			
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "stopped "+ELDesign.this.name+" "+(!design.isMaster?"CONTAINER":"MASTER"));
		}
		
		
		/**
		 * Stops playback, then releases all page and object views.
		 * 
		 */
		public void free() {
			
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "freeing "+ELDesign.this.name+" "+(design.isMaster?"MASTER":"CONTAINER"));
			
			// Stop first so no loop thread is still using the views released below.
			stop();
			
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "Releasing views design "+ELDesign.this.name+" "+(design.isMaster?"MASTER":"CONTAINER"));
			
			for (int i=0; i<design.pages.size(); i++) {
				//remove page views and its children
				design.pages.get(i).view = null;
				for (int j=0; j<design.pages.get(i).objets.size(); j++) {
					XMLDesignObject obj = design.pages.get(i).objets.get(j);
					freeObject(designView, obj, false);
					obj.view = null;
				}
			}
			
			designView = null;
			
			if (TVLog.logLevel>=2) TVLog.i(TAG, "freed "+ELDesign.this.name+" "+(!design.isMaster ? "CONTAINER": "MASTER"));
			
		}
		
		
		
		
		/*
		 * Runs eventLoop directly on the calling thread.
		 */
		private void buildPage(int numPage, Context pContext, TVDesignView dView) {
		    // Runs on the caller's thread, with true as the last argument.
		    eventLoop(containerView, design, numPage, pContext, dView, true);
		}
		
		private void startEventLoop(final int numPage, final Context pContext, final TVDesignView dView) {
		    
			if (!playing) {
				return;
			}
			
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "Starting event loop "+name+" "+(design.isMaster?"MASTER":"CONTAINER"));
			
			// onPageStart runs only for a valid index. A container also notifies the current page
			// of the enclosing design with its source id and page number.
			if (numPage >= 0  && numPage < design.pages.size()) {
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "Calling onPageStart for design page "+numPage);
				scriptEngine.executeImmediate(design.pages.get(numPage).BBParamD, "onPageStart("+numPage+")");
				if (!design.isMaster && design.containerSrc != null) {
					if (TVLog.logLevel >= 2) TVLog.i(TAG, "onContainerPageStart for "+containerView.getContentDescription());
					int containerNumPage = xmlDesign.getCurrentPage();
					if (containerNumPage >= 0) {
						XMLDesignPage containerPage = xmlDesign.pages.get(containerNumPage);
						if (containerPage != null) {
							scriptEngine.executeImmediate(containerPage.BBParamD, "onContainerPageStart("+design.containerSrc.id+","+numPage+")");
						}
					}
				}
			}
			
			// The master parses its dynamic containers before the loop thread starts.
			if (design.isMaster) {
				parseDynamicContainers(numPage);
			}
			
			Runnable r = new Runnable() {
			    public void run() {
			        eventLoop(containerView, design, numPage, pContext, dView, false);
			    }
			};
			
			// Clear the flag before starting the thread so the wait below cannot see a leftover
			// true from the previous page.
			design.firstPageReady = false;
			design.eventLoopThread = new Thread(r);
			
			design.eventLoopThread.setName("Design "+name+" "+(!design.isMaster ? "CONTAINER": "MASTER")+" eventLoop "+TVUtils.getUniqueString());
			design.eventLoopThread.start();

			// Block until the new loop thread reports its first page ready, checking every 10 ms.
			// If the thread dies before that, stop waiting so the caller cannot hang forever.
			while (!design.firstPageReady) {
				if (design.eventLoopThread.isAlive()) {
					try {
						Thread.sleep(10);
					} catch (Throwable t) {
						
					}
				} else {
					break;
				}
			}
			
			if (TVLog.logLevel >= 2) TVLog.i(TAG, name+" event loop started");
		}
		
		/**
		 * Shows page numPage of the design in dView, which replaces the container's content: each
		 * object gets its view, texts and images their content, and the effects kept for later by
		 * applyAnimation start. With buildOnly set it returns once the page is shown. Otherwise it
		 * keeps running on this thread, refreshing the dynamic objects, following the focus and
		 * going back to the first page after the inactivity delay (setInactivityTimer), until
		 * stopEventLoop clears eventLoopRunning or interrupts the thread.
		 */
		private void eventLoop(final TVContainerView container, final XMLDesign design, final int numPage, Context pContext, final TVDesignView dView, boolean buildOnly) {
			if (numPage < 0 || numPage >= design.pages.size()) {
				design.firstPageReady = true;
				return;
			}
			final XMLDesignPage page = design.pages.get(numPage);
			ScreenRatio ratio = new ScreenRatio(design, design.params.resx, design.params.resy);
			designView = dView;
			page.view = dView;
			
			// Values stored in the master database replace the design values of the objects
			for (int i = 0; i < page.objets.size(); i++) {
				getDatabaseObjectParams(page.objets.get(i));
			}
			// Objects outside the part of a virtual screen that this display shows get no view
			for (int i = 0; i < page.objets.size(); i++) {
				if (isOnScreen(page.objets.get(i))) {
					buildObject(design, dView, page, i, ratio);
				}
			}
			updateDynamicObjects(design, numPage, page, ratio);
			
			new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
				@Override
				public void onRunOnUIThread() {
					if (container != null) {
						container.removeAllViews();
						container.addView(dView);
					}
				}
			}).startOnUiAndWait();
			
			for (int i = 0; i < page.objets.size(); i++) {
				applyAnimation(design, dView, page.objets.get(i), false);
			}
			// The appearance effects that applyAnimation kept start now (their start offset is TD)
			new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
				@Override
				public void onRunOnUIThread() {
					for (int i = 0; i < page.objets.size(); i++) {
						XMLDesignObject obj = page.objets.get(i);
						if (obj.view != null && !obj.startAnimationPlayed && obj.startAnimation != null) {
							obj.view.setVisibility(View.VISIBLE);
							obj.view.startAnimation(obj.startAnimation);
							obj.startAnimationPlayed = true;
						}
					}
				}
			}).startOnUiAndWait();
			if (design.isMaster) {
				selectTopLeftSelectableObject(numPage, design);
			}
			
			// startEventLoop waits for this flag
			design.firstPageReady = true;
			if (buildOnly) {
				return;
			}
			
			eventLoopRunning = true;
			while (eventLoopRunning && playing) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
				
				updateDynamicObjects(design, numPage, page, ratio);
				
				if (design.isMaster) {
					XMLDesignObject focused = findNewFocusedObject();
					if (focused != null && focused != design.lastSelectableObject) {
						design.setLastSelectableObject(focused);
					}
				}
				
				// inactivityTimer is in ms. Once the user has touched or keyed and then left the
				// design alone that long, it goes back to its first page (playNextPage stops this
				// loop, so it runs on a thread of its own).
				if (container != null && design.inactivityTimer > 0 && container.getWasActive()
						&& System.currentTimeMillis() - container.getLastActivity() >= design.inactivityTimer) {
					container.resetLastActivity();
					if (TVLog.logLevel >= 2) TVLog.i(TAG, "Inactivity of "+getDesignID()+", back to page "+design.firstPageToDisplay);
					new Thread(new Runnable() {
						@Override
						public void run() {
							playNextPage(design.firstPageToDisplay);
						}
					}).start();
				}
			}
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "Event loop ended for "+getDesignID());
		}
		
		/**
		 * Makes the view of object pos of the page (sized, hidden when the object is, clickable
		 * when it has a script, a page to go to or a key) and adds it to dView below the views of
		 * the higher layers. Backgrounds and images show a file of the design, "playlist:name" a
		 * play list of the schedule, "epg:(...)" the programme guide; texts show their text and
		 * containers play their own design. Other objects get no view.
		 */
		private void buildObject(final XMLDesign design, final TVDesignView dView, final XMLDesignPage page, final int pos, final ScreenRatio ratio) {
			final XMLDesignObject obj = page.objets.get(pos);
			final XMLDesignObjectG objg = obj.objg;
			final int w = (int) (objg.tx * ratio.x), h = (int) (objg.ty * ratio.y);
			new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
				@Override
				public void onRunOnUIThread() {
					Context context = TVUtils.getMainContext();
					View view = null;
					Runnable start = null;
					switch (obj.typeObjet) {
						case OBJTYPE_BACKGROUND: {
							String file = ((XMLDesignBackground) objg).nomImage;
							Bitmap bm = (Bitmap) dView.mediaCache.getObject(file, Bitmap.class);
							if (bm == null && (bm = TVUtils.loadBitmap(localRoot + file)) != null) {
								dView.mediaCache.addObject(bm, file, true);
							}
							ImageView iv = new ImageView(context);
							iv.setScaleType(ImageView.ScaleType.FIT_XY);
							iv.setImageBitmap(bm);
							view = iv;
							break;
						}
						case OBJTYPE_IMAGE: {
							XMLDesignImage im = (XMLDesignImage) objg;
							final String source = (im.finalName != null) ? im.finalName : im.nomImage;
							if (source.toLowerCase(Locale.ENGLISH).startsWith("playlist:")) {
								TVPlayList list = TVPrefs.mainActivity.baseListManager.getSpecificList(source.substring(9));
								if (list != null) {
									final DesignPlayListView pv = new DesignPlayListView(context, source.substring(9), 0, 0, w, h, localRoot);
									pv.setPlayList(list);
									view = pv;
									start = new Runnable() {
										@Override
										public void run() {
											pv.play(true);
										}
									};
								} else {
									TVLog.w(TAG, "No play list for " + source);
								}
							} else if (source.toLowerCase(Locale.ENGLISH).startsWith("epg:")) {
								view = new TVEpgView(context, w, h, TVStringParser.getArguments(source.substring(4)), design, ratio, scriptEngine);
							} else {
								ImageView iv = new ImageView(context);
								iv.setScaleType(im.ratio == 1 ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
								// a new view: updateDynamicObjects loads its file
								im.actualName = "";
								view = iv;
							}
							break;
						}
						case OBJTYPE_VIDEO: {
							XMLDesignVideo video = (XMLDesignVideo) objg;
							String source = (video.finalName != null) ? video.finalName : video.nomVideo;
							final String uri = (source.contains("://") ? "" : localRoot) + source;
							final TVTexturePlayer player = new TVTexturePlayer(context, VideoUtils.getVideoAPI());
							TVLayout layout = new TVLayout(context);
							layout.addView(player, new FrameLayout.LayoutParams(w, h));
							view = layout;
							start = new Runnable() {
								@Override
								public void run() {
									if (player.playVideo(uri, 0)) {
										player.startVideo();
									}
								}
							};
							break;
						}
						case OBJTYPE_TEXT: {
							final XMLDesignText txt = (XMLDesignText) objg;
							if (txt.cont_Design != null) {
								final TVContainerView cv = new TVContainerView(context, ELDesign.this, "container " + txt.uniqueID);
								txt.cont_Design.player = new DesignPlayer(txt.cont_Design, cv);
								view = cv;
								start = new Runnable() {
									@Override
									public void run() {
										txt.cont_Design.player.play();
									}
								};
							} else {
								DesignTextView tv = new DesignTextView(context);
								tv.setTextColor(0xFF000000 | txt.textStrokeColor);
								if (txt.transparent == 0) {
									tv.setBackgroundColor(0xFF000000 | txt.textFillColor);
								}
								int gravity = ((txt.arabe & 4) == 4) ? Gravity.CENTER_VERTICAL : Gravity.TOP;
								switch (txt.textAlignment) {
									case 1: gravity |= Gravity.RIGHT; break;
									case 2: gravity |= Gravity.CENTER_HORIZONTAL; break;
									case 3: tv.setJustified(true); // and left aligned
									default: gravity |= Gravity.LEFT; break;
								}
								tv.setGravity(gravity);
								view = tv;
							}
							break;
						}
					}
					if (view == null) {
						return;
					}
					if (view.getLayoutParams() == null) {
						// the background fills the page when it gives no size
						view.setLayoutParams(new FrameLayout.LayoutParams(
								(obj.typeObjet == OBJTYPE_BACKGROUND && w <= 0) ? FrameLayout.LayoutParams.MATCH_PARENT : w,
								(obj.typeObjet == OBJTYPE_BACKGROUND && h <= 0) ? FrameLayout.LayoutParams.MATCH_PARENT : h));
					}
					// Opacity in percent above the low byte of paramsupp, 0 for opaque
					int opacity = objg.paramsupp / 256;
					view.setAlpha((opacity > 0 && opacity < 100) ? opacity / 100f : 1f);
					view.setVisibility(objg.visible ? View.VISIBLE : View.INVISIBLE);
					final View objectView = view;
					if (!objg.BBActiveKey.isEmpty() || objg.BBGotoPage > 0 || (objg.BBParamD != null && objg.BBParamD.contains("onClick"))) {
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								clickObject(obj, v);
							}
						});
					}
					if (objg.callback != null) {
						// The object's own reaction takes the place where it is touched in the page;
						// clickable, so the view is the touch's target and gets its ACTION_UP
						view.setClickable(true);
						view.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_UP) {
									objg.callback.onClick(v.getX() + event.getX(), v.getY() + event.getY());
								}
								return false;
							}
						});
					}
					if (!objg.BBActiveKey.isEmpty()) {
						// Selectable: the D-pad moves to the nearest selectable object that way,
						// the centre key clicks it
						view.setFocusable(true);
						view.setOnKeyListener(new View.OnKeyListener() {
							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								int direction;
								switch (keyCode) {
									case KeyEvent.KEYCODE_DPAD_RIGHT: direction = SEARCH_RIGHT; break;
									case KeyEvent.KEYCODE_DPAD_DOWN: direction = SEARCH_DOWN; break;
									case KeyEvent.KEYCODE_DPAD_LEFT: direction = SEARCH_LEFT; break;
									case KeyEvent.KEYCODE_DPAD_UP: direction = SEARCH_UP; break;
									case KeyEvent.KEYCODE_DPAD_CENTER:
									case KeyEvent.KEYCODE_ENTER:
										if (event.getAction() == KeyEvent.ACTION_UP) {
											v.performClick();
										}
										return true;
									default:
										return false;
								}
								if (event.getAction() == KeyEvent.ACTION_DOWN) {
									selectNearestSelectableObject(design.playedPage, objg, direction);
								}
								return true;
							}
						});
					}
					obj.view = view;
					dView.addView(view, findLayerPosition(dView, page.objets, pos));
					if (objg.getParameter("FOCUS").equals("true")) {
						view.requestFocus();
					}
					if (start != null) {
						new Thread(start, "Design " + name + " object " + objg.uniqueID).start();
					}
				}
			}).startOnUiAndWait();
		}
		
		/**
		 * A click on an object: its touch reaction, then its script's onClick, the page it goes to
		 * (BBGotoPage, from 1) and its key (manageKeyEvent).
		 */
		private void clickObject(XMLDesignObject obj, View v) {
			final XMLDesignObjectG objg = obj.objg;
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "Click on " + obj + " key " + objg.BBActiveKey + " page " + objg.BBGotoPage);
			objg.lastClick = System.currentTimeMillis();
			touchReaction(v);
			if (objg.BBParamD != null) {
				scriptEngine.execute(objg.BBParamD, "onClick");
			}
			if (objg.BBGotoPage > 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						playNextPage(objg.BBGotoPage - 1);
					}
				}).start();
			}
			if (!objg.BBActiveKey.isEmpty()) {
				manageKeyEvent(objg.BBActiveKey);
			}
		}
		
		private void stopEventLoop() {
			if (TVLog.logLevel >= 2) TVLog.i("ELDesign/stopEventLoop", "Stopping event loop "+ELDesign.this.name+" "+(design.isMaster?"MASTER":"CONTAINER"));
			if (design.pageTimer != null) {
				design.pageTimer.cancel();
			}
			
			if (design.exitTimer != null) {
				design.exitTimer.cancel();
			}
			
			if (design.eventLoopThread != null) {
				eventLoopRunning=false;
				long startTime = System.currentTimeMillis();
				// Interrupt the loop thread again every millisecond until it terminates. After
				// 10000 ms, give up with a warning and carry on with cleanup.
				while (design.eventLoopThread.getState() != Thread.State.TERMINATED) {
					design.eventLoopThread.interrupt();
					if (System.currentTimeMillis() - startTime > 10000) {
						TVLog.w("ELDesign/stopEventLoop", "Stuck for over 10s waiting for eventLoop to stop, breaking !");
						break;
					}
					try {
						Thread.sleep(1);
					} catch (Exception e) {

					}
				}
				if (TVLog.logLevel >= 2) TVLog.i("ELDesign/stopEventLoop",ELDesign.this.name+" "+(!design.isMaster?"CONTAINER":"MASTER")+" event loop stopped");
			}
			
			if (TVLog.logLevel >= 2) TVLog.i("ELDesign/stopEventLoop", "Event loop is stopped");
			
			// Runs only after the loop thread is gone. The master's onPageEnded script runs on the
			// UI thread and this thread waits for it. Then the last page's objects are freed. Any
			// exception is logged and not rethrown.
			if (design.lastPlayedPage >= 0 && design.lastPlayedPage < design.pages.size()) {
				try {
					final XMLDesignPage page = design.pages.get(design.lastPlayedPage);
					
					if (design.isMaster) {
						new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
							@Override
							public void onRunOnUIThread() {
								scriptEngine.execute(page.BBParamD, "onPageEnded");
							}
						}).startOnUiAndWait();
					}
					
					//remove page views and its children
					for (int j=0; j<page.objets.size(); j++) {
						XMLDesignObject obj = page.objets.get(j);
						freeObject(designView, obj, true);
					}
				} catch(Exception e) {
					TVLog.w("ELDesign/stopEventLoop", "Free objects: "+e.toString());
				}
				
			}
			if (TVLog.logLevel >= 2) TVLog.i("ELDesign/stopEventLoop", "All done");
		}
		
		/**
		 * Any existing page timer is always cancelled. A fresh Timer is created for each schedule
		 * because a cancelled java.util.Timer cannot be reused.
		 */
		public void setPageTimer(long duration) {
			if (design.pageTimer != null) {
				design.pageTimer.cancel();
			}
			if (playing && duration > 0) {
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "Timer for "+this.getDesignID()+": "+duration);
				design.pageTimer = new Timer(this.getDesignID()+ " Page Timer "+System.currentTimeMillis());
				try {
					design.pageTimer.schedule(new myPageTimerTask(), duration);
				} catch (Exception e) {
					//possible cancelling exception
				}
			}
		}
		
		/**
		 * Unlike the page timer, an existing exit timer is cancelled only while playing.
		 */
		public void setExitTimer(long duration) {
			if (playing) {
				if(design.exitTimer != null) {
					design.exitTimer.cancel();
				}
				if (duration > 0) {
					if (TVLog.logLevel >= 2) TVLog.i(TAG, "Exit Timer for "+name+": "+duration);
					design.exitTimer = new Timer(name + " Exit Timer "+System.currentTimeMillis());
					design.exitTimer.schedule(new myExitTimerTask(), duration);
				}
			}
		}
		
		private String getDesignID() {
			// The id is built once, from the first non-null design, and cached after that.
			if (designID == null && design != null) {
				if (design.containerSrc != null) {
					designID = "CONTAINER of "+name+" - "+design.containerSrc.cleanText;
				} else {
					designID = "MASTER: "+name;
				}
			}
			return designID;
		}
		
		private String getDesignName() {
			if (design != null) {
				String designName = TVUtils.getFileName(getFileName());
				if (design.containerSrc != null) {
					return "(C"+design.containerSrc.cont_numRecordSet+")"+designName+"/"+design.containerSrc.cleanText;
				} else {
					return "(M)"+designName;
				}
			}
			return "";
		}
		
		private void resetPage() {
			design.currentPage = 0;
			design.lastPlayedPage = -1;
		}
		
		public void disableInteractivity() {
			if (designView != null) {
				// Each call saves the current state before changing it. restoreInteractivity
				// therefore returns to the state before the most recent disable or enable. Two
				// disables in a row save false.
				oldInteractivity = designView.interactive;
				designView.setInteractive(false);
			}
		}
		
		public void enableInteractivity() {
			if (designView != null) {
				oldInteractivity = designView.interactive;
				designView.setInteractive(true);
			}
		}
		
		public void restoreInteractivity() {
			if (designView != null) {
				designView.setInteractive(oldInteractivity);
			}
		}
		
		public void setAllowMultiple(boolean allowMultiple) {
			if (designView != null) {
				designView.setAllowMultiple(allowMultiple);
			}
		}
		
		private void playNextPage() {
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "playNextPage for "+getDesignID());
			playNextPage(-1);
		}
		
		private void playNextPage(int numPage) {
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "playNextPage "+"("+numPage+") for "+getDesignID());
			playNextPage(numPage, false);
		}
		
		private void playNextPage(int numPage, boolean haveNewData) {
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "playNextPage "+"("+numPage+", "+haveNewData+") for "+getDesignID());
			playNextPage(numPage, haveNewData, false);
		}
		
		/**
		 * Plays the given page, or the next (or previous) playable page when numPage is negative.
		 * 
		 */
		private synchronized void playNextPage(int _numPage, boolean haveNewData, boolean previous) {
		
			if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "playNextPage "+"("+_numPage+", "+haveNewData+", "+previous+") for "+getDesignID());
			
			// The timer is cancelled before the playing check, so a stopped player never keeps a
			// pending page change.
			if (design.pageTimer != null) {
				design.pageTimer.cancel();
			}
			
			if (!playing) {
				if (TVLog.logLevel >=2) TVLog.i("ELDesign/playNextPage", "Not playing, stopping");
				return;
			}
			
			if (design != null) {
				disableInteractivity();
				if (haveNewData) {
					if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "Updating BDD for "+getDesignID());
					//mise a jour du compteur de delay
					ArrayList<XMLBDD> bdt = xmlDesign.xmlBDD;
					for(int i = 0;i<bdt.size();i++)
						xmlDesign.xmlBDD.get(i).xmlDesignBDD.delayCounter.resetCounter();
				}
				
				stopEventLoop();
				
				// With no pages: mark the container finished, clear its view on the UI thread,
				// drop the script progress dialog and restore input.
				if (design.pages.size() == 0) {
					if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "Design "+getDesignID()+" has no pages");
					if (design.containerSrc != null && !design.containerSrc.finished) {
						design.containerSrc.finished = true;
					}
					if (!design.isMaster) {
						if (containerView != null) {
							containerView.post(new Runnable() {
								@Override
								public void run() {
									containerView.removeAllViews();
								}
							});
						}
					}
					TVUtils.removeProgressDialog("SCRIPT");
					enableInteractivity();
					return;
				}
				
				if (design.pageManager == null) {
					if (_numPage < 0) {
						// Without a page manager, a negative request means "next". It is taken
						// from the last page's 1-based tempsDepasse, so a value of 3 selects index
						// 2. A value of 0 gives -1, which falls through to sequential order.
						if (design.lastPlayedPage >= 0 && design.lastPlayedPage < design.pages.size()) {
							//tempsDepasse holds a 1-based page number
							_numPage = design.pages.get(design.lastPlayedPage).tempsDepasse - 1;
						}
					}
				}
				
				// An index past the last page returns without playing anything. The previous loop
				// has already been stopped above.
				if (_numPage >= 0) {
					if (_numPage < design.pages.size()) { // if out of bound we just leave
					    
						if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "Playing specific page "+_numPage+ " of "+getDesignID());
						
						// Keep track of history:
                        design.parentPage = design.currentPage;
                        design.previousPage = design.currentPage;
						
						// update pages' indices
						design.currentPage = _numPage;
						design.playedPage = design.currentPage;
						
						final TVDesignView view = new TVDesignView(TVUtils.getMainContext(), false, false, (design.isMaster?"MASTER":"CONTAINER")+" design page "+_numPage+" (default)");
						startEventLoop(_numPage, TVUtils.getMainContext(), view);
						
						//timer to launch the next page
						setPageDuration(design, _numPage);
						// myTempsf is in seconds, so 5 becomes 5000 ms. A value of 0 schedules no
						// timer, so the page stays. For a container it also marks the source
						// finished.
						setPageTimer(design.pages.get(_numPage).myTempsf*1000);
						if (design.containerSrc != null && design.pages.get(_numPage).myTempsf == 0) {
							design.containerSrc.finished = true;
						}
						design.lastPlayedPage = design.currentPage;
					}
					return;
				} else {
		
					design.previousPage = -1;
					design.parentPage = -1;
					if (design.pageManager == null) {
						if (previous) {
							// Previous and next are counted from lastPlayedPage and wrap around.
							// After a stop, lastPlayedPage is -1, so next gives page 0 and
							// previous gives -2, which wraps to the last page.
							design.currentPage = design.lastPlayedPage - 1;
							//display last page if current < first
							if (design.currentPage < 0) {
								design.currentPage = design.pages.size() - 1;
							}
						} else {
							design.currentPage = design.lastPlayedPage + 1;
							//display first page if current > last
							if (design.currentPage >= design.pages.size()) {
								design.currentPage = 0;
							}
						}
					}
					
					boolean pageStartedOk = false;
					
					// Try pages in order until one starts. Each wrap past either end sets looped,
					// and that is handled at the top of the next pass.
					while (!pageStartedOk) {
					    
						if (design.looped) {
							design.looped = false;
							// A master that has looped hands control back to the playlist and
							// stops here. The callback runs on its own thread, so this method
							// returns without waiting for it.
							if (design.isMaster) {
								if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "Design "+getDesignID()+" has looped and is master");
								if (playList != null) {
									Runnable r = new Runnable() {
									    public void run() {
									        playList.pageEndCallback();
									    }
									};
									new Thread(r).start();
								} else {
									if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "but playList is null...");
								}
								return;
							} else {
								if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "Design "+getDesignID()+" has looped and is container");
								// A container that has looped marks its source finished. If the
								// hosting page has zero length, it stops here. Otherwise it
								// refreshes its record set and rebuilds its pages before
								// continuing.
								if (!design.containerSrc.finished) {
									design.containerSrc.finished = true;
									if (design.pageSrc != null) {
										if (design.pageSrc.myTempsf == 0) {
											if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "The page has a length of zero, not looping the container");
											return;
										} else {
											if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "The page has a length of "+design.pageSrc.myTempsf+", looping the container");
										}
									}
								}
								if (design.bdd != null && design.containerSrc != null) {
									design.bdd.update(design.containerSrc.cont_numRecordSet);
									rebuildContainerPages(design.containerSrc, design.bdd, design.containerSrc.cont_h - 1);
								}
							}
						}
					
						if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", getDesignID()+": checking page "+design.currentPage+" of "+design.pages.size());
						
						// A page is eligible when bit 0 of visible is clear. Non-master designs of
						// designType 1 are always eligible.
						if ((design.currentPage < design.pages.size() && (design.pages.get(design.currentPage).visible & 1) == 0) || ((xmlDesign.designType == 1) && !design.isMaster)) {
							final XMLDesignPage p = design.pages.get(design.currentPage);
							
							String jsRet = scriptEngine.executeImmediate(p.BBParamD, "shouldPlayPage()");
							// The page plays only if shouldPlayPage() does not return "false" and
							// checkCondJ accepts its date and hour window.
							if (!jsRet.equals("false") && checkCondJ(p.condJ, p.dateDebut, p.dateFin, p.heurejDebut, p.heurejFin)) {
								
								if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", getDesignID()+" displaying page: "+design.currentPage);
								
								design.playedPage = design.currentPage;
								
								if (design.pageManager != null) {
									//if playing a page manager, load all variables for this new page
									design.pageManager.setAllVars();
								}
								
								final TVDesignView view = new TVDesignView(TVUtils.getMainContext(), false, false, (design.isMaster?"MASTER":"CONTAINER")+" design page "+design.currentPage);
								if (design.containerSrc != null) {
									String param = design.containerSrc.getParameter("SCROLLABLE");
									// These parameters are matched to "true" ignoring case.
									if (param.toLowerCase().equals("true")) {
										view.setScrollable(true);
									}
									param = design.containerSrc.getParameter("AUTOSCROLL");
									if (param.toLowerCase().equals("true")) {
										view.setAutoScroll(true);
									}
									param = design.containerSrc.getParameter("SCALABLE");
									if (param.toLowerCase().equals("true")) {
										view.setScalable(true);
									}
								}
								startEventLoop(design.currentPage, TVUtils.getMainContext(), view);
								
								//timer to launch the next page
								
								if (design.pageManager != null && design.pageManager.getPageTimeOut() >= 0) {
									setExitTimer(design.pageManager.getPageTimeOut());
								} else {
									setPageDuration(design, design.currentPage);
									setPageTimer((long)(p.myTempsf) * 1000);
								}
								
								design.lastPlayedPage = design.currentPage;
								
								TVUtils.collectGarbage();
								
								pageStartedOk = true;
							} else {
								if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", getDesignID()+" skipping page "+design.currentPage+" because of conditions");
							}
						} else {
							if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", getDesignID()+" skipping invisible page "+design.currentPage);
						}
						
						if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "page started, incrementing and leaving");
								
						if (design.pageManager == null) {
							if (!previous) {
								design.currentPage++;
								if (design.currentPage >= design.pages.size()) {
									design.currentPage = 0;
									design.looped = true;
								}
							} else {
								design.currentPage--;
								if (design.currentPage < 0) {
									design.currentPage = design.pages.size() - 1;
									design.looped = true;
								}
							}
						} else {
							// With a page manager, both the next index and the looped flag come
							// from the manager.
							design.currentPage = design.pageManager.getNextPage();
							design.looped = design.pageManager.hasLooped();
						}
					}
					if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "playNextPage for "+name+" "+(design.isMaster?"MASTER":"CONTAINER")+" ending, next page: "+design.currentPage);			
				}
			} else {
				TVLog.e("ELDesign/playNextPage", "playNextPage: Design is null!");
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					
				}
				if (playList != null) {
					Runnable r = new Runnable() {
					    public void run() {
					        playList.pageEndCallback();
					    }
					};
					new Thread(r).start();
				} else {
					TVLog.e("ELDesign/playNextPage", "playNextElement: PlayList is also null...");
				}
			}
			if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "playNextPage for "+getDesignID()+" ended.");
		}

        // Send key codes to the interactive containers on current screen (except interactive container that sent the key code)

        void sendKeyToInteractiveContainer(XMLDesignText caller, int keyCode) {

            if (TVLog.logLevel>=2) TVLog.i("ELDesign/sendKeyToInteractiveContainer","Started");

            // Nothing is done until a page of this design has played. A negative or stale index
            // returns silently.
            if (design.lastPlayedPage<0 || design.lastPlayedPage>= design.pages.size()) return;

            XMLDesignPage page = design.pages.get(design.lastPlayedPage);

            for (int i = 0; i<page.objets.size(); i++) {
                XMLDesignObject dynobj = page.objets.get(i);
                // Type 6 objects are always cast to XMLDesignText. The caller is skipped so it
                // never receives its own key.
                if (dynobj.typeObjet == 6 && dynobj.objg != caller) {
                    final XMLDesignText objg = (XMLDesignText) (dynobj.objg);
                    // Bits 2 to 4 of the flags, mask 28, are read as one field valued 0 to 7. For
                    // example 17 & 28 = 16, and 16 / 4 = 4.
                    if (((objg.cont_ajusterLongueur & 28) / 4) == 4) {   // interactive container
                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/sendKeyToInteractiveContainer","Interactive container found");
                        // Only containers bound to a different recordset than the caller are
                        // stepped. Same-recordset containers are left alone here.
                        if (objg.cont_numRecordSet != caller.cont_numRecordSet) {
                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/sendKeyToInteractiveContainer","Container pages: " + objg.cont_Design.pages.size());
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_DPAD_LEFT: {
                                    // Each key press starts its own thread, so this returns
                                    // without waiting for the page change. LEFT passes -1 with
                                    // extra flags, while RIGHT uses the no-argument overload.
                                    Runnable target = new Runnable() {
                                        @Override
                                        public void run() {
                                            objg.cont_Design.player.playNextPage(-1, false, true);
                                        }
                                    };
                                    (new Thread(target)).start();
                                    break;
                                }
                                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                                    Runnable target = new Runnable() {
                                        @Override
                                        public void run() {
                                            objg.cont_Design.player.playNextPage();
                                        }
                                    };
                                    (new Thread(target)).start();
                                    break;
                                }
                            }
                        }
                    }
                }
            }

        }

        // Play specific page in the interactive containers found on current screen

        void playSpecificInteractivePage(XMLDesignText caller, String pageNumber) {

            if (TVLog.logLevel>=2) TVLog.i("ELDesign/playSpecificInteractivePage","playSpecificInteractivePage: "+pageNumber);

            final int page;
            // Text that is not a number, or any negative value, ends the call with no log. For
            // example "3" gives 3, while "-1" and "x" return.
            try {
                page = Integer.parseInt(pageNumber);
                if (page<0) return;
            } catch (Exception e) {
                return;
            }

            if (design.lastPlayedPage<0 || design.lastPlayedPage>= design.pages.size()) return;

            XMLDesignPage d_page = design.pages.get(design.lastPlayedPage);

            for (int i = 0; i<d_page.objets.size(); i++) {
                XMLDesignObject dynobj = d_page.objets.get(i);
                if (dynobj.typeObjet == 6 && dynobj.objg != caller) {
                    final XMLDesignText objg = (XMLDesignText) dynobj.objg;
                    if (((objg.cont_ajusterLongueur & 28) / 4) == 4) {   // interactive container

                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/playSpecificInteractivePage","Flag is ok");

                        // With a shared recordset the target jumps straight to the page. Otherwise
                        // the page number is used as the row passed to the caller's data lookup of
                        // its "RSS" field.
                        if (objg.cont_numRecordSet == caller.cont_numRecordSet) {

                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/playSpecificInteractivePage","Recordset is same");
                            Runnable target = new Runnable() {
                                @Override
                                public void run() {
                                    objg.cont_Design.player.playNextPage(page);
                                }
                            };
                            (new Thread(target)).start();

                        } else {
                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/playSpecificInteractivePage","Recordset is different ("+objg.cont_numRecordSet+", "+caller.cont_numRecordSet+"), looking for RSS field");
                            if (objg.cont_Design != null) {
                                XMLDesignBDD c_bdd = caller.cont_Design.bdd;
                                XMLDesignBDD d_bdd = objg.cont_Design.bdd;
                                if (c_bdd != null && d_bdd != null) {
                                    String RSSname = c_bdd.getValue(page,"RSS");
                                    if (RSSname != null) {
                                        String RSSurl = null;
                                        try {
                                            // If the field holds "news", this yields the server
                                            // base followed by
                                            // medias/misc/cache/RSS/news/recordset.xml. If the
                                            // base cannot be built, a warning is logged and
                                            // nothing reloads.
                                            RSSurl = TVUtils.getURLBase(TVPrefs.tvServer)+"medias/misc/cache/RSS/"+RSSname+"/recordset.xml";
                                        } catch (Exception e) {
                                            TVLog.w("ELDesign/playSpecificInteractivePage","Couldn't get URL base from "+TVPrefs.tvServer+": "+e.toString());
                                        }
                                        if (RSSurl != null) {
                                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/playSpecificInteractivePage","RSS: "+RSSurl);
                                            // The file name and counter are changed on this thread
                                            // before the worker starts, so update() runs against
                                            // the new file.
                                            d_bdd.DonneesMDBFilename=RSSurl;
                                            d_bdd.delayCounter.resetCounter();
                                            // The dialog is shown before the reload thread is
                                            // started.
                                            TVUtils.displayProgressDialog(null, "SCRIPT");
                                            Runnable target = new Runnable() {
                                                @Override
                                                public void run() {
                                                    // This order matters. The data is reloaded, the
                                                    // pages are rebuilt from it, and the player is reset
                                                    // before playback restarts.
                                                    d_bdd.update(objg.cont_numRecordSet);
                                                    // One below cont_h, so a cont_h of 5 passes row 4.
                                                    int row = objg.cont_h-1;
                                                    rebuildContainerPages(objg, d_bdd, row);
                                                    objg.cont_Design.player.resetPage();
                                                    objg.cont_Design.player.playNextPage(-1);
                                                }
                                            };
                                            (new Thread(target)).start();
                                        }
                                    } else if (TVLog.logLevel>=2) TVLog.i("ELDesign/playSpecificInteractivePage","RSS field not found");
                                }
                            }
                        }
                    }
                }
            }

        }

        /*
         * Playing code
         */

        // Stop and release specific object type

        private void freeObject(TVDesignView design, XMLDesignObject dynamicObjectParent) {
            // Defaults to isJustStop = true, which means stop only.
            freeObject(design,dynamicObjectParent,true);
        }

        /**
         * When isJustStop is false, image views are also emptied and hidden, cached bitmaps are
         * released, and containers are freed instead of stopped.
         */
        private void freeObject(TVDesignView design, XMLDesignObject dynamicObjectParent, boolean isJustStop) {
            final View oView = dynamicObjectParent.view;

            // Cancel timer
            if (dynamicObjectParent.objg.timer!=null) { dynamicObjectParent.objg.timer.cancel(); dynamicObjectParent.objg.timer = null; }

            // Object-specific actions
            switch (dynamicObjectParent.typeObjet) {
                case 1: {
                    if (TVLog.logLevel >= 2) TVLog.i(TAG, "ReleaseObject: Background");

                    if (!isJustStop) {
                        if (oView != null) {
                            // The view is emptied on the UI thread, and this thread waits for it
                            // to finish. Only after that is the cache entry released, so the view
                            // no longer shows the bitmap.
                            BlockingOnUIRunnable biu = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                                @Override
                                public void onRunOnUIThread() {
                                    final ImageView view = (ImageView) oView;
                                    view.setImageBitmap(null);
                                    view.setVisibility(View.GONE);
                                }
                            });
                            biu.startOnUiAndWait();
                        }
                        XMLDesignBackground objg = (XMLDesignBackground) (dynamicObjectParent.objg);
                        if (design != null) {
                            design.mediaCache.releaseObject(objg.nomImage,Bitmap.class);
                        }
                    }
                    break;
                }
                case 2: {
                    if (TVLog.logLevel >= 2) TVLog.i(TAG, "ReleaseObject: Image - justStop: " + isJustStop);
                    if (!isJustStop) {
                        // Playlist views are stopped whether or not isJustStop is set. Plain image
                        // views are only cleared on a full release.
                        if (oView instanceof ImageView) {
                            BlockingOnUIRunnable biu = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                                @Override
                                public void onRunOnUIThread() {
                                    final ImageView view = (ImageView) oView;
                                    view.setImageBitmap(null);
                                    view.setVisibility(View.GONE);
                                }
                            });
                            biu.startOnUiAndWait();
                            XMLDesignImage objg = (XMLDesignImage) (dynamicObjectParent.objg);
                            if (design != null) {
                                design.mediaCache.releaseObject(objg.nomImage, Bitmap.class);
                            }
                            if (objg.bmp != null) {
                                objg.bmp = null;
                            }
                        } else if (oView instanceof DesignPlayListView) {
                            DesignPlayListView dplView = (DesignPlayListView) oView;
                            dplView.stop();
                        }
                    } else if (oView instanceof DesignPlayListView) {
                        DesignPlayListView dplView = (DesignPlayListView) oView;
                        dplView.stop();
                    }
                    break;
                }
                case 3: {
                    if (TVLog.logLevel >= 2) TVLog.i(TAG, "ReleaseObject: Anim");
                    if (oView != null) {
                        XMLDesignAnim oAnim = (XMLDesignAnim) dynamicObjectParent.objg;
                        // Only anims with transparent == 1 are treated as TVAnimView. stop() gets
                        // true on a full release.
                        if (oAnim.transparent == 1) {
                            TVAnimView animView = (TVAnimView) oView;
                            animView.stop(!isJustStop);
                        }
                    }
                    break;
                }
                case 4: {
                    if (TVLog.logLevel >= 2) TVLog.i(TAG, "ReleaseObject: Video "+ dynamicObjectParent.objg.finalName);
                    if (oView != null) {
                        // Video is stopped in both modes. A TVLayout wrapper is unwrapped to its
                        // first child for the surface and texture players, while the YouTube and
                        // camera checks test the outer view.
                        BlockingOnUIRunnable biu = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                            @Override
                            public void onRunOnUIThread() {
                                View ov = oView;
                                if (oView instanceof TVLayout) {
                                    ov = ((TVLayout) oView).getChildAt(0);
                                }
                                if (ov instanceof TVSurfacePlayer) {
                                    TVSurfacePlayer player = (TVSurfacePlayer)ov;
                                    player.stopVideo();
                                } else if (ov instanceof TVTexturePlayer) {
                                    TVTexturePlayer player = (TVTexturePlayer)ov;
                                    player.stopVideo();
                                } else if (oView instanceof TVYoutubePlayer) {
                                    TVYoutubePlayer player = (TVYoutubePlayer)oView;
                                    player.stop();
                                } else if (oView instanceof TVVLCYouTubePlayer) {
                                    TVVLCYouTubePlayer player = (TVVLCYouTubePlayer)oView;
                                    player.stop();
                                } else if (oView instanceof TVIFrameYouTubePlayer) {
                                    TVIFrameYouTubePlayer player = (TVIFrameYouTubePlayer)oView;
                                    player.stop();
                                } else if (oView instanceof TVExoYouTubePlayer) {
                                    TVExoYouTubePlayer player = (TVExoYouTubePlayer)oView;
                                    player.stop();
                                } else if (oView instanceof CamTextureView) {
                                    CamTextureView camTextureView = (CamTextureView)oView;
                                    camTextureView.stop();
                                }
                            }
                        });
                        biu.startOnUiAndWait();
                        if (TVLog.logLevel >= 2) TVLog.i(TAG, "ReleaseOject: Video stopped");
                    } else {
                        TVLog.w(TAG, "WARNING: Video object has no view!");
                    }
                    break;
                }
                case 5: {
                    if (TVLog.logLevel >= 2) TVLog.i(TAG, "ReleaseObject: Audio");
                    XMLDesignSon objg = (XMLDesignSon) dynamicObjectParent.objg;
                    // Audio is released even on a plain stop. Nulling the player makes a repeated
                    // call do nothing.
                    if (objg.player != null) {
                        objg.player.release();
                        objg.player = null;
                    }
                    break;
                }
                case 6: {
                    XMLDesignText objg = (XMLDesignText) dynamicObjectParent.objg;
                    // A container without a nested design or player is skipped.
                    if (objg.cont_Design != null && objg.cont_Design.player != null) {
                        if (TVLog.logLevel >= 2) TVLog.i(TAG, "ReleaseObject: Container");
                        if (isJustStop) {
                            objg.cont_Design.player.stop();
                        } else {
                            objg.cont_Design.player.free();
                        }
                    }
                    break;
                }
                default:
                    if (TVLog.logLevel >= 2) TVLog.i(TAG, "ReleaseObject: No action");
                    break;
            }
        }

        // Initial horizontal/vertical position in screen

        private void initPosition(XMLDesignObject dynamicObjectParent, ScreenRatio ratio) {
            final View view = dynamicObjectParent.view;
            if (view != null) {
                // Position is set on the UI thread, and this thread waits until it is applied.
                BlockingOnUIRunnable biu = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                    @Override
                    public void onRunOnUIThread() {
                        // Stored offsets are scaled by the screen ratio. For example, dx 100 with
                        // ratio.x 1.5 places the view at x = 150.
                        view.setX(dynamicObjectParent.objg.dx * ratio.x);
                        view.setY(dynamicObjectParent.objg.dy * ratio.y);
                    }
                });
                biu.startOnUiAndWait();
            }
        }

        // Shortcut with the last flag set to false
        private void applyAnimation(XMLDesign design, TVDesignView playerView, XMLDesignObject dynamicObjParent, boolean beforePlaying) {
            applyAnimation(design,playerView,dynamicObjParent,beforePlaying,false);
        }

		/**
		 * Apply the effect on the object
		 * @param xmlDesign design holding the object
		 * @param view design view
		 * @param obj DesignObject to update
		 * @param reverse if we need to do the reverse action
		 * @param UIThread if true, the view is not hidden when removed without effect
		 */
		private void applyAnimation(XMLDesign xmlDesign,
				TVDesignView view,
				final XMLDesignObject obj,
				boolean reverse,
				boolean UIThread) {
			String fName = TAG+"/applyAnimation";
			// Without disappear effect nor fade out, the object is hidden and freed at once
			if (reverse==true &&
					(obj.objg.paramsupp & 0xc0)==0 &&
					(obj.objg.effetDispName.equalsIgnoreCase("aucun") ||
							obj.objg.effetDispName.equalsIgnoreCase("cut"))) {
				final View viewToHide = obj.view;
				if (TVLog.logLevel>=2) TVLog.i(fName, "Removing object "+obj.toString()+" view "+((obj.view!=null)?obj.view.toString():"null"));
				// When UIThread is true the view is left as it is and only freed.
				if (viewToHide!=null && UIThread==false) {
					new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
						@Override
						public void onRunOnUIThread() {
							viewToHide.setVisibility(View.GONE);
							viewToHide.setAlpha(0);
						}
					}).startOnUiAndWait();
				}
				freeObject(view, obj);
				obj.objg.finished=true;
				return;
			}
			
			XMLDesignObjectG objg=obj.objg;
			
			ScreenRatio ratio = new ScreenRatio(xmlDesign, xmlDesign.params.resx, xmlDesign.params.resy);

			final float x0 = obj.objg.dx*ratio.x;
			final float y0 = obj.objg.dy*ratio.y;
			final float x1 = obj.objg.tx*ratio.x;
			final float y1 = obj.objg.ty*ratio.y;
			// Initialize the position in any case
			initPosition(obj, ratio);
			if(objg.visible) {
				// Apply animation
				final View objView = obj.view;
				if (objView!=null) {
					String effectName;
					String effectParam;
					if (reverse==false) {
						effectName = objg.effetAppName;
						effectParam = objg.effetAppParam;
					} else {
						effectName = objg.effetDispName;
						effectParam = objg.effetDispParam;
					}
					if (TVLog.logLevel>=2) TVLog.i(fName, "Effect: "+effectName+" / "+effectParam);
					int effetSpeed;
					if (reverse==false) {
						effetSpeed = objg.effetAppSpeed;
					} else {
						effetSpeed = objg.effetDispSpeed;
					}
					long duration;
					switch(effetSpeed) {
					case 0: duration = 4000; break;
					case 3: duration = 1000; break;
					case 2: duration = 2000; break;
					default: duration = 3000; break;
					}
					// Speed code to base time: 0 → 4000 ms, 2 → 2000, 3 → 1000, any other → 3000.
					// With animSpeed 2, code 0 gives 2000 ms.
					duration = duration/TVPrefs.animSpeed;
					AnimationSet animSet = null;
					BaseInterpolator interpolator = null;
					if (effectName.equals("bouger") || effectName.equals("ralentir")) {
						Animation anim=null;
						float startX=0, endX=0, startY=0, endY=0;
						
						int iTransAnim = 0;
						if (effectParam.equals("gauche")){
							// Left entry starts one object width off the left edge, and right
							// entry starts at the design's right edge. Top and bottom work the
							// same way with height and resy.
							startX = -objg.tx*ratio.x;
							startY = objg.dy*ratio.y;
							endX = objg.dx*ratio.x;
							endY = startY;
							iTransAnim=1;
						} else
							if (effectParam.equals("droite")){
								startX = ELDesign.this.xmlDesign.params.resx;
								startY = objg.dy*ratio.y;
								endX = objg.dx*ratio.x;
								endY = startY;
								iTransAnim=1;
							} else
								if (effectParam.equals("haut")){
									startX = objg.dx*ratio.x;
									startY = -objg.ty*ratio.y;
									endX = startX;
									endY = objg.dy*ratio.y;
									iTransAnim=1;
								} else
									if (effectParam.equals("bas")){
										startX = objg.dx*ratio.x;
										startY = ELDesign.this.xmlDesign.params.resy;
										endX = startX;
										endY = objg.dy*ratio.y;
										iTransAnim=1;
									} else
										if (effectParam.equals("haut gauche")){
											startX = -objg.tx*ratio.x;
											startY = -objg.ty*ratio.y;
											endX = objg.dx*ratio.x;
											endY = objg.dy*ratio.y;
											iTransAnim=1;
										} else
											if (effectParam.equals("haut droite")){
												startX = ELDesign.this.xmlDesign.params.resx;
												startY = -objg.ty*ratio.y;
												endX = objg.dx*ratio.x;
												endY = objg.dy*ratio.y;
												iTransAnim = 1;
											} else
												if (effectParam.equals("bas droite")){
													startX = ELDesign.this.xmlDesign.params.resx;
													startY = ELDesign.this.xmlDesign.params.resy;
													endX = objg.dx*ratio.x;
													endY = objg.dy*ratio.y;
													iTransAnim = 1;
												} else
													if (effectParam.equals("bas gauche")){
														startX = -objg.tx*ratio.x;
														startY = ELDesign.this.xmlDesign.params.resy;
														endX = objg.dx*ratio.x;
														endY = objg.dy*ratio.y;
														iTransAnim = 1;
													}

						if (iTransAnim>0){
							
							// A reverse swaps start and end, so the object leaves toward the side
							// it came in from.
							if(reverse==false) {
								anim = new MyTranslateAnimation(objView, startX, endX, startY, endY);
							} else {
								anim = new MyTranslateAnimation(objView, endX, startX, endY, startY);
							}
							anim.setDuration(duration);
			    			animSet = new AnimationSet(true);
			    			animSet.addAnimation(anim);
			    			// "ralentir" slows into place on appearance and speeds up on the way
			    			// out.
			    			if (effectName.equals("ralentir")) {
			    				if (reverse==false) {
			    					interpolator = new DecelerateInterpolator(1.5f);
			    				} else {
			    					interpolator = new AccelerateInterpolator(1.5f);
			    				}
			    			} else {
			    				interpolator = null;
			    			}
						}
					} else
						if (effectName.equals("zoom")){ // ZOOM
							float scale_centre_x, scale_centre_y;
							scale_centre_x = x0;
							scale_centre_y = y0;
							float startScaleX=0, startScaleY=0, endScaleX=0, endScaleY=0;

							int iZoomAnim = 0;
							if (effectParam.equals("centre")){
								// Pivot at the object's centre, so it grows out from the middle.
								scale_centre_x = x0+objg.tx*ratio.x/2;
								scale_centre_y = y0+objg.ty*ratio.y/2;
								iZoomAnim=1;
								startScaleX = 0;
								startScaleY = 0;
								endScaleX = 1;
								endScaleY = 1;
							} else
								if (effectParam.equals("centre1")){
									scale_centre_x = x0+objg.tx*ratio.x/2;
									scale_centre_y = y0+objg.ty*ratio.y/2;
									iZoomAnim=2;
									startScaleX = 0;
									startScaleY = 0;
									endScaleX = 1;
									endScaleY = 1;
									if (reverse==false) {
										// Tension 5 gives a strong bounce past full size on
										// appearance and a pull-back before shrinking on
										// disappearance.
										interpolator = new OvershootInterpolator(5);
									} else {
										interpolator = new AnticipateInterpolator(5);
									}
								} else
									if (effectParam.equals("vers la d")){
										// Pivot on the left edge with only X scaled from 0, so the
										// object unfolds rightward. The other three cases use the
										// matching opposite edge.
										scale_centre_x = x0+0;
										scale_centre_y = y0+objg.ty*ratio.y/2;
										iZoomAnim = 3;
										startScaleX = 0;
										startScaleY = 1;
										endScaleX = 1;
										endScaleY = 1;
									} else
										if (effectParam.equals("vers la g")){
											scale_centre_x = x0+objg.tx*ratio.x;
											scale_centre_y = y0+objg.ty*ratio.y/2;
											iZoomAnim = 3;
											startScaleX = 0;
											startScaleY = 1;
											endScaleX = 1;
											endScaleY = 1;
										} else
											if (effectParam.equals("vers le h")){
												scale_centre_x = x0+objg.tx*ratio.x/2;
												scale_centre_y = y0+0;
												iZoomAnim = 3;
												startScaleX = 1;
												startScaleY = 0;
												endScaleX = 1;
												endScaleY = 1;
											} else
												if (effectParam.equals("vers le b")){
													scale_centre_x = x0+objg.tx*ratio.x/2;
													scale_centre_y = y0+objg.ty*ratio.y;
													iZoomAnim = 3;
													startScaleX = 1;
													startScaleY = 0;
													endScaleX = 1;
													endScaleY = 1;
												}

							if (iZoomAnim>0){
								ScaleAnimation Sanim = null;
								
								if (reverse==false) {
									Sanim = new ScaleAnimation(
											startScaleX, endScaleX, // X
											startScaleY, endScaleY, // Y
											Animation.ABSOLUTE, scale_centre_x, // centre de reduction X
											Animation.ABSOLUTE, scale_centre_y  // centre de reduction Y
											);
									Sanim.setDuration(duration);
					    			animSet = new AnimationSet(true);
					    			animSet.addAnimation(Sanim);
								} else {
									Sanim = new ScaleAnimation(
											endScaleX, startScaleX, // X
											endScaleY, startScaleY, // Y
											Animation.ABSOLUTE, scale_centre_x, // centre de reduction X
											Animation.ABSOLUTE, scale_centre_y  // centre de reduction Y
											);
									Sanim.setDuration(duration);
				                    animSet = new AnimationSet(true);
				                    animSet.addAnimation(Sanim);
								}
							}
						} else
							if (effectName.equals("permanent")){ // PERMANENT
								// "flottant zoom" also starts with "flottant", so it gets the
								// floating path plus the zoom added below. "flottant inverse"
								// negates the amplitude.
								if (effectParam.startsWith("flottant")) {
									int ampli = obj.objg.paramsupp1==0?100:obj.objg.paramsupp1;
									ampli = effectParam.equals("flottant inverse")?-ampli:ampli;
									MyFloatingAnimation fanim = new MyFloatingAnimation(objView, x0, y0, ampli);
									// One floating loop takes ten times the base duration, e.g.
									// 30000 ms for the default speed at animSpeed 1.
									fanim.setDuration(duration*10);
									fanim.setRepeatMode(Animation.RESTART);
						            fanim.setRepeatCount(Animation.INFINITE);
					    			animSet = new AnimationSet(true);
					    			animSet.addAnimation(fanim);
						      		if (effectParam.equals("flottant zoom")) {
						      			// Zoom on the center
						      			ScaleAnimation fzanim = new ScaleAnimation (1.0f, 2.0f, 1.0f, 2.0f, Animation.ABSOLUTE, x0+x1/2, Animation.ABSOLUTE, y0+y1/2);
										fzanim.setDuration(duration*10);
						      			fzanim.setRepeatMode(Animation.REVERSE);
						      			fzanim.setRepeatCount(Animation.INFINITE);
						      			fzanim.setInterpolator(new AccelerateDecelerateInterpolator());
						      			animSet.addAnimation(fzanim);
						      		}
								} else
									if (effectParam.equals("caoutchouc")) {
										// paramsupp1 is a percent, defaulting to 10. With 20, X
										// goes 0.8→1.2 while Y goes 1.2→0.8, and back.
										float scale = obj.objg.paramsupp1==0?0.1f:obj.objg.paramsupp1/100f;
										ScaleAnimation zanim = new ScaleAnimation (1.0f-scale, 1.0f+scale, 1.0f+scale, 1.0f-scale, Animation.ABSOLUTE, x0+x1/2, Animation.ABSOLUTE, y0+y1/2);
										zanim.setDuration(duration/10);
										zanim.setRepeatMode(Animation.REVERSE);
										zanim.setRepeatCount(Animation.INFINITE);
						      			interpolator = new AccelerateDecelerateInterpolator();
						    			animSet = new AnimationSet(true);
						    			animSet.addAnimation(zanim);
									} else
										if (effectParam.equals("zoom")) {
											ScaleAnimation zanim = new ScaleAnimation (1.0f, 2.0f, 1.0f, 2.0f, Animation.ABSOLUTE, x0+x1/2, Animation.ABSOLUTE, y0+y1/2);
											zanim.setDuration(duration*10);
											zanim.setRepeatMode(Animation.REVERSE);
											zanim.setRepeatCount(Animation.INFINITE);
							      			interpolator = new AccelerateDecelerateInterpolator();
							    			animSet = new AnimationSet(true);
							    			animSet.addAnimation(zanim);
										} else
											if (effectParam.equals("clignottant") || effectParam.equals("clignotant")) {
												MyBlinkingAnimation anim = new MyBlinkingAnimation(objView, 0.75f);
												anim.setDuration(duration);
												anim.setRepeatMode(Animation.RESTART);
												anim.setRepeatCount(Animation.INFINITE);
								    			animSet = new AnimationSet(true);
								    			animSet.addAnimation(anim);
											} else
												if (effectParam.equals("tremblottant")) {
													// paramsupp1 is in tenths of a pixel of offset,
													// defaulting to 5. For example, 30 gives 3.
													float ampli = obj.objg.paramsupp1==0?5:obj.objg.paramsupp1/10.0f;
													MyShakingAnimation anim = new MyShakingAnimation(objView, x0, y0, ampli);
													anim.setDuration(duration);
													anim.setRepeatMode(Animation.RESTART);
										            anim.setRepeatCount(Animation.INFINITE);
								    				animSet = new AnimationSet(true);
								    				animSet.addAnimation(anim);
												} else
													if (effectParam.startsWith("rotation")) {
														float startA, endA;
														// A name ending in "inverse" turns from 360 to 0.
														if (effectParam.endsWith("inverse")) {
															startA=360;
															endA=0;
														} else {
															startA=0;
															endA=360;
														}
														RotateAnimation anim = new RotateAnimation(startA, endA, x0+x1/2, y0+y1/2);
														anim.setDuration(duration);
														anim.setRepeatMode(Animation.RESTART);
											            anim.setRepeatCount(Animation.INFINITE);
											            animSet = new AnimationSet(true);
											            animSet.addAnimation(anim);
													} else
														if (effectParam.equals("pendule")) {
															// The full swing is in degrees, defaulting to 45, so
															// the view tilts from −22.5 to +22.5. The pivot is
															// the view's own middle.
															float ampli = obj.objg.paramsupp1==0?45:obj.objg.paramsupp1;
															MyPendulumAnimation anim = new MyPendulumAnimation(objView, x1/2, y1/2, ampli, MyPendulumAnimation.AXIS_Z);
															anim.setDuration(duration/5);
															anim.setRepeatMode(Animation.REVERSE);
												            anim.setRepeatCount(Animation.INFINITE);
															interpolator = new AccelerateDecelerateInterpolator();
										     				animSet = new AnimationSet(true);
								    						animSet.addAnimation(anim);
														} else
															if (effectParam.equals("vers la g")) {
																// With no distance given, it travels to minus its
																// width, just off the left edge. Otherwise it moves
																// paramsupp1 design units to the left, then
																// restarts.
																float endX = obj.objg.paramsupp1==0?-x1:x0-obj.objg.paramsupp1*ratio.x;
																MyTranslateAnimation anim = new MyTranslateAnimation(objView, x0, endX, y0, y0);
																anim.setDuration(duration*10);
																anim.setRepeatMode(Animation.RESTART);
													            anim.setRepeatCount(Animation.INFINITE);
											   			    	animSet = new AnimationSet(true);
											        			animSet.addAnimation(anim);
															} else
																if (effectParam.equals("vers la d")) {
																	float endX = obj.objg.paramsupp1==0?ELDesign.this.xmlDesign.params.resx:x0+obj.objg.paramsupp1*ratio.x;
																	MyTranslateAnimation anim = new MyTranslateAnimation(objView, x0, endX, y0, y0);
																	anim.setDuration(duration*10);
																	anim.setRepeatMode(Animation.RESTART);
														            anim.setRepeatCount(Animation.INFINITE);
												   			    	animSet = new AnimationSet(true);
												        			animSet.addAnimation(anim);
																} else
																	if (effectParam.equals("vers le h")) {
																		float endY = obj.objg.paramsupp1==0?-objg.ty:objg.dy-obj.objg.paramsupp1*ratio.y;
																		MyTranslateAnimation anim = new MyTranslateAnimation(objView, x0, x0, y0, endY);
																		anim.setDuration(duration*10);
																		anim.setRepeatMode(Animation.RESTART);
															            anim.setRepeatCount(Animation.INFINITE);
													   			    	animSet = new AnimationSet(true);
													        			animSet.addAnimation(anim);
																	} else
																		if (effectParam.equals("vers le b")) {
																			float endY = obj.objg.paramsupp1==0?ELDesign.this.xmlDesign.params.resy:y0+obj.objg.paramsupp1*ratio.y;
																			MyTranslateAnimation anim = new MyTranslateAnimation(objView, x0, x0, y0, endY);
																			anim.setDuration(duration*10);
																			anim.setRepeatMode(Animation.RESTART);
																            anim.setRepeatCount(Animation.INFINITE);
														   			    	animSet = new AnimationSet(true);
														        			animSet.addAnimation(anim);
																		} else
																			if (effectParam.equals("pulse")) {
																				// paramsupp1 is the peak scale in tenths, defaulting
																				// to 1.5. For example, 20 gives 2.0.
																				float scale = obj.objg.paramsupp1==0?1.5f:obj.objg.paramsupp1/10.0f;
																				MyPulseAnimation anim = new MyPulseAnimation(objView, x1/2, y1/2, scale);
																				anim.setDuration(duration/5);
																				anim.setRepeatMode(Animation.REVERSE);
																	            anim.setRepeatCount(Animation.INFINITE);
														   			    		animSet = new AnimationSet(true);
														        				animSet.addAnimation(anim);
																			}
								} else
									if (effectName.equals("keyframer")) {
										// Keyframes need at least two nodes, because each animated
										// segment runs from one node to the next.
										if (objg.keyFNode.size()>1) {
											if (TVLog.logLevel>=2) TVLog.i(fName, "Keyframe with "+objg.keyFNode.size()+" nodes");
							    			animSet = new AnimationSet(true);
							    			int repeatMode=Animation.RESTART;
							    			int repeatCount=0;

							    			// Mode 1 plays back and forth forever, mode 2 loops
							    			// forever. Any other mode plays once, since
							    			// repeatCount stays 0.
							    			switch (objg.keyFMode) {
							    			case 1:
							    				if (TVLog.logLevel>=2) TVLog.i(fName, "Keyframe repeat mode pingpong");
								    			repeatMode=Animation.REVERSE;
							    				repeatCount=Animation.INFINITE;
							    				break;
							    			case 2:
							    				if (TVLog.logLevel>=2) TVLog.i(fName, "Keyframe repeat mode loop");
								    			repeatMode=Animation.RESTART;
							    				repeatCount=Animation.INFINITE;
							    				break;
							    			}
							    			
							    			for (int node=0; node<objg.keyFNode.size()-1; node++) {
							    				XMLDesignKeyFramerNode sNode = objg.keyFNode.get(node);
							    				XMLDesignKeyFramerNode dNode = objg.keyFNode.get(node+1);
							    				// Each segment starts at its first node's time and
							    				// lasts until the next node. Nodes at 0, 500 and
							    				// 1500 give segments 0–500 and 500–1500.
							    				long durationNode = dNode.ti-sNode.ti;
							    				if (TVLog.logLevel>=2) TVLog.i(fName, "From: "+sNode.toString()+" ("+sNode.ti+" - "+durationNode+")");
							    				if (TVLog.logLevel>=2) TVLog.i(fName, "  To: "+dNode.toString());
							    				
							    				// ALL Animations transformation (same Ti and Duration)
							    				MyTranslateAnimation anim = new MyTranslateAnimation(objView, sNode.dx, dNode.dx, sNode.dy, dNode.dy);
							    				anim.setStartOffset(sNode.ti);
												anim.setDuration(durationNode);
												anim.setInterpolator(new LinearInterpolator());
							    				animSet.addAnimation(anim);
							    				MySizeAnimation anim2 = new MySizeAnimation(objView, sNode.tx, dNode.tx, sNode.ty, dNode.ty);
							    				anim2.setStartOffset(sNode.ti);
							    				anim2.setDuration(durationNode);
												anim2.setInterpolator(new LinearInterpolator());
							    				animSet.addAnimation(anim2);
							    				MyRotationAnimation anim3 = new MyRotationAnimation(objView, sNode.rx, dNode.rx, sNode.ry, dNode.ry, sNode.rz, dNode.rz, x0+x1/2, y0+y1/2);
							    				anim3.setStartOffset(sNode.ti);
							    				anim3.setDuration(durationNode);
												anim3.setInterpolator(new LinearInterpolator());
							    				animSet.addAnimation(anim3);
							    				MyOpacityAnimation anim4 = new MyOpacityAnimation(objView, sNode.op/100f, dNode.op/100f);
							    				anim4.setStartOffset(sNode.ti);
							    				anim4.setDuration(durationNode);
												anim4.setInterpolator(new LinearInterpolator());
							    				animSet.addAnimation(anim4);
							    			}
											animSet.setRepeatMode(repeatMode);
											animSet.setRepeatCount(repeatCount);
										} else {
											if (TVLog.logLevel>=2) TVLog.i(fName, "No keyframe nodes");
										}
									}
					// Fade in on appearance (0x30) or fade out on disappearance (0xc0)
					if ((reverse==false && (objg.paramsupp & 0x30)!=0) ||
							(reverse==true && (objg.paramsupp & 0xc0)!=0)) {
						Animation fanim;
						if (animSet==null) animSet = new AnimationSet(true);
						if (reverse==false) fanim = new AlphaAnimation(0.0f, 1.0f);
						else fanim = new AlphaAnimation(1.0f, 0.0f);
			            // 0x50 holds one bit from the fade-in group (0x30) and one from the
			            // fade-out group (0xc0). If the bit for the current direction is set, the
			            // fade lasts 2500 ms, otherwise 1000 ms, both divided by animSpeed.
			            if ((objg.paramsupp & 0x50)!=0) fanim.setDuration(2500/TVPrefs.animSpeed);
			            else fanim.setDuration(1000/TVPrefs.animSpeed);
		    			animSet.addAnimation(fanim);
					}
					// With no effect and no fade, a 1 ms alpha step is used as a cut. An
					// AnimationSet then always exists, so the fill and end listener below still
					// apply.
					if (animSet==null) {
		    			if (TVLog.logLevel>=2) TVLog.i(fName, "No animation, adding cut");
		    			animSet = new AnimationSet(true);
		    			Animation anim;
		    			if (reverse==false) anim = new AlphaAnimation(0.0f, 1.0f);
		    			else anim = new AlphaAnimation(1.0f, 0.0f);
		                anim.setDuration(1);
		    			animSet.addAnimation(anim);
					}
					if (animSet!=null) {
						// Effects that set no interpolator run linearly.
						if (interpolator!=null) {
							animSet.setInterpolator(interpolator);
						} else {
			    			animSet.setInterpolator(new LinearInterpolator());
						}
		    			// Fill before keeps the first frame during the start offset. Fill after
		    			// keeps the last frame, e.g. alpha 0 after a fade-out.
		    			animSet.setFillEnabled(true);
		    			animSet.setFillBefore(true);
		    			animSet.setFillAfter(true);
		                animSet.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								final View endView = obj.view;
								if (endView!=null) {
									if (reverse==false) {
										if (TVLog.logLevel>=2) TVLog.i(fName, "AnimationEnd for object "+obj.toString());
									} else {
										if (TVLog.logLevel>=2) TVLog.i(fName, "AnimationEnd for object "+obj.toString()+" view "+((obj.view!=null)?obj.view.toString():"null"));
										new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
											@Override
											public void onRunOnUIThread() {
												endView.clearAnimation();
												endView.setVisibility(View.INVISIBLE);
											}
										}).startOnUiAndWait();
										obj.objg.finished=true;
									}
								}
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationStart(Animation animation) {
							}
		                });
						if (animSet!=null) {
							if (reverse==false) {
								// TD times 100 gives the offset in milliseconds, so TD = 15 delays
								// the start by 1500 ms.
								animSet.setStartOffset(obj.objg.TD*100L); // Indicated in milliseconds
								// An appearance is not started here. The view is made invisible
								// first so it does not show before its start animation runs. The
								// set is stored with startAnimationPlayed false for later
								// playback.
								new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
									@Override
									public void onRunOnUIThread() {
										objView.setVisibility(View.INVISIBLE);
									}
								}).startOnUiAndWait();
								obj.startAnimationPlayed=false;
								obj.startAnimation=animSet;
							} else {
								// A disappearance starts at once on the UI thread.
								final AnimationSet animationSet = animSet;
								new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
									@Override
									public void onRunOnUIThread() {
										objView.startAnimation(animationSet);
									}
								}).startOnUiAndWait();
							}
						}
					}
				}
			}
		}
		
		class myDefPageTimerTask extends TimerTask {
			XMLDesign design;
	
			public myDefPageTimerTask( XMLDesign design ) {
				this.design = design;
			}
	
			/**
			 * Runs on the Timer thread, not the UI thread. It only flags the container source as
			 * finished.
			 */
			@Override
			public void run () {
				if (TVLog.logLevel >= 2) {
					TVLog.i(TAG, "Design "+name+" "+(design.isMaster?"MASTER":"CONTAINER")+" default page finished");
				}
				
				// Page finished for container
				if (design.containerSrc != null) {
					design.containerSrc.finished = true;
				}
			}
		}
		
		private void touchReaction (View v) {
			touchReaction(v, null, null, null, null);
		}
		
	    /**
	     * A touch reaction of 1 on a focusable view only moves the focus and plays no animation.
	     */
	    private void touchReaction (final View v, final Integer pressedBG, final Integer releasedBG, final Integer pressedFG, final Integer releasedFG) {
	    	// Focusable view with a touch reaction: give it the focus if the reaction is "focus"
	    	if ( xmlDesign.touchReaction != XMLDesign.TOUCHREACTION_PUSH && v.isFocusable() ) {
	    		if ( xmlDesign.touchReaction == XMLDesign.TOUCHREACTION_HIGHLIGHT ) {
	    			v.requestFocus();
	    			return;
	    		}
	    	} else if ( v != null ) {
	    		final Animation oldAnim = v.getAnimation();
	    		
	    		// Calculate scale factor
				float factor = TVPrefs.buttonAnimRatio / 100.0f;
				
	    		// With a non-zero touch reaction the scale stays 1, but the animation still runs
	    		// so the released colours are restored at its end.
	    		if ( xmlDesign.touchReaction != XMLDesign.TOUCHREACTION_PUSH ) {
					factor = 1.0f;
	    		}
	    		
	    		// Create the scale animation (2 animations)
				AnimationSet animation = new AnimationSet(false);
				
				// Without shareInterpolator, each half keeps its own curve: it decelerates into
				// the scale over 100 ms, then accelerates back over the next 100 ms.
				ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, factor, 1.0f, factor, (v.getX()+v.getWidth()/2.0f), (v.getY()+v.getHeight()/2.0f));
				scaleAnim.setInterpolator(new DecelerateInterpolator(2.0f));
				scaleAnim.setDuration(100);
				animation.addAnimation(scaleAnim);
				
				scaleAnim = new ScaleAnimation(factor, 1.0f, factor, 1.0f, (v.getX()+v.getWidth()/2.0f), (v.getY()+v.getHeight()/2.0f));
				scaleAnim.setInterpolator(new AccelerateInterpolator(2.0f));
				scaleAnim.setDuration(100);
				scaleAnim.setStartOffset(100);
				animation.addAnimation(scaleAnim);
				
				// Restore released colors when the animation ends
				animation.setAnimationListener(new Animation.AnimationListener () {
										
					// The animation has ended, redraw view if necessary
					@Override
					public void onAnimationEnd(Animation a) {
						// Touch colors of a TextView in interactive mode
						if (scriptEngine.getInteractiveMode() == 1 && v instanceof TextView) {
							if (pressedFG != null && releasedFG != null) {
								((TextView)v).setTextColor(releasedFG);
							}
							if (pressedBG != null && releasedBG != null) {
								((TextView)v).setBackgroundColor(releasedBG);
							}
						}
						
						// Starting the touch animation replaced any running one, so the unfinished
						// one is restarted here.
						if (oldAnim != null && !oldAnim.hasEnded()) {
							v.startAnimation(oldAnim);
						}
					}
				
					@Override
					public void onAnimationRepeat(Animation arg0) {						
					}
					@Override
					public void onAnimationStart(Animation arg0) {
					}			
				});

				// Set pressed colors and start the animation
				
				// Touch colors of a TextView in interactive mode
				if (scriptEngine.getInteractiveMode() == 1 && v instanceof TextView) {
					// Pressed colours are applied only when the matching released colour exists,
					// so onAnimationEnd can always undo them.
					if (pressedFG != null && releasedFG != null) {
						((TextView)v).setTextColor(pressedFG);
					}
					if (pressedBG != null && releasedBG != null) {
						((TextView)v).setBackgroundColor(pressedBG);
					}
				}
				
				v.startAnimation(animation);
			}
		}

		/**
		 * Returns the child index of the nearest-layered object above the current one, so a view
		 * inserted there sits below it. With layers 2, 5 and 7 around a layer-3 object, it gives
		 * the index of the layer-5 view. If nothing is higher, it gives the child count, which
		 * places the view on top.
		 */
		private int findLayerPosition(TVDesignView rl, ArrayList<XMLDesignObject> objets, int pos)
		{
			int layer = 9999999, layerpos = rl.getChildCount();
			XMLDesignObject curObjet = objets.get(pos);
			
			for (int i=0;i<objets.size();i++)
	        {
				if (i==pos)
					continue;
				
				XMLDesignObject obj = objets.get(i);
 				if ((obj.view != null) && (obj.objg.layer < layer))
	        	{ 
	        		if (curObjet.objg.layer < obj.objg.layer)
	        		{
	            		layer = obj.objg.layer;
	        			layerpos = rl.indexOfChild(obj.view);
	        		}
	        	}
	        }
		
			return layerpos;
		}

		private XMLDesignObject getNearestSelectableObjectOld(int pageNb, XMLDesignObjectG actual, int direction) {
			String _TAG = TAG+"/getNearestSelectableObject";
			if (TVLog.logLevel >= 2) {
				TVLog.i(_TAG, "Page: "+pageNb+" Direction: "+direction+" Actual: "+actual);
			}
			
			// Select the new object if there is no special rules
			int nearest_x = Integer.MAX_VALUE;
			XMLDesignObject nearest_x_object = null;
			int other_x = Integer.MAX_VALUE;
			XMLDesignObject other_x_object = null;

			int nearest_y = Integer.MAX_VALUE;
			XMLDesignObject nearest_y_object = null;
			int other_y = Integer.MAX_VALUE;
			XMLDesignObject other_y_object = null;
			
			XMLDesignObject toSelect = null;

			// A negative pageNb selects the default page. Any pageNb must still be below the page
			// count.
			if (design != null && pageNb < design.pages.size()) {
				XMLDesignPage page = null;
				if (pageNb >= 0) {
					page = design.pages.get(pageNb);
				} else {
					page = design.defaultPage;
				}
				if (page != null) {

					// Go right
					if (direction == SEARCH_RIGHT) {
						for (int i=0; i<page.objets.size(); i++) {
							XMLDesignObject obj = page.objets.get(i);
							// The row test uses a thin band one third down the current object.
							// Objects without an active key are never selectable.
							if (obj.view != null && !obj.objg.BBActiveKey.isEmpty() && doesCollide(actual.dy+actual.ty/3, 1, obj.objg.dy, obj.objg.ty)) {
								if (obj.objg.dx <= nearest_x && obj.objg.dx > actual.dx) {
									nearest_x = obj.objg.dx;
									nearest_x_object = obj;
								}
								if (obj.objg.dx <= other_x) {
									other_x = obj.objg.dx;
									other_x_object = obj;
								}
							}
						}
						
					// Go down
					} else if (direction == SEARCH_DOWN) {
						for (int i=0; i<page.objets.size(); i++) {
							XMLDesignObject obj = page.objets.get(i);
								if (obj.view != null) {
									if (TVLog.logLevel >= 2) {
										TVLog.i(_TAG, "Checking object "+obj+" view "+obj.view+" activekey "+obj.objg.BBActiveKey);
									}
									if (!obj.objg.BBActiveKey.isEmpty() && doesCollide(actual.dx+actual.tx/3, 1, obj.objg.dx, obj.objg.tx)) {
										if (obj.objg.dy <= nearest_y && obj.objg.dy > actual.dy) {
											nearest_y = obj.objg.dy;
											nearest_y_object = obj;
										}
										if (obj.objg.dy <= other_y) {
											other_y = obj.objg.dy;
											other_y_object = obj;
										}
									}
								}
						}

					// Go left
					} else if (direction == SEARCH_LEFT) {
						// Going left or up looks for the largest coordinate below the current one,
						// so the searches start from MIN_VALUE.
						nearest_x = Integer.MIN_VALUE;
						other_x = Integer.MIN_VALUE;
						for (int i=0; i<page.objets.size(); i++) {
							XMLDesignObject obj = page.objets.get(i);
							if (obj.view != null && !obj.objg.BBActiveKey.isEmpty() && doesCollide(actual.dy+actual.ty/3, 1, obj.objg.dy, obj.objg.ty)) {
								if (obj.objg.dx >= nearest_x && obj.objg.dx < actual.dx) {
									nearest_x = obj.objg.dx;
									nearest_x_object = obj;
								}
								if (obj.objg.dx >= other_x) {
									other_x = obj.objg.dx;
									other_x_object = obj;
								}
							}
						} 
						
					// Go up
					} else if (direction == SEARCH_UP) {
						nearest_y = Integer.MIN_VALUE;
						other_y = Integer.MIN_VALUE;
						for (int i=0; i<page.objets.size(); i++) {
							XMLDesignObject obj = page.objets.get(i);
							if (obj.view != null && !obj.objg.BBActiveKey.isEmpty() && doesCollide(actual.dx+actual.tx/3, 1, obj.objg.dx, obj.objg.tx)) {
								if (obj.objg.dy >= nearest_y && obj.objg.dy < actual.dy) {
									nearest_y = obj.objg.dy;
									nearest_y_object = obj;
								}
								if (obj.objg.dy >= other_y) {
									other_y = obj.objg.dy;
									other_y_object = obj;
								}
							}
						}
					}
				}
			}

			// Priority is nearest in x, then nearest in y, then the first wrap candidate in x,
			// then in y.
			if (nearest_x_object == null) {
				if (nearest_y_object == null) {
					toSelect = (other_x_object != null?other_x_object:other_y_object);
				} else {
					toSelect = nearest_y_object;
				}
			} else {
				toSelect = nearest_x_object;
			}
			
			return toSelect;
		}
		
		/**
		 * Directions below 5 use the plain centre, e.g. dx=100, tx=40 gives x=120. With invert,
		 * larger directions are turned two steps modulo 4, e.g. 6 becomes 0.
		 */
		private Point getObjectWeightedCenter(XMLDesignObjectG actual, int direction, boolean invert) {
			if (direction < 5) {
				return new Point(actual.dx+actual.tx/2, actual.dy+actual.ty/2); 
			} else {
				Point res = new Point();
				
				if (invert) {
					direction = (direction+2)%4;	
				}
				switch (direction) {
					case 0:
						res.x = actual.dx+actual.tx * 3/4;
						res.y = actual.dy+actual.ty / 2;
						break;
					case 2:
						res.x = actual.dx+actual.tx / 4;
						res.y = actual.dy+actual.ty / 2;
						break;
					case 3:
						res.x = actual.dx+actual.tx / 2;
						res.y = actual.dy+actual.ty / 4;
						break;
					case 1:
						res.x = actual.dx+actual.tx / 2;
						res.y = actual.dy+actual.ty * 3/4;
						break;
					default:
						break;
				}			
				return res;
		    }
		}
		
		/**
		 * The offset across the direction of travel is doubled, so it weighs four times as much.
		 * Moving right with dx=30 and dy=10 gives 900+400=1300. Longs keep the squares from
		 * overflowing int.
		 */
		private long getWeightedSQDistance(Point actual, Point candidate, int direction) {
			long x = actual.x - candidate.x;
			long y = actual.y - candidate.y;
			if (direction == SEARCH_RIGHT || direction == SEARCH_LEFT) {
				y*=2;
			} else {
				x*=2;
			}
			return x * x + y * y;
		}

		private long getMainSQDistance(Point actual, Point candidate, int direction) {
			int actcoord, objcoord;
			if (direction == SEARCH_RIGHT || direction == SEARCH_LEFT) {
				actcoord = actual.y;
				objcoord = candidate.y;
			} else {
				actcoord = actual.x;
				objcoord = candidate.x;
			}
			long diff = actcoord - objcoord;
			return diff * diff;
		}
		
		/**
		 * @return true if objpoint is strictly after actual according to direction
		 */
		private boolean compareObjectPosition(Point objpoint, Point actual, int direction) {
			boolean btest = false;
			switch (direction) {
				case SEARCH_RIGHT:
					btest = objpoint.x > actual.x;
					break;
				case SEARCH_LEFT:
					btest = objpoint.x < actual.x;
					break;
				case SEARCH_DOWN:
					btest = objpoint.y > actual.y;
					break;
				case SEARCH_UP:
					btest = objpoint.y < actual.y;
					break;
				default:
					break;
			}
			return btest;
		}
		
		/**
		 * The bounds are strict, so edges that only touch do not overlap. dy 0..100 against dy
		 * 100..200 is false.
		 */
		private boolean doObjectsOverlap(XMLDesignObjectG objet, XMLDesignObjectG actual, int direction) {
			if (direction == SEARCH_RIGHT || direction == SEARCH_LEFT) {
				if (objet.dy < actual.dy + actual.ty && objet.dy + objet.ty > actual.dy) {
					return true;
				}
			} else {
				if (objet.dx < actual.dx + actual.tx && objet.dx + objet.tx > actual.dx) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Picks, in order: the closest overlapping candidate ahead, else the closest candidate
		 * ahead of any kind, else the farthest overlapping candidate behind, which wraps the focus
		 * round. Directions are 0 right, 1 down, 2 left, 3 up.
		 */
		private XMLDesignObject getNearestSelectableObject(int pageNb, XMLDesignObjectG actual, int direction) {
			String _TAG = TAG + "/getNearestSelectableObject";
			if (TVLog.logLevel >= 2) {
				TVLog.i(_TAG, "Page: "+pageNb+" Direction: "+direction+" Actual: "+actual);
			}
			
			// Select the new object if there is no special rules
			long nearest = Long.MAX_VALUE;
			long other = Long.MAX_VALUE;
			long last = 0;
			XMLDesignObject nearest_object = null, other_object = null, last_object = null;
			XMLDesignPage page;
			if (design != null && pageNb < design.pages.size()) {
				if (pageNb >= 0) {
					page = design.pages.get(pageNb);
				} else {
					page = design.defaultPage;
				}
				if (page != null) {
					Point center_actual = getObjectWeightedCenter(actual, direction, false);
					// Let's find an object in the page					
					for (int i=0; i<page.objets.size(); i++) {
						XMLDesignObject obj = page.objets.get(i);
						
						// Object is selectable
						if (obj.view != null && obj.objg.visible &&
								(obj.typeObjet != 6 || 
										((XMLDesignText)obj.objg).selectable_when_empty || 
										!TVString.removeTagsFromCTXT(((XMLDesignText)obj.objg).finalText.getSourceText()).isEmpty()) &&
								!obj.objg.BBActiveKey.isEmpty()) {
							Point center_obj = getObjectWeightedCenter(obj.objg, direction, true);
							if (compareObjectPosition(center_obj, center_actual, direction)) {
								long dist = getWeightedSQDistance(center_obj, center_actual, direction);
								if (dist < nearest && doObjectsOverlap(obj.objg, actual, direction)) {
									//check if object is overlapping
									nearest_object = obj;
									nearest = dist;
								}
								// The fallback is only tracked until an overlapping candidate is
								// found. After that it is never returned, because nearest_object
								// wins.
								if (nearest == Long.MAX_VALUE && dist < other) {
									other_object = obj;
									other = dist;
								}
							} else {
								if (obj.objg != actual) {
									// Farthest overlapping object the other way, used to wrap around
									long dist = getWeightedSQDistance(center_obj, center_actual, direction);
									if (dist > last && doObjectsOverlap(obj.objg, actual, direction)) {
										last_object = obj;
										last = dist;
									}
								}
							}	
						}	
					}
				}
			}
			if (nearest_object == null) {
				if (other_object == null) {
					return last_object;
				}
				return other_object;
			} else {
				return nearest_object;
			}
		}
		
		/**
		 * Select the nearest selectable object from the actual one according to the direction
		 * @param pageNb The number of the active page in the design
		 * @param actual The object to start from
		 * @param direction The direction to search in
		 * @return true if something could be selected
		 */
		private boolean selectNearestSelectableObject(int pageNb, XMLDesignObjectG actual, int direction) {
			// Select the object and give it the focus
			XMLDesignObject nearest = getNearestSelectableObject(pageNb, actual, direction);
			// Focus is requested on the UI thread and this thread waits for it. True is returned
			// only when the selection actually changed.
			if (nearest != null) {
				final View nView = nearest.view;
				if (nView != null) {
					BlockingOnUIRunnable uiTask = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
						@Override
						public void onRunOnUIThread() {
							nView.requestFocus();
						}
					 });
					uiTask.startOnUiAndWait();
					if (design.lastSelectableObject != nearest) {
						design.setLastSelectableObject(nearest);
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * Get the nearest selectable object from actual object
		 * @param pageNb : the page number where to start the search
		 * @param object : if not null, the object to start the search from
		 * @return the nearest object from object in page pageNb
		 */
		private XMLDesignObject getNearestSelectableObject(int pageNb, XMLDesignObject object) {
			// Select the new object if there is no special rules
			double nearest = Integer.MAX_VALUE;
			XMLDesignObject nearest_object = null;
			// With no start object the distance is measured from (0,0), so the object closest to
			// the top-left corner wins. selectTopLeftSelectableObject relies on this.
			int oldX = 0, oldY = 0;
			XMLDesignPage page;
			if (design != null && pageNb < design.pages.size()) {
				if (pageNb >= 0) {
					page = design.pages.get(pageNb);
				} else {
					page = design.defaultPage;
				}
				if (page != null) {
					if (object != null) {
						oldX = object.objg.dx;
						oldY = object.objg.dy;
					}				
					for (int i=0; i<page.objets.size(); i++) {
						XMLDesignObject obj = page.objets.get(i);
						// If searched object exists on the page, do not search
						if (obj.objg.getParameter("FOCUS").equals("true")) {
							return null;
						}
						
						// Otherwise, if object is selectable
						if (obj.view != null && !obj.objg.BBActiveKey.isEmpty() && (obj.view).isFocusable()) {
							// Distances are measured between top-left corners, not centres.
							double dist = Math.sqrt((obj.objg.dx-oldX)*(obj.objg.dx-oldX)+(obj.objg.dy-oldY)*(obj.objg.dy-oldY));
							if (dist < nearest) {
								nearest = dist;
								nearest_object = obj;
							}
						}	
					}
				}
			}
			return nearest_object;
		}
		
		public boolean selectNearestSelectableObject(int pageNb, XMLDesign design) {
			// Begin by the last selected object
			XMLDesignObject objectToStartFrom = design.lastSelectableObject;
			XMLDesignObject object = getNearestSelectableObject(pageNb, objectToStartFrom);
						
			if (TVLog.logLevel >= 2) {
				TVLog.i(TAG, "selectNearestSelectableObject for " +
						(design.isMaster?"MASTER :":"CONTAINER :")+
						(object == null?"NONE":object.toString()+" ("+object.objg.id+") ("+object.objg.BBActiveKey+")")+
						" from "+
						(objectToStartFrom == null?"NONE":objectToStartFrom.toString()+" ("+objectToStartFrom.objg.id+") ("+objectToStartFrom.objg.BBActiveKey+")"));
			}
			
			if (object != null) {
				final View nView = object.view;
				if ( nView != null ) {
					BlockingOnUIRunnable uiTask = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
						@Override
						public void onRunOnUIThread() {
							nView.requestFocus();
						}
					 });
					uiTask.startOnUiAndWait();
					
					// Reselecting the same object still refocuses it but reports no change.
					if (object != objectToStartFrom) {
						design.setLastSelectableObject(object);
						return true;
					}
				} else {
					TVLog.w(TAG, "selectNearestSelectableObject: couldn't select object without a view");
				}
			}
			return false;
		}
		
	    public void resetSelection() {
	    	design.setLastSelectableObject(null);
	    }
	    
	    public boolean selectTopLeftSelectableObject(int pageNb, XMLDesign design) {
			resetSelection();
			return selectNearestSelectableObject(pageNb, design);
		}
		
	    // Manage key events in players
		private boolean manageKeyEvent(String keyname) {
			// Back key returns to the previous playlist
			if (keyname.equals("<") && playList != null && playList.getManager() != null) {
				playList.getManager().backToPreviousList();
				return true;
			} else {
				return TVKeyManager.keyPressed(keyname, true);
			}
		}
		
		/**
		 * The old timer is cancelled before the playing check, so a stopped player or a delay of 0
		 * or less leaves no pending timer.
		 */
		public void setDefPageTimer(XMLDesign design, long delay) {
			// Clear previous timer if necessary
			if (design.pageTimer != null) {
				design.pageTimer.cancel();
			}
			
			// No timer if not playing
	    	if (!playing) {
	    		return;
	    	}
			
			// No timer without a positive delay
			if (delay > 0) {
				if (TVLog.logLevel >= 2) {
					TVLog.i(TAG, "Timer for "+name+": "+delay);
				}
				// Each timer gets its own named thread. The timestamp tells the names apart in
				// logs.
				design.pageTimer = new Timer(name + " DefPage Timer " + System.currentTimeMillis());
				design.pageTimer.schedule(new myDefPageTimerTask(design), delay);
			}
		}

		public long getRollingSpeed(XMLDesignText obj) {
			// Values outside 0 to 5 keep 7500 ms. Speed 4 is the slowest, and 5 takes the time in
			// ms from effetAppSpeedParam.
			long speedms = 7500L;
			switch (obj.effetAppSpeed) {
				case 0: speedms = 10000; break;
				case 1: speedms = 7500; break;
				case 2: speedms = 5000; break;
				case 3: speedms = 2500; break;
				case 4: speedms = 15000; break;
				case 5: speedms = (long) obj.effetAppSpeedParam; break;                            	
			}
			return speedms;
		}
		
		/**
		 * Without a virtual resolution, or when the design view does not match it, every object
		 * counts as on screen.
		 */
		public boolean isOnScreen(XMLDesignObject obj) {
			if (TVPrefs.virtualResX == 0 || TVPrefs.virtualResY == 0
				|| xmlDesign.viewWidth != TVPrefs.virtualResX || xmlDesign.viewHeight != TVPrefs.virtualResY) {
				return true;
			}
			
			if (screenRatio == null) {
				// Built with the default normal flag, so both ratios are 1 and design coordinates
				// are used unscaled.
				screenRatio = new ScreenRatio(null, xmlDesign.params.resx, xmlDesign.params.resy);
			}
			
			float refScreenCountx = xmlDesign.params.resx;
			float refScreenCounty = xmlDesign.params.resy;
			
			Point screenSize = TVUtils.getPhysicalDisplaySize();

			if (TVLog.logLevel >= 2) {
				TVLog.i("ELDesign/isOnScreen", "Virtual: "+(float)TVPrefs.virtualResX+"x"+(float)TVPrefs.virtualResY+
						" - Design: "+refScreenCountx+"x"+refScreenCounty+"("+screenRatio.x+","+screenRatio.y+")"+
						" - Physical: "+screenSize.x+"x"+screenSize.y);
			}
			
			XMLDesignObjectG objectG = obj.objg;
			// The virtual window is mapped into design units. With resx=1920, virtualResX=3840,
			// offsetX=1920 and a physical width of 1920, left is 960 and right is 1920.
			int screenLeft = (int)Math.floor(TVPrefs.offsetX * refScreenCountx /TVPrefs.virtualResX);
			int screenTop = (int)Math.floor(TVPrefs.offsetY * refScreenCounty /TVPrefs.virtualResY);
			int screenRight = (int)Math.ceil(refScreenCountx * screenSize.x/TVPrefs.virtualResX)+screenLeft;
			int screenBottom = (int)Math.ceil(refScreenCounty * screenSize.y/TVPrefs.virtualResY)+screenTop;
			int objectLeft = (int)(objectG.dx*screenRatio.x);
			int objectTop = (int)(objectG.dy*screenRatio.y);
			int objectRight = (int)((objectG.dx+objectG.tx)*screenRatio.x);
			int objectBottom = (int)((objectG.dy+objectG.ty)*screenRatio.y);
			// An object that only touches the window edge counts as off screen.
			boolean visible = !(objectLeft >= screenRight || objectTop >= screenBottom || objectRight <= screenLeft || objectBottom <= screenTop);
			if (TVLog.logLevel >= 2) {
				TVLog.i("ELDesign/isOnScreen", "Checking if "+TVUtils.getClassEnd(objectG.getClass().toString())+
						" ("+objectLeft+","+objectTop+","+objectRight+","+objectBottom+")"+
						" is inside ("+screenLeft+","+screenTop+","+screenRight+","+screenBottom+"): "+visible);
			}
			return visible;
		}
        private void updateDynamicObjects(XMLDesign design, int noPage,XMLDesignPage page, ScreenRatio ratio) {
            // We check if there are hashtags in the various parameters
            parseHashtags(design,noPage,true);
            // We read the objects one by one
            for (int no = 0; no < page.objets.size(); no++) {
                XMLDesignObject obj = page.objets.get(no);
                // finalOrder records the object's position in the page list.
                obj.objg.finalOrder = no;
                View view = obj.view;
                if (view == null) continue;
                switch (obj.typeObjet) {
                    case 2:
                        XMLDesignImage objg = (XMLDesignImage) obj.objg;
                        if (objg.multipleFiles != null) continue;
                        if (!(view instanceof ImageView)) continue;
                        if (objg.getParameter("THUMBNAIL").equalsIgnoreCase("true")) continue;
                        final ImageView iView = (ImageView) view;
                        final String localName = objg.finalName;
                        // The image is reloaded only when its name has changed since the last
                        // load.
                        if (!objg.actualName.equals(objg.finalName)) {
                            if (TVLog.logLevel >= 2) TVLog.i(TAG,"Image file: "+objg.nomImage+" - "+objg.finalName+" - "+objg.actualName);
                            // The load limit is the larger scaled side. For example, tx 200, ty
                            // 100, ratio 1.5 and scale 1 give max(300, 150) = 300.
                            final int limit = Math.max((int) (objg.tx * ratio.x*xmlDesign.scaleX), (int) (objg.ty * ratio.y*xmlDesign.scaleY));
                            Bitmap bm = null;
                            if (localName.contains("://")) {
                                bm = TVUtils.downloadBitmap(localName, limit, design.bdd!=null?design.bdd.fileCache:null,null);
                            } else {
                                bm = TVUtils.loadBitmap(localRoot + localName);
                            }
                            final Bitmap bmf = bm;
                            // The bitmap is loaded on the calling thread, and only setting it is
                            // posted to the view's thread.
                            iView.post(new Runnable() {
                                public void run() {
                                    iView.setImageBitmap(bmf);
                                }
                            });
                            // The new name is recorded once the set is posted, so the next pass
                            // skips this image.
                            objg.actualName=objg.finalName;
                        }
                        break;
                    case 6:
                        final XMLDesignText objgT = (XMLDesignText) obj.objg;
                        if (view instanceof DesignTextView) {
                            final DesignTextView tView = (DesignTextView) view;
                            // drop the previous colour spans when the colour has changed
                            if (objgT.colorChanged)
                                objgT.finalText.removeSpans(ForegroundColorSpan.class);
                            final TVString text = objgT.finalText;
                            if (text !=null) {
                                // The text is replaced only when it differs, so onChanged does not
                                // fire for an identical text.
                                if (!tView.getText().toString().equals(text.getSpannableString().toString())) {
                                    // Starts on UI thread and wait
                                    BlockingOnUIRunnable br = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                                        @Override
                                        public void onRunOnUIThread() {
                                            // The onChanged script runs before the new text is
                                            // shown. Both run on the UI thread while this thread
                                            // waits.
                                            scriptEngine.execute(objgT.BBParamD, "onChanged");
                                            tView.mySetText(text.getSpannableString());
                                        }

                                    });
                                    br.startOnUiAndWait();
                                }
                            }
                        }
                        break;
                }
            }
        }

        // Retrieve data stored in the database
        private ELMasterDB.ObjectParams getDatabaseObjectParams(XMLDesignObject obj) {
            // When there is no stored entry, null is returned and the object is left unchanged.
            ELMasterDB.ObjectParams params = masterDB.getObjectParams(obj.objg.uniqueID);
            if (params !=null) {
                if (TVLog.logLevel>=2) TVLog.i("ELDesign/getDatabaseObjectParams","For object: "+obj.objg.uniqueID+" type "+obj.toString());
                ELMasterDB.Field field = null;
                int no = 1;
                // For objects of an "add" type, stored dx/dy are ignored, so their position is
                // kept.
                boolean add = params.getString("type").startsWith("add");
                // Fields are read from index 0 upward and reading stops at the first missing
                // index.
                for (field=params.getField(0);field!=null;field=params.getField(no++)) {
                    switch (field.name) {
                        case "TF":
                            obj.objg.TF=field.getInt(obj.objg.TF);
                            break;
                        case "TD":
                            obj.objg.TD=field.getInt(obj.objg.TD);
                            break;
                        case "zIndex":
                            obj.objg.layer=field.getInt(obj.objg.layer);
                            break;
                        case "tx":
                            obj.objg.tx=field.getInt(obj.objg.tx);
                            break;
                        case "ty":
                            obj.objg.ty=field.getInt(obj.objg.ty);
                            break;
                        case "dx":
                            if (!add) obj.objg.dx=field.getInt(obj.objg.dx);
                            break;
                        case "dy":
                            if (!add) obj.objg.dy=field.getInt(obj.objg.dy);
                            break;
                        case "rotate":
                            // The stored angle is negated, and a missing value gives 0.
                            obj.objg.rotz=-field.getInt(0);
                            break;
                        case "opacity":
                            float opacity = field.getFloat(0);
                            // An opacity of zero or less, or a missing one, leaves paramsupp and
                            // transparency untouched.
                            if (opacity>0) {
                                // The transparent flag is only rewritten when the object already
                                // has one. Images always become opaque, and addTextObj text
                                // becomes opaque only when it has a background.
                                if ((Integer) TVUtils.getValue(obj.objg,"transparent")!=null) {
                                    if (obj.typeObjet==2) {
                                        TVUtils.setValue(obj.objg,"transparent","0");
                                    } else if (params.getString("type").equals("addTextObj")) {
                                        if (!params.getString("back").isEmpty()) {
                                            TVUtils.setValue(obj.objg,"transparent","0");
                                        } else {
                                            TVUtils.setValue(obj.objg,"transparent","1");

                                        }
                                    }
                                    // The low byte of paramsupp is kept, and opacity times 100
                                    // goes into the bits above it. For example, opacity 0.5 with a
                                    // low byte of 3 gives 3 + 50*256 = 12803.
                                    obj.objg.paramsupp = (obj.objg.paramsupp & 255) + (int) (opacity * 100 * 256);
                                }
                            }
                            break;
                        case "paramsupp":
                            // a value up to 255 only replaces the low byte
                            int param = field.getInt(obj.objg.paramsupp);
                            if (param<=255) {
                                // A value of 255 or less replaces only the low byte. For example,
                                // 0x1234 with param 7 becomes 0x1207, while a larger param
                                // replaces the whole value.
                                obj.objg.paramsupp = (obj.objg.paramsupp&0xFFFFFF00)|(param&0x000000FF);
                            } else {
                                obj.objg.paramsupp = param;
                            }
                            break;
                        case "isDeleted":
                            // A deleted object becomes invisible, and a missing flag leaves it
                            // visible.
                            obj.objg.visible=!field.getBoolean(false);
                            break;
                        case "effetAppSpeed":
                            obj.objg.effetAppSpeed=field.getInt(obj.objg.effetAppSpeed);
                            break;
                        case "effetAppName":
                            obj.objg.effetAppName=field.content;
                            break;
                        case "effetAppParam":
                            obj.objg.effetAppParam=field.content;
                            break;
                        case "effetDispSpeed":
                            obj.objg.effetDispSpeed=field.getInt(obj.objg.effetDispSpeed);
                            break;
                        case "effetDispName":
                            obj.objg.effetDispName=field.content;
                            break;
                        case "effetDispParam":
                            obj.objg.effetDispParam=field.content;
                            break;
                        case "imageratio":
                            if (obj.objg instanceof XMLDesignImage) {
                                XMLDesignImage im = (XMLDesignImage)obj.objg;
                                // The image ratio is stored as 1 or 0, and the current value is
                                // the default.
                                im.ratio=field.getBoolean(im.ratio==1)?1:0;
                            }
                            break;
                    }
                }
            }
            return params;
        }

        // from the current design or poster,
        // We search for the focused object.
        private XMLDesignObject findNewFocusedObject() {
            XMLDesignObject obj = null;
            if (xmlDesign!=null) {
                int page = xmlDesign.getCurrentPage();
                // A current page outside the list yields no focused object.
                if (page>=0 && page<xmlDesign.pages.size()) {
                    XMLDesignPage xmlPage = xmlDesign.pages.get(page);
                    // we search for the object that has the focus
                    for (int noObj = 0; noObj < xmlPage.objets.size(); noObj++) {
                        obj = xmlPage.objets.get(noObj);
                        View view = obj.view;
                        if (view == null) continue;
                        if (view.hasFocus()) return obj;
                    }
                }
            }
            return null;
        }



		/**
		 * One-axis overlap test; the right edge is inclusive, so x0=0,w0=10 against x1=10
		 * collides, while x0=10 against x1=0,w1=10 does not.
		 */
		private boolean doesCollide(int x0,int w0,int x1,int w1) {
			if (x0<x1+w1) {
				if (x0+w0>=x1) {
					return true;
				}
			}
			return false;
		}


		/*Ordinary Design object*/
		public class DLayout extends TVLayout {

			private static final String TAG = "DLayout";

			public DLayout(Context context) {
				super(context);
			}

			@Override
			protected void onDetachedFromWindow () {
				if (TVLog.logLevel>=2) TVLog.i(TAG, "Detached from window.");
				super.onDetachedFromWindow();
			}

		}

    } // DesignPlayer

	/**
	 * SAX handler that builds an XMLDesign; mode picks which node receives each closing tag's
	 * text.
	 */
	private class DesignHandler extends DefaultHandler {

		private static final int M_DESIGN = 1;
		private static final int M_PARAMS = 2;
		private static final int M_PAGE = 3;
		private static final int M_OBJECT = 4;
		private static final int M_BDD = 5;

		private int				mode = 0;
		XMLDesign        hDesign = null;
		private String            content;
		XMLDesignPage    actualPage = null;
		XMLDesignObject actualObject = null;
		XMLBDD 			actualBDD = null;

		/**
		 * Null when no XMLDesign element was parsed.
		 */
		public XMLDesign getDesign() {
			if (TVLog.logLevel>=2) TVLog.i(TAG, "getDesign: " + hDesign.params.resx + ", " + hDesign.params.resy);
			return hDesign;
		}


		/**
		 * Core is Base64 of UTF-8 XML parsed by a handler chosen by typeObjet; a null handler
		 * object rejects the type. Returns false on any failure and the caller drops the object.
		 */
		private boolean decodeObjectCore(XMLDesignObject objg) {
			boolean result = true;
			try {
				objg.decodedCore = new String(Base64.decode(objg.Core), StandardCharsets.UTF_8);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				ObjectHandler hObj = new ObjectHandler(objg.typeObjet);
				if (hObj.getObject() != null) {
					sp.parse(new InputSource(new StringReader(objg.decodedCore)), hObj);
					objg.objg = hObj.getObject();
				} else {
					result = false;
				}
			} catch (Exception ex) {
				TVLog.w(TAG, "Failed to decode core: " + ex.toString());
				result = false;
			}
			return result;
		}

		/**
		 * BDDHandler always creates its object, so only a decoding or parsing exception returns
		 * false.
		 */
		private boolean decodeBDDCore(XMLBDD objg) {
			boolean result = true;
			try {
				objg.decodedCore = new String(Base64.decode(objg.Core),StandardCharsets.UTF_8);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				BDDHandler hObj = new BDDHandler();
				if (hObj.getObject() != null) {
					sp.parse(new InputSource(new StringReader(objg.decodedCore)), hObj);
					objg.xmlDesignBDD = hObj.getObject();
				} else {
					result = false;
				}
			} catch (Exception ex) {
				TVLog.w(TAG, "Failed to decode BDD core: " + ex.toString());
				result = false;
			}
			return result;
		}




		// Appelé en tout première
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			content = "";
		}

		// Appelé lorsqu'une balise ouvrante est ouverte
		@Override
		public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName,qName, attributes);
			/*XMLDesign*/
			if(localName.equals("XMLDesign")) {
				// A second XMLDesign element keeps filling the same design.
				if (hDesign==null) hDesign = new XMLDesign();
				mode = M_DESIGN;
			}
			// Elements before the first XMLDesign are ignored.
			if(hDesign==null) return;
			/*Parameters*/
			if (localName.equals("PARAMS")) {
				mode = M_PARAMS;
				return;
			}
			/*Page*/
			if (localName.equals("PAGE")) {
				actualPage = new XMLDesignPage();
				mode = M_PAGE;
				return;
			}
			/*Object*/
			if (localName.equals("OBJECT")) {
				// An OBJECT outside a PAGE leaves actualObject null; its decode then fails and
				// nothing is added.
				if (actualPage != null) {
					actualObject = new XMLDesignObject();
					mode = M_OBJECT;
				}
				return;
			}
			/*XMLBDD*/
			if (localName.equals("XMLBDD")) {
				actualBDD = new XMLBDD();
				mode = M_BDD;
			}
		}

		@Override
		public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName) throws SAXException {
			super.endElement(uri, localName, name);
			if (hDesign != null) {
				switch (mode) {
					case M_DESIGN: {
						// Runs before the mode change below, so a block's own closing tag is still
						// stored at the level of that block.
						setValue(hDesign, localName, content);
						break;
					}
					case M_PARAMS: {
						setValue(hDesign.params, localName, content);
						break;
					}
					case M_PAGE: {
						if (actualPage != null) setValue(actualPage, localName, content);
						break;
					}
					case M_OBJECT: {
						if (actualObject != null) setValue(actualObject, localName, content);
						break;
					}
					case M_BDD: {
						if (actualBDD != null) setValue(actualBDD, localName, content);
						break;
					}
				}

				if(localName.equals("XMLDesign")) {
					mode = 0;
				}
				else if (localName.equals("PARAMS")) {
					mode = M_DESIGN;
				}
				else if (localName.equals("PAGE")) {
					hDesign.pages.add(actualPage);
					actualPage = null;
					mode = M_DESIGN;
				}
				else if (localName.equals("OBJECT")) {
					if (decodeObjectCore(actualObject)) {
						actualPage.objets.add(actualObject);
					}
					actualObject = null;
					mode = M_DESIGN;
				}
				else if (localName.equals("XMLBDD")) {
					if (decodeBDDCore(actualBDD)) {
						hDesign.xmlBDD.add(actualBDD);
						// Only decoded entries are added, so number is the entry's index in the
						// list: the first gets 0.
						actualBDD.xmlDesignBDD.number = hDesign.xmlBDD.size()-1;
					}
					actualBDD = null;
					mode = M_DESIGN;
				}
			}
			// Cleared after every closing tag, so a parent element only receives text that follows
			// its last child.
			content = "";
		}

		@Override
		public void characters(char[] arg0, int arg1, int arg2) throws SAXException {
			super.characters(arg0, arg1, arg2);
			// Drops one leading newline per chunk; a chunk holding only that newline adds nothing.
			// Text is appended because SAX may split one element's text over several calls.
			if(arg0[arg1]=='\n'){arg1++;arg2--;if(arg2==0)return;}
			String lecture = new String(arg0, arg1, arg2);
			content = content + lecture;
		}
	};

	private class BDDHandler extends DefaultHandler {

		private String            content;
		private XMLDesignBDD    hBDD = null;
		BDDHandler() {
			hBDD = new XMLDesignBDD();
		}

		public XMLDesignBDD getObject() {
			return hBDD;
		}

		// Appelé en tout première
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			content = "";
		}

		// Appelé lorsqu'une balise ouvrante est ouverte
		@Override
		public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName,qName, attributes);
		}


		// Appelé lorsqu'une balise ouvrante est finie
		@Override
		public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName) throws SAXException {
			super.endElement(uri, localName, name);
			setValue(hBDD, localName, content);
			content = "";
		}

		// Appelé dans le corps d'une balise
		@Override
		public void characters(char[] arg0, int arg1, int arg2) throws SAXException {
			super.characters(arg0, arg1, arg2);
			if(arg0[arg1]=='\n'){arg1++;arg2--;if(arg2==0)return;}
			String lecture = new String(arg0, arg1, arg2);
			content = content + lecture;
		}
	};


	private static class DelayCounter {
		private static final String TAG = "ELDesign/DelayCounter";
		long delay;
		long lastUpdate = 0;
		final Object check = new Object();
		public DelayCounter(long delay) {
			this.setDelay(delay);
		}
		public void setDelay(long delay) {
			this.delay = delay;
			resetCounter();
		}
		public void resetCounter() {
			// Setting lastUpdate to minus delay makes the first checkCounter pass for any
			// non-negative clock value.
			lastUpdate = -delay;
		}
		public void initCounter() {
			synchronized (check) {
				lastUpdate = System.currentTimeMillis();
			}
		}
		/**
		 * Returns true at most once per delay milliseconds and restarts the window only when it
		 * does.
		 */
		public boolean checkCounter() {
			synchronized (check) {
				long currentTime = System.currentTimeMillis();
				if (TVLog.logLevel>=2) TVLog.i(TAG, "checkCounter: "+currentTime+" - "+lastUpdate+" - "+delay);
				if (currentTime-lastUpdate<delay) {
					return false;
				}
				else {
					lastUpdate = currentTime;
					return true;
				}
			}
		}
		/**
		 * Shifts the window so the next checkCounter passes once objectDuration has elapsed
		 * instead of delay: with delay 10000 and objectDuration 3000, lastUpdate is set 7000 ms
		 * ahead and the check passes 3000 ms from now.
		 */
		public void setNextUpdate(long objectDuration) {
			synchronized (check) {
				// on fixe la condition de durée alors que el timer n'a pas encore terminé
				lastUpdate = System.currentTimeMillis() - objectDuration + delay;
			}
		}
	}

}
