package com.ralleren.tvslide4droid;
import android.graphics.Color;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class TVPlayListManager {

	private static long DEFAULT_DURATION = 30 * 1000;

	private TVBaseLayout baseLayout = null;
	private ArrayList<TVPlayList> playLists;
	private TVCache cache;
	private String localRoot = null;
	private String flagFile = null;
	
	private ELDesign messageInfoBar = null;
	private TVScriptEngine scriptEngine = null;
	
	// Databases list
	public DatabaseList<Database> databases = new DatabaseList<Database>();

   public boolean loadZippedXMLList(String filePath, String file)
   {
   	String[] dayNames;
   	ZipFile zipFile;
   	TVPlayList itemList = null;
   	ELCommand xCommand = null;
   	int multi = -1;
   	int zone = 0;
   	HashMap<String, String> groups = new HashMap<String, String>();

   	clearList();
   	
   	try {
   		dayNames = getDayNames(new MyDate(), TVPrefs.preloadDays);
   		zipFile = new ZipFile(filePath + file);
   		zipFile.setPassword("ZIP_PASSWORD");

			@SuppressWarnings("unchecked")
			List<FileHeader> headers = zipFile.getFileHeaders();

			for (int m = 0; m < headers.size(); m++) {
				FileHeader header = (FileHeader)headers.get(m);
				int[] delay = { 0, 0, 0 };
				String zipName = header.getFileName().toLowerCase(Locale.ENGLISH);
				TVLog.i("TVPlayListManager/loadZippedXMLList", "Checking " + zipName);
				schedule:
				if ((zipName.startsWith("schedules") || zipName.startsWith("groups")) 
						&& zipName.endsWith(".xml") && isFilenameInDateList(zipName, dayNames)) {
					TVLog.i("TVPlayListManager/loadZippedXMLList", "Loading schedule " + zipName);
					TVUtils.setInfoService("Loading schedule " + zipName);
					SAXBuilder builder = new SAXBuilder();
	   			InputStream inputStream = zipFile.getInputStream(header);
	   			Document document = builder.build(inputStream);
	   			inputStream.close();

	   			if (document == null) {
	   				break schedule;
	   			}
	   			Element root = document.getRootElement();
	   			if (root == null) {
	   				break schedule;
	   			}

	   			String value = null;
	   			Element parameters = root.getChild("PARAMSA");
	   			if (parameters != null) {
		   			Element start = parameters.getChild("STARTDAY");
		   			if (start != null) {
		   				value = start.getText();
	   					delay = TVUtils.valuesFromHourMinSec(value + ":00") ;
		   			}
	   			}

	   			// Group files may hold their time blocks directly under the root
	   			Element timeBlocksNode = root.getChild("TimeBlocks");
   				boolean preHeatAllZones = false;
	   			if (timeBlocksNode == null && zipName.startsWith("groups")) {
   					timeBlocksNode = root;
   					preHeatAllZones = true;
	   			}
   				if (timeBlocksNode == null) {
   					break schedule;
   				}

   				List<Element> timeBlockNodes = timeBlocksNode.getChildren("TimeBlock");
	   			
	   			for (int n = 0; n < timeBlockNodes.size(); n++) {
	   				playLists.add(new TVPlayList(zipName, baseLayout, true));
	   				int index = playLists.size() - 1;
	   				itemList = playLists.get(index);
		   			itemList.setStartOfDay(delay[0], delay[1]);
	   				Element atNode = timeBlockNodes.get(n).getChild("start");
	   				if (atNode != null) {
	   					String start = atNode.getText() + ":00";
		   				int[] retval = TVUtils.valuesFromHourMinSec(start);
		   				itemList.setStartTime(retval[0], retval[1]);
	   				}
	   				atNode = timeBlockNodes.get(n).getChild("cycle");
	   				if (atNode != null) {
	   					if (atNode.getText().equals("1")) {
	   						itemList.setCycle(true);
	   					} else {
	   						itemList.setCycle(false);
	   					}
	   				}
	   				TVLog.i("TVPlayListManager/loadZippedXMLList", "Processing " + zipName + " start " + itemList.getStartHour() + ":" + itemList.getStartMinute());

	   				Element itemListNode = timeBlockNodes.get(n).getChild("items");
	   				if (itemListNode == null) {
	   					continue;
	   				}
	   				List<Element> itemNodes = itemListNode.getChildren("ItemA");
	   				zone = 0;
	   				xCommand = null;
	   				multi = -1;
	   				int multiZoneCount = 1;
	   				int cmdListCount = 1;
	   				boolean inMasterDB = false;
	   				boolean targetList = true;
	   				
						// Parse all elements of current layer
	   				for (int a = 0; a < itemNodes.size(); a++) {
	   					
	   					// Parse current line
	   					Element element = itemNodes.get(a).getChild("name");
	   					if (element == null) {
	   						continue;
	   					}
	   					value = element.getValue();
	   					if (value == null) {
	   						continue;
	   					}
	   					
	   					ELBase currentElement = processLine(value);
	   					
	   					// Log current element
	   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Element for entry " + a + ": " +
	   							(currentElement != null ? TVUtils.getClassEnd(currentElement.getClass().toString()) : "null"));
	   					
	   					// Ignore current NULL element
	   					if (currentElement == null) {
	   						TVLog.w("TVPlayListManager/loadZippedXMLList", "Null element in playlist " + itemList.getName());
	   						continue;
	   					}
	   					
	   					// Elements inside a MasterDB block are not added to the playlists
	   					if (inMasterDB && xCommand == null && multi == -1) {
	   						TVLog.i("TVPlayListManager/loadZippedXMLList", "Element " 
	   								+ TVUtils.getClassEnd(currentElement.getClass().toString())
	   								+ " ignored because in MasterDB");
	   						targetList = false;
	   					} else {
	   						targetList = true;
	   					}
	   					if (currentElement instanceof ELMasterDB) {
								inMasterDB = true;
	   					} else if (currentElement instanceof ELMasterDBEnd || currentElement instanceof ELCmdEnd 
									|| currentElement instanceof ELMZEnd || currentElement instanceof ELMZF 
									|| currentElement instanceof ELMZPlayList) {
	   						inMasterDB = false;
	   					}
	   					
	   					// Process all parameters that concern all elements
	   					element = itemNodes.get(a).getChild("duration");
	   					if (element != null) {
		   					try {
	   							currentElement.mediaDuration = Integer.parseInt(element.getValue());
		   					} catch (Exception e) {
		   						currentElement.mediaDuration = 0;
		   					}
	   					}
	   					
	   					element = itemNodes.get(a).getChild("title");
	   					if (element != null) {
	   						currentElement.mediaTitle = element.getValue();
	   					}
	   					element = itemNodes.get(a).getChild("comment");
	   					if (element != null) {
	   						currentElement.mediaComment = element.getValue();
	   					}
	   					element = itemNodes.get(a).getChild("Id");
	   					if (element != null) {
	   						currentElement.ID = element.getValue();
	   					}
	   					element = itemNodes.get(a).getChild("par1");
	   					if (element != null) {
	   						String params = element.getValue();
	   						if (currentElement.sendStats == false) {
		   						currentElement.sendStats = params.toLowerCase().contains("stat=1");
	   						}
	   						currentElement.onlyOnce = params.toLowerCase().contains("onlyonce=1");
	   					}
	   					if (currentElement.onlyOnce == false && preHeatAllZones == false) {
		   					element = itemNodes.get(a).getChild("cycle");
		   					if (element != null) {
		   						currentElement.onlyOnce = element.getValue().equals("0");
		   					}
	   					}
	   					element = itemNodes.get(a).getChild("cond");
	   					if (element != null) {
	   						currentElement.setConditions(element.getValue());
	   					}
	   					long defaultDuration = 0;
	   					try {
	   						defaultDuration = Long.parseLong(itemNodes.get(a).getChild("duration").getValue());
	   					} catch (Exception e) {
	   						TVLog.e("TVPlayListManager/loadZippedXMLList", "Error parsing duration of " + currentElement);
	   					}
	   					defaultDuration *= 40;
	   					if (currentElement instanceof ELImage && (defaultDuration == 0 || defaultDuration == 30000)) {
							    if (currentElement.duration != 0) {
									    defaultDuration = currentElement.duration;
	   						} else {
								    defaultDuration = DEFAULT_DURATION;
							    }
	   					}
	   					if (defaultDuration > 0) {
	   						currentElement.duration = defaultDuration;
	   					}
		   				if (currentElement instanceof ELError) {
		   					return false;
		   				}

		   				// Process commands
		   				if (currentElement instanceof ELCommand) {
		   					xCommand = (ELCommand) currentElement;
		   					int cmd = getTVTComNumber(xCommand.name);
		   					if (cmd == 33 || cmd == 41 || cmd == 43) targetList = false;		// LOADPLAYLIST / WEBBROWSINGPARAMS / LOADMDB
		   				} else if (currentElement instanceof ELCmdParam) {
		   					if (xCommand != null) {
		   						xCommand.addParameter((ELCmdParam) currentElement);
		   						targetList = false;
		   					}
	   				} else if (currentElement instanceof ELCmdEnd) {
	   					// Only the commands that set targetList produce an element to add
	   					targetList = false;
	   					if (xCommand != null) {
	   					int cmd = getTVTComNumber(xCommand.name);
	   					switch (cmd) {

	   					case 3:
	   						if (multi >= 0) {											// Grouped playlists key
	   							try {
	   								int zn = Integer.parseInt(xCommand.getParameter("TVTComP1", "0"));
			   					if (zn < ((ELMultiZone)itemList.elementList.get(multi)).playLists.length) {
			   						((ELMultiZone)itemList.elementList.get(multi)).playLists[zn].setKey(xCommand.getParameter("TVTComP2", null));
			   					}
	   							} catch (Exception e) {}
	   						} else {
	   							itemList.setKey(xCommand.getParameter("TVTComP2", null));
	   						}
	   						break;
	   					
	   					case 4: {
	   						long webTimeout = 0;
	   						try {
	   							webTimeout = Integer.parseInt(xCommand.getParameter("TVTComP2", null)) * 1000;
	   						} catch (Exception e) {}
	   						currentElement = new ELWebPage(localRoot, xCommand.getParameter("TVTComP1", null), 0, 86400000L, true, 1, webTimeout);
	   						currentElement.sendStats = xCommand.sendStats;
	   						currentElement.ID = xCommand.ID;
	   						targetList = true;
	   						break;
	   					}
	   						
	   					case 5:															// MULTISTREAM
	   						if ((xCommand.playList != null) && (xCommand.playList.getSize() > 0)) {
	   							TVLog.i("TVPlayListManager/loadZippedXMLList", "Command MULTISTREAM, creating element from cmd playlist");
	   							currentElement = xCommand.playList.elementList.get(0);
	   							((ELMultiStream)currentElement).setEpgUrl(xCommand.getParameter("TVTComP2", null));
	   						}
	   						targetList = true;
	   						break;
	   						
	   					case 7:															// APPLAUNCHER
	   						if ((xCommand.playList != null) && (xCommand.playList.getSize() > 0)) {
	   							TVLog.i("TVPlayListManager/loadZippedXMLList", "Command APPLAUNCHER, creating element from cmd playlist");
	   							currentElement = xCommand.playList.elementList.get(0);
	   							long closeTimeout = 0;
	   							try {
	   								closeTimeout = Integer.parseInt(xCommand.getParameter("TVTComP2", null)) * 1000;
	   							} catch (Throwable t) {}
	   							((ELAppLauncher)currentElement).setAutoCloseDelay(closeTimeout);
	   							currentElement.sendStats = xCommand.sendStats;
	   							currentElement.ID = xCommand.ID;
	   						}
	   						targetList = true;
	   						break;
	   					
	   					case 10: {														// Image or video stream
   							String streamUrl = xCommand.getParameter("TVTComP1", null);
   							long audioTimeout = 0; 
	   						try {
	   							audioTimeout = Integer.parseInt(xCommand.getParameter("TVTComP2", null)) * 1000;
	   						} catch (Exception e) {}
	   						long imageDuration = 1000;
	   						try {
	   							imageDuration = Integer.parseInt(xCommand.getParameter("TVTComP3", null));
	   						} catch (Exception e) {}
	   						if (streamUrl != null) {
		   						if (TVUtils.isImageFile(streamUrl)) {
		   	   						currentElement = new ELImageStream(localRoot, streamUrl, audioTimeout, imageDuration, null);
		   						} else {
		   	   						currentElement = new ELVideoStream(localRoot, streamUrl, audioTimeout, null, null);
		   						}
		   	   				currentElement.sendStats = xCommand.sendStats;
		   	   				currentElement.ID = xCommand.ID;
	   						}
	   						targetList = true;
	   						break;
	   					}
	   					
	   					case 14: {														// Web page with display options
	   						long webTimeout = 0;
	   						try {
	   							webTimeout = Integer.parseInt(xCommand.getParameter("TVTComP2", null)) * 1000;
	   						} catch (Exception e) {}
	   						boolean protectPage = false;
	   						boolean fitscreen;
	   						int orientation;
	   						int rotation = 0;
	   						try {
	   							int flags = Integer.parseInt(xCommand.getParameter("TVTComP3", "0"));
	   							fitscreen = ((flags & 1) == 1);
	   							orientation = ((flags & 2) == 2) ? 4 : 2;
	   							rotation = ((flags & 4) == 4) ? -90 : 0;
	   							if ((flags & 8) == 8) rotation = 90;
	   							protectPage = ((flags & 16) == 16);
	   						} catch (Exception e) {
	   							fitscreen = false;
	   							orientation = 2;
	   						}
	   						String comment = xCommand.getParameter("TVTComP4", "0 0 0 0");
	   						int bgColor = Color.argb(0, 0, 0, 0);
		   					Scanner scan = new Scanner(comment);
		   					try {
		   						int[] col = {0, 0, 0, 0};
		   						scan.useDelimiter(" ");
		   						int k = 0;
		   						while (scan.hasNext() && k < col.length) {
		   							col[k++] = scan.nextInt();
		   						}
		   						bgColor = Color.argb(col[0], col[1], col[2], col[3]);
		   					} catch (Exception e) {}
		   					finally { scan.close(); }
	   						String pageUrl = xCommand.getParameter("TVTComP1", null);
	   						if (TVPrefs.webEngine == 1) {
	   							currentElement = new ELGeckoPage(localRoot, pageUrl, webTimeout, pageUrl);
	   						} else {
	   							ELWebPage page = new ELWebPage(localRoot, pageUrl, 0, 86400000L, fitscreen, orientation, webTimeout, bgColor);
	   							currentElement = page;
	   							page.setRotation(rotation);
	   							page.setProtected(protectPage);
	   						}
	   						currentElement.sendStats = xCommand.sendStats;
	   						currentElement.ID = xCommand.ID;
	   						targetList = true;
	   						break;
	   					}
	   						
	   					case 20: {														// OVERLAYMEDIA
		   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command OVERLAYMEDIA");
		   					String medias = null;
		   					if ((xCommand.playList != null) && (xCommand.playList.getSize() > 0)) {
		   						medias = xCommand.playList.getName();
		   					} else {
		   						medias = xCommand.getParameter("TVTAG", "");
		   					}
		   					targetList = true;
	   						if (medias == null) {
			   					TVLog.w("TVPlayListManager/loadZippedXMLList", "No playlist");
	   							break;
	   						}
   							String position = xCommand.getParameter("TVTComP1", "");
   							long duration = 0;
   							try {
   								duration = Integer.parseInt(xCommand.getParameter("TVTComP3", null)) * 1000;
   							} catch (Throwable t) {}
   							currentElement = new ELOverlayMedia(localRoot, medias, position, xCommand.playList, duration);
	   						break;
	   					}
	   						
	   					case 21: {														// Local web page
	   						long webTimeout = 0;
	   						try {
	   							webTimeout = Integer.parseInt(xCommand.getParameter("TVTComP2", null)) * 1000;
	   						} catch (Exception e) {}
	   						String paramString = xCommand.getParameter("TVTComP3", "index.html");
	   						Color.argb(0, 0, 0, 0);
		   					Scanner scan2 = new Scanner(xCommand.getParameter("TVTComP4", "0 0 0 0"));
		   					try {
		   						int[] col = {0, 0, 0, 0};
		   						scan2.useDelimiter(" ");
		   						int k = 0;
		   						while (scan2.hasNext() && k < col.length) {
		   							col[k++] = scan2.nextInt();
		   						}
		   						Color.argb(col[0], col[1], col[2], col[3]);
		   					} catch (Exception e) {
		   						Color.argb(0, 0, 0, 0);
		   					}
		   					finally { scan2.close(); }
		   					String webPath = xCommand.getParameter("TVTComP1", "");
		   					if (webPath.startsWith("c:\\tvtools")) {
		   						webPath = webPath.replace("c:\\tvtools", "TVTCloud:medias");
		   						webPath = TVStringParser.staticParseString(webPath, null);
		   					}
		   					if (webPath.startsWith("c:\\")) {
		   						webPath = webPath.substring(3);
		   					}
		   					currentElement = new ELWebPage(localRoot, webPath.replaceAll("\\\\", "/"), paramString, 0, 0L, false, webTimeout);
		   					currentElement.sendStats = xCommand.sendStats;
		   					currentElement.ID = xCommand.ID;
							xCommand.playList = null;
							targetList = true;
	   						break;
	   					}
	   						
	   					case 22: // DATABASECONDSTART
	   						if ((xCommand.playList != null) && (xCommand.playList.getSize() > 0)) {
			   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command DATABASECONDSTART");
						   		if (xCommand.playList.getElement(0) instanceof ELDesign) {
					   				currentElement = xCommand.playList.getElement(0);
					   				((ELDesign)currentElement).setCondBDD(0);
						   		}
	   						}
	   						targetList = true;
	   						break;
	   						
	   					case 24: // DATABASEVIDEOS
	   						if ((xCommand.playList != null) && (xCommand.playList.getSize() > 0)) {
			   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command DATABASEVIDEOS");
						   		if (xCommand.playList.getElement(0) instanceof ELDesign) {
					   				currentElement = xCommand.playList.getElement(0);
					   				((ELDesign)currentElement).setVideoDB(true);
						   		}
	   						}
	   						break;
	   						
	   					case 27:
	   						itemList.setSync();
	   						break;
	   						
	   					case 28:	// MESSAGEINFOBARDESIGN
	   						if ((xCommand.playList != null) && (xCommand.playList.getSize() > 0)) {
			   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command MESSAGEINFOBARDESIGN");
			   					xCommand.getParameter("TVTComP1", "");
			   					try {
				   					Integer.parseInt(xCommand.getParameter("TVTComP3",  null));
			   					} catch (Throwable t) {}
								currentElement = xCommand.playList.getElement(0);
	   	      				if (currentElement != null && currentElement instanceof ELDesign) {
			   					TVLog.i("TVPlayListManager/loadZippedXMLList", "InfoBar for messages defined in ListManager");
			   					currentElement.isDisplayed = false;
			   					messageInfoBar = (ELDesign) currentElement;
	   	      				} else {
	   	      					currentElement = null;
	   	      				}
	   						}
	   						targetList = true;
	   						break;
	   							
	   					case 29: {	// AIRCAST
		   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command AIRCAST");
		   					String medias2 = null;
		   					if ((xCommand.playList != null) && (xCommand.playList.getSize() > 0)) {
		   						medias2 = xCommand.playList.getName();
		   					} else {
		   						medias2 = xCommand.getParameter("TVTAG", "");
		   					}
		   					targetList = true;
	   						if (medias2 == null) {
			   					TVLog.w("TVPlayListManager/loadZippedXMLList", "No playlist");
	   							break;
	   						}
   							int duration = 0;
   							int reset = 0;
   							int airing = 0;
   							try {
   								duration = Integer.parseInt(xCommand.getParameter("TVTComP2", null));
   								reset = Integer.parseInt(xCommand.getParameter("TVTComP3", null));
   								airing = Integer.parseInt(xCommand.getParameter("TVTComP4", null));
   							} catch (Exception e) {
		   					TVLog.e("TVPlayListManager/loadZippedXMLList", "Couldn't parse AIRCAST arguments");
   							}
   							currentElement = new ELAircast(localRoot, medias2, xCommand.playList, duration, reset, airing);
	   						break;
	   					}
	   						
	   					case 30:	// DEFAULTIMAGEDURATION
		   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command DEFAULTIMAGEDURATION");
		   					try {
		   						DEFAULT_DURATION = Long.parseLong(xCommand.getParameter("TVTComP1", "")) * 1000L;
		   						TVLog.i("TVPlayListManager/loadZippedXMLList", "Default image duration set to: " + DEFAULT_DURATION);
		   					} catch (Exception e) {
		   						TVLog.w("TVPlayListManager/loadZippedXMLList", "Can't process image duration number");
		   					}
	   						break;
	   						
	   					case 32: {
	   						long webTimeout = 0;
	   						try {
	   							webTimeout = Integer.parseInt(xCommand.getParameter("TVTComP2", null)) * 1000;
	   						} catch (Exception e) {}
	   						String options = xCommand.getParameter("TVTComP3", null);
	   						String pageParameter = xCommand.getParameter("TVTComP4", null);
	   						String[] optionList = new String[0];
	   						try {
	   							optionList = options.split(";");
	   						} catch (Exception e) {}
	   						currentElement = new ELWebPage(localRoot, xCommand.getParameter("TVTComP1", null), 0, 86400000L, webTimeout, optionList, pageParameter);
	   						currentElement.sendStats = xCommand.sendStats;
	   						currentElement.ID = xCommand.ID;
	   						targetList = true;
	   						break;
	   					}
	   							
	   					case 33: { // LOADPLAYLIST
	   						String listName = xCommand.getParameter("TVTComP1", "");

	   						TVLog.i("TVPlayListManager/loadZippedXMLList", "Command LOADPLAYLIST for " + listName);
	   						if (listName == null || listName.isEmpty() == true) {
		   						TVLog.w("TVPlayListManager/loadZippedXMLList", "No playlist name");
	   							break;
	   						}

	   						if ((xCommand.playList != null) && (xCommand.playList.getSize() > 0)) {
	   							TVLog.i("TVPlayListManager/loadZippedXMLList", "LOADPLAYLIST using the command playlist");
	   							xCommand.playList.setName(listName);
	   							addPlayList(xCommand.playList);
			   					if (listName.equalsIgnoreCase("DocViewer") && xCommand.playList.getSize() == 1 
			   							&& xCommand.playList.elementList.get(0) instanceof ELDesign) {
				   					TVPlayList docList = new TVPlayList("WebDocViewer", baseLayout, true);
				   					ELDesign currentDesign = (ELDesign) xCommand.playList.elementList.get(0);
				   					ELDesign targetDesign = new ELDesign(localRoot, currentDesign.fileName, 0L, null);
				   					addElementToList(docList, targetDesign);
				   					addPlayList(docList);
			   					}
	   						} else {
		   						String groupID = xCommand.getParameter("TVTAG", "").toLowerCase();
		   						TVLog.i("TVPlayListManager/loadZippedXMLList", "LOADPLAYLIST using a group: " + groupID);
		   						if (groupID.isEmpty() == false) {
		   							groups.put(groupID, listName);
		   						}
	   						}
	   						break;
	   					}
	   						
	   					case 34: { // RECURRING
		   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command RECURRING");
		   					String medias = null;
		   					if ((xCommand.playList != null) && (xCommand.playList.getSize() > 0)) {
		   						medias = xCommand.playList.getName();
		   					} else {
		   						medias = xCommand.getParameter("TVTAG", "");
		   					}
		   					targetList = true;
	   						if (medias == null) {
			   					TVLog.w("TVPlayListManager/loadZippedXMLList", "No playlist");
	   							break;
	   						}
   							long interval = 0;
   							try {
   								interval = Long.parseLong(xCommand.getParameter("TVTComP2", ""));
   							} catch (Exception e) {}
   							long trigger = 0;
   							try {
   								String[] options = xCommand.getParameter("TVTComP3", "").split(";");
   								for (int i = 0; i < options.length; i++) {
   									if (options[i].startsWith("offset")) {
   										String[] values = options[i].split("=");
   										if (values.length == 2) {
   											trigger = Long.parseLong(values[1]);
   										}
   									}
   								}
   							} catch (Exception e) {
   								trigger = 0;
   							}
   							if (interval > 0) {
			   					currentElement = new ELRecurringPlayList(localRoot, xCommand.playList, medias, interval * 60 * 1000, trigger * 60 * 1000);
   							}
	   						break;
	   					}
	   						
	   					case 37: {														// Video stream with DRM
	   						String streamUrl = xCommand.getParameter("TVTComP1", null);
	   						DRMParams drmParams = new DRMParams(xCommand.getParameter("TVTComP2", ""), xCommand.getParameter("TVTComP3", ""));
	   						long streamDuration = TVUtils.getParameterArgs(xCommand.getParameter("TVTComP4", "")).getInt("duration", 0) * 1000L;
	   						currentElement = new ELVideoStream(localRoot, streamUrl, streamDuration, null, null, drmParams);
	   						currentElement.sendStats = xCommand.sendStats;
	   						currentElement.ID = xCommand.ID;
	   						targetList = true;
	   						break;
	   					}
	   						
	   					case 38: // LOADFONTS 
		   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command LOADFONTS");
	   						if ((xCommand.playList != null) && (xCommand.playList.getSize() > 0)) {
	   							ELBase b = xCommand.playList.elementList.get(0);
	   							currentElement = new ELFonts(localRoot, b.name, false);
	   							targetList = true;
	   						}
	   						break;
		   						
	   					case 39: // SETINIPARAMETERS
		   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command SETINIPARAMETERS");
	   						if ((xCommand.playList != null) && (xCommand.playList.getSize() > 0)) {
	   							ELBase b = xCommand.playList.elementList.get(0);
	   							currentElement = new ELIniParameters(localRoot, b.name, false);
	   							targetList = true;
	   						}
	   						break;

	   					case 41: { // WEBBROWSINGPARAMS
		   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command WEBBROWSINGPARAMS: " + xCommand.toString());
		   					if (xCommand.playList != null) {
			   					TVLog.i("TVPlayListManager/loadZippedXMLList", "WEBBROWSINGPARAMS length " + xCommand.playList.getSize());
		   					}
		   					ELDataBase whitelist = null;
		   					ELDataBase blacklist = null;
		   					if ((xCommand.playList != null)) {
	   							for (int i = 0; i < xCommand.playList.getSize(); i++) {
	   								ELBase die = xCommand.playList.elementList.get(i);
	   								TVLog.i("TVPlayListManager/loadZippedXMLList", "WEBBROWSINGPARAMS: " + i + " - " + TVUtils.getClassEnd(die.getClass().toString())
	   										+ " from command entry " + die.cmdIndex 
	   										+ " into " + ((die.cmdIndex == 2) ? "whitelist" : ((die.cmdIndex == 3) ? "blacklist" : "nothing")));
	   								if (die instanceof ELDataBase) {
	   									if (die.cmdIndex == 2) whitelist = (ELDataBase) die;
	   									else if (die.cmdIndex == 3) blacklist = (ELDataBase) die;
	   								}
	   							}
	   							if (whitelist != null || blacklist != null) {
	   								addPlayList(xCommand.playList);
	   							}
		   					}
		   					int inactivityDelay = xCommand.getIntParameter("TVTComP1", -1);
		   					TVLog.i("TVPlayListManager/loadZippedXMLList", "WEBBROWSINGPARAMS inactivity time " + inactivityDelay);
		   					ELWebBrowserParams browserParams = new ELWebBrowserParams(localRoot, whitelist, blacklist);
		   					browserParams.setInactivityDelay(inactivityDelay);
	   						currentElement = browserParams;
	   						targetList = true;
		   					break;
	   					}
	   						
	   					case 43: { // LOADMDB
	   						String mdbName = xCommand.getParameter("TVTComP1", "");
	   						if (mdbName == null || mdbName.isEmpty() == true) {
		   						TVLog.w("TVPlayListManager/loadZippedXMLList", "No playlist name");
	   							break;
	   						}
	   						String masterDBList = xCommand.getParameter("TVTComP2", "");
	   						String flags = xCommand.getParameter("TVTComP3", "");
	   						if (masterDBList == null || masterDBList.isEmpty() == true) {
		   						TVLog.w("TVPlayListManager/loadZippedXMLList", "No mdb location");
	   							break;
	   						}
	   	   				String mdbPath = TVStringParser.staticParseString("TVTCloud:medias/misc/databases/" + masterDBList, null);
		   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command LOADMDB for " + mdbName + " at " + mdbPath);
		   					TVPlayList mdbList = new TVPlayList(mdbName, baseLayout, true);
		   					String[] flagArray = flags.split(",");
		   					for (int k = 0; k < flagArray.length; k++) {
		   						String[] opt = flagArray[k].split("=");
		   						if (opt.length == 2 && opt[0].equals("onClick") && (opt[1].equals("main") || opt[1].equals("back"))) {
		   							mdbList.setBackOnClick(true);
		   						}
		   					}
		   					addElementToList(mdbList, new ELMasterDB(localRoot, mdbPath, true));
		   					addPlayList(mdbList);
	   						break;
	   					}
	   						
	   					case 44:	// FTPPRINTING
		   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command FTPPRINTING");
	   						TVPrefs.ftpPrintHost = xCommand.getParameter("TVTComP1", "");
	   						TVPrefs.ftpPrintDirectory = xCommand.getParameter("TVTComP2", "");
	   						TVPrefs.ftpPrintLogin = xCommand.getParameter("TVTComP3", "");
	   						TVPrefs.ftpPrintPassword = xCommand.getParameter("TVTComP4", "");
	   						break;
	   						
	   					case 45: { // SETLEGALPARAMS
	   						String legalID = xCommand.getParameter("TVTComP1", "");
	   						if (scriptEngine == null) {
	   							scriptEngine = new TVScriptEngine(null);
	   						}
	   						scriptEngine.setVar("VAL06", legalID, false);
	   						scriptEngine.setVar("VAL07", "", false);
	   						String configUrl = TVStringParser.staticParseString("TVTCloud:medias/misc/legalparameters/config_" + legalID + ".xml", null);
	   						TVLog.i("TVPlayListManager/SETLEGALPARAMS", "ID: " + legalID + " - URL: " + configUrl);
	   						String localFileName = cache.getLocalFileName(configUrl, true);
	   						if (localFileName == null) {
	   							TVLog.e("TVPlayListManager/SETLEGALPARAMS", "Unable to download legal config file " + configUrl);
	   							break;
	   						}
	   						String configText = TVUtils.loadTextFile(localFileName);
	   						if (configText == null) {
	   							TVLog.e("TVPlayListManager/SETLEGALPARAMS", "Unable to load legal config file" + localFileName);
	   							break;
	   						}
	   						TVXMLReader reader = TVXMLReader.Builder(configText);
	   						if (reader == null) {
	   							TVLog.e("TVPlayListManager/SETLEGALPARAMS", "Invalid legal config file");
	   							break;
	   						}
	   						reader.selectRoot();
	   						scriptEngine.setVar("LEGAL_LOGO", "TVTCloud:medias/videos/" + TVUtils.fixAndroidFilename(reader.getString("logo")), false);
	   						scriptEngine.setVar("LEGAL_PICTURE", "TVTCloud:medias/videos/" + TVUtils.fixAndroidFilename(reader.getString("picture")), false);
	   						scriptEngine.setVar("LEGAL_MAIN_PICTURE", "TVTCloud:medias/videos/" + TVUtils.fixAndroidFilename(reader.getString("mainPicture")), false);
	   						scriptEngine.setVar("LEGAL_WEATHER_CITY", reader.getString("villePourAndroid"), false);
	   						scriptEngine.setVar("LEGAL_CITY_NAME", reader.getString("villePourAffichage"), false);
	   						scriptEngine.setVar("LEGAL_WEBSITE", reader.getString("siteInternet"), false);
	   						scriptEngine.setVar("LEGAL_EMAIL", reader.getString("email"), false);
	   						scriptEngine.setVar("LEGAL_HEADING_BGCOLOR", reader.getString("headDirectoryBackgroundColor"), false);
	   						scriptEngine.setVar("LEGAL_HEADING_FGCOLOR", reader.getString("headDirectoryFontColor"), false);
	   						scriptEngine.setVar("LEGAL_DIR_BGCOLOR", reader.getString("directoryBackgroundColor"), false);
	   						scriptEngine.setVar("LEGAL_THUMB_BGCOLOR", reader.getString("thumbbailBackgroundColor"), false);
	   						break;
	   					}
	   						
	   					case 46:
	   						xCommand.isController = true;
	   						break;
	   						
						default:
	   						break;
	   					}
	   					}
	   					xCommand = null;
	   				}

	   				// Add element to list
	   				if (currentElement instanceof ELMultiZone) {
			   			TVLog.i("TVPlayListManager/loadZippedXMLList", "Adding multizone");
							currentElement.name += " " + multiZoneCount++;
	   				itemList.elementList.add(currentElement);
	   				multi = itemList.elementList.size() - 1;

	   				} else if (currentElement instanceof ELMZPlayList) {
	   					if (multi >= 0) {
		   					ELMZPlayList zonePlayList = (ELMZPlayList) currentElement;
		   					zone = zonePlayList.n;
		   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Adding playlist to zone " + zone);
		   					((ELMultiZone)itemList.elementList.get(multi)).addPlayList(itemList.getBaseLayout(), 
		   							zonePlayList.x, zonePlayList.y, zonePlayList.w, zonePlayList.h, zonePlayList.n, itemList);
	   					}
	   				} else if (currentElement instanceof ELMZF) {
	   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Back to command PlayList in multizone");
	   					zone = 0;
	   				} else if (currentElement instanceof ELMZEnd) {
	   					ELMZEnd zoneEnd = (ELMZEnd)currentElement;
	   					zoneEnd.setParent(itemList);
	   					zoneEnd.setMultiZone(((ELMultiZone)itemList.elementList.get(multi)));
	   					TVLog.i("TVPlayListManager/loadZippedXMLList", "End of multizone");
	   					((ELMultiZone)itemList.elementList.get(multi)).playLists[0].elementList.add(currentElement);
							zoneEnd = (ELMZEnd) ((ELMultiZone)itemList.elementList.get(multi)).playLists[0].elementList.getLast();
	   					multi = -1;
	   				} else if (targetList == true) {
	   					String className = TVUtils.getClassEnd(currentElement.getClass().toString());
	   					if (xCommand == null || currentElement instanceof ELCommand) {
			   					if (multi >= 0) {
			   						TVLog.i("TVPlayListManager/loadZippedXMLList", "Adding element " + className + " - " + currentElement.name + " to multizone " + multi + " zone " + zone);
			   						addElementToList(((ELMultiZone)itemList.elementList.get(multi)).playLists[zone], currentElement);
			   					} else {
			   						TVLog.i("TVPlayListManager/loadZippedXMLList", "Adding element " + currentElement.name + " to main playlist");
		  	   					addElementToList(itemList, currentElement);
			   					}
	   					} else {
		   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Adding element " + currentElement.name + " to command " + xCommand.name + " playlist");
		   					if (xCommand.playList == null) {
		   						xCommand.playList = new TVPlayList("cmdlist" + cmdListCount++, baseLayout, true);
		   						currentElement.onlyOnce = false;
		   					}
	   						addElementToList(xCommand.playList, currentElement);
	   					}
	   				}
	   			}
	   		}
	   		}
	   		TVUtils.clearInfoService();
	   	}
   	} catch (ZipException e) {
   		TVLog.e("TVPlayListManager/loadZippedXMLList", e.toString());
   		return false;
   	} catch (Exception e) {
   		TVLog.e("TVPlayListManager/loadZippedXMLList", "Error in loadZippedXMLList: " + e.toString());
   		e.printStackTrace();
   		return false;
   	}
	   	
		if (this.flagFile != null) {
			TVLog.i("TVPlayListManager/loadZippedXMLList", "Checking " + this.flagFile + " for emergency databases");
			String emergencyDB = TVUtils.checkFlagParameter(localRoot + this.flagFile, "emergencyDatabase", null);
			if (emergencyDB == null) {
				emergencyDB = TVPrefs.getIniNode("Media", "EmergencyDatabase");
			}
			if (emergencyDB == null || emergencyDB.isEmpty() == true) {
				TVLog.i("TVPlayListManager/loadZippedXMLList", "No emergency MasterDB found");
			} else {
				emergencyDB = emergencyDB.replaceAll("\\\\", "/");
				if (emergencyDB.toLowerCase().startsWith("misc/databases/")) {
					emergencyDB = "TVTCloud:medias/" + emergencyDB;
				}
				emergencyDB = TVStringParser.staticParseString(emergencyDB, null);
				TVLog.i("TVPlayListManager/loadZippedXMLList", "Emergency MasterDB: " + emergencyDB);
				TVPlayList emergencyPlayList = new TVPlayList("_emergency", baseLayout, true);
				addPlayList(emergencyPlayList);
				ELMasterDB emergency = new ELMasterDB(localRoot, emergencyDB, false);
				emergency.isBackgroundPlaylist = true;
				addElementToList(emergencyPlayList, emergency);
			}
		}

		// Each schedule ends where the next block of the same schedule starts, or at the start hour of the next day
		String ini = TVUtils.checkFlagParameter(localRoot + this.flagFile, "startHour", "00:00");
		int[] delay = TVUtils.valuesFromHourMinSec(ini + ":00");
		for (int n = 0; n < playLists.size(); n++) {
			if (getSize(n) > 0) {
				TVPlayList a, b;
				b = playLists.get(n);
				if (n > 0) {
					a = playLists.get(n - 1);
					if (isListSchedule(a) == true) {
						if (a.getName().equals(b.getName()) == true) {
							a.setEndTime(b.getStartHour(), b.getStartMinute());
						} else {
							a.setEndTime(delay[0] + 24, delay[1]);
						}
					}
				}
				if (n == playLists.size() - 1 && isListSchedule(b) == true) {
					b.setEndTime(delay[0] + 24, delay[1]);
				}
			}
		}
		
		for (int i = 0; i < playLists.size(); i++) {
			if (getSize(i) > 0) {
				itemList = playLists.get(i);
				TVLog.i("TVPlayListManager/parseTimeBlocks", "TimeBlock of PlayList: " + itemList.getName()
						+ " from " + itemList.getStartHour() + ":" + itemList.getStartMinute() + " to " 
						+ itemList.getEndHour() + ":" + itemList.getEndMinute()
						+ " size: " + getSize(i));
				String name = itemList.getName();
				if (name != null && !name.isEmpty()) {
					String rename = groups.get(name);
					if (rename != null && !rename.isEmpty()) {
						TVLog.i("TVPlayListManager/parseTimeBlocks", "LOADPLAYLIST: Renaming " + name + " to " + rename);
						TVPlayList copy = new TVPlayList(itemList.getName(), baseLayout, true);
	   				duplicateAndInitPlayList(copy, itemList);
	   				itemList.setName(rename);
	   				groups.remove(name);
	   				this.playLists.add(copy);
					}
				}
			}
		}
		
		TVLog.i("TVPlayListManager/parseTimeBlocks", "Injection: Unused databases: " + databases.size());
    	return true;
   }

}
