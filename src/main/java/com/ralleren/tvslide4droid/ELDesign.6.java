package com.ralleren.tvslide4droid;
import android.graphics.Point;
import java.nio.charset.StandardCharsets;
import org.kobjects.base64.Base64;

public class ELDesign extends ELBase
{
	XMLDesign xmlDesign = null;
	TVStringParserParams parserParams = new TVStringParserParams();
	private int condBDD = -1;
	private boolean isVideoDB = false;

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

	public class ScreenRatio
	{
		float x;
		float y;
		ScreenRatio(XMLDesign design, int resx, int resy)
		{
			this(design, resx, resy, true);
		}

		// unitRatio forces a 1:1 ratio; otherwise the ratio is taken from the design view or the real display
		ScreenRatio(XMLDesign design, int resx, int resy, boolean unitRatio)
		{
			if (unitRatio)
			{
				x = 1;
				y = 1;
			}
			else if (design==null)
			{
				Point realDisplaySize = TVUtils.getRealDisplaySize();
				x = (float)realDisplaySize.x/resx;
				y = (float)realDisplaySize.y/resy;
			}
			else
			{
				x = (float)design.viewWidth/resx;
				y = (float)design.viewHeight/resy;
			}
		}

		public boolean isEqual(ScreenRatio other)
		{
			// Exact float comparison, so ratios must come from identical inputs to match.
			return (this.x == other.x) && (this.y == other.y);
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
}
