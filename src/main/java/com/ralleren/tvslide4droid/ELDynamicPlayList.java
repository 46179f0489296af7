/*
 * Runs a generated sub-playlist as a single element inside a parent playlist, building it from a
 * playlist file that subclasses parse in generatePlayList. checkForChanges compares the text from
 * getRemoteFile with the local copy, builds tmpPlayList (herited elements first, then entries from
 * addFileToPlayList or addElementToPlayList), downloads its media and publishes it as newPlayList.
 * swapPlayLists later validates that list and makes it the shown dynPlayList, renaming the .tmp
 * playlist file over the local one. Download failure counts persist in a per-list file and force a
 * fresh check on the next ready or prepareView. The view callbacks drive playback of dynPlayList,
 * picking displayed elements from numToPlay or durToPlay and resuming from lastPosition, with
 * syncChanges guarding the list hand-over and playSync ordering start and stop.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.net.URLDecoder;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.kobjects.base64.Base64;

/**
 * Subclasses supply generatePlayList, getPlayListName and getRemoteFile; the rest is shared
 * handling of the generated list.
 */
public abstract class ELDynamicPlayList extends ELBase{
	
	/**
	 * The constructor appends the last directory of the file name, so each instance logs under its
	 * own tag.
	 */
	private String TAG = "ELDynamicPlayList";
	
	/**
	 * Relative to localRoot. Being a static constant, it is also the lock that serializes
	 * failure-file access across every instance.
	 */
	private static final String failureDir = "failed/";
	/**
	 * Held while playback starts (including the wait for the first element) and while it stops, so
	 * a stop cannot overlap a start.
	 */
	private final Object playSync;
	/**
	 * Read once at construction, so TVPrefs.mainActivity must be set before any instance is
	 * created.
	 */
	public final TVPlayListManager manager = TVPrefs.mainActivity.baseListManager;
	/**
	 * Placed at the head of every generated list; validatePlayList offsets the weights by this
	 * list's size for that reason.
	 */
	public LinkedList<ELBase> heritedElements = new LinkedList<ELBase>();
	
	/**
	 * The list currently shown; replaced only inside swapPlayLists under syncChanges.
	 */
	TVPlayList dynPlayList = null;
	/**
	 * A generated and downloaded list waiting for swapPlayLists; while non-null, checkForChanges
	 * skips new checks.
	 */
	TVPlayList newPlayList = null;
	/**
	 * The list being built by checkForChanges and generatePlayList; set to null once moved to
	 * newPlayList.
	 */
	TVPlayList tmpPlayList = null;
	
	/**
	 * Set to the outer list when this list's elements were unfolded into that list's element list.
	 */
	ELDynamicPlayList parent = null;
	
	public Date lastUpdate = null;
	TVCache fileCache = null;
	/**
	 * Applied as conditions in swapPlayLists only when no conditions were set from a parent
	 * playlist.
	 */
	public String conds = "";
	/**
	 * Indices into the generated (non-herited) elements that define the play order; see
	 * validatePlayList.
	 */
	public int[] weights = new int[0];
	/**
	 * When above 0, validateToPlayElements marks this many playable elements as displayed per
	 * start.
	 */
	public int numToPlay = -1;
	/**
	 * Time budget in seconds used by validateToPlayElements when numToPlay is not positive.
	 */
	public long durToPlay = -1;
	/**
	 * Cap in seconds for an element longer than durToPlay; when not positive such elements are
	 * removed instead.
	 */
	public long maxToPlay = -1;
	/**
	 * Seconds selected beyond the budget; shouldPlayNow drains it by durToPlay per call so later
	 * turns are skipped.
	 */
	public long lastPlayedTime = 0;
	/**
	 * When above 0, shouldPlayNow plays this list on roughly that percent of its turns,
	 * accumulating in actualPercent.
	 */
	public float percentage = 0;
	public float actualPercent = 0;
	/**
	 * A background list is swapped in as soon as a new list is ready instead of waiting for
	 * prepareView.
	 */
	public boolean isBackgroundPlaylist = false;
	/**
	 * Multiplied into every element's volume in validatePlayList; 1 leaves volumes untouched.
	 */
	public float volume = 1;
	public PlaylistParams params = new PlaylistParams();
	/**
	 * Failures from the last download, seeded from the failure file; any value above 0 forces a
	 * reload.
	 */
	private int numFailures = 0;
	/**
	 * False until the first ready; while false ready forces a local check even without remote
	 * changes.
	 */
	private boolean checkedOnReady = false;
	/**
	 * Failures still accepted when replacing an existing list; reset to 0 for synchronized lists.
	 */
	private long errorTolerance = TVPrefs.errorTolerance;
	private final Object syncChanges = new Object();
	/**
	 * Set while a check or an async download runs, so concurrent checkForChanges and prepareView
	 * calls back off.
	 */
	private boolean alreadyDownloading = false;
	/**
	 * Index where playback stopped, saved in stopView; playback resumes at the next element.
	 */
	int lastPosition = -1;
	
	/**
	 * The object is stored as given, so later changes by the caller are seen here too.
	 */
	public void setParams(PlaylistParams params)
	{
		this.params = params;
	}
	
	public ELDynamicPlayList(String folder, String filename) {
		super(folder, filename, true);
		TAG += "(" + TVUtils.getLastDirectory(filename) + ")";
		playSync = new Object();
		// Reading the count from disk makes a restart after a failed download retry the content.
		numFailures = getNumFailures();
		isDynamic = true;
		duration = 0;
		
		// Force a check on ready if the system started less than startupCheckDelay ago
		if (TVPrefs.startupCheckDelay > 0)
		{
			// When startupCheckDelay is 0 or less, checkedOnReady stays false and the first ready
			// always forces the check. With a delay of 120000 ms and an uptime of 60000 ms it is
			// also false.
			checkedOnReady = (SystemClock.elapsedRealtime() >= TVPrefs.startupCheckDelay);
		}
		
		if (!checkedOnReady) TVLog.i(TAG, "System just started, checking elements");
		
		// Holds local copies of XML media descriptions looked up in addFileToPlayList; its files
		// are also kept by isFileProtected.
		fileCache = new TVCache(folder + "cache/", 0, -1);
	}
	
	/**
	 * Duplicates by isSame(elem, true) are ignored, so each herited element appears once at the
	 * head of generated lists.
	 */
	public void addHeritedElement(ELBase elem) {
		
		for (int i = 0; i < heritedElements.size(); i++)
		{
			if (heritedElements.get(i).isSame(elem, true))
			{
				TVLog.i(TAG, "Herited element " + elem.name + " skipped, already in list");
				return;
			}
		}
		
		TVLog.i(TAG, "Herited Element " + heritedElements.size() + ": " + elem.name );
		heritedElements.add(elem);
	}

	@Override
	public int downloadFiles(String callerThread, boolean reload) {
		super.downloadFiles(callerThread, reload);
		
		// This list's own media are fetched by downloadPlayList during checkForChanges; the count
		// reported here is 0 whatever the parent does.
		return 0;
    }
	
	@Override
	public boolean init(TVPlayList parentList)
	{
		// Returns true even when the parent init declines, so the caller keeps this element.
		if (!super.init(parentList)) return true;
		
		String TAG = this.TAG+"/init";
		TVLog.i(TAG, "Starting");
		
		TVLog.i(TAG, "Completed");
		
		return true;
	}
	
	@Override
	public boolean ready()
	{
		// Returns true even when the parent ready declines.
		if (!super.ready()) return true;
		
		String TAG = this.TAG+"/ready";
		TVLog.i(TAG, "Starting: " + checkedOnReady);

		// Forces a local check after failed downloads or right after boot; it runs synchronously
		// unless checkForChanges switches to async itself.
		checkForChanges(false, (numFailures > 0 || !checkedOnReady));
		// No cleanup here: on the first swap there is no old list whose files could be removed.
		swapPlayLists(false);
		
		checkedOnReady = true;
		
		TVLog.i(TAG, "Completed");
		
		return true;
	}
	
	@Override
	public boolean shouldPlayNow(boolean forceUse)
	{
		// Master database lists are named by their directory, others by their file name.
		String TAG = this.TAG+"/shouldPlayNow("+(this instanceof ELMasterDB ? TVUtils.getLastDirectory(fileName) : TVUtils.getFileName(fileName))+")";
		
		boolean shouldPlay = super.shouldPlayNow(forceUse);
		
		TVLog.i(TAG, "shouldPlayNow " + lastPlayedTime);

		if (!shouldPlay) return false;

		if (percentage > 0)
		{
			// percentage accumulates per call and plays once it reaches 100, keeping the excess.
			// With 30 the calls return false, false, false, true (leaving 20), false, false, true
			// (leaving 10), so it plays about 30% of the time.
			actualPercent += percentage;
			
			TVLog.i(TAG, "Actual percent: " + actualPercent);
			
			if (actualPercent >= 100)
			{
				// Only the excess over 100 is kept; the next call adds the percentage before testing.
				actualPercent = actualPercent - 100;
				TVLog.i(TAG, "Over 100, new percent: " + actualPercent);
				return true;
			}
			else
			{
				return false;
			}
		}

		// lastPlayedTime holds seconds selected beyond the budget. With 70 and durToPlay 30 the
		// calls skip (leaving 40), skip (leaving 10), then play (leaving -20); once not positive
		// this branch is bypassed.
		if (!forceUse && lastPlayedTime > 0)
		{
			if  (lastPlayedTime > durToPlay)
			{
				TVLog.i(TAG, "Skipping: " + lastPlayedTime + ">" + durToPlay);
				lastPlayedTime = lastPlayedTime - durToPlay;
				return false;
			}
			else
			{
				TVLog.i(TAG, "Playing: " + lastPlayedTime + "<=" + durToPlay);
				lastPlayedTime = lastPlayedTime - durToPlay;
				return true;
			}
		}
		
		// A pending newPlayList counts as playable because prepareView swaps it in first.
		if (newPlayList != null)
		{
			return true;
		}
		// Without a playable controller or multi-zone element the list would show nothing, so it
		// is skipped.
		if (getFirstValidElement() == null)
		{
			TVLog.i(TAG, "No valid element");
			return false;
		}
		
		return true;
	}
	
	@Override
	public String getInfo()
	{
		String info = "";
		// Parent info is prefixed only in monitoring or developer-info mode.
		if (TVPrefs.monitoring > 0 || TVPrefs.showDevInfo)
		{
			info = super.getInfo() + "\n";
		}
		// While an element plays its info is returned; otherwise the text tells why nothing plays.
		ELBase elem = getPlayedElement();
		if (elem != null)
		{
			return info + elem.getInfo();
		}
		else
		{
			info += "Not Playing";
			elem = getFirstValidElement();
			if (elem == null)
			{
				info += ", no valid element to play";
			}
			else
			{
				// A synchronized list may be waiting for its peers rather than stalled.
				if (hasSync())
				{
					info += ", waiting for synchro on ";
				}
				else
				{
					info += ", but should be playing ";
				}
				info += TVUtils.stripCommonPath(elem.getInfo());
			}
		}
		
		return info;
	}
	
	@Override
	public String getDescription() {

		// Locked so the name is not read while swapPlayLists replaces dynPlayList.
		synchronized (syncChanges)
		{
			if (dynPlayList != null)
			{
				return dynPlayList.getName();
			}
			else
			{
				return super.getDescription();
			}
		}
	}
	
	public boolean hasSync()
	{
		if (dynPlayList != null)	
		{
			return dynPlayList.hasSync();
		}
		return false;
	}
	
	public ELBase getPlayedElement()
	{
		if (dynPlayList != null)	
		{
			return dynPlayList.getActualElement();
		}
		return null;
	}
	
	public int getIndex()
	{
		if (dynPlayList != null) return dynPlayList.getIndex();
		return -1;
	}
	
	public String getPosition()
	{
		if (dynPlayList != null)
			return dynPlayList.getPositionString();
		else
			return "";
	}
	
	/**
	 * Only controller or multi-zone elements count, tested with forceUse true so play-count limits
	 * of the list are not applied.
	 */
	public ELBase getFirstValidElement()
	{
		if (dynPlayList != null)
		{
			for(int i = 0;i < dynPlayList.elementList.size(); i++)
			{
				ELBase elem= dynPlayList.elementList.get(i);
				if ((elem.isController || elem instanceof ELMultiZone) && elem.shouldPlayNow(true))
				{
					return elem;
				}
			}
		}
		return null;
	}
	
	@Override
	public Date getLastUpdate() {
		return lastUpdate;
	}
	
	@Override
	public boolean isFileProtected(String filename)
	{
		// Files listed in this list's cache are also kept from cleanup.
		boolean keepProtected = super.isFileProtected(filename);
		if (!keepProtected)
		{
			keepProtected = fileCache.isFileInCache(localRoot + filename);
		}
		return keepProtected;
	}
	
	/**
	 * Dereferences tmpPlayList, so it may only be called while a list is being generated.
	 */
	public void setDatabaseID(String databaseID) {

		this.databaseID = databaseID;
		tmpPlayList.setDatabaseID(this.databaseID);
	}
	
	public void addElementToPlayList(ELBase elem, int index, long duration, String conds, String[] elOptions, String[] elBGOptions, boolean isDisplayed, int dbID, String ID)
	{
		addElementToPlayList(null, elem, index, duration, conds, elOptions, elBGOptions, isDisplayed, dbID, ID);
	}
	
	/**
	 * Fills in ID, conditions, duration, database ids, stats flag and level lists, then appends to
	 * tmpPlayList when list is null or inserts at index in the given list.
	 */
	public void addElementToPlayList(TVPlayList list, ELBase elem, int index, long duration, String conds, String[] elOptions, String[] elBGOptions, boolean isDisplayed, int dbID, String ID)
	{
		if (elem == null) return;
		
		elem.ID = ID;
		if (conds != null)
		{
			elem.setConditions(conds);
		}
		
		// duration is in seconds and converted to ms. A "dur:" condition takes precedence, so then
		// the duration given here is ignored; 0 or less keeps the element's own.
		if ((conds == null || !conds.contains("dur:")) && duration > 0)
		{
			elem.mediaDuration = duration * 1000;
			
			elem.duration = elem.mediaDuration;
		}
		
		elem.isDisplayed = isDisplayed;
		
		TVLog.i(TAG, "Old / New ID: "+elem.masterDB.id+" / "+dbID+" for "+getName());
		// The master database id is overwritten with the row id given by the caller; the log shows
		// the old value first.
		elem.masterDB.id = dbID;
		if(this instanceof ELMasterDB){
			
			elem.masterDB.dbID = ((ELMasterDB)this).databaseID;
		}
			
		TVLog.i(TAG, "Adding " + TVUtils.getClassEnd(elem.getClass().toString()) + " " + elem.name + " duration " + duration + " id " + elem.masterDB.id);
		
		// Controllers inherit the list's stats flag only when they have none of their own.
		if (elem.isController)
		{
			if (!elem.sendStats)
				elem.sendStats = params.sendStats;
		}
		
		elem.setLevelLists(elOptions, elBGOptions);
		
		// A null list means the list being generated; an explicit list receives the element at
		// index instead of at the end.
		if (list == null)
		{
			tmpPlayList.elementList.add(elem);  
		}
		else
		{
			list.elementList.add(index, elem);
		}
	}
	
	public void setFirstPlayedElement(int elemID) {
		params.firstPlayedElement = elemID;
	}
	
	/**
	 * A duration of -1 is replaced by params.duration in the full overload.
	 */
	public void addFileToPlayList(String filename, int masterDBID)
	{
		addFileToPlayList(filename, -1, null, masterDBID, "");
	}
	
	public void addFileToPlayList(String filename, long duration, String script, int masterDBID, String ID)
	{
		addFileToPlayList(filename, duration, script, null, null, null, true, masterDBID, ID);
	}
	
	public void addFileToPlayList(String filename, long duration, String script, String conds, String[] elOptions, String[] elBGOptions, boolean isDisplayed, int masterDBID, String ID)
	{
		addFileToPlayList(null, filename, duration, script, conds, elOptions, elBGOptions, isDisplayed, masterDBID, ID);
	}
	
	/**
	 * Builds an element by file type and adds it with duration 0, so the element's own duration is
	 * kept. An empty filename adds nothing and only logs.
	 */
	public void addFileToPlayList(TVPlayList list, String filename, long duration, String script, String conds, String[] elOptions, String[] elBGOptions, boolean isDisplayed, int masterDBID, String ID)
	{
		String TAG = this.TAG+"/addFileToPlayList";
		
		// Any negative duration falls back to the list default.
		if (duration < 0)
			duration = params.duration;
		String log = "Add " + duration + " - ";
		if (!filename.isEmpty())
		{
			// Audio files use the video element too.
			if (TVUtils.isVideoFile(filename) || TVUtils.isAudioFile(filename))
			{
				log += "(Media Vid) ";
				ELVideo elem = new ELVideo(localRoot, filename, duration, null);
				elem.setMasterDB(masterDB);
				elem.setKeepVideoRatio(params.keepAspectRatio);
				elem.setBackgroundColor(params.backgroundColor);;
				log += elem.fileName + (params.keepAspectRatio?"(A)":"") + " - ";
				addElementToPlayList(list, elem, 0, 0, conds, elOptions, elBGOptions, isDisplayed, masterDBID, ID);
			}
			else if (TVUtils.isImageFile(filename))
			{
				log += "(Media Img) ";
				String fileImg[] = null;
				
				// "a.jpg;b.jpg" shows a.jpg as the main image and passes the whole split array,
				// including a.jpg, as additional images.
				if(filename.contains(";"))
				{
					fileImg = filename.split(";");
					filename = fileImg[0];
				}
				
				ELImage elem = new ELImage(localRoot, filename, duration, null);
				if(fileImg != null)
				{
					elem.addAdditionalImages(fileImg);
				}
				
				elem.setKeepRatio(params.keepAspectRatio);
				elem.setBackgroundColor(params.backgroundColor);
				log += elem.fileName + (params.keepAspectRatio?"(A)":"") + " - ";
				addElementToPlayList(list, elem, 0, 0, conds, elOptions, elBGOptions, isDisplayed, masterDBID, ID);
			}
			else if (TVUtils.isPDFFile(filename))
			{
				log += "(Media PDF) ";
				ELPDFDocument elem = new ELPDFDocument(localRoot, filename);
				DesignPDFView.Params pdfParams = elem.getParams();
				// The script is an XML unit whose var1 and var2 are 1-based pages and var3 a
				// per-page duration in seconds.
				if(script != null && !script.isEmpty())
				{
					TVXMLReader xml = TVXMLReader.Builder(script);
					if(xml != null)
					{
						xml.setUnitName("TVTAwesomiumParams");
						if(xml.selectUnit(0))
						{
							// Converted to 0-based: var1 = 3 gives startPage 2. Defaults add 1
							// first so a missing value keeps the current page.
							pdfParams.startPage = xml.getInt("var1", pdfParams.startPage + 1) - 1;
							pdfParams.endPage = xml.getInt("var2", pdfParams.endPage + 1) - 1;
							
							// -2 marks an absent var3 and leaves the page duration unchanged.
							long localDuration = xml.getLong("var3", -2L);
							
							// -1 or a day or more means no page duration: 86400 becomes 0, which
							// is then replaced below.
							if(localDuration == -1L || localDuration >= 24*60*60)
								localDuration = 0;
							
							if(localDuration >= 0)
							{
								pdfParams.pageDuration = localDuration * 1000;
							}
						}
						else
						{
							TVLog.w(TAG, "Invalid PDF parameters");
						}
					}
					else
					{
						TVLog.w(TAG, "Unable to get PDF parameters");
					}
				}
				
				pdfParams.autoWidth = true;
				// A zero page duration would never turn pages, so the global override is used.
				if(pdfParams.pageDuration == 0)
					pdfParams.pageDuration = TVPrefs.zeroDurationOverride;
				
				// Aspect ratio is respected unless the list asks to stretch PDFs.
				pdfParams.respectRatio = !params.stretchPDF;
				
				elem.setParams(pdfParams);

				log += "(" + pdfParams.startPage + "," + pdfParams.endPage + "," + pdfParams.pageDuration + ") ";
				
				log += elem.fileName + " - ";
				
				addElementToPlayList(list, elem, 0, 0, conds, elOptions, elBGOptions, isDisplayed, masterDBID, ID);
			}
			else if (TVUtils.isPPTFile(filename))
			{
				// PowerPoint files are only logged; no element is added.
				log += "(Media PPT)";
			}
			else if (TVUtils.isXmlFile(filename))
			{
				log += "(Media XML)";
				
				// The name is first run through the string parser, and the resolved name is what
				// the cache looks up.
				String mapFile = TVStringParser.staticParseString(filename, null);
				filename = mapFile;
				
				// Only a cached local copy is read; without one nothing is added and the type logs
				// as "(?)".
				String localName = fileCache.getLocalFileName(filename, false);
				ELBase element = null;
				String type = "(?) ";
				
				if(localName != null){
					
					String xmlStr = TVUtils.loadTextFile(localName);
					
					TVXMLReader xml = TVXMLReader.Builder(xmlStr);
					
					if(xml != null){
						
						if(xml.selectRoot()){
							
							// com 0 is a media entry refined by var1; com 1 and 2 are web pages.
							int com = xml.getInt("com", 0);
							switch (com)
							{
							case 0:
								int subType = xml.getInt("var1", 0);
								switch (subType)
								{
								case 1:
									//No break on purpose, var1 = 1 is handled like var1 = 0
								case 0:
									TVLog.i(TAG, "Stream type " + com + " subType " + subType);
									String rawStream = xml.getString("command1");
									String streamURL = null;
									try
									{
										// command1 is URL-encoded; on a decode error streamURL
										// stays null and "Empty Stream URL" is logged.
										streamURL = URLDecoder.decode(rawStream, "UTF-8");
									}
									catch (Exception e)
									{
										TVLog.w(TAG, "Error decoding Stream URL: " + e.toString());
									}
									if (streamURL != null && !streamURL.isEmpty()) {
										filename = streamURL;
										// Any URL containing "youtub" goes to the YouTube player;
										// every other stream uses the generic stream element.
										if (filename.toLowerCase().contains("youtub"))
										{
											String streamID = null;
											// The ID is the v= parameter up to the next "&" or the
											// end: "...watch?v=abc&t=5" gives "abc". Without v=
											// the text after the last "/" is used.
											int start = filename.indexOf("v=");
											if (start > 0)
											{
												start += 2;
												int end = filename.indexOf("&", start);
												if (end <= 0) end = filename.length();
												if (end > start)
												{
													streamID = filename.substring(start, end);
												}
											}
											else
											{
												int last = filename.lastIndexOf("/");
												if (last > 0)
												{
													streamID = filename.substring(last+1);
												}
											}
											if (streamID != null)
											{
												element = new ELIFrameYouTubePlayer(localRoot, filename, streamID, 0, 1, localName);
												addElementToPlayList(list, element, 0, 0, conds, elOptions, elBGOptions, isDisplayed, masterDBID, ID);
											}
											else
											{
												TVLog.w(TAG, "Didn't find YouTube video ID");
											}
											type = "(YT) ";
										}
										else
										{
											element = new ELVideoStream(localRoot, filename, duration, null, localName);
											addElementToPlayList(list, element, 0, 0, conds, elOptions, elBGOptions, isDisplayed, masterDBID, ID);
											type = "(ST) ";
										}
									}
									else
									{
										TVLog.w(TAG, "Empty Stream URL");
									}
									break;
								// A report URL from command1; on a decode error the element is
								// still created with a null URL.
								case 21:
									String url = null;
									try {
										
										url = URLDecoder.decode(xml.getString("command1"), "UTF-8");
									} catch (Exception e) {
										
										TVLog.i(TAG, "Error decoding PowerBI URL: " + e.toString());
									}
									
									// command4 is a live duration and command5 a background color,
									// both handed to the element unchanged.
									int durationLive = xml.getInt("command4", 0);
									String backgroundColor = xml.getString("command5");
										
									element = new ELPowerBI(localRoot, url, durationLive, url, backgroundColor, filename, xmlStr);
									addElementToPlayList(list, element, 0, 0, conds, elOptions, elBGOptions, isDisplayed, masterDBID, ID);
									type = "(PowerBI) ";
									break;
								case 9:
									// Width is clamped to 0..1280 and height to 0..720, defaulting
									// to the maxima.
									int param1 = Math.max(0, Math.min(1280, xml.getInt("var4", 1280)));
									int param2 = Math.max(0, Math.min(720, xml.getInt("var5", 720)));
									// var2 holds hundredths: 1250 prints as "12.50", so the
									// request reads "<command3>,<command2>,12.50/1280x720".
									String mapRequest = String.format(Locale.ENGLISH, "%s,%s,%d.%02d/%dx%d",
										xml.getString("command3"),
										xml.getString("command2"),
										xml.getInt("var2", 0)/100, xml.getInt("var2", 0)%100,
										param1, param2);
									TVLog.i(TAG, "Map request: " + mapRequest);
									// A blocking web-service call; its result text is used as the
									// image file name.
									TVToolsResponse resp = TVPrefs.mainActivity.callWebService(new String[] {TVPrefs.serviceNamespace, TVPrefs.serviceURL , "genericMethod", "43", "0", "0", mapRequest, ""});
									if(resp != null)
									{
										filename = resp.result;
										// Any result containing "error" adds nothing, though the
										// log still shows the result as the file name.
										if( !resp.result.toLowerCase().contains("error") )
										{
											element = new ELImage(localRoot, filename, duration, null);
											((ELImage)element).setKeepRatio(params.keepAspectRatio);
											((ELImage)element).setBackgroundColor(params.backgroundColor);
											((ELImage)element).setPeriodicUpdate(900);
											addElementToPlayList(list, element, 0, 0, conds, elOptions, elBGOptions, isDisplayed, masterDBID, ID);
										}
									}
									type = "(TRAFFIC) ";
									break;
								default:
									TVLog.w(TAG, "Unknown media subtype " + subType);
									break;
								}
								break;
							case 1:
							case 2:
								String rawURL = xml.getString("command1");
								String URL = null;
								try
								{
									URL = URLDecoder.decode(rawURL, "UTF-8");
								}
								catch (Exception e)
								{
									// URL stays null, nothing is added
								}
								// The page duration defaults to 15 seconds and is passed on in ms.
								int durationG = xml.getInt("command4", 15);
								// An undecodable or empty URL adds no element.
								if (URL == null || URL.isEmpty()) break;
								
								// command8 holds a Base64 script decoded as UTF-8; a bad encoding
								// leaves it null.
								String JSCodeBase64 = xml.getString("command8");
								TVLog.i(TAG, "Coded script: " + JSCodeBase64);
								String JSCode = null;
			
								if (!JSCodeBase64.isEmpty())
								{
									try
									{
										JSCode = new String(Base64.decode(JSCodeBase64), "UTF-8");
									}
									catch (Exception e)
									{
										JSCode = null;
									}
								}
								
								TVLog.i(TAG, "URL Duration " + duration + " dur " + durationG);
								
								// Only web engine 1 uses the Gecko page, which alone receives the
								// decoded script and the raw XML.
								if(TVPrefs.webEngine != 1){
									
									element = new ELWebPage(localRoot, URL, 0, 24*3600*1000L, true, 2, durationG * 1000L, -1);
									addElementToPlayList(list, element, 0, 0, conds, elOptions, elBGOptions, isDisplayed, masterDBID, ID);
								}
								else{
									
									element =  new ELGeckoPage(localRoot, URL, duration, URL, filename, xmlStr);
									((ELGeckoPage)element).setScript(JSCode);
									addElementToPlayList(list, element, 0, 0, conds, elOptions, elBGOptions, isDisplayed, masterDBID, ID);
								}
								type = "(WP) ";
								break;
							default:
								TVLog.w(TAG, "Unknown media type " + com);
								break;
							}
							
						}
						else{
							
							TVLog.w(TAG, "Media XML is not TVTAwesomiumParams");
						}
						
					}
					else{
						
						TVLog.w(TAG, "Invalid media XML");
					}
				}
				
				log += type;
				
			}
			else
			{
				log += "(Media ???) ";
			}
		}
		// filename may have been replaced by the resolved stream, URL or map result, so the log
		// shows what was used.
		TVLog.i(TAG, log + filename);
	}
	
	public int getLastNumFailures() {
		return numFailures;
	}
	
	/**
	 * For a list file "x" this gives localRoot + "failed/x.failed".
	 */
	public String getFailureFileName()
	{
		return localRoot + failureDir + getFileName() + ".failed";
	}
	
	/**
	 * A missing, empty or non-numeric failure file counts as 0 failures.
	 */
	public int getNumFailures()
	{
		String failureFile = getFailureFileName();
		String data = "";
		
		synchronized (failureDir) {
			
			data = TVUtils.loadTextFile(failureFile);
		}
		
		int failures = 0;
		if (data != null && !data.isEmpty())
		{
			try {
				failures = Integer.parseInt(data);
			}
			catch (Exception e) {
				failures = 0;
			}
		}
		TVLog.i(TAG, "Getting " + failures + " failures from " + failureFile);

		return failures;
	}
	
	/**
	 * Stores the count as plain text so getNumFailures finds it after a restart.
	 */
	public void onDownloadFailures(int failures)
	{
		String failureFile = getFailureFileName();
		
		synchronized (failureDir) {
			
			TVUtils.writeTextFile(failureFile, Integer.toString(failures));
		}
	}
	
	/**
	 * Deleting the file resets the persisted count to 0.
	 */
	public void onDownloadSuccess()
	{
		String failureFile = getFailureFileName();
		synchronized (failureDir) {
			
			File tmp = new File( failureFile );
			if (tmp.exists()) {
				tmp.delete();
			}
		}
	}
	
	/**
	 * Same download as downloadPlayList, but it leaves numFailures and the tolerance alone and
	 * returns the raw failure count.
	 */
	public int downloadSubPlayList(TVPlayList list)
	{
		String TAG = this.TAG+"/downloadSubPlayList";
		
		//Download playlist content
		TVLog.i(TAG, "Downloading elements");
		
		int failures = manager.downloadList(list, localRoot, TVPrefs.remoteRoot, false);
		
		TVLog.i(TAG, "Download finished: " + failures + " errors");
		
		if (failures > 0) {
			
			TVLog.e(TAG,"WARNING: " + failures + " errors while trying to download " + TVUtils.getClassEnd(getClass().toString(), false)+ " " + name);
			
			onDownloadFailures(failures);
			
		}
		else{
			
			onDownloadSuccess();
		}
		
		return failures;
	}
	
	/**
	 * Downloads the list's media, persists or clears the failure count and decides whether the
	 * list may replace the current one.
	 */
	public boolean downloadPlayList(TVPlayList list)
	{
		String TAG = this.TAG+"/downloadPlayList";
		
		//Download playlist content
		TVLog.i(TAG, "Downloading elements");
		
		numFailures = manager.downloadList(list, localRoot, TVPrefs.remoteRoot, false);
		
		TVLog.i(TAG, "Download finished: " + numFailures + " errors");
		if (numFailures > 0) {
			TVLog.e(TAG,"WARNING: " + numFailures + " errors while trying to download " + TVUtils.getClassEnd(getClass().toString(), false)+ " " + name);
			onDownloadFailures(numFailures);
		}
		else{
			onDownloadSuccess();
		}
		
		// Synchronized lists must be complete on every device, so they tolerate no failures.
		if (list.hasSync)
		{
			errorTolerance = 0;
		}
		else
		{
			errorTolerance = TVPrefs.errorTolerance;
		}
		// The first list is accepted whatever failed. With tolerance 2, three failures keep the
		// old list.
		return dynPlayList == null || numFailures <= errorTolerance;
	}
	
	/**
	 * Spreads the elements of nested dynamic lists into this list. A nested list with a percentage
	 * is instead moved after every displayed entry; it is the first such one found, and all
	 * others, or any marked "dist:1", are unfolded.
	 */
	private void unfoldSubPlaylists(TVPlayList list)
	{
		String TAG = this.TAG+"/unfoldSubPlaylists";
		int ppos = -1;
		boolean changed = false;
		ELDynamicPlayList PrimoList = null;
		
		// Only the first nested list with a percentage is treated that way; later ones are
		// unfolded with the rest.
		for(int i = 0; i < list.elementList.size(); i++)
		{
			ELBase base = list.elementList.get(i);
			if (base instanceof ELDynamicPlayList)
			{
				ELDynamicPlayList el = (ELDynamicPlayList)base;
				if (el.percentage > 0)
				{
					PrimoList = el;
					ppos = i;
					break;
				}
			}
		}
		
		for(int i = 0; i < list.elementList.size(); i++)
		{
			ELBase base = list.elementList.get(i);
			if (base instanceof ELDynamicPlayList)
			{
				ELDynamicPlayList el = (ELDynamicPlayList)base;
				
				TVLog.i(TAG, "Checking " + el.getName());
				
				if ((PrimoList != null && el!=PrimoList) || el.conditions.contains("dist:1"))
				{
					if (el.isDisplayed)
					{
						// Hiding the nested list element prevents it from playing on its own in
						// addition to its spread elements.
						el.isDisplayed = false;
						TVPlayList subList = el.dynPlayList;
						
						if (subList != null)
						{
							// Spacing between inserted elements: a list of size 10 and a sub list
							// of size 2 give step 5 and offset 2.5.
							float step = ((float)list.getSize()) / subList.getSize();
							float begin = step / 2;
							TVLog.i(TAG, "Step: " + step + " Offset " + begin);
							
							TVLog.i(TAG, "Unfolding sub list");
							int index;
							for(int j = 0; j < subList.elementList.size(); j++)
							{
								ELBase subEl = subList.elementList.get(j);
								
								// The spread elements report to this list so their ends advance
								// this list, not the nested one.
								subEl.playList = list;	//Setting parent list to inject sub-playlist elements
								
								// The "+ j" counts elements already inserted: with step 5 and
								// offset 2.5 the two elements go to indices 2 and 8.
								index = (int)(begin + (float)j*step + j);
								
								TVLog.i(TAG, "Adding at " + index + ": " + TVUtils.getClassEnd(subEl.getClass().toString(), true) + " " + subEl.getName() );
								list.elementList.add(index, subEl);
								changed = true;
							}
							
							if(changed){
								
								el.parent = this;
							}
						}
						else
						{
							TVLog.i(TAG, "Sub list has no playlist");
						}
						
					}
					else
					{
						TVLog.i(TAG, "Not unfolding sub list");
					}
				}
			}
		}
		
		if (PrimoList != null)
		{
			list.elementList.remove(PrimoList);
			PrimoList.dependOnPrevious = true;	//Forcing this playlist to play only once in the whole playlist.
			
			// Each insert lands at i + 1, where the next pass finds the percentage list and skips
			// it, so [A, B] becomes [A, P, B, P].
			for(int i = 0; i < list.elementList.size(); i++)
			{
				ELBase base = list.elementList.get(i);
				if (base != PrimoList && base.isDisplayed)
				{
					list.elementList.add(i + 1, PrimoList);
				}
			}
			
			TVLog.i(TAG, "Percentage playlist duplicated");
			changed = true;
		}
		// The final order is logged only when something moved.
		if (changed)
		{
			for(int i = 0; i < list.elementList.size(); i++)
			{
				ELBase base = list.elementList.get(i);
				TVLog.i(TAG, "Entry " + i + ": [" + (base.isDisplayed?"X":" ") + "] " + TVUtils.getClassEnd(base.getClass().toString(), true) + " " + base.getName());
			}
		}	
	}
	
	/**
	 * Finalizes a downloaded list: moves temp files, validates content, applies weights,
	 * background and volume, readies elements and unfolds nested lists. Returns false only for a
	 * null list.
	 */
	public boolean validatePlayList(TVPlayList list)
	{	
		if (list != null)
		{	
			//Move downloaded temporary files to their final location
			TVLog.i(TAG, "Moving temporary files to final");
			// Downloaded files arrive as temporaries and only become final once a list is
			// validated.
			TVUtils.moveTempToFinal(localRoot);
			
			TVLog.i(TAG, "Validating list");
			
			manager.validateListContent(list);
			// Rebuilds the list as herited elements followed by the generated element at each
			// weight. With one herited element, weights [0, 2, 0] and [H, A, B, C] it gives [H, A,
			// C, A].
			if (weights.length > 0)
			{
				for(int i = 0; i < weights.length; i++)
				{
					// A single out-of-range weight drops the whole weighting for good, so the list
					// plays in generated order.
					if (weights[i] + heritedElements.size() >= list.elementList.size())
					{
						TVLog.e(TAG, "ERROR: illegal weights list for playlist " + getName());
						weights = new int[0];
						break;
					}
				}
				
				if (weights.length > 0)
				{
					try
					{
						String strWeight = "";
						for(int i = 0; i < weights.length; i++)
						{
							if (i>0) strWeight += ",";
							strWeight += Integer.toString(weights[i] + heritedElements.size());
						}
						TVLog.i(TAG, "Before weighting (" + strWeight + "):\n" + TVUtils.getPlayLists(newPlayList));
						LinkedList<ELBase> tmpList = new LinkedList<ELBase>();
						for(int i = 0; i < heritedElements.size(); i++)
						{
							tmpList.add(list.elementList.get(i));
						}
						for(int i = 0; i < weights.length; i++)
						{
							tmpList.add(list.elementList.get(weights[i] + heritedElements.size()));
						}
						list.elementList = tmpList;
						TVLog.i(TAG, "After weighting:\n" + TVUtils.getPlayLists(newPlayList));
					}
					catch (Exception e)
					{
						TVLog.w(TAG, "Problem during weighting: " + e.toString());
					}
				}
			}
			
			// The alpha byte is ignored, so any color with zero RGB, opaque black included,
			// becomes a transparent background.
			if((params.backgroundColor & 0x00ffffff) == 0)
			{
				list.setBackgroundColor(0); //Transparent background
			}
			else
			{
				list.setBackgroundColor(params.backgroundColor);
			}
			
			manager.readyListElements(list);
			
			// Runs after readyListElements, so unfolded nested lists already hold their own
			// readied elements.
			unfoldSubPlaylists(list);
			
			// Scales each element's own volume; 0.5 turns an element at 0.8 into 0.4.
			if (volume != 1)
			{
				for (int i = 0; i < list.elementList.size(); i++)
				{
					list.elementList.get(i).volume = list.elementList.get(i).volume * volume;
				}
			}
			
			TVLog.i(TAG, "Playlist generation successful");
			
			return true;
			
		}
		return false;
	}
	
	public String getGeneratedListName()
	{
		if (tmpPlayList != null)
			return tmpPlayList.getName();
		
		return "";
	}
	
	/**
	 * Compares remote and local playlist text, regenerates and downloads when needed and publishes
	 * the result as newPlayList. It returns false only when there is no parent list, a check is
	 * already running or no content exists at all.
	 */
	public boolean checkForChanges(final boolean aSync, final boolean forceLocalCheck)
	{
		final String TAG = this.TAG+"/checkForChanges";
		
		// Layout and size come from the parent, so nothing can be built before prepareView has
		// given this element a playList.
		if (playList == null)
		{
			TVLog.e(TAG, "WARNING: Trying to check for changes on a dynamic playlist without parent playlist !");
			return false;
		}
		
		boolean async = aSync;
		// A shown list must not be blocked while playing with immediate change or while
		// synchronized, so the download runs on its own thread.
		if (dynPlayList != null && (( params.changeImmediately && dynPlayList.isPlaying() ) || dynPlayList.hasSync()))
		{
			TVLog.i(TAG, "Forcing aSync mode");
			async = true;
		}
		
		TVLog.i(TAG, "aSyncs: " + async + " - force: " + forceLocalCheck);
		
		boolean updatedOK = true;
		boolean threadStarted = false;
		
		// A pending newPlayList must be swapped before another can be built.
		if (alreadyDownloading || newPlayList != null)
		{
			TVLog.i(TAG, "Skipping changes for now, already updating");
			return false;
		}
		alreadyDownloading = true;
		
		String localName = localRoot + getFileName();
		
		String remotePL = getRemoteFile(getName());
		String localPL = TVUtils.loadTextFile(localName);
		
		if (remotePL == null)
		{
			remotePL = "";
		}
		if (localPL == null)
		{
			localPL = "";
		}
		
		// Empty strings stand for unreachable remote content and a missing local file.
		if (remotePL.isEmpty() && localPL.isEmpty())
		{
			TVLog.e(TAG, "ERROR: No access to remote content, and no local content available");
			alreadyDownloading = false;
			return false;
		}
		
		boolean changes = forceLocalCheck || !remotePL.equals(localPL);
		
		//If needed, generate/load everything
		if (numFailures > 0 || ((dynPlayList == null && newPlayList == null) || changes ))
		{
			TVLog.i(TAG, "Generating " + getPlayListName());
			
			// The newer remote text goes to a .tmp file; swapPlayLists renames it over the local
			// file once the list validates, or deletes it.
			if (!remotePL.isEmpty() && !remotePL.equals(localPL))
			{
				localName += ".tmp";
				TVUtils.writeTextFile(localName, remotePL);
			}
			// A unique suffix keeps the new list apart from the still shown one in the manager.
			tmpPlayList = new TVPlayList(getPlayListName() + " - " + TVUtils.getUniqueString(), null, true);
			tmpPlayList.isDynamic = true;
			tmpPlayList.setParentLayout(playList.getBaseLayout());
			tmpPlayList.setPosition(0, 0, playList.w, playList.h);

			// Herited elements go first so that they occupy the first indices validatePlayList
			// expects.
			for(int i = 0; i < heritedElements.size(); i++)
			{
				addElementToPlayList(heritedElements.get(i), 0, 0, null, null, null, true, -1, "");
			}
			
			if (generatePlayList(localName, async))	//This can be asynchronous
			{
				/*We do not erase the old playlist here, because it might still be playing*/
				
				boolean downSuccess = true;
				// A first build with unchanged content and no failures is published without
				// downloading.
				if (changes || numFailures > 0)
				{
					TVLog.i(TAG,  "Content has changed, reloading " + getPlayListName() + " (" + numFailures + ") " + (async?"ASYNC":""));
					
					if (async)	//Async downloading is needed
					{
						//Download playlist content in a separate thread to avoid blocking the application
						new Thread(new Runnable() {
							public void run() {
								if (downloadPlayList(tmpPlayList))
								{
									synchronized(syncChanges)
									{
										newPlayList = tmpPlayList;
										manager.addPlayList(newPlayList);
										
										tmpPlayList= null;
									}
									
									// A synchronized list must switch at once and from the first
									// element to stay aligned with its peers.
									if (dynPlayList!=null && dynPlayList.hasSync())
									{
										TVLog.i(TAG, "Synchronized list, changing immediately.");
										params.changeImmediately = true;
										params.firstPlayedElement = 0;
									}
									else
									{
										TVLog.i(TAG, "Non-synchronized list, changing normally.");
									}
									// Swaps at once when the list plays and immediate change is
									// on, restarting at the requested element.
									if (params.changeImmediately && dynPlayList != null && dynPlayList.isPlaying())
									{
										TVLog.i(TAG, "Swapping immediately");
										swapPlayLists(true);
										
										if (elementView != null)
										{
											startPlayBack(true, params.firstPlayedElement);
											params.firstPlayedElement = 0;
										}
										else
										{
											TVLog.w(TAG, "Warning, elementView is null !");
										}
									}
									else if (isBackgroundPlaylist)
									{
										// Background lists always switch as soon as the new
										// content is ready.
										swapPlayLists(true);
									}
								}
								// Cleared only here in async mode, whether or not the download
								// succeeded.
								alreadyDownloading = false;
							}
						}).start();
						threadStarted = true;
						// The thread publishes the list itself, so the synchronous publish below
						// must be skipped.
						downSuccess = false;
					}
					else	//Synchronous downloading
					{
						downSuccess = downloadPlayList(tmpPlayList);
					}
				}
				if (downSuccess)
				{
					TVLog.i(TAG, "Everything ok, adding new playlist");
					
					synchronized(syncChanges)
					{
						//Move temp pl to new PL
						newPlayList = tmpPlayList;
						manager.addPlayList(newPlayList);
						
						tmpPlayList= null;
					}
					
					// Other lists wait for prepareView to swap, so a playing list is not
					// interrupted.
					if (isBackgroundPlaylist)
					{
						TVLog.i(TAG, "Swapping background playlist");
						swapPlayLists(true);
					}
				}
			}
			else
			{
				TVLog.i(TAG, "Failed to generate playlist " + getPlayListName());
			}
		}
		else
		{
			TVLog.i(TAG,  "Content has not changed for " + getPlayListName());
		}
		
		// In async mode the flag stays set until the background download ends. When no thread was
		// started, it is cleared here.
		if (!async || !threadStarted)
		{
			alreadyDownloading = false;
		}
		
		// True on every path past the early returns, even when generation failed.
		return updatedOK;
	}
	
	/**
	 * Under syncChanges, validates newPlayList and replaces dynPlayList with it, then renames the
	 * playlist file; on failure it deletes the .tmp file and drops the new list. Returns whether a
	 * shown list exists afterwards.
	 */
	private boolean swapPlayLists(boolean doCleanup)
	{
		String TAG = this.TAG+"/swapPlayLists";
		boolean updated = false;
		synchronized(syncChanges)
		{
			if (newPlayList != null)
			{
				TVLog.i(TAG, "Validating and swapping playlists");
				
				// A first swap has no old list, so no files can be unused yet.
				if (dynPlayList == null)
				{
					TVLog.i(TAG, "This is not an update, not cleaning files");
					doCleanup = false;
				}
				
				updated = true;
				
				String localPath = localRoot + getFileName();
				
				if (validatePlayList(newPlayList))
				{	
					// The list-level play count is set only on the list that replaces the old one.
					newPlayList.setNumberToPlay(params.numberToPlay);
					if (dynPlayList != null)
					{
						// The old list is stopped and removed before cleanup so its files are no
						// longer counted as in use.
						dynPlayList.stopPlayBack(false);
						
						manager.removeList(dynPlayList);
					}
					if (conditions == null || conditions.isEmpty())
					{
						TVLog.i(TAG, "Setting conditions from self values");
						setConditions(conds);
					}
					else
					{
						TVLog.i(TAG, "Setting conditions from parent playlist");
					}
					
					// The skip balance from shouldPlayNow belongs to the old content and is reset.
					lastPlayedTime = 0;
					dynPlayList = newPlayList;
					dynPlayList.isDynamic = true;
					if (playList != null)
					{
						
						TVLog.i(TAG, "Setting parent playlist callback");
						dynPlayList.setTransitionFamily(params.transition);
						// Each loop of the sub-list tells the parent the page ended, on a new
						// thread so the caller is not blocked.
						dynPlayList.setCallBack(new TVPlayList.Callback() {
							
							@Override
							public void hasLooped() {
								
								Runnable r = new Runnable(){
									
									public void run(){
										
										playList.pageEndCallback();
									}
								};
								
								new Thread(r).start();
							}
						});
					}
					else
					{
						TVLog.i(TAG, "No parent playlist yet");
					}
					
					// This local File shadows the newPlayList field; the .tmp copy replaces the
					// local playlist only after validation passed.
					File oldPlayList = new File(localPath);
					File newPlayList = new File(localPath+".tmp");
					
					if(newPlayList.exists()){
						
						oldPlayList.delete();
						newPlayList.renameTo(oldPlayList);
					}
				}
				else
				{
					new File(localPath+".tmp").delete();
					
					manager.removeList(newPlayList);
				}
				
				// Cleared whatever the outcome, so checkForChanges may build again.
				newPlayList = null;
				
				if (doCleanup)
				{
					TVLog.i(TAG, "Cleaning the mess");
					
					//Cleanup unecessary files only after deleting old playlist
					
					TVUtils.cleanupUnusedFiles(localRoot, "", manager, new String[] {TVPrefs.listFileName, TVPrefs.flagFileName});
				}
				
				
			}
			else
			{
				TVLog.i(TAG, "Nothing to swap, staying on actual content");
			}
			
			// Reports whether any list is shown, even if only the old one remains.
			updated = (dynPlayList != null);
			
		}
		TVLog.i(TAG, "Result: " + updated);
		return updated;
	}
	
	/**
	 * Dereferences dynPlayList, so it may only be called once a list has been swapped in.
	 */
	@Override
	public String getStatus()
	{
		String dump = "";
		
		dump = super.getStatus();
		
		dump += "Duration: " + params.duration + " - " + "Random: " + params.random + "  - " + "Transition: " + params.transition + " - " + "Size: " + dynPlayList.w + "x" + dynPlayList.h + "\n";
		
		ELBase playedElement = dynPlayList.getActualElement();
		
		for(int i = 0; i < dynPlayList.elementList.size(); i++)
		{
			ELBase e = dynPlayList.elementList.get(i);
			dump += "Element " + i + (e == playedElement ? "(*)" : "( )") + "(" + e.duration + "): " + TVUtils.getClassEnd(e.getClass().toString(), true) + " - " + e.name + "\n";
		}
		
		if (playedElement != null)
			dump += "\nPlayed:\n" + playedElement.getStatus();
		
		return dump;
	}
	
	/**
	 * checkForChanges passes the local playlist path, with .tmp appended when a newer remote copy
	 * was just written, and treats true as a built tmpPlayList.
	 */
	abstract boolean generatePlayList(String filename, boolean async);
	
	abstract String getPlayListName();
	
	/**
	 * A null or empty result is handled as unreachable remote content.
	 */
	abstract String getRemoteFile(String filename);
	
	/**
	 * Jumps to a due periodic element on a new thread; the list is captured first so a later swap
	 * does not redirect the call.
	 */
	public void checkPeriodicElements()
	{
		if (dynPlayList != null && dynPlayList.isPlaying())
		{
			final TVPlayList list = dynPlayList;
            final int elIndex = dynPlayList.findPeriodicElementToPlay();
            
            if (elIndex >= 0)
            {
                TVLog.i(TAG, "Found periodic element " + elIndex);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        list.resumePlayBack(false, false, elIndex, true);
                    }
                }).start();
            }
		}
	}
	
	/**
	 * Marks which elements are displayed for this run, starting at elemIndex or after
	 * lastPosition. A count takes precedence, otherwise the duration budget sets the count; with
	 * neither, flags stay as they were.
	 */
	private void validateToPlayElements(int elemIndex)
	{
		String TAG = this.TAG + "/validateToPlayElements";
		
		int total = 0;
		
		if (!dynPlayList.elementList.isEmpty())
		{
            if(numToPlay > 0 || durToPlay > 0)
            {
            	TVLog.i(TAG, "Selecting elements: numToPlay = " + numToPlay + " | durToPlay = " + durToPlay + " | maxToPlay = " + maxToPlay + " | lastPlayedTime = " + lastPlayedTime);

            	//Resetting isDisplayed values.
                for (int i = 0; i < dynPlayList.elementList.size(); i++)
                {
                	dynPlayList.elementList.get(i).isDisplayed = false;
                }
                
                total = numToPlay;
                if (numToPlay <= 0)
                {
	                // Duration mode starts at the requested element or after the last played one,
	                // clamped to the list size.
	                int lastID = elemIndex>=0?elemIndex:(lastPosition+1);
	                
	                long count = lastPlayedTime;
	                
	                lastID =  Math.min(lastID, dynPlayList.elementList.size());
	                
	                TVLog.i(TAG, "Starting element " + lastID + " of " + dynPlayList.elementList.size());
	                
	                int selected_elements = 0;
	                int nb_scanned_elements = 0;
	                long tmpDur = 0;
	                
	                // Adds element durations in seconds until the budget is met. With durToPlay
	                // 30, lastPlayedTime 0 and elements of 10 s and 25 s, count reaches 35 after
	                // two elements and 5 is carried in lastPlayedTime.
	                while (count < durToPlay && !dynPlayList.elementList.isEmpty())
	                {
	                    if (lastID >= dynPlayList.elementList.size())
	                    {
	                        lastID = 0; //Loop to beginning
	                    }
	                    
	                    TVLog.i(TAG, "Processing element " + lastID + " of " + dynPlayList.elementList.size());
	                    
	                    ELBase elem = dynPlayList.elementList.get(lastID);
	                    
	                    if (elem.shouldPlayNow(true))
	                    {
	                    	// Durations are kept in ms, while the budget is in seconds.
	                    	tmpDur = elem.duration / 1000;
	                    	
	                        if (tmpDur > durToPlay) //If the duration of the element is bigger than the maximum duration allowed for this playlist
	                        {
	                            if (maxToPlay > 0) //If there's an overriding maximum duration
	                            {
	                                tmpDur = Math.min(tmpDur, maxToPlay); //Use the maximum duration
	                                elem.duration = tmpDur * 1000;
	                            }
	                            else
	                            {
	                                // An element too long for the budget without a cap is removed
	                                // from the list; lastID is stepped back so the next element is
	                                // not missed.
	                                dynPlayList.elementList.remove(lastID);
	                                lastID--;
	                                tmpDur = -1;
	                            }
	                        }
	                        // An element without a duration counts as the whole budget.
	                        if (tmpDur == 0) tmpDur = durToPlay;
	                        if (tmpDur > 0)
	                        {
	                        	count += tmpDur;
	                            lastPlayedTime += tmpDur;
	                            selected_elements++;
	                            
	                            TVLog.i(TAG, "El: " + String.format("%02d",lastID) + " dur " + count + "/" + durToPlay + " total " + lastPlayedTime);
	                        }
	                    }
	                    
	                    // count and lastPlayedTime start equal and grow together, so this stops
	                    // once more than a full pass of the list has been scanned.
	                    if(++nb_scanned_elements > dynPlayList.elementList.size() && count == lastPlayedTime)
                        {
                            break; //Can't find anything to play
                        }
	                    
	                    lastID++;
	                }
	                total = selected_elements;
	                TVLog.i(TAG, "Total played time: " + lastPlayedTime);
                }
            }
            else{
            	
            	// With neither a count nor a budget nothing is reselected, keeping the earlier
            	// displayed flags.
            	total = -1;
            }
            
            // Marks total playable elements as displayed from the start index onward.
            if(total > 0)
            {
            	int maxTotal = total;
            	int selected_elements = 0;
            	int start_index = elemIndex>=0?elemIndex:(lastPosition+1);
            	int nb_scanned_elements = 0;
            	
            	start_index = Math.min(start_index, dynPlayList.elementList.size());
            	
            	TVLog.i(TAG, "Playing "+maxTotal+" elements from " + start_index);
            	
            	while(total > 0)
            	{
            		// At the end the first element is moved to the tail and the index stepped back
            		// to it, so the list rotates instead of wrapping and the start element ends up
            		// nearer the front.
            		if (start_index >= dynPlayList.elementList.size())
                    {
            			ELBase tmp = dynPlayList.elementList.get(0);
            			dynPlayList.elementList.add(tmp);
            			dynPlayList.elementList.remove(0);
					
						start_index--;
                    }
                    
                    ELBase elem = dynPlayList.elementList.get(start_index);
                    
                    if (elem.shouldPlayNow(true)) 
                    {
                    	elem.isDisplayed = true;
                        total--;
                        selected_elements++;
                    }
                    
                    nb_scanned_elements++;
                    
                    // Stops after a full pass without one playable element, so total can never
                    // loop forever on an empty selection.
                    if(nb_scanned_elements > dynPlayList.elementList.size() && selected_elements == 0)
                    {
                        break;
                    }
                    
                    start_index++;
            	}
            }
        }
		
		for (int i = 0; i < dynPlayList.elementList.size(); i++) {

			ELBase elem = dynPlayList.elementList.get(i);

			TVLog.i(TAG, "El: "+String.format("%02d",i)+" => "+(elem.isDisplayed?"<X>":"< >")+" - "+Long.toString(elem.duration)+" - "+TVUtils.getClassEnd(elem.getClass().toString())+" - "+elem.getName());
		}
	}
	
	/**
	 * Sizes the list to the parent, selects the displayed elements and starts. With reset it
	 * begins at elemID, otherwise it continues from after lastPosition.
	 */
	public void startPlayBack(final boolean reset, final int elemID)
	{
		String TAG = this.TAG+"/startPlayBack";
		if (dynPlayList != null)
		{
			dynPlayList.setParentLayout(playList.getBaseLayout());
			
			dynPlayList.setPosition(0, 0, playList.w, playList.h);
			TVLog.i(TAG, "dynPlayList starting size " + dynPlayList.w + "x" + dynPlayList.h + " for " + getName() + " at " + lastPosition);
			
			validateToPlayElements(reset?elemID:-1);
			
			if (reset)
			{
				dynPlayList.startPlayBack(true, 0, elemID);
			}
			else
			{
				dynPlayList.startPlayBack(true);
			}
		}
	}
	
	/**
	 * Stops on a new thread, waiting on playSync so an ongoing startView finishes first.
	 */
	public void stopPlayBack()
	{
		new Thread(new Runnable()  {
            public void run() {
                if (dynPlayList != null) //If we were playing
                {
					synchronized (playSync)
					{
						dynPlayList.stopPlayBack(false,false);
					}
                }
            }}).start();
	}
	
	/**
	 * Performs a recheck after failures, swaps in any pending list and reports whether a non-empty
	 * list can play. A running download makes it return false without swapping.
	 */
	@Override
	public boolean prepareView(TVPlayList parent)
	{
		String TAG = this.TAG+"/prepareView";
		
		TVLog.i(TAG, "Starting");
		
		super.prepareView(parent);
		
		boolean canPlay = true;
		
		if (!alreadyDownloading)
		{
			// Async, so this call returns at once; the new list arrives on a later prepareView.
			if (numFailures > 0) checkForChanges(true, true);
			
			if (swapPlayLists(true))
			{
				TVLog.i(TAG, "Content ready, configuring playlist, random: " + params.random + ", sync: " + dynPlayList.hasSync());
				
				// Synchronized lists must keep their order to stay aligned with peers, so they are
				// never shuffled.
				if (params.random && !dynPlayList.hasSync())
				{
					dynPlayList.stopPlayBack(false);
					dynPlayList.randomizePlayList(0);
				}
			}
			else
			{
				canPlay = false;
			}
		}
		else
		{
			TVLog.i(TAG, "Already downloading, skipping");
			canPlay = false;
		}
		
		canPlay = canPlay && (dynPlayList != null && dynPlayList.getSize() != 0);
		
		if (dynPlayList != null)
		{
			// The view is the shown list's layout even when it cannot play.
			elementView = dynPlayList.getBaseLayout();
		}
		TVLog.i(TAG, "Finished: " + canPlay);
		
		return canPlay;
	}
	
	/**
	 * On success playback resumes; otherwise the parent is told after one second that this page
	 * ended.
	 */
	@Override
	public boolean loopView()
	{
		super.loopView();
		
		TVLog.i(TAG, "LoopView for " + getName());
		
		if (prepareView(playList))
		{
			TVLog.i(TAG, "LoopView resuming playback for " + getName());
			
			dynPlayList.resumePlayBack(false, true);
		}
		else
		{
			//Not ready: notify the parent playlist that this page has ended
			elementView = dynPlayList.getBaseLayout();
			
			final Runnable loopNotification = new Runnable() {
				public void run() {
					TVUtils.threadSleep(1000);
					playList.pageEndCallback();
				}};
			
			new Thread(loopNotification).start();
			
		}
		
		return true;
	}
	
	/**
	 * Requires a shown list; prepareView must have swapped one in first.
	 */
	@Override
	public View createView(Context context)
	{
		TVLog.i(TAG, "createView returning playlist layout");
		
		elementView = dynPlayList.getBaseLayout();
		
		return elementView;
	}
	
	/**
	 * Starts playback and then waits up to 5 seconds, polling every millisecond, for the first
	 * element to start while holding playSync.
	 */
	@Override
	public void startView() {

		super.startView();
		
		if (elementView != null) {
			
			synchronized (playSync) {
				
				// The resume setting makes startPlayBack reset to lastPosition; without it
				// playback continues after lastPosition through validateToPlayElements.
				startPlayBack( TVPrefs.resumeDynamicPlaylistsAtPreviousElement, lastPosition );
				
				TVLog.i(TAG, "startView is waiting for the first element to be visible");
				TVLog.i(TAG, "isPlaying: "+dynPlayList.getPlaying() + " - isFES: " + dynPlayList.isFirstElementStarted());
				long now = System.currentTimeMillis();
				while (	dynPlayList.getPlaying() &&
						!dynPlayList.isFirstElementStarted() &&	
						(System.currentTimeMillis() - now) < 5000)
				{
					
					TVUtils.threadSleep(1);
				}
				
			}
			
		} else {
			
			TVLog.w(TAG, "Warning, elementView is null !");
		}
		
		TVLog.i(TAG, "startView Finished");
	}

	/**
	 * Saves the current position under playSync so startView resumes there.
	 */
	@Override
	public void stopView() {

		synchronized (playSync) {
			if (dynPlayList != null)
			{
				lastPosition = dynPlayList.getPosition();
			}
		}

		TVLog.i(TAG, "stopView for " + getName() + ", leaving at element " + lastPosition );
        
		super.stopView();
		
		TVLog.i(TAG, "stopView finished");
	}
	
	/**
	 * stopView runs first so the position is saved before the list is stopped.
	 */
	@Override
	public void removeView() {

		TVLog.i(TAG, "removeView for " + getName() + " starting");

		stopView();
		stopPlayBack();
		
		super.removeView();
		
		TVLog.i(TAG, "removeView finished");
	}

	/**
	 * Per-list settings read while building and playing the list; toString dumps every field.
	 */
	public static class PlaylistParams
	{
		/**
		 * Default element duration in seconds for files added without one; -1 keeps each element's
		 * own.
		 */
		long duration = -1;
		boolean keepAspectRatio = false;
		boolean stretchPDF = false;
		boolean multiDiff = false;
		boolean sendStats = false;
		boolean useVolume = false;
		int backgroundColor = 0;
		boolean random = false;
		String transition = "";
		int numberToPlay = -1;
		/**
		 * Demo mode switches content at once while a list plays instead of waiting for its next
		 * turn.
		 */
		boolean changeImmediately = TVPrefs.demoMode;
		/**
		 * Element index to start at after an immediate swap; reset to 0 after use.
		 */
		private int firstPlayedElement = 0;
		
		@Override
		public String toString() {
			return "PlaylistParams:\n" + TVUtils.dumpClass(this, false);
		}
			
	}
}
