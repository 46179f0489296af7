package com.ralleren.tvslide4droid;
import android.graphics.Point;
import android.graphics.PointF;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

public class ELDesign extends ELBase {
	TVStringParserParams parserParams = new TVStringParserParams();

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

	// XML BDD structure:
	public static class XMLDesignBDDItem
	{
		int duration = 0;
		int nbFields = 0;
		public XMLDesignBDDField[] fields = new XMLDesignBDDField[1000];
	}

	public class XMLBDD
	{
		public String Core = "";
		public String decodedCore = "";
		public XMLDesignBDD xmlDesignBDD = new XMLDesignBDD();
	}

	public class XMLDesignBDD 
	{
		XMLDesignBDDData dE = new XMLDesignBDDData();
		TVCache fileCache = null;

		String unitName = "";	// Unit name matched against the UNIT part of "UNIT/FIELD" column names
		int realSize = 0;
		final Object updating = new Object();

		// =============
		// BDD Selection
		// =============
		
		int selectedRec = -1;	// By default no record is selected
	
	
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
	}
}
