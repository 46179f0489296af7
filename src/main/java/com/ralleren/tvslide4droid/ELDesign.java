package com.ralleren.tvslide4droid;
import android.graphics.Point;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import org.kobjects.base64.Base64;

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

}
