package com.ralleren.tvslide4droid;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AnimationSet;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import org.kobjects.base64.Base64;

public class ELDesign extends ELBase {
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
	 * Data common to background objects
	 */
	public class XMLDesignBackground extends XMLDesignObjectG
	{
		public String nomImage = ""; // Name of background picture
		
		@Override
	    public boolean isFileProtected(String f)
	    {
	    	// Backslashes in nomImage become '/', so f must use forward slashes. The match is
	    	// case-insensitive.
	    	return f.equalsIgnoreCase(nomImage.replace("\\", "/"));
	    }
		
		@Override
		public String getDetails()
		{
			return super.getDetails();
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

	/* 
	 * Data common to video objects
	 */
	public class XMLDesignVideo extends XMLDesignObjectG
	{
		public String nomVideo = "";	// Name of video file
		public String params = ""; // Parameters to pass to the video
		public int pointEntree = 0;
		public int pointSortie = 0;
		public int modeVolume = 0;	// Volume mode
		public int Volume = 0;		// Volume in %
		public int modeAffichage = 0; // Display mode
		public int DShow = 0;		
		public int delaiVideo = 0;
		public int sourceLength = 0;
		public int relancerSon = 0;
		public int modeRatio = 0;
		public int TailleOrigineX = 0; // Dimensions
		public int TailleOrigineY = 0;
		public int cropDX = 0;
		public int cropDY = 0;
		public int cropTX = 0;
		public int cropTY = 0;
		
		public String incrustation = "";
		
		@Override
	    public boolean isFileProtected(String f)
	    {
	    	// Compared case-insensitively against nomVideo as stored, with no slash conversion.
	    	return f.equalsIgnoreCase(nomVideo);
	    }
		
		@Override
		public String getDetails()
		{
			String res = super.getDetails();
			return res;
		}
	}	
	
	/*
	 * Container definition data
	 */
	public static class XMLDesignContDef
	{
		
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
	 * Set through setCallback on XMLDesignObjectG. It is private, so only code inside ELDesign can
	 * implement it.
	 */
	private interface ObjectCallback 
	{
		public void onClick(float x, float y);
	}
}
