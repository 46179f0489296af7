/*
 * Holds every playlist of the player and turns schedule files into them. loadZippedXMLList clears
 * the set, reads each schedule or group XML in the zip that falls in the preload window, and
 * builds one TVPlayList per time block. It passes each item line through processLine and nests the
 * resulting elements into multizones, command sublists and master databases. After loading, lists
 * are downloaded (downloadAllLists), validated and expanded (validateListContent), primed
 * (readyAllElements) and started by time of day (playActualList). Special lists (emergency, IPTV,
 * on-screen messages, recurring or zone lists) are swapped in and out around activeList and
 * previousList. The static DEFAULT_DURATION and isMZB persist between parses and between manager
 * instances, so the order in which lines are parsed matters.
 */
package com.ralleren.tvslide4droid;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.kobjects.base64.Base64;
import org.xml.sax.InputSource;

/**
 * One instance owns the playLists collection and the currently active list. A second instance can
 * be filled from a loaded model through duplicateAndInitManager, which copies list contents and
 * shares several references with the model (cache, monitor commands, databaseIDs).
 */
public class TVPlayListManager
{
	private final static String TAG = "TVPlayListManager";
	/**
	 * The same literal is used by loadZippedXMLList when it builds the background emergency list,
	 * and playEmergencyList refuses to display a master database whose list has any other name.
	 */
	public final static String EMERGENCY_LIST_NAME = "_emergency";

	/**
	 * Returned by getCommandNumber and getTVTComNumber when no table entry matches; callers test
	 * for a negative value rather than for this constant.
	 */
	private final static int TVC_ERROR = -1;
	/**
	 * Each TVTCOM value is the position of its keyword in listTVTCom, because getTVTComNumber
	 * returns the array index. Adding a command means adding the keyword and the constant at the
	 * same position, or every later constant points at the wrong keyword.
	 */
	public static final int TVTCOM_TRANSITIONS = 0;
	public static final int TVTCOM_KEYCOMMAND = 1;
	public static final int TVTCOM_KEYINPUT = 2;
	public static final int TVTCOM_ZONETOUCHKEY = 3;
	public static final int TVTCOM_BOOKINGFORM = 4;
	public static final int TVTCOM_MULTISTREAM = 5;
	public static final int TVTCOM_TCPINPUT = 6;
	public static final int TVTCOM_APPLAUNCHER = 7;
	public static final int TVTCOM_SERIAL = 8;
	public static final int TVTCOM_WAIT = 9;
	public static final int TVTCOM_STREAM = 10;
	public static final int TVTCOM_VOLUME = 11;
	public static final int TVTCOM_IPTV = 12;
	public static final int TVTCOM_FILEINPUT = 13;
	public static final int TVTCOM_DYNAMICWEB = 14;
	public static final int TVTCOM_BGCOLOR = 15;
	public static final int TVTCOM_IPTVSTOP = 16;
	public static final int TVTCOM_FILECOMMAND = 17;
	public static final int TVTCOM_KEYCOMMANDPASS = 18;
	public static final int TVTCOM_ANDROIDAPP = 19;
	public static final int TVTCOM_OVERLAYMEDIA = 20;
	public static final int TVTCOM_WEBZIP = 21;
	public static final int TVTCOM_DATABASECONDSTART = 22;
	public static final int TVTCOM_SENDUDPCOMMAND = 23;
	public static final int TVTCOM_DATABASEVIDEOS = 24;
	public static final int TVTCOM_IPRADIO = 25;
	public static final int TVTCOM_SCREENONOFF = 26;
	public static final int TVTCOM_WEBSOCKETSYNC = 27;
	public static final int TVTCOM_MESSAGEINFOBARDESIGN = 28;
	public static final int TVTCOM_AIRCAST = 29;
	public static final int TVTCOM_DEFAULTIMAGEDURATION = 30;
	public static final int TVTCOM_STANDBY = 31;
	public static final int TVTCOM_RESTRICTEDWEB = 32;
	public static final int TVTCOM_LOADPLAYLIST = 33;
	public static final int TVTCOM_RECURRING = 34;
	public static final int TVTCOM_MOTIONDETECTION = 35;
	public static final int TVTCOM_PLAYLISTLOOP = 36;
	public static final int TVTCOM_DRMSTREAM = 37;
	public static final int TVTCOM_LOADFONTS = 38;
	public static final int TVTCOM_INIPARAMS = 39;
	public static final int TVTCOM_MULTISCREEN = 40;
	public static final int TVTCOM_WEBBROWSINGPARAMS = 41;
	public static final int TVTCOM_SYNCCOMMAND = 42;
	public static final int TVTCOM_LOADMASTERDB = 43;
	public static final int TVTCOM_FTPPRINTING = 44;
	public static final int TVTCOM_SETLEGALPARAMS = 45;
	public static final int TVTCOM_HISENSESHUTDOWN = 46;


	private static final String TVSERR_PL_SYNTAX = "Syntax error in playlist";
	/**
	 * Each TVC value is the position of its keyword in listCommands, and getCommandNumber returns
	 * that index, so both must stay aligned.
	 */
	private static final int TVC_URL = 0;
	private static final int TVC_OVIMAGE = 1;
	private static final int TVC_OVCLOCK = 2;
	private static final int TVC_OVTEXT = 3;
	private static final int TVC_MZSTART = 4;
	private static final int TVC_ZONE = 5;
	private static final int TVC_MZF = 6;
	private static final int TVC_MZEND = 7;
	private static final int TVC_COM = 8;
	private static final int TVC_COMEND = 9;
	private static final int TVC_TAG = 10;
	private static final int TVC_COMP1 = 11;
	private static final int TVC_COMP2 = 12;
	private static final int TVC_COMP3 = 13;
	private static final int TVC_COMP4 = 14;
	private static final int TVC_TAGS = 15;
	private static final int TVC_TAGE = 16;
	private static final int TVC_DATABASE = 17;
	private static final int TVC_MASTERDB = 18;
	private static final int TVC_MASTERDBEND = 19;
	private static final int TVC_MZBSTART = 20;


	/**
	 * Matched with equals against the first token of a line split on the ¤ separator, so keywords
	 * are case-sensitive and a token with stray spaces is not recognised.
	 */
	private static final String[] listCommands = { "TVTURL", "TVTOvImage", "TVTOvClock", "TVTOvTexte", "TVTMZStart", "TVTZone", "TVTMZF", "TVTMZEnd", "TVTCom", "TVTComEnd", "TVTAG", "TVTComP1",
			"TVTComP2", "TVTComP3", "TVTComP4", "TVTAGS", "TVTAGE", "TVTDatabase", "TVTMasterDatabase", "TVTMasterDatabaseEnd", "TVTMZBStart" }; // order == TVC_...
	/**
	 * Matched against the TYPE attribute of a COMMAND XML file and against ELCommand names in
	 * loadZippedXMLList; the comparison is exact and case-sensitive.
	 */
	private static final String[] listTVTCom = { "ANDROIDIMAGESTRANSI", "KEYINPUTCOMMAND", "KEYINPUT", "ANDROIDZONETOUCHKEY", "ANDROIDWEBBOOKINGFORM", "ANDROIDMULTISTREAM", "TCPINPUT",
			"ANDROIDAPPLAUNCHER", "SERIAL", "WAIT", "ANDROIDSTREAM", "MIXER", "ANDROIDIPTV", "FILEINPUT", "ANDROIDDYNAMICWEB", "ANDROIDBGCOLOR", "ANDROIDIPTVSTOP", "FILEINPUTCOMMAND",
			"KEYINPUTCOMMANDPASS", "ANDROIDAPP", "OVERLAYMEDIA", "ANDROIDZIPPEDWEB", "DATABASECONDITIONALSTART", "SENDUDPCOMMAND", "DATABASEVIDEOS", "ANDROIDIPRADIO", "ANDROIDSCREENONOFF",
			"SYNCHRODEV", "MESSAGEINFOBARDESIGN", "AIRCAST_ANDROID", "DEFAULTIMAGEDURATION", "STANDBY", "ANDROIDRESTRICTEDWEB", "LOADPLAYLIST", "RECURRING", "ANDROIDMOTIONDETECTION",
			"PLAYLISTLOOP", "ANDROIDDRMSTREAM", "LOADFONTS", "SETINIPARAMETERS", "MULTISCREEN", "WEBBROWSINGPARAMS", "SYNCHROCMD", "LOADMDB", "FTPPRINTING", "SETLEGALPARAMETERS",
			"HISENSESHUTDOWN" }; // order == TVTCOM_...
	private static final long DAILY_SECONDS = 24 * 60 * 60;


	/**
	 * Milliseconds. Static, so a DEFAULTIMAGEDURATION command changes it for every manager and it
	 * keeps its value across reloads until another such command. processLine uses it for images
	 * with no, zero or 30000 duration and for streams with no duration.
	 */
	private static long DEFAULT_DURATION = 30000;
	/**
	 * Static flag set by the last MZStart or MZBStart line parsed; while it is true, later Zone
	 * lines swap their mode between 0 and 1. It is never reset elsewhere, so it carries over to
	 * following multizones and schedule files until the next start line.
	 */
	private static boolean isMZB = false;

	/**
	 * The list currently on screen; stopActiveList sets it to null, and the play methods assign it
	 * before starting playback.
	 */
	private TVPlayList activeList = null;
	/**
	 * Set by playSpecialListInZone when a full-screen special list replaces a non-main list, and
	 * consumed and cleared by backToPreviousList.
	 */
	private TVPlayList previousList = null;
	private TVBaseLayout baseLayout = null;
	private String localRoot = null;
	private String flagFile = null;
	private ELDesign messageInfoBar = null;
	private TVScriptEngine scriptEngine = null;
	private LoopCallback loopCallback = null;
	private TVPresentation presentation = null;
	public TVStats stats = new TVStats();
	/**
	 * Field initializers run before the constructor body, so these three commands are built while
	 * localRoot is still null; the constructor replaces all three when a flag file is given.
	 */
	public TVSerialCommand monitorOn = new TVSerialCommand(localRoot, null);
	public TVSerialCommand monitorOff = new TVSerialCommand(localRoot, null);
	public TVSerialCommand monitorStatus = new TVSerialCommand(localRoot, null);

	/**
	 * Implemented by callers that want to know when the main controller has finished a cycle;
	 * loopCallback invokes it after raising the hasLooped flag.
	 */
	interface LoopCallback
	{
		void hasLooped();
	}

    // Stockage des databases (NAME et DESIGN)
    public static class Database {
        String name;
        String design;

        public Database(String name, String design) {
            this.name = name.replaceAll("\\\\", "/");
            this.design = design.replace(".emi", ".xml");
        }
    }

    @SuppressWarnings("serial")
    public static class DatabaseList<E> extends ArrayList<E> {
        private static final String TAG = "TVPlayListManager/DatabaseList";
        public String getDatabaseFromDesign(String design) {
            TVLog.i(TAG, "Query for design " + design + " in " + this.size() + " entries");
            for (int i=0; i<this.size(); i++) {
                Database db = (Database)this.get(i);
                TVLog.i(TAG, design + " <-> " + db.design);
                if (db.design.equals(design)) {
                    TVLog.i(TAG, "Match found: " + db.design + " - " + db.name);
                    // Removing while iterating is harmless here because the method returns right
                    // after the removal.
                    this.remove(db);
                    return db.name;
                }
            }
            return null;
        }
    }

	/**
	 * Filled by TVTDatabase command lines in processLine and drained by later design lines, so a
	 * TVTDatabase line must come before the design it targets.
	 */
	public DatabaseList<Database> databases = new DatabaseList<Database>();

	public void addDatabase(Database db)
	{
		databases.add(db);
	}

	/**
	 * Links a database identifier to the element that serves it; registerDatabaseID keeps one
	 * entry per id and replaces its element when the id is registered again.
	 */
	public static class DatabaseID
	{
		String id;
		ELBase element;

		public DatabaseID(String i, ELBase e)
		{
			id = i;
			element = e;
		}
	}


	/**
	 * Lock taken by registerDatabaseID, getDatabaseIDs, getMDBFromID and getDatabasesFailures
	 * around every access to databaseIDs.
	 */
	private final Object syncBDID = new Object();
	public ArrayList<DatabaseID> databaseIDs = new ArrayList<>();

	/**
	 * Last update string with at least one full triple accepted by dispatchDatabaseUpdates; it is
	 * replayed when that method gets null or too few tokens.
	 */
	private String actualMDBStatus = null;
	private int nbVideos = 1;
	private TVCache cache = null;
	/**
	 * Set by addElementToList when an ELAircast is added and reset when an element is added to an
	 * empty list.
	 */
	private boolean hasAircast = false;

	final String FETAG = "TVPlayListManager/findElementInList";
	/**
	 * Index in playLists of the last list started by playActualList with mainList true; other
	 * paths leave it unchanged.
	 */
	public int actualPlayedMainListNumber = -1;
	boolean alreadyStartingActual = false;
	/**
	 * Raised by loopCallback and polled by stopActiveList and playStatusList while they wait for
	 * the end of a cycle; resetHasLooped clears it before each wait.
	 */
	private volatile Boolean hasLooped = false;
	private final Object loopSync = new Object();
	/**
	 * True only while stopActiveList is polling for the end of a cycle, read through
	 * isWaitingForEnd.
	 */
	private Boolean waitingForEnd = false;
	/**
	 * Name of the list backToMainList last started to leave; a second request for the same list is
	 * refused until the background thread clears it.
	 */
	private String leavingList = "";
	/**
	 * Guards backToMainList against re-entry while it is deciding whether to start a background
	 * return.
	 */
	private boolean inBack = false;
	private final Object presSync = new Object();
	private TVXmlTv iptvEpg = null;
	private String iptvBaseUrl = null;
	private String iptvConfiguration = null;

	/**
	 * Order matters: loadZippedXMLList appends time blocks in file order and then pairs neighbours
	 * by position to set end times, and name lookups return the first match.
	 */
	private ArrayList<TVPlayList> playLists = new ArrayList<TVPlayList>();

	/**
	 * Creates the element cache in a "manager/" subfolder of localRoot; the unified-cache
	 * preference only changes the third argument given to TVCache. When a flag file is named, the
	 * three monitor commands are rebuilt from its XMLScreenOn, XMLScreenOff and XMLScreenState
	 * parameters, each null when the parameter is absent.
	 */
	TVPlayListManager(TVBaseLayout baseLayout, String localRoot, String flagFile)
	{
		this.baseLayout = baseLayout;
		this.localRoot = localRoot;
		this.flagFile = flagFile;
		if (TVPrefs.unifiedCache)
		{
			cache = new TVCache(this.localRoot + "manager/", 0L, -1L);
		}
		else
		{
			cache = new TVCache(this.localRoot + "manager/", 0L, 60000L);
		}
		if (flagFile != null)
		{
			// Monitor control commands may be overridden by the flag file
			String command = TVUtils.checkFlagParameter(this.localRoot + flagFile, "XMLScreenOn", null);
			monitorOn = new TVSerialCommand(this.localRoot, command);
			command = TVUtils.checkFlagParameter(this.localRoot + flagFile, "XMLScreenOff", null);
			monitorOff = new TVSerialCommand(this.localRoot, command);
			command = TVUtils.checkFlagParameter(this.localRoot + flagFile, "XMLScreenState", null);
			monitorStatus = new TVSerialCommand(this.localRoot, command);
		}
	}

	/**
	 * Null id or null element is ignored. Inside the lock an existing id gets its element replaced
	 * and the method returns, so ids stay unique; otherwise a new entry is appended.
	 */
	public void registerDatabaseID(String id, ELBase el)
	{
		if ((id == null) || (el == null))
		{
			return;
		}
		synchronized (syncBDID)
		{
			TVLog.i(TAG, "Registering database " + id);
			for (int i = 0; i < databaseIDs.size(); i++)
			{
				DatabaseID dbi = databaseIDs.get(i);
				if (dbi.id.equals(id))
				{
					dbi.element = el;
					return;
				}
			}
			databaseIDs.add(new DatabaseID(id, el));
		}
	}

	/**
	 * Joins the ids in registration order with semicolons, for example ids "a" and "b" give "a;b";
	 * with no entries the result is the empty string.
	 */
	public String getDatabaseIDs()
	{
		String list = "";
		int i;
		synchronized (syncBDID)
		{
			for (i = 0; i < databaseIDs.size(); i++)
			{
				if (i > 0)
				{
					list += ";";
				}
				list += databaseIDs.get(i).id;
			}
		}
		TVLog.i(TAG, "ELMasterDB ID list: " + list);
		return list;
	}

	/**
	 * Only entries whose element is an ELMasterDB are considered, and the match uses the element's
	 * own databaseID field, not the id it was registered under; null when none match.
	 */
	public ELMasterDB getMDBFromID(String id)
	{
		synchronized (syncBDID)
		{
			DatabaseID dbi;
			for (int i = 0; i < databaseIDs.size(); i++)
			{
				dbi = databaseIDs.get(i);
				if (dbi.element instanceof ELMasterDB)
				{
					if (((ELMasterDB)dbi.element).databaseID.equals(id))
					{
						return (ELMasterDB)dbi.element;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Sums getNumFailures over the registered ELMasterDB elements only; other registered elements
	 * add nothing, so the result is 0 when no master database is registered.
	 */
	public int getDatabasesFailures()
	{
		int failures = 0;
		synchronized (syncBDID)
		{
			DatabaseID dbi;
			for (int i = 0; i < databaseIDs.size(); i++)
			{
				dbi = databaseIDs.get(i);
				if (dbi.element instanceof ELMasterDB)
				{
					failures += ((ELMasterDB)dbi.element).getNumFailures();
				}
			}
		}
		return failures;
	}

	/**
	 * Searches only the top level of the active list, unlike findMDB which also descends into
	 * multizones. id must not be null because equals is called on it; null is returned when there
	 * is no active list or no match.
	 */
	public ELBase getDatabaseElementFromID(String id)
	{
		ELBase what;
		TVPlayList plist = getActiveList();
		if (plist != null)
		{
			for (int i = 0; i < plist.elementList.size(); i++)
			{
				what = plist.elementList.get(i);
				if (what instanceof ELMasterDB)
				{
					if (id.equals(((ELMasterDB)what).databaseID))
					{
						return what;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first search in list order: each ELMasterDB is compared by databaseID, and each
	 * multizone's non-null zone lists are searched recursively before moving to the next element.
	 * The first match wins. databaseID must not be null.
	 */
	public ELMasterDB findMDB(TVPlayList plist, String databaseID)
	{
		ELBase what;
		ELMasterDB mdb;
		for (int i = 0; i < plist.elementList.size(); i++)
		{
			what = plist.elementList.get(i);
			if (what instanceof ELMasterDB)
			{
				mdb = (ELMasterDB)what;
				if (databaseID.equals(mdb.databaseID))
				{
					return mdb;
				}
			}
			if (what instanceof ELMultiZone)
			{
				for (int j = 0; j < ((ELMultiZone)what).playLists.length; j++)
				{
					if (((ELMultiZone)what).playLists[j] != null)
					{
						mdb = findMDB(((ELMultiZone)what).playLists[j], databaseID);
						if (mdb != null)
						{
							return mdb;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Walks the top-level lists and asks the first matching master database of each to check for
	 * updates. The local list only ever receives databaseID, so after the first hit every later
	 * list is skipped and checkForUpdate runs at most once per call, even when several lists hold
	 * the same database.
	 */
	public void updateForDatabaseID(String databaseID, long version, int delay)
	{
		ELMasterDB mdb;
		ArrayList<String> list = new ArrayList<>();
		for (int i = 0; i < playLists.size(); i++)
		{
			mdb = findMDB(playLists.get(i), databaseID);
			if (mdb != null)
			{
				boolean alreadyChecked = false;
				for (String id : list)
				{
					if (id.equals(databaseID))
					{
						alreadyChecked = true;
						break;
					}
				}
				if (!alreadyChecked)
				{
					TVLog.i("TVPlayListManager/updateForDatabaseID", "Checking " + mdb.getName() + " for updates");
					list.add(databaseID);
					mdb.checkForUpdate(version, delay);
				}
			}
		}
	}

	/**
	 * Compares the element's getName with the URL ignoring case, for example "DB/MasterDB.xml"
	 * matches "db/masterdb.xml". Only top-level elements of each list are checked, in list order.
	 */
	public ELMasterDB getMasterDBFromURL(String url)
	{
		ELMasterDB mdb;
		ELBase el;
		TVPlayList plist;
		String url_l = url.toLowerCase();
		for (int i = 0; i < playLists.size(); i++)
		{
			plist = (TVPlayList)playLists.get(i);
			for (int j = 0; j < plist.elementList.size(); j++)
			{
				el = (ELBase)plist.elementList.get(j);
				if (el instanceof ELMasterDB)
				{
					mdb = (ELMasterDB)el;
					if (mdb.getName().toLowerCase().equals(url_l))
					{
						return mdb;
					}
				}
			}
		}
		return null;
	}

	public TVCache getCache()
	{
		return cache;
	}

	/**
	 * Shows one record of an emergency master database. A database already held by any list is
	 * reused; otherwise the emergency list is created or emptied, filled with a new ELMasterDB and
	 * downloaded. The record must exist and the database must live in the emergency list, or false
	 * is returned. comeBack 0 opens the list as a modal at the bottom of the screen; other values
	 * return true without displaying. cacheDownloadOnly and newsfeedSound are only logged.
	 */
	public boolean playEmergencyList(String masterDb, int dbId, int comeBack, boolean cacheDownloadOnly, String newsfeedSound)
	{
		TVPlayList pl = null;
		ELMasterDB emergencyMDB = null;

		// The script engine is created on first use because the modal display goes through it.
		if (scriptEngine == null)
		{
			scriptEngine = new TVScriptEngine(null);
		}
		TVLog.i("TVPlayListManager/playEmergencyList",
				"Emergency message " + masterDb + "(" + dbId + ") - type " + comeBack + " - overlay " + cacheDownloadOnly + " - param " + newsfeedSound);
		ELMasterDB existingMDB = getMasterDBFromURL(masterDb);
		if (existingMDB == null)
		{
			TVLog.i("TVPlayListManager/playEmergencyList", "Downloading emergency masterDB: " + masterDb);
			pl = getList(EMERGENCY_LIST_NAME);
			if (pl == null)
			{
				pl = new TVPlayList(EMERGENCY_LIST_NAME, baseLayout, true);
				addPlayList(pl);
			}
			ELMasterDB newMDB = new ELMasterDB(localRoot, masterDb, false);
			// Playback of the emergency list is stopped before its elements are cleared, so
			// nothing is removed while it may still be shown.
			pl.stopPlayBack(false);
			pl.clearElements();
			addElementToList(pl, newMDB);
			// Any nonzero result, including 999 for a cancelled download, removes the list again
			// so the next call rebuilds it from scratch.
			if (downloadList(pl, localRoot, TVPrefs.remoteRoot, false) != 0)
			{
				removeList(pl);
				TVLog.w("TVPlayListManager/playEmergencyList", "Error downloading list");
			}
			else
			{
				// Validation and recording the database in the ini file happen only when temporary
				// files were moved into place, yet newMDB is used for display either way.
				if (TVUtils.moveTempToFinal(localRoot))
				{
					validateListContent(pl);
					TVPrefs.setIniNode("Media", "EmergencyDatabase", masterDb, true);
				}
				emergencyMDB = newMDB;
			}
		}
		else
		{
			emergencyMDB = existingMDB;
		}
		if (emergencyMDB != null)
		{
			emergencyMDB.checkForChanges(false, false);
			pl = emergencyMDB.playList;
			TVLog.i("TVPlayListManager/playEmergencyList", "Found Emergency masterDB: " + emergencyMDB.getFileName() + " in list " + pl.getName());
			// A database found through getMasterDBFromURL in a schedule list has that list as its
			// playList, so its name differs from the emergency name and the call fails here.
			if (pl.getName().equals(EMERGENCY_LIST_NAME) == false)
			{
				TVLog.e("TVPlayListManager/playEmergencyList", "List is not the emergency list");
				return false;
			}
			if (emergencyMDB.validateSingleID(dbId) == false)
			{
				TVLog.e("TVPlayListManager/playEmergencyList", "Record " + dbId + " not found.");
				return false;
			}
			TVLog.i("TVPlayListManager/playEmergencyList", "Record validated");
			pl.stopPlayBack(false);
			TVUtils.closeAllDialogs();
			// Example: a 1920x1080 display with content sized 1920x200 gives posX (1920-1920)/2 =
			// 0 and posY 1080-200 = 880, a full-width bar on the bottom edge.
			if (comeBack == 0)
			{
				Point size = emergencyMDB.getContentSize();
				// When the content size is unknown the whole display is used, which places the
				// modal at 0,0 and fills the screen.
				if ((size.x <= 0) || (size.y <= 0))
				{
					size = TVUtils.getRealDisplaySize();
				}
				TVLog.i("TVPlayListManager/playEmergencyList", "Content size: " + size.toString());
				Point displaySize = TVUtils.getRealDisplaySize();
				// Centered horizontally, aligned to the bottom of the display
				int posX = (displaySize.x - size.x) / 2;
				int posY = displaySize.y - size.y;
				TVLog.i("TVPlayListManager/playEmergencyList", "Pos: " + posX + "," + posY + " - " + size.x + "x" + size.y);
				scriptEngine.modalPlayList(EMERGENCY_LIST_NAME, posX, posY, size.x, size.y, 0, 0L, true);
			}
			return true;
		}
		return false;
	}

	/**
	 * Parameters are triples "id,version,delay" separated by commas or semicolons, for example
	 * "db1,12,5;db2,7,0" gives six tokens and two updates. A string with at least three tokens
	 * replaces the stored status; null or a shorter string replays the stored one when it exists.
	 * A trailing partial triple is dropped: seven tokens still give two updates. A triple whose
	 * numbers do not parse is logged and skipped without stopping the others.
	 */
	public void dispatchDatabaseUpdates(String parameters)
	{
		TVLog.i("TVPlayListManager/dispatchDataBaseUpdates", "Parameters: " + parameters);
		if (parameters == null)
		{
			parameters = actualMDBStatus;
		}
		if (parameters != null)
		{
			// The regex treats runs of separators as one, so "a,,1;;2" yields three tokens.
			String[] tk = parameters.split("[,;]+");
			if ((tk.length > 2) || (actualMDBStatus == null))
			{
				actualMDBStatus = parameters;
			}
			else
			{
				tk = actualMDBStatus.split("[,;]+");
			}
			if (tk.length > 2)
			{
				long version;
				int delay;

				// Rounds the token count down to a multiple of three so the loop never reads past
				// the array.
				int lim = 3 * (tk.length / 3);
				for (int i = 0; i < lim; i += 3)
				{
					try
					{
						version = Long.parseLong(tk[i + 1]);
						delay = Integer.parseInt(tk[i + 2]);
						TVLog.i("TVPlayListManager/dispatchDataBaseUpdates", "Updating " + tk[i] + " - " + version + " - " + delay);
						updateForDatabaseID(tk[i], version, delay);
					}
					catch (Exception e)
					{
						TVLog.e("TVPlayListManager/dispatchDataBaseUpdates", "Error parsing MasterDB update info: " + e.toString());
					}
				}
			}
			else
			{
				TVLog.w("TVPlayListManager/dispatchDataBaseUpdates", "Database updates failed, illegal parameters");
			}
		}
		else
		{
			TVLog.w("TVPlayListManager/dispatchDataBaseUpdates", "Database updates failed, no parameters");
		}
	}

	/**
	 * Schedule and group lists keep the backslash form of their zip entry names; only such lists
	 * get end times in loadZippedXMLList.
	 */
	private boolean isListSchedule(TVPlayList pl)
	{
		return pl.getName().startsWith("schedules\\") || pl.getName().startsWith("groups\\");
	}

	public ArrayList<TVPlayList> getPlayLists()
	{
		return playLists;
	}

	/**
	 * Removes every list with the same name (exact, case-sensitive) and appends the new one, so
	 * the list also moves to the end of playLists. The index is stepped back after each removal
	 * because the following elements shift down by one.
	 */
	public void addPlayList(TVPlayList pl)
	{
		TVPlayList p;
		int i;
		for (i = 0; i < playLists.size(); i++)
		{
			p = playLists.get(i);
			if (p.getName().equals(pl.getName()))
			{
				playLists.remove(p);
				i--;
			}
		}
		playLists.add(pl);
	}

	public ELDesign getMessageInfoBar()
	{
		return messageInfoBar;
	}

	/**
	 * Exact, case-sensitive match against listCommands; returns the index, which equals the
	 * matching TVC constant, or TVC_ERROR.
	 */
	private int getCommandNumber(String command)
	{
		for (int i = 0; i < listCommands.length; i++)
		{
			if (command.equals(listCommands[i]))
			{
				return i;
			}
		}
		return TVC_ERROR;
	}

	/**
	 * Exact, case-sensitive match against listTVTCom; the index equals the matching TVTCOM
	 * constant, and TVC_ERROR (-1) means an unknown command.
	 */
	public static int getTVTComNumber(String command)
	{
		for (int i = 0; i < listTVTCom.length; i++)
		{
			if (command.equals(listTVTCom[i]))
			{
				return i;
			}
		}
		return TVC_ERROR;
	}
    
    // Parses one playlist line into an element or a command, returns null when nothing is built
    protected ELBase processLine( String line) {
    	TVLog.i("TVPlayListManager/processLine",line);
    	String line2 = "";
    	ELBase base = null;
    	if( line.equals(""))
    		return null;
    	
        // At this point it may be either an element (picture, video or design)
        // or a command. We need to distinguish between both, first we check
        // if it is a command (template command or special command)
        if( line.startsWith("TVTComP")) {
        	// Is it a user action ?, find the command index
        	int cmdIndex = -1;
        	// substring throws when the line has only seven characters; the empty catch leaves
        	// cmdIndex at -1.
        	try {
        		cmdIndex = TVUtils.getIntFromString(line.substring(7 , 8), -1);
        	} catch( Exception e) { }
		
        	// Try to get the database device name
        	int index = line.indexOf("¤TVTDatabase,");
        	// 13 and 19 are the lengths of the two markers including the ¤ and the comma, so the
        	// path starts right after them.
        	int pathStart = 13;
        	if( index < 0) {
        		index = line.indexOf("¤TVTMasterDatabase,");
        		pathStart = 19;
        	}
        	
        	if( index >= 0) {
        		String dbPath = line.substring(index + pathStart).replaceAll("\\\\", "/");
        		// A path containing "masterdb.xml" in any case becomes a master database. Any
        		// other path becomes a database carrying the ComP number, which WEBBROWSINGPARAMS
        		// reads (2 for a whitelist, 3 for a blacklist).
        		if( dbPath.toLowerCase().contains("masterdb.xml")) {
        			TVLog.i("TVPlayListManager/processLine","MasterDB in a command: " + dbPath);
        			return new ELMasterDB( localRoot , dbPath, true);
        		} else {
        			TVLog.i("TVPlayListManager/processLine","DataBase in a command: " + dbPath);
	        		ELDataBase db = new ELDataBase( localRoot, dbPath);
	        		db.cmdIndex = cmdIndex;
	        		return db;
        		}
        	}
        }
        
        // A line that is not exactly a command keyword and has no ¤ is an element line. A bare
        // keyword such as "TVTMZF" equals a table entry, so it goes to the command branch even
        // without a separator.
        if( getCommandNumber(line) == TVC_ERROR && line.indexOf("¤") == -1) {
        	// No command, may be a file or something wrong
            Scanner sc = new Scanner(line); 
            try {
	            sc.useDelimiter(","); 
	            if (sc.hasNext()) {       
	            	// Element name
	            	String field1 = sc.next();
	            	// Signature
	            	String fieldSignature = null;
	            	if (sc.hasNext())            
	            		fieldSignature = sc.next();
	            	// Duration
	            	long duration = Long.MAX_VALUE;
	            	if (sc.hasNext())
	            		try {
	            			// Non-digits are stripped before parsing, so "30s" gives 30. An empty
	            			// or missing-digit field throws; the error is logged and the duration
	            			// stays Long.MAX_VALUE, meaning none given.
	            			duration=Long.parseLong(sc.next().replaceAll("[^\\d]", ""));
	            		} catch( Exception e) {
	            			TVLog.e("TVPlayListManager/processLine", "Error in duration number for element " + field1 + ": " + e.toString());
	            		}

		            TVLog.i("TVPlayListManager/processLine", "Line => Element " + field1 + " duration " + duration);
		            	
		            if (field1.equals("")) 
		            	return null;
		            
	            	// Does this point to an xml file ?
		            if( TVUtils.isXmlFile(field1)) {
	            	    // Yes, use the remote root, the cache.getLocalFileName returns the local name
	                    // relative to the local root in the cache, it is add to the localRoot to get the 
	                    // complete local path
	            		String url = TVUtils.fixRemoteRoot(field1, TVPrefs.remoteRoot);
	                    String fileNameRelLocalRoot = TVUtils.fixAndroidFilename(field1);
		        		if( TVPrefs.localMode != 1)
		        			// For old TVTCloud we use the cache to get the local name
		        			fileNameRelLocalRoot = TVUtils.removeLocalRoot(cache.getLocalFileName(url, false), localRoot);
		            	File file = new File(localRoot + fileNameRelLocalRoot);
	    	            SAXBuilder builder = new SAXBuilder();
	    	    	    // The builder does not validate and resolves every external entity to an
	    	    	    // empty string, so parsing reads only the local file.
	    	    	    builder.setXMLReaderFactory(XMLReaders.NONVALIDATING);
	    	    	    // External entities resolve to nothing
	    	    	    builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
	                    boolean exist = file.exists();
	        			
	                    // A parameter file not yet on the device yields no element rather than an
	                    // error.
	                    if (!exist) return null;
            	
                        try {
                    		// Get the XML resource
                    		TVLog.i("TVPlayListManager/processLine", "Reading xml file: " + file);
                    		InputStream in = new FileInputStream(file);
                    		try {
                    			// Lines are sanitised one by one and concatenated without line
                    			// breaks, then the whole text is parsed from memory.
                    			Scanner strings = new Scanner(in, "UTF-8");
                    			while (strings.hasNextLine()) 
                    				line2=line2+TVXMLReader.sanitizeStringForXML(strings.nextLine());
                    			strings.close();
                    		} finally {
                    			in.close();
                    		}
				
                			// Get the root of the xml design
                			Element nodeRoot = builder.build(new InputSource(new StringReader(line2))).getRootElement();
                			TVLog.i("TVPlayListManager/processLine","XML Root Node: "+nodeRoot.getName());
	                		    	
                			// The type and var1 children pick the branch: type "1" is a stream or
                			// YouTube video, type "0" with var1 "3" a survey design, with var1 "5"
                			// a weather widget, and any other type "0" a web page. Every other
                			// combination, and any failed branch, ends with null.
                			if( nodeRoot.getName().equals("TVTAwesomiumParams")) {
                				String type = nodeRoot.getChildText("type");
                				if( type != null) {
                					String var1 = nodeRoot.getChildText("var1");
                					if( type.equals("1"))  { // video stream or youtube video
                						String sUrl = StringHelper.unescapeHTML(nodeRoot.getChildText("command1"));

	            						// Get duration from the command
	            						try {
	            							// command4 holds seconds, for example "20" gives 20000
	            							// ms; when it is missing or not a number, the duration
	            							// from the playlist line is kept.
	            							duration = Long.parseLong(nodeRoot.getChildText("command4")) * 1000;
	            						} catch( Throwable t) {
	            						}
	            						long streamDuration = duration == Long.MAX_VALUE ? DEFAULT_DURATION : duration;

	            						// The host check ignores case and only looks for the two
	            						// YouTube host names anywhere in the URL; any other URL is
	            						// played as a plain stream.
	            						if( !sUrl.toLowerCase().contains("youtube.com") && !sUrl.toLowerCase().contains("youtu.be")) {
	            							TVLog.i("TVPlayListManager/processLine", "Adding video stream: " + sUrl);
	            							return new ELVideoStream(localRoot, sUrl, streamDuration, fieldSignature, field1);
	            						}

	                					// This looks like a youtube stream
	            		        		String youTubeId = null;
	            		        		int nameStart, nameEnd;
	            		        		// For a URL containing "watch?v=abc123&t=5" the id runs
	            		        		// from after "v=" to the next "&", giving "abc123".
	            		        		// Without "v=" (or with it at position 0) the text after
	            		        		// the last slash is used. The result is empty when "&"
	            		        		// follows "v=" directly, and null when neither form is
	            		        		// found.
	            		        		nameStart = sUrl.indexOf("v=");
	            		        		if (nameStart > 0) {
	            		        			nameStart += 2;
	            		        			nameEnd = sUrl.indexOf("&", nameStart);
	            		        			if (nameEnd < 0)
	            		        				nameEnd = sUrl.length();
	            		        			if (nameEnd > nameStart) {
	            		        				youTubeId = sUrl.substring(nameStart, nameEnd);
	            		        			}
	            		        		}
	            		        		else
	            		        		{
	            		        			nameStart = sUrl.lastIndexOf("/");
	            		        			if (nameStart > 0) {
	            		        				nameStart++;
	            		        				youTubeId = sUrl.substring(nameStart);
	            		        			}
	            		        		}

	            		        		if (youTubeId != null) {
	            		        			TVLog.i("TVPlayListManager/processLine", "Adding youtube video: " + youTubeId);
	            		        			ELIFrameYouTubePlayer page = new ELIFrameYouTubePlayer( localRoot, sUrl, youTubeId, streamDuration, 1, field1);
	            		        			return page;
	            		        		} else {
	            		        			TVLog.i("TVPlayListManager/processLine", "Failed to get youtube videoID from " + sUrl);
	            		        			return null;
	            		        		}
                				    } else if( type.equals("0") && "3".equals(var1)) { // QCM
                						TVLog.i("TVPlayListManager/processLine", "QCM");

                				    	// Store the design name
                						Element surveyElement = nodeRoot.getChild("survey");
                				    	if( surveyElement != null) {
                				    		String dsResName = surveyElement.getChildText("designName");
                				    		if( dsResName != null && !dsResName.isEmpty()) {
	                				    		// The last four characters are replaced, which
	                				    		// assumes a four-character extension: "quiz.emi"
	                				    		// becomes "quiz.xml".
	                				    		dsResName = dsResName.substring(0, dsResName.length() - 4) + ".xml";
	                				    		ELDesign design = new ELDesign(localRoot , dsResName, 0, null);
	                				    		base = design;
	                				    		// The design is given the parameter file path
	                				    		// relative to the local root, so it can read the
	                				    		// survey configuration later.
	                				    		design.setPageManager(fileNameRelLocalRoot);
	                				    		return base;
                				    		} else 
                				    			TVLog.e("TVPlayListManager/processLine", "Anormal QCM config file, design name not found");
                				    	} else 
                				    		TVLog.e("TVPlayListManager/processLine", "Anormal QCM config file, survey not found");
                				    } else if( type.equals("0") && "5".equals(var1)) { // Weather widget
                						TVLog.i("TVPlayListManager/processLine", "Weather Widget");
                				    	// Get the design, it is in the command1
                				    	String fileName = nodeRoot.getChildText("command1");
                				    	if( fileName != null && !fileName.isEmpty()) {
                				    		fileName = fileName.substring(0, fileName.length() - 4) + ".xml";
                				    		ELDesign weatherDesign = new ELDesign(localRoot , fileName, 0, null);
                				    		base = weatherDesign;
	            							// command2 to command9 fill widgetVariables 0 to 7;
	            							// the first three go through transformWeatherURL and
	            							// the remaining five are stored as read, possibly
	            							// null.
	            							for( int i = 0; i < 8; i++) {
	            								String subValue = nodeRoot.getChildText("command" + (i + 2));
		            							if( i > 2)
		            								weatherDesign.parserParams.widgetVariables[i] = subValue;
		            							else
		            								weatherDesign.parserParams.widgetVariables[i] = TVUtils.transformWeatherURL(subValue);
			            						TVLog.i("TVPlayListManager/processLine", "Widget Var " + i + "=" + weatherDesign.parserParams.widgetVariables[i]);
	            							}
	            							return base;
                				    	} else
                				    		TVLog.w("TVPlayListManager/processLine", "Bad design in weather widget");
                				    } else if( type.equals("0")) { // This is a web page 
                				        String sUrl = nodeRoot.getChildText("command1");
                				        if( sUrl != null) {
    	            						TVLog.i("TVPlayListManager/processLine", "Adding URL:" + sUrl);
    		            					// command4 is in seconds and defaults to 0 when
    		            					// missing. The position block is all or nothing: x
    		            					// from var6, y from var7, width var1, height var2,
    		            					// zoom var5; if any is missing or malformed, none is
    		            					// applied.
    		            					long pageDuration = 0;
    		            					// Get duration from the command
    		            					try {
    		            						pageDuration = 1000 * Long.parseLong(nodeRoot.getChildText("command4"));
    		            					} catch( Exception e) {	}
    		            					ELWebPage page = new ELWebPage( localRoot, sUrl, 0, 86400000L, false, 4, pageDuration, 0);
    										try {
    											int x = Integer.parseInt(nodeRoot.getChildText("var6"));
    											int y = Integer.parseInt(nodeRoot.getChildText("var7"));
    											int width = Integer.parseInt(nodeRoot.getChildText("var1"));
    											int height = Integer.parseInt(nodeRoot.getChildText("var2"));
    											float zoom = Float.parseFloat(nodeRoot.getChildText("var5"));
    			            					page.setPositionParameters(width, height, x, y, zoom);
    										} catch( Exception e) {}
    			            				return page;
                				        } else
                				        	TVLog.e("TVPlayListManager/processLine", "Bad awesomium web page format: url is null");
                					}
                				}
                				// Reached for unknown type values and for branches that failed, so
                				// such parameter files produce no element.
                				return null;
                			}
                			if( nodeRoot.getName().equals("TVTMULTISTREAMCONFIG")) {
                				// Multistream, video or audio
	            		        TVLog.i("TVPlayListManager/processLine", "Adding multi stream element " + field1);
	            		        ELMultiStream stream = new ELMultiStream(localRoot, null, field1, 0 , 1);
	            		        base = stream;
		            		    stream.setDisplayNameOverlay(false);
		            		        	
		            		    Element childRoot = nodeRoot.getChild("CHANNELS"); 
		            		    if( childRoot != null)
		            		        for( int i=0;;i++) {
		            		        	Element nodeChannel = childRoot.getChild("CHANNEL" + i); 
		            		        	if( nodeChannel != null) {
		            		        		try {
		            		        			int indexName = Integer.parseInt(nodeChannel.getChildText("NUMBER"));
		            		        			String channelName = nodeChannel.getChildText("NAME");
		            		        			String channelURI = nodeChannel.getChildText("URI");
		            		        			String channelLogo = nodeChannel.getChildText("LOGO");
		            		        			TVLog.i("TVPlayListManager/processLine", "Adding Channel " + indexName + ": " + channelName + " - URI: " + channelURI + " - LOGO: " + channelLogo);
		            		        			stream.addChannel( indexName, channelName, channelURI, channelLogo, null, null);
		            		        		} catch( Throwable t) {		
		            		        		}
		            		        	}
		            		        	if( nodeChannel == null)
		            		        		break;
		            		        }
	            				
	            				return base;
                			}

                			// Any other root produces no element.
                			if( !nodeRoot.getName().equals("TVTANDROIDAPPS"))
                				return null;

                			// Android applications launcher
                			TVLog.i("TVPlayListManager/processLine", "Adding App Launcher element " + field1);
                			ELAppLauncher appLauncher = new ELAppLauncher(localRoot, field1);
                			base = appLauncher;
                			List<Element> categories = nodeRoot.getChildren("CATEGORY");
                			for( int i = 0; i < categories.size(); i++) {
                				Element category = categories.get(i);
                				// Each category name is added with flag 1, followed by its apps
                				// with flag 0, keeping the file order; an app rejected with
                				// IllegalArgumentException is logged and skipped.
                				appLauncher.addElement(category.getAttributeValue("name"), 1);
                				List<Element> apps = category.getChildren("APP");
                				for( int j = 0; j < apps.size(); j++) {
                					try {
                						appLauncher.addElement(apps.get(j).getText(), 0);
                					} catch( IllegalArgumentException e) {
                						TVLog.e("TVPlayListManager/processLine", e.toString());
                					}
                				}
                			}
                			return base;
	            		} catch (IOException e) {
	                        TVLog.e("TVPlayListManager/processLine", e.getMessage());
	            		} catch (JDOMException e) {
	                        TVLog.e("TVPlayListManager/processLine", e.getMessage());
	            		} 
	            	} else if( field1.endsWith("_ppt.zip")) {
	            		TVLog.i("TVPlayListManager/processLine", "Adding powerpoint web element: " + field1 + " MD5:" + fieldSignature);
	            		base = new ELWebPage(localRoot, field1, "myPPt/myPPt.html", 0, 0L, false, 0L);
	            	} else if( !TVUtils.checkFileExtention(field1, ".emi")) {
	            		if( !TVUtils.isVideoFile(field1) && !TVUtils.isAudioFile(field1)) {
	            			// An explicit 30000 is treated like a missing value, so a configured
	            			// default wins: with DEFAULT_DURATION 10000, "pic.jpg,sig,30000" gives
	            			// 10000, while "pic.jpg,sig,15000" keeps 15000.
	            			if( duration == Long.MAX_VALUE || duration == 0 || duration == 30000)
	            				duration = DEFAULT_DURATION;
	            			TVLog.i("TVPlayListManager/processLine", "Adding image element: " + field1 + " MD5:" + fieldSignature + " duration:" + duration);
	            			base = new ELImage(localRoot, field1, duration, fieldSignature);
	            		} else {
	            			TVLog.i("TVPlayListManager/processLine", "Adding video element: " + field1 + " MD5:" + fieldSignature);
	            			// Video and audio keep the line's duration, which may still be
	            			// Long.MAX_VALUE when the line had none.
	            			base = new ELVideo(localRoot, field1, duration, fieldSignature);
	            		}
	            	} else {
	            		// Design, the xml file has the name of the emi file
	            		String designName = field1.substring(0, field1.length() - 4) + ".xml";
	            		TVLog.i("TVPlayListManager/processLine", "Adding design element: " + designName + " MD5:" + fieldSignature);
	            		ELDesign design = new ELDesign(localRoot, designName, 0, fieldSignature);
	            		base = design;
	            		design.setInjectedDatabaseRoot(databases.getDatabaseFromDesign(designName));
	            	}
	            } else {
	            	TVLog.e("TVPlayListManager/processLine", "Syntax error in playlist");
	            }
            } catch( Exception e) {
            	TVLog.w("TVPlayListManager/processLine", "ProcessLine " + line + " error: " + e.toString());
            } finally {
            	sc.close();
            }
        } else {
        	// This is a command, parse it and add it to the playlist
        	// It may be a real command or the beginning or end of a group (zone or zf)
            Scanner sc = new Scanner(line); 
            try {
	            sc.useDelimiter("¤"); 
	            TVLog.i("TVPlayListManager/processLine","Parsing " + line);
	            if (sc.hasNext()) {       
	            	String st = sc.next();
	            	int commandN = getCommandNumber(st);
	            	TVLog.i("TVPlayListManager/processLine","Command entry: " + line + " for command " + st);
	            	
	            	String name1 = null;
	            	String name2 = null;
	            	int x = 0;
	            	int y = 0;
	            	long duration = Long.MAX_VALUE;
	            	// Each case returns its element as soon as it is built; a break means missing
	            	// or malformed fields, and the method then returns base, which is null on
	            	// every path here except a successfully parsed command file.
	            	switch( commandN) {
		            	case TVC_ERROR:
		            		// This is an element, not a command
		            		TVLog.e("TVPlayListManager/processLine","Syntax error in playlist");
		            		break;
			            // Fields: URL, then an integer, then a duration in ms. A missing duration
			            // gives a 60000 refresh period. If the integer does not parse, the rest is
			            // skipped and x stays 0. Web engine 1 selects the ELGeckoPage element.
			            case TVC_URL: // web page
			                if (sc.hasNext()) {
			                	name1 = sc.next();
			                	if (sc.hasNext()) {
			                		try {
			                			x = Integer.parseInt(sc.next());
			                			if (sc.hasNext()) 
			                				duration=Long.parseLong(sc.next());
			                		} catch( Throwable t) {
			                		}
			                	}
			                	long period = duration == Long.MAX_VALUE ? 60000L : duration;
			                	if( TVPrefs.webEngine != 1)
			                		return new ELWebPage(localRoot, name1, x, period, false, 0, 0L);
			                	return new ELGeckoPage(localRoot, name1, period, name1);
			                }
			                break;
			            // The first field must be an integer: a bad one throws past this case into
			            // the outer catch and yields null. After it come x (default 1), name2
			            // (default "") and name1 (default null).
			            case TVC_OVIMAGE: // overlay, logo
			                if ( sc.hasNext()) {
			                	y = Integer.parseInt(sc.next());
			                	try {
			                		x = sc.hasNext() ? Integer.parseInt(sc.next()) : 1;
			                		name2 = sc.hasNext() ? sc.next() : "";
			                		name1 = sc.hasNext() ? sc.next() : null;
			                	} catch( Exception e) {
			                		// Malformed optional field, no element
			                		break;
			                	}
			                	return new ELOvLogo(localRoot, name1, y, x, "", name2);
			                }
			                break;
			            // Fields: x (required), y (default 1), then an optional text stored in
			            // name1, default "".
			            case TVC_OVCLOCK: // overlay, date and hour
			                if (sc.hasNext()) {
			                	x = Integer.parseInt(sc.next());
			                	try {
			                		y = sc.hasNext() ? Integer.parseInt(sc.next()) : 1;
			                	} catch( Exception e) {
			                		// Malformed optional field, no element
			                		break;
			                	}
			                	name1 = "";
			                	if( sc.hasNext())
			                		try {
			                			name1 = sc.next();
			                		} catch( Throwable t) {
			                		}
			                	return new ELOvClock( x, y, name1);
			                }
			                break;
			            // Fields: scroll speed and font size (both required), text, one more field
			            // that is consumed without changing the three colour values, then name2. A
			            // missing font size throws and ends the case with no element.
			            case TVC_OVTEXT: // overlay, scrolling text
			                if ( sc.hasNext()) {
			                	int scrollSpeed=Integer.parseInt(sc.next());
			                	int fontSize;
			                	int color = 255, color2 = 255, color3= 255; //dummy values, will be reconstructed
			                	try {
			                		fontSize = Integer.parseInt(sc.next());
			                		name1 = sc.hasNext() ? sc.next() : "";
			                		if( sc.hasNext()) {
			                			Scanner sc2 = new Scanner("");
			                			sc.next();
			                			sc2.useDelimiter(","); 
			                			if (sc2.hasNext()) { 
			                				color = Integer.parseInt(sc2.next());
			                				if( sc2.hasNext()) {
			                					color2 = Integer.parseInt(sc2.next());
			                					if (sc2.hasNext())
			                						color3 = Integer.parseInt(sc2.next());
			                					else
			                						color3 = 255;
			                				}  else {
			                					color2 = 255;
			                					color3 = 255;
			                				}
			                			} else {
			                				color2 = 255;
			                				color3 = 255;
			                			}
			                			sc2.close();
			                		}
			                		name2 = sc.hasNext() ? sc.next() : "";
			                	} catch( Exception e) {
			                		// Malformed optional field, no element
			                		break;
			                	}
			                	return new ELOvScrollText(name2, scrollSpeed, fontSize, color, color2, color3, name1);
			                }
			                break;
			            case TVC_MZBSTART:
			            // Both start keywords read x, y and the zone duration, then pass them as
			            // (y, duration, x); a missing field gives no element. Only MZBStart sets
			            // isMZB.
			            case TVC_MZSTART: // M Zone
			                if (sc.hasNext()) {
			                	x = Integer.parseInt(sc.next());
			                	if (sc.hasNext()) {
			                		y = Integer.parseInt(sc.next());
						            if (sc.hasNext()) { 
						            	int zoneDuration = Integer.parseInt(sc.next());
						            	// Set the MZB Flag                			
						            	isMZB = (commandN == TVC_MZBSTART);
						            	return new ELMultiZone( y, zoneDuration, x, isMZB);
						            }		
			                	}	                	
			                }
			                break;
			            // Fields: mode, start index, end index, items per zone and transition; all
			            // five are required. Under MZB, mode 1 becomes 0 and mode 0 becomes 1, and
			            // other values pass unchanged.
			            case TVC_ZONE: //ZF
			                if (sc.hasNext()) { 
			                	int mode = Integer.parseInt(sc.next());
			                	if (sc.hasNext()) { 
			                		int startIndex = Integer.parseInt(sc.next());
			                		if (sc.hasNext()) { 
			                			int endIndex = Integer.parseInt(sc.next());
			                			if (sc.hasNext()) { 
			                				int nbPerZone = Integer.parseInt(sc.next());
						        			if (sc.hasNext()) { 
						        				int transition = Integer.parseInt(sc.next());
							        			// Inverse flag polarity if mzb
							        			if(isMZB )
							        			{
							        				if(mode==1)
							        					mode=0;
							        				else if(mode==0)
							        					mode=1;
							        			}
						        				if (mode==0)
						        					return new ELMZPlayList(localRoot,startIndex,endIndex,nbPerZone, transition, mode);
						        				else
						        					return new ELMZPlayList(localRoot,startIndex,endIndex,nbPerZone, transition, mode);							        				
						        			}
			                			}
			                		}
			                	}
			                }
			                break;                    
			            case TVC_MZF: // MZF
			                return new ELMZF();
			            case TVC_MZEND: //End MZone
			                return new ELMZEnd();
			            // The path gets slashes for backslashes; a missing path is logged and
			            // yields null.
			            case TVC_MASTERDB: // MasterDB
			                if (sc.hasNext()) {
			                	String dbName = sc.next().replaceAll("\\\\", "/");
			                	return new ELMasterDB( localRoot, dbName, true);
			                } else {
			                	TVLog.w("TVPlayListManager/processLine", "Missing master database path");
			                }
			                break;
			            // The element carries the keyword itself as its name, for example
			            // "TVTComP2", and the field as its value; loadZippedXMLList attaches it to
			            // the open command, where getParameter looks it up under that key.
			            case TVC_COMP1:
			            case TVC_COMP2:
			            case TVC_COMP3:
			            case TVC_COMP4:
			                if (sc.hasNext())            
			                	return new ELCmdParam(st, sc.next());
			                break;
			            // Tag values name other lists: validateListContent replaces TVTAG with
			            // that list's elements and uses TVTAGS and TVTAGE as the start and end
			            // lists.
			            case TVC_TAG:
			            case TVC_TAGS:
			            case TVC_TAGE:
			                if (sc.hasNext())            
			                	return new ELCmdParam(st, sc.next());
			            	break;
                        // The field names a COMMAND XML file, located like an element parameter
                        // file. If the cache lookup returns null, the name is used as given. A
                        // missing file, a parse error, another root or a TYPE outside listTVTCom
                        // yields null.
                        case TVC_COM: // TVT Command
	            		    if (sc.hasNext()) {            
	       		                 String cmdFileName=sc.next();

	       		              	 String path = cmdFileName;
	       		                 if( TVPrefs.localMode != 1)
	       		                 	path = TVUtils.removeLocalRoot(cache.getLocalFileName(TVPrefs.remoteRoot + cmdFileName, false), localRoot); 
		                 	     if( path != null)
	                 	        	cmdFileName = path;
	            		         File file = new File(localRoot+cmdFileName);
	            		        
	            		         SAXBuilder builder = new SAXBuilder();
	            		         // External entities resolve to nothing
	            		         builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
	            		         boolean exist = file.exists();
	            		        
	            		         if (exist) {
	            		        	 try {
	            		        		 InputStream in = new FileInputStream(file);
	            		        		 Document doc;
	            		        		 try {
	            		        			 doc = builder.build(new InputStreamReader(in, "UTF8"));
	            		        		 } finally {
	            		        			 in.close();
	            		        		 }
	            		        		 Element nodeRoot = doc.getRootElement();
	            		      		     if (nodeRoot != null && nodeRoot.getName().equals("COMMAND")) {
	            		      		    	 // Display the type
	            		      		    	String commandType =  nodeRoot.getAttributeValue("TYPE");
	            		      		    	TVLog.i("TVPlayListManager/processLine","Type of command: " + commandType);
	                      		      		int TVTCommandNumber = getTVTComNumber(commandType);
	  
	                      		      		if( TVTCommandNumber < 0)
	                      		      			return null;
	                      		      		
	                      		      		// The command is named after its TYPE string, which
	                      		      		// loadZippedXMLList later maps back with
	                      		      		// getTVTComNumber; only the types below extract extra
	                      		      		// parameters.
	                      		      		ELCommand cmd = new ELCommand(localRoot, commandType, cmdFileName);
	                      		      		base = cmd;
		       		                        // Let's get the parameters
		       		                        switch( TVTCommandNumber) {
		       		                        	// PORT to STOP_BITS are read from SERIAL_CONFIG.
		       		                        	// DELAY and the data items D0, D1 and so on are read
		       		                        	// only inside that branch, so a file without
		       		                        	// SERIAL_CONFIG gets no parameters at all. Data
		       		                        	// items stop at the first missing index.
		       		                        	case TVTCOM_SERIAL: // Serial command, get the parameters
			                                        String serialParams[] = {"PORT","BAUD_RATE", "DATA_BITS", "PARITY", "STOP_BITS"};   

			                                        // Get the serial configuration
		                                        	Element paramArray = nodeRoot.getChild("SERIAL_CONFIG"); 
		       		                                if( paramArray != null) {
		       		                                	for( int i=0; i < 5; i++) {
			                                        		Element param = paramArray.getChild(serialParams[i]);
			                                        		if( param != null) {
			                                        			cmd.addParameter(new ELCmdParam(serialParams[i], param.getText()));
			                                        		}
		       		                                	} 

		       		                                	// Get the serial delay
		       		                                	Element delayArray = nodeRoot.getChild("PARAMS"); 
		       		                                	if( delayArray != null) {
	                                        				Element param = delayArray.getChild("DELAY");
	                                        				if( param != null) 
		       		                                			cmd.addParameter(new ELCmdParam("DELAY", param.getText()));
		       		                                	}
			                                        
		       		                                	// Get the serial datas
		       		                                	Element dataArray = nodeRoot.getChild("DATAS");
		       		                                	if( dataArray != null) {
		       		                                		Element param;
		       		                                		for( int i=0; (param = dataArray.getChild("D" + i)) != null; i++) 
			                                        			cmd.addParameter(new ELCmdParam("D" + i, param.getText()));
		       		                                	}
		       		                                }
		       		                                break;
		       		                        	// The port is parsed and written back, so "05000" is
		       		                        	// stored as "5000"; a value that does not parse adds
		       		                        	// no PORT parameter.
		       		                        	case TVTCOM_TCPINPUT: // UDP Command
		       		                        		Element paramArray2 = nodeRoot.getChild("PARAMS"); 
		       		                        		if( paramArray2 != null) {
		       		                        			Element param = paramArray2.getChild("PORT");
		       		                        			if( param != null) {
		       		                        				try {
		       		                        					int UDPPort = Integer.parseInt(param.getText());
		       		                        					TVLog.i("TVPlayListManager/processLine","UDP Port: " + UDPPort);     		
		       		                        					cmd.addParameter(new ELCmdParam("PORT",Integer.toString(UDPPort)));
		       		                        				} catch( Throwable t) {                    			
		       		                        				}
		       		                        			}	
		       		                        			
		       		                        			param = paramArray2.getChild("INPUTMODE");
		       		                        			if( param != null) {
		       		                        				try {
		       		                        					cmd.addParameter(new ELCmdParam("INPUTMODE",param.getText()));
		       		                        				} catch( Throwable t) {
		       		                        				}
		       		                        			}
		       		                        		} 
		       		                        		break;
		       		                        		
		       		                        	// Both are flagged as controllers and then fall
		       		                        	// through to share the INPUTMODE extraction with the
		       		                        	// two input commands.
		       		                        	case TVTCOM_IPRADIO:
		       		                        	case TVTCOM_IPTV: 
		       		                        		cmd.isController = true;
		       		                        		// Controllers also take the input mode
		       		                        	case TVTCOM_KEYINPUT:
		       		                        	case TVTCOM_FILEINPUT:
			                                   		Element paramArray3 = nodeRoot.getChild("PARAMS"); 
		       		                        		if( paramArray3 != null) {
		       		                        			Element param = paramArray3.getChild("INPUTMODE");
		       		                        			if( param != null) 
		       		                        				try {
		       		                        					cmd.addParameter(new ELCmdParam("INPUTMODE",param.getText()));
		       		                        				} catch( Throwable t) {
		       		                        				}
		       		                        		} 		       		                        		
		       		                        		break;
		       		                        }
	            		      		     }
	            		        	 }   
	            			        catch (IOException iox) {
	            			        	TVLog.e("TVPlayListManager/processLine", "Command: " + iox.getMessage());		        	
	       			        		} catch (JDOMException e) {
	       			        			TVLog.e("TVPlayListManager/processLine", "Command: " + e.getMessage());		        	
	       			        		} 	
	            		         }
	               			}
	            		    break;
    		            case TVC_COMEND: // command, end
    		                return new ELCmdEnd();
    		            case TVC_MASTERDBEND: // Master DB End
    		            	return new ELMasterDBEnd();
			            // Fields: name, number, design. A name ending in options.xml replaces the
			            // global TVPrefs.options and is returned as the element. Any other name
			            // registers a Database for the named design and yields null, so nothing
			            // enters the list. The number is read past and ignored.
			            case TVC_DATABASE: // Database
			                if (sc.hasNext()) {            
				            	// If the file name is options.xml it's a special file
				            	String name = sc.next();
				            	if( name.toLowerCase().endsWith("options.xml")) { 
				            		TVLog.i("TVPlayListManager/processLine", "Found options database");
				            		TVPrefs.options = new ELOptions( localRoot, "TVTCloud:medias/misc/databases/" + name.replaceAll("\\\\", "/"));
				            		return TVPrefs.options;
				            	} else {	
				            		if( sc.hasNext()) 
				            			sc.next(); // In AC DB, get the DB number
				            		else {
				            			TVLog.e("TVPlayListManager/processLine", "Missing number in TVTDatabase command");
				            			break;
				            		}
				            		if( sc.hasNext()) {
				            		    String design = sc.next();
				            		    TVLog.i("TVPlayListManager/processLine", "Command database " + name + " design " + design);
				            		    addDatabase( new Database( name, design));
				                	} else {
				                		TVLog.e("TVPlayListManager/processLine", "Missing design in TVTDatabase command");
				                	}
				            	}
			                } else {
			                	TVLog.e("TVPlayListManager/processLine", "Missing name in TVTDatabase command");
			                }
			                break;		 
			            default:
			                break;
                    }                    	
                }
            } catch( Exception ex) {
            	TVLog.w("TVPlayListManager/processLine", ex.toString());
            }
            finally {
            	sc.close();            
            }
        }

        return base;
    }

	/**
	 * No bounds check: an invalid listNum throws IndexOutOfBoundsException.
	 */
	public void addElement(int listNum, ELBase element) {
		playLists.get(listNum).elementList.add(element);
	}

	/**
	 * Builds numDays names of the form "dd-MM-yy.xml", lowercased, for consecutive days starting
	 * at startDate using the Calendar from MyCalendar; 0 days gives an empty array.
	 */
	public String[] getDayNames(Date startDate, int numDays) {

		String[] dayNames = new String[numDays];

		Calendar cal = MyCalendar.getInstance();
		cal.setTime(startDate);
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy", Locale.ENGLISH);
		String message = "Checking for daily playlists:";
		for (int d = 0; d < numDays; ++d) {
			dayNames[d] = sdf.format(cal.getTime()).toLowerCase(Locale.ENGLISH) + ".xml";
			message += " " + dayNames[d];
			cal.add(Calendar.DATE, 1);
		}
		TVLog.i("TVPlayListManager", message);

		return dayNames;
	}

	/**
	 * The name must start with "schedules" in lowercase. The part after the last backslash, or the
	 * last slash when there is none, is stripped of ".xml" and must parse as dd-MM-yy. For example
	 * "schedules\monday.xml" gives "monday", which fails, so the name is not date based.
	 */
	private boolean isValidDateFilename(String filename) {
		if (!filename.startsWith("schedules"))
			return false;

		int slashPos = filename.lastIndexOf("\\");
		if (slashPos < 0)
			slashPos = filename.lastIndexOf("/");
		if (slashPos >= 0 && slashPos < filename.length())
			filename = filename.substring(slashPos + 1);

		if (filename.endsWith(".xml")) {
			filename = filename.substring(0, filename.length() - 4);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy");
		try {
			sdf.parse(filename);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same extraction as isValidDateFilename, returning the parsed date in the default time zone,
	 * or null for names that are not schedules or do not parse.
	 */
	private Date getDateFromFilename(String filename) {
		if (!filename.startsWith("schedules"))
			return null;

		int slashPos = filename.lastIndexOf("\\");
		if (slashPos < 0)
			slashPos = filename.lastIndexOf("/");
		if (slashPos >= 0 && slashPos < filename.length())
			filename = filename.substring(slashPos + 1);

		if (filename.endsWith(".xml")) {
			filename = filename.substring(0, filename.length() - 4);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy");
		try {
			Date d = sdf.parse(filename);
			return d;
		} catch (Exception e) {
			return null;
		}
	}

	/* File names that are not date based are always accepted */
	public boolean isFilenameInDateList(String filename, String[] dateNames) {

		if (!isValidDateFilename(filename)) {
			TVLog.i("TVPlayListManager", filename + " is not a date based file name");
			return true;
		}

		String lowerName = filename.toLowerCase(Locale.ENGLISH);
		for (int d = 0; d < dateNames.length; ++d) {
			if (lowerName.endsWith(dateNames[d])) {
				TVLog.i("TVPlayListManager", filename + " is a valid date based file name");
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true at the first date-named schedule entry in the zip that lies in the preload
	 * window and has no loaded list of that name (compared ignoring case). Any zip or read error
	 * is logged and reported as unchanged.
	 */
	public boolean hasDailyListsetChanged(String dataPath, String dailySet) {
		try {
			String[] dateNames = getDayNames(new MyDate(), TVPrefs.preloadDays);
			ZipFile zipFile = new ZipFile(dataPath + dailySet);
			zipFile.setPassword("<zip-password>");
			@SuppressWarnings("unchecked")
			List<FileHeader> fileHeaders = zipFile.getFileHeaders();
			for (int j = 0; j < fileHeaders.size(); j++) {
				FileHeader fileHeader = (FileHeader) fileHeaders.get(j);
				String fileName = fileHeader.getFileName().toLowerCase(Locale.ENGLISH);
				TVLog.i("TVPlayListManager/hasDailyListsetChanged", "Checking " + fileName);
				if (!isValidDateFilename(fileName))
					continue;
				if (fileName.startsWith("schedules") && fileName.endsWith(".xml") && isFilenameInDateList(fileName, dateNames)) {
					TVLog.i("TVPlayListManager/hasDailyListsetChanged", "Date base name: " + fileName);
					if (getSpecificListNumber(fileName) < 0) {
						TVLog.i("TVPlayListManager/hasDailyListsetChanged", "Not in lists: " + fileName);
						TVLog.i("TVPlayListManager/hasDailyListsetChanged", "Daily List Set changed");
						return true;
					}
				}
			}
		} catch (Exception e) {
			TVLog.w("TVPlayListManager/hasDailyListsetChanged", e.toString());
		}
		TVLog.i("TVPlayListManager/hasDailyListsetChanged", "Daily List Set unchanged");
		return false;
	}

	/* Returns the last controller element only if it is a video */
	private ELBase getPreviousControllerElement(TVPlayList pl) {
		for (int e = pl.elementList.size() - 1; e >= 0; --e) {
			LinkedList<ELBase> elementList = pl.elementList;
			ELBase element = elementList.get(e);
			if (element != null && element.isController) {
				if (element instanceof ELVideo)
					return element;
				else
					break;
			}
		}
		return null;
	}

	private ELBase getPreviousElement(TVPlayList pl) {
		int e = pl.elementList.size() - 1;
		if (e >= 0)
			return pl.elementList.get(e);
		else
			return null;
	}

	/**
	 * Multizones are never matched themselves; their zone lists are searched recursively. A
	 * candidate must satisfy isSame and its containing list must have exactly the same x, y, w and
	 * h as the target list, so an element is shared only between areas of the same geometry.
	 */
	private ELBase findElementInList(TVPlayList pFirstList, TVPlayList pSecondList, ELBase pElementSame) {
		for (int e = 0; e < pFirstList.elementList.size(); ++e) {
			ELBase element = pFirstList.elementList.get(e);
			if (element instanceof ELMultiZone) {
				ELMultiZone multiZone = (ELMultiZone) element;
				for (int z = 0; z < multiZone.playLists.length; ++z) {
					if (multiZone.playLists[z] != null) {
						ELBase result = findElementInList(multiZone.playLists[z], pSecondList, pElementSame);
						if (result != null)
							return result;
					}
				}
			} else if (element.isSame(pElementSame, false) && pFirstList.x == pSecondList.x && pFirstList.y == pSecondList.y
					&& pFirstList.w == pSecondList.w && pFirstList.h == pSecondList.h) {
				return element;
			}
		}
		return null;
	}

	/**
	 * Lists are searched in playLists order and the first match is returned.
	 */
	private ELBase findElementInAnyList(TVPlayList pPlaylist, ELBase pElement) {
		for (int p = 0; p < playLists.size(); ++p) {
			ELBase elementInList = findElementInList(playLists.get(p), pPlaylist, pElement);
			if (elementInList != null)
				return elementInList;
		}
		return null;
	}

	/**
	 * When an equal element already sits in an area of the same geometry, that instance is added
	 * instead of the new one, so one object can live in several lists and any state kept on it is
	 * shared between them.
	 */
	private void addElementToList(TVPlayList playlist, ELBase element) {
		if (playlist.elementList.isEmpty())
			hasAircast = false;
		if (!hasAircast && element instanceof ELAircast)
			hasAircast = true;

		// getClass().toString() gives "class " plus the full name; keeping the text after the last
		// dot leaves the simple class name for the log.
		String type = element.getClass().toString();
		int pos = type.lastIndexOf(".");
		if (pos > 0)
			type = type.substring(pos + 1);

		/* Reuse an identical element already present in any list */
		ELBase existingElement = findElementInAnyList(playlist, element);
		ELBase elementToAdd;
		if (existingElement != null) {
			elementToAdd = existingElement;
		} else {
			elementToAdd = element;
		}

		TVLog.i("TVPlayListManager/addElementToList", "Adding " + type + "(" + elementToAdd.getName() + ") to " + playlist.getName()
				+ ((existingElement != null) ? " from other list" : ""));

		playlist.elementList.add(elementToAdd);
	}

   /**
    * Parsing runs as a state machine over the item lines of each time block. xCommand is the open
    * command collecting parameters and a nested list until TVTComEnd, multi the index of the open
    * multizone and zone its current zone. Lists are cleared first, so a failure returns false with
    * whatever was loaded until then. Afterwards the emergency list, schedule end times and group
    * renames are applied.
    */
   public boolean loadZippedXMLList(String filePath, String file)
   {
   	String[] dayNames;
   	ZipFile zipFile;
   	TVPlayList itemList = null;
   	ELCommand xCommand = null;
   	// multi -1 means no multizone is open; zone indexes that multizone's playLists array.
   	int multi = -1;
   	int zone = 0;
   	// Maps a lowercased TVTAG group id to the name given by LOADPLAYLIST; the final pass renames
   	// the matching lists.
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
				// Start-of-day offset from STARTDAY as hours, minutes and seconds; 0,0,0 when a
				// file has none.
				int[] delay = { 0, 0, 0 };
				String zipName = header.getFileName().toLowerCase(Locale.ENGLISH);
				TVLog.i("TVPlayListManager/loadZippedXMLList", "Checking " + zipName);
				// Labelled block so that an empty document, a missing root or missing time blocks
				// can skip just this entry with break.
				schedule:
				if ((zipName.startsWith("schedules") || zipName.startsWith("groups")) 
						&& zipName.endsWith(".xml") && isFilenameInDateList(zipName, dayNames)) {
					TVLog.i("TVPlayListManager/loadZippedXMLList", "Loading schedule " + zipName);
					TVUtils.setInfoService("Loading schedule " + zipName);
					SAXBuilder builder = new SAXBuilder();
	   			InputStream inputStream = zipFile.getInputStream(header);
	   			Document document;
	   			try {
	   				document = builder.build(inputStream);
	   			} finally {
	   				inputStream.close();
	   			}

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
	   					// "06:30" gets ":00" appended and yields hours 6, minutes 30, seconds 0.
	   					delay = TVUtils.valuesFromHourMinSec(value + ":00") ;
		   			}
	   			}

	   			// Group files may hold their time blocks directly under the root
	   			Element timeBlocksNode = root.getChild("TimeBlocks");
   				boolean preHeatAllZones = false;
	   			// Group files may lack a TimeBlocks node; their root then holds the TimeBlock
	   			// children, and preHeatAllZones stops item cycle values from turning elements into
	   			// play-once ones.
	   			if (timeBlocksNode == null && zipName.startsWith("groups")) {
   					timeBlocksNode = root;
   					preHeatAllZones = true;
	   			}
   				if (timeBlocksNode == null) {
   					break schedule;
   				}

   				List<Element> timeBlockNodes = timeBlocksNode.getChildren("TimeBlock");
	   			
	   			for (int n = 0; n < timeBlockNodes.size(); n++) {
	   				// Every block of a file gets the file name as list name; blocks of one
	   				// schedule differ only by start time, which getListNumber uses.
	   				playLists.add(new TVPlayList(zipName, baseLayout, true));
	   				int index = playLists.size() - 1;
	   				itemList = playLists.get(index);
		   			itemList.setStartOfDay(delay[0], delay[1]);
	   				Element atNode = timeBlockNodes.get(n).getChild("start");
	   				if (atNode != null) {
	   					// "14:00" becomes "14:00:00" and sets the block start to 14:00.
	   					String start = atNode.getText() + ":00";
		   				int[] retval = TVUtils.valuesFromHourMinSec(start);
		   				itemList.setStartTime(retval[0], retval[1]);
	   				}
	   				atNode = timeBlockNodes.get(n).getChild("cycle");
	   				if (atNode != null) {
	   					// "1" makes the block repetitive, any other value one-shot; a missing node
	   					// leaves the list's own default.
	   					if (atNode.getText().equals("1")) {
	   						itemList.setCycle(true);
	   					} else {
	   						itemList.setCycle(false);
	   					}
	   				}
	   				TVLog.i("TVPlayListManager/loadZippedXMLList", "Processing " + zipName + " start " + itemList.getStartHour() + ":" + itemList.getStartMinute());

	   				Element itemListNode = timeBlockNodes.get(n).getChild("items");
	   				// A block without items stays an empty list; the end-time and rename passes
	   				// skip empty lists.
	   				if (itemListNode == null) {
	   					continue;
	   				}
	   				List<Element> itemNodes = itemListNode.getChildren("ItemA");
	   				// Command, multizone and zone state are reset for each block, so an unclosed
	   				// command or multizone does not leak into the next one.
	   				zone = 0;
	   				xCommand = null;
	   				multi = -1;
	   				// Appended to each multizone name, giving "name 1", "name 2" within a block.
	   				int multiZoneCount = 1;
	   				// Names nested command lists "cmdlist1", "cmdlist2" and so on; the counter
	   				// restarts for each block, so these names repeat across blocks.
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
	   					
	   					// processLine returns null for unknown lines, missing files and
	   					// TVTDatabase registrations; those items are skipped.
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
	   						// par1 can only switch statistics on ("stat=1"), never off;
	   						// "onlyonce=1" in any case makes the element play once.
	   						if (currentElement.sendStats == false) {
		   						currentElement.sendStats = params.toLowerCase().contains("stat=1");
	   						}
	   						currentElement.onlyOnce = params.toLowerCase().contains("onlyonce=1");
	   					}
	   					// A cycle value of "0" also makes the element play once, unless par1
	   					// already did or the file is a group file.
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
	   					// The item duration is multiplied by 40: 250 gives 10000. Images whose
	   					// result is 0 or 30000 keep the duration processLine gave them, or
	   					// DEFAULT_DURATION when that was 0. Only a positive result replaces the
	   					// element's duration.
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
		   				// An error element aborts the whole load with false; lists already built
		   				// stay in playLists.
		   				if (currentElement instanceof ELError) {
		   					return false;
		   				}

		   				// Process commands
		   				if (currentElement instanceof ELCommand) {
		   					// The command element opens a block and is itself added to the list
		   					// below, except for these three types, which only act when their end
		   					// marker arrives.
		   					xCommand = (ELCommand) currentElement;
		   					int cmd = getTVTComNumber(xCommand.name);
		   					if (cmd == TVTCOM_LOADPLAYLIST || cmd == TVTCOM_WEBBROWSINGPARAMS || cmd == TVTCOM_LOADMASTERDB) targetList = false;
		   				} else if (currentElement instanceof ELCmdParam) {
		   					// Parameters go into the open command and are not listed. With no
		   					// command open they stay in the list, which is how a top-level TVTAG
		   					// reaches validateListContent.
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

	   					// Inside a multizone, P1 is the zone number and P2 the key for that zone's
	   					// list; outside, P2 becomes the key of the block list. A zone number at or
	   					// beyond the zone count is ignored, and a negative or non-numeric one is
	   					// swallowed by the catch.
	   					case TVTCOM_ZONETOUCHKEY:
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
	   					
	   					// P1 is the form URL and P2 a timeout in seconds, for example "45" gives
	   					// 45000 ms; the page inherits the command's statistics flag and ID.
	   					case TVTCOM_BOOKINGFORM: {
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
	   						
	   					// The first element of the command's sublist is used as the stream, with
	   					// P2 as its EPG URL.
	   					case TVTCOM_MULTISTREAM:															// MULTISTREAM
	   						if ((xCommand.playList != null) && (xCommand.playList.getSize() > 0)) {
	   							TVLog.i("TVPlayListManager/loadZippedXMLList", "Command MULTISTREAM, creating element from cmd playlist");
	   							currentElement = xCommand.playList.elementList.get(0);
	   							((ELMultiStream)currentElement).setEpgUrl(xCommand.getParameter("TVTComP2", null));
	   						}
	   						targetList = true;
	   						break;
	   						
	   					case TVTCOM_APPLAUNCHER:															// APPLAUNCHER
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
	   					
	   					// P1 is the URL, P2 a timeout in seconds, and P3 an image duration used as
	   					// read (default 1000). An image extension selects the image stream;
	   					// anything else is played as a video stream.
	   					case TVTCOM_STREAM: {														// Image or video stream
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
	   					
	   					// P3 is a bit mask: 1 fits to screen, 2 selects orientation 4 instead of
	   					// 2, 4 rotates by -90, 8 by 90 (overriding 4), 16 protects the page. For
	   					// example 9 gives fit, orientation 2 and rotation 90. A non-numeric mask
	   					// leaves fit off, orientation 2 and rotation 0.
	   					case TVTCOM_DYNAMICWEB: {														// Web page with display options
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
	   						// P4 holds up to four space-separated integers passed to Color.argb as
	   						// alpha, red, green and blue; missing trailing values stay 0, so the
	   						// default "0 0 0 0" is fully transparent.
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
	   						
	   					// The overlay takes the sublist's name when the command has elements,
	   					// otherwise the TVTAG value. P1 is the position and P3 a duration in
	   					// seconds.
	   					case TVTCOM_OVERLAYMEDIA: {														// OVERLAYMEDIA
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
	   						
	   					// P1 is the page folder. A "c:\tvtools" prefix is mapped to the media root
	   					// and expanded, any remaining "c:\" is cut off, and backslashes become
	   					// slashes. P3 names the entry page (index.html by default). The sublist is
	   					// dropped so its elements are not downloaded or validated as a separate
	   					// list.
	   					case TVTCOM_WEBZIP: {														// Local web page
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
	   						
	   					// Only a design as the first sublist element is used; it is switched to
	   					// conditional start on database 0 and added in place of the marker.
	   					case TVTCOM_DATABASECONDSTART: // DATABASECONDSTART
	   						if ((xCommand.playList != null) && (xCommand.playList.getSize() > 0)) {
			   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command DATABASECONDSTART");
						   		if (xCommand.playList.getElement(0) instanceof ELDesign) {
					   				currentElement = xCommand.playList.getElement(0);
					   				((ELDesign)currentElement).setCondBDD(0);
						   		}
	   						}
	   						targetList = true;
	   						break;
	   						
	   					// targetList stays false here, so the first sublist design is switched to
	   					// video-database mode but not added to the list at this point.
	   					case TVTCOM_DATABASEVIDEOS: // DATABASEVIDEOS
	   						if ((xCommand.playList != null) && (xCommand.playList.getSize() > 0)) {
			   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command DATABASEVIDEOS");
						   		if (xCommand.playList.getElement(0) instanceof ELDesign) {
					   				currentElement = xCommand.playList.getElement(0);
					   				((ELDesign)currentElement).setVideoDB(true);
						   		}
	   						}
	   						break;
	   						
	   					// Marks the block list for websocket synchronisation;
	   					// duplicateAndInitPlayList later attaches this command to a following
	   					// dynamic playlist.
	   					case TVTCOM_WEBSOCKETSYNC:
	   						itemList.setSync();
	   						break;
	   						
	   					// The first sublist design becomes the manager's message info bar, hidden
	   					// from normal display; addMessage later copies its objects into message
	   					// designs.
	   					case TVTCOM_MESSAGEINFOBARDESIGN:	// MESSAGEINFOBARDESIGN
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
	   							
	   					// P2, P3 and P4 are parsed in order as duration, reset and airing; a parse
	   					// failure stops at that field and leaves it and the rest at 0.
	   					case TVTCOM_AIRCAST: {	// AIRCAST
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
	   						
	   					// P1 in seconds sets the static default, for example "12" gives 12000 ms;
	   					// it affects image lines parsed after this point and any other manager
	   					// instance.
	   					case TVTCOM_DEFAULTIMAGEDURATION:	// DEFAULTIMAGEDURATION
		   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command DEFAULTIMAGEDURATION");
		   					try {
		   						DEFAULT_DURATION = Long.parseLong(xCommand.getParameter("TVTComP1", "")) * 1000L;
		   						TVLog.i("TVPlayListManager/loadZippedXMLList", "Default image duration set to: " + DEFAULT_DURATION);
		   					} catch (Exception e) {
		   						TVLog.w("TVPlayListManager/loadZippedXMLList", "Can't process image duration number");
		   					}
	   						break;
	   						
	   					// P3 is a semicolon-separated option list (empty when missing) and P4 an
	   					// extra page parameter passed to the restricted web page.
	   					case TVTCOM_RESTRICTEDWEB: {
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
	   							
	   					// With a sublist, that list is renamed to P1 and registered under that
	   					// name, replacing lists of the same name. A "DocViewer" list holding
	   					// exactly one design also gets a "WebDocViewer" list with a fresh copy of
	   					// that design. Without a sublist, the lowercased TVTAG group id is
	   					// recorded for renaming at the end.
	   					case TVTCOM_LOADPLAYLIST: { // LOADPLAYLIST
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
	   						
	   					// P2 is the interval in minutes and an "offset=N" option in P3 the first
	   					// trigger in minutes: interval 15 and offset=5 give 900000 ms and 300000
	   					// ms. An interval of 0 or less builds no recurring element.
	   					case TVTCOM_RECURRING: { // RECURRING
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
	   						
	   					// P2 and P3 feed the DRM parameters and P4 holds "duration=N" in seconds,
	   					// read with default 0.
	   					case TVTCOM_DRMSTREAM: {														// Video stream with DRM
	   						String streamUrl = xCommand.getParameter("TVTComP1", null);
	   						DRMParams drmParams = new DRMParams(xCommand.getParameter("TVTComP2", ""), xCommand.getParameter("TVTComP3", ""));
	   						long streamDuration = TVUtils.getParameterArgs(xCommand.getParameter("TVTComP4", "")).getInt("duration", 0) * 1000L;
	   						currentElement = new ELVideoStream(localRoot, streamUrl, streamDuration, null, null, drmParams);
	   						currentElement.sendStats = xCommand.sendStats;
	   						currentElement.ID = xCommand.ID;
	   						targetList = true;
	   						break;
	   					}
	   						
	   					// Only the first sublist element's name is used, as the font package to
	   					// load.
	   					case TVTCOM_LOADFONTS: // LOADFONTS 
		   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command LOADFONTS");
	   						if ((xCommand.playList != null) && (xCommand.playList.getSize() > 0)) {
	   							ELBase b = xCommand.playList.elementList.get(0);
	   							currentElement = new ELFonts(localRoot, b.name, false);
	   							targetList = true;
	   						}
	   						break;
		   						
	   					case TVTCOM_INIPARAMS: // SETINIPARAMETERS
		   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command SETINIPARAMETERS");
	   						if ((xCommand.playList != null) && (xCommand.playList.getSize() > 0)) {
	   							ELBase b = xCommand.playList.elementList.get(0);
	   							currentElement = new ELIniParameters(localRoot, b.name, false);
	   							targetList = true;
	   						}
	   						break;

	   					// Database elements from ComP2 lines become the whitelist and those from
	   					// ComP3 the blacklist; if several exist, the last of each wins. The
	   					// sublist is registered as a playlist only when at least one of them was
	   					// found. P1 is the inactivity delay, -1 when missing.
	   					case TVTCOM_WEBBROWSINGPARAMS: { // WEBBROWSINGPARAMS
		   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command WEBBROWSINGPARAMS: " + xCommand.toString());
		   					if (xCommand.playList != null) {
			   					TVLog.i("TVPlayListManager/loadZippedXMLList", "WEBBROWSINGPARAMS length " + xCommand.playList.getSize());
		   					}
		   					ELDataBase whitelist = null;
		   					ELDataBase blacklist = null;
		   					if ((xCommand.playList != null)) {
	   							for (int i = 0; i < xCommand.playList.getSize(); i++) {
	   								ELBase entry = xCommand.playList.elementList.get(i);
	   								TVLog.i("TVPlayListManager/loadZippedXMLList", "WEBBROWSINGPARAMS: " + i + " - " + TVUtils.getClassEnd(entry.getClass().toString())
	   										+ " from command entry " + entry.cmdIndex 
	   										+ " into " + ((entry.cmdIndex == 2) ? "whitelist" : ((entry.cmdIndex == 3) ? "blacklist" : "nothing")));
	   								if (entry instanceof ELDataBase) {
	   									if (entry.cmdIndex == 2) whitelist = (ELDataBase) entry;
	   									else if (entry.cmdIndex == 3) blacklist = (ELDataBase) entry;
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
	   						
	   					// P1 names the new list, P2 is the master database path under the
	   					// databases folder, and P3 holds comma-separated flags where
	   					// "onClick=main" or "onClick=back" makes the list go back on click. The
	   					// list is registered, replacing one with the same name.
	   					case TVTCOM_LOADMASTERDB: { // LOADMDB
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
	   						
	   					// The four parameters become the global FTP printing settings, each ""
	   					// when missing.
	   					case TVTCOM_FTPPRINTING:	// FTPPRINTING
		   					TVLog.i("TVPlayListManager/loadZippedXMLList", "Command FTPPRINTING");
	   						TVPrefs.ftpPrintHost = xCommand.getParameter("TVTComP1", "");
	   						TVPrefs.ftpPrintDirectory = xCommand.getParameter("TVTComP2", "");
	   						TVPrefs.ftpPrintLogin = xCommand.getParameter("TVTComP3", "");
	   						TVPrefs.ftpPrintPassword = xCommand.getParameter("TVTComP4", "");
	   						break;
	   						
	   					// Sets VAL06 to P1 and clears VAL07, then downloads config_<P1>.xml and
	   					// copies its fields into LEGAL script variables. A download, load or parse
	   					// failure stops here, so only VAL06 and VAL07 are set in that case.
	   					case TVTCOM_SETLEGALPARAMS: { // SETLEGALPARAMS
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
	   						
	   					// The command is only flagged as a controller; no element replaces the
	   					// marker.
	   					case TVTCOM_HISENSESHUTDOWN:
	   						xCommand.isController = true;
	   						break;
	   						
						default:
	   						break;
	   					}
	   					}
	   					// Cleared after every end marker, whether or not a command was open, so
	   					// later lines return to the block or zone list.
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
		   					// Later elements go into the zone that was declared last, so a zone
		   					// line must come before its elements.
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
	   					// While a command is open, ordinary elements go into its sublist; the
	   					// command element itself and all other elements go to the current zone of
	   					// an open multizone, or else to the block list.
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
		   					// The sublist is created on demand; only the element that triggers its
		   					// creation gets onlyOnce forced to false.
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
	   	
		// The flag file parameter wins over the ini value. A path starting "misc/databases/" is
		// put under the media root and expanded. The resulting database plays in the background of
		// a fresh emergency list that replaces any earlier one.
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
		// Example: startHour "06:00" with blocks of one schedule at 08:00 and 18:00 gives the
		// first an end of 18:00 and the last an end of hour 30 (24 + 6), which is 06:00 next day.
		// A pair is set only when the later list has elements, and the last list is closed only
		// when it is a schedule.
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
		
		// A list whose name matches a recorded group id takes the LOADPLAYLIST name, while a copy
		// under the original name is appended. Removing the group entry means only the first block
		// of that file is renamed. The appended copy is reached later in this loop but no longer
		// matches.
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
	
	/**
	 * Sets the manager on the list, gives each element a playlist id when the list has a database
	 * id, logs its time and date windows and calls init. It then descends into multizone zones and
	 * command sublists, and expands TVTAG, TVTAGS and TVTAGE references by looking lists up by
	 * name, ignoring case.
	 */
	public void validateListContent(TVPlayList list)
	{
		// check content of the play list and initialize all elements
		String scheduleTest;
		ELBase theElement;
		
		TVLog.i("TVPlayListManager/validateListContent","Validating list " + list.getName());
		list.setManager(this);
		
		for(int i = 0;i < list.getSize();i++)
		{
			theElement = list.getElement(i);
			if(list.getDatabaseID() != null)
				theElement.setPlayListID(list.getDatabaseID() + "_" + theElement.masterDB.id);
			
			TVLog.i("TVPlayListManager/validateListContent","Element " + Integer.toString(i) + " of " + list.getName() + " is " + theElement.getName() + " (" + theElement.getClass().getSimpleName() + ") DBID " + theElement.playListID);
			
			if(theElement.startTime < theElement.endTime)
			{
				// Times are milliseconds from midnight: 30600000 gives 510 minutes and prints
				// "08:30".
				TVLog.i("TVPlayListManager/validateListContent","Element time conditions: " + "from " + String.format(Locale.ENGLISH,"%02d",theElement.startTime / 60000L / 60L) + ":" + String.format(Locale.ENGLISH,"%02d",(theElement.startTime / 60000L) % 60L) + " to " + String.format(Locale.ENGLISH,"%02d",theElement.endTime / 60000L / 60L) + ":" + String.format(Locale.ENGLISH,"%02d",(theElement.endTime / 60000L) % 60L));
			}
			
			if(!theElement.dates.isEmpty())
			{
				scheduleTest = "Element date conditions";
			
				for(int j = 0;j < theElement.dates.size();j++)
				{
					ELBase.DateInterval date = theElement.dates.get(j);
				
					scheduleTest += " - " + ((date.startDate != null) ? "from " + date.startDate + " " : "") + ((date.endDate != null) ? "to " + date.endDate : "");
				}

				TVLog.i("TVPlayListManager/validateListContent",scheduleTest);
			}
			
			theElement.init(list);
			
			if(theElement instanceof ELDesign)
			{
				ELDesign design = (ELDesign)theElement;
				design.isVideoDB();
			}
			else if(theElement instanceof ELMultiZone)
			{
				ELMultiZone mz = (ELMultiZone)theElement;
				
				for(int j = 0;j < mz.zones;j++)
				{
					if(mz.playLists[j] != null)
					{
						// it could be TVTAG in single element which should be replaced
						if(mz.playLists[j].elementList.size() == 1)
						{
							ELBase oneEl = mz.playLists[j].elementList.get(0);
							
							if((oneEl instanceof ELCmdParam) && (oneEl.name.equals("TVTAG")))
							{
								TVPlayList dp = getSpecificList(((ELCmdParam)oneEl).cmdParam);
								
								if(dp != null)
								{
									mz.playLists[j].clearElements();
									duplicateAndInitPlayList(mz.playLists[j],dp);
								}
							}
						}
						
						validateListContent(mz.playLists[j]);
					}
				}
			}
			else if(theElement instanceof ELCommand)
			{
				// log command parameters and validate its nested playlist
				ELCommand cmd = (ELCommand)theElement;
				cmd.logParameters();
				
				if(cmd.playList != null)
				{
					TVLog.w("TVPlayListManager/validateListContent","Playlist in command: " + cmd.playList.getName());
					
					validateListContent(cmd.playList);
					
					TVLog.w("TVPlayListManager/validateListContent","Back to " + list.getName());
				}
			}
			else if(theElement instanceof ELCmdParam)
			{
				if(theElement.name.equals("TVTAG"))
				{
					// insert the apropriate playlist at this point
					TVPlayList dp = getSpecificList(((ELCmdParam)theElement).cmdParam);
					
					if(dp != null)
					{
						for(int j = 0;j < dp.getSize();j++)
						{
							ELBase elBase;
							
							try {
								// Clones keep the inserted elements independent of the source
								// list; if cloning fails, the source instance is shared instead.
								elBase = dp.elementList.get(j).clone();
							}
							catch(Exception e)
							{
								TVLog.w("TVPlayListManager/validateListContent","Clone error: " + e.toString());
								elBase = dp.elementList.get(j);
							}
							
							// Inserted elements take the play-once setting of the TVTAG that
							// pulled them in.
							elBase.onlyOnce = theElement.onlyOnce;
							elBase.init(dp);
							// Example: a TVTAG at index 3 and a two-element list inserts copies at
							// 4 and 5, then removes index 3 so they move to 3 and 4. Decrementing
							// i makes the loop validate index 3 again, now the first inserted
							// element.
							list.elementList.add(i + j + 1,elBase);
						}
						
						// remove TVTAG from object
						list.elementList.remove(i);
						i--;	// next check for this position again
					}
				}
				else if(theElement.name.equals("TVTAGS"))
				{
					TVPlayList dp = getSpecificList(((ELCmdParam)theElement).cmdParam);
					// set initial (special) list for this list
					if(dp != null)
					{
						TVLog.i("TVPlayListManager/validateListContent","Setting startList of " + list.getName() + " to " + dp.getName());
						list.setStartList(dp.getName());
					}
				}
				else if(theElement.name.equals("TVTAGE"))
				{
					TVPlayList dp = getSpecificList(((ELCmdParam)theElement).cmdParam);
					// set finally (special) list for this list
					if(dp != null)
					{
						TVLog.i("TVPlayListManager/validateListContent","Setting endList of " + list.getName() + " to " + dp.getName());
						list.setEndList(dp.getName());
					}
				}
			}
		}
	}
	
	/**
	 * Returns the number of failed files, or 999 when the download was cancelled; a null list
	 * counts as 0. Single-file element types are fetched here and then asked for their own extra
	 * files. Multizone zones and command sublists are handled recursively, adding their counts,
	 * including a 999 from a nested cancel.
	 */
	public int downloadList(TVPlayList pl,String toDir,String fromDir,boolean copy)
	{
		// download complete playlist
		int failedFiles = 0;
		String remoteName,localName;
		
		if(pl == null)
			return 0;
		
		TVLog.i("TVPlayListManager/downloadList","Downloading PlayList " + pl.getName());
		
		for(int i = 0;i < pl.getSize();i++)
		{
			ELBase theElement = pl.getElement(i);
			
			if(theElement == null)
			{
				TVUtils.clearInfoService();
				continue;
			}
			
			TVLog.i("TVPlayListManager/downloadList","Element " + i + " name " + theElement.getName() + " class " + theElement.getClass());
			TVUtils.setInfoService("Checking element " + theElement.getName());
			
			// download only files (not multifiles), multifile download has to do element itself
			if(((theElement instanceof ELVideo) && !(theElement instanceof ELVideoStream)) || 
				(theElement instanceof ELImage) || (theElement instanceof ELFonts) || 
				(theElement instanceof ELOvLogo) || (theElement instanceof ELMultiStream) || 
				(theElement instanceof ELDesign) || (theElement instanceof ELKodi) || 
				(theElement instanceof ELWebPage && ((ELWebPage)theElement).type == 3) || 
				(theElement instanceof ELPDFDocument) || (theElement instanceof ELExoYouTubePlayer) || 
				theElement instanceof ELDataBase)
			{
				if(!theElement.getName().isEmpty())
				{
					remoteName = TVUtils.fixRemoteRoot(theElement.getName(),fromDir);
					localName = toDir + theElement.getFileName();
					TVLog.i("TVPlayListManager/downloadList","Downloading: " + remoteName + " to " + localName + ".tmp (" + pl.getName() + ")");
					
					TVUtils.setActualDownloadElement(theElement.getName());
					
					if(copy == true)
					{
						// copy file from temporary download directory
						TVUtils.setInfoService("Copying " + theElement.getName());
						
						// Copy mode uses TVUtils.copyFile between the .tmp name under toDir and
						// the plain name under fromDir instead of downloading.
						if(!TVUtils.copyFile(toDir + theElement.getName() + ".tmp",fromDir + theElement.getName()))
						{
							TVLog.e("TVPlayListManager/downloadList","Media file " + theElement.getName() + " copy failed.");
							failedFiles++;
						}
						else
						{
							failedFiles += theElement.downloadFiles(fromDir,true);
							
							// if its design - check if contain additinal elements to be SYNCed
							if(theElement instanceof ELDesign)
								failedFiles += ((ELDesign)theElement).extractFiles(fromDir,theElement.getName() + ".tmp");
						}
					}
					else
					{
						boolean checkContent = false;
						
						// Elements that ask for content checks are compared with the remote file
						// first; any result other than 1 forces a full download with content
						// verification.
						if(theElement.shouldCheckContent())
						{
							if(TVUtils.compareTextFiles(localName, remoteName) != 1)
							{
								TVLog.i("TVPlayListManager/downloadList","Verifying file content " + theElement.getName());
								TVUtils.setInfoService("Verified file content " + theElement.getName());
								checkContent = true;
							}
							else
							{
								TVLog.i("TVPlayListManager/downloadList","Verifying file size " + theElement.getName());
								TVUtils.setInfoService("Verified filesize " + theElement.getName());
							}
						}
						else
						{
							TVLog.i("TVPlayListManager/downloadList","Verifying file size " + theElement.getName());
							TVUtils.setInfoService("Verified filesize " + theElement.getName());
						}
						
						if(!theElement.hasNoPhysicalFile)
						{
							TVUtils.setInfoService("Downloading " + theElement.getName());
						
							// Without a content check, a file whose local size equals the remote
							// size is not fetched again. Only return code 2 counts as a failure;
							// other nonzero codes are logged and the element's extra files are
							// skipped.
							int downloadRC = (!checkContent && (TVUtils.sameFileSize(localName,remoteName) == 1)) ? 0 :
								TVUtils.downloadFile(localName + ".tmp",remoteName,theElement.MD5,checkContent);
							
							if(downloadRC != 0)
							{
								TVLog.e("TVPlayListManager/downloadList","Media file " + remoteName + " download failed.");
								if(downloadRC==2)
									failedFiles++;
							}
							else
							{
								// download additional files of the element
								failedFiles += theElement.downloadFiles(fromDir,true);
								
								// if its design - check if contain additinal elements to be SYNCed
								if(theElement instanceof ELDesign)
									failedFiles += ((ELDesign)theElement).extractFiles(fromDir,localName + ".tmp");
							}
						}
						else	// element has no physical file
						{
							TVLog.i("TVPlayListManager/downloadList","Element has no physical file");
							// Elements without a file of their own still fetch their extra files,
							// and designs extract from the final name because there is no .tmp
							// copy.
							failedFiles += theElement.downloadFiles(fromDir, false);
							
							if(theElement instanceof ELDesign)
								failedFiles += ((ELDesign)theElement).extractFiles(fromDir,localName);
						}
					}
					
					TVUtils.setActualDownloadElement(null);
					TVUtils.clearInfoService();
				}
			}
			else if(theElement instanceof ELMultiZone)
			{
				ELMultiZone mz = (ELMultiZone)theElement;
				
				for(int j = 0;j < mz.zones;j++)
					failedFiles += downloadList(mz.playLists[j],toDir,fromDir,copy);
			}
			else if(theElement instanceof ELCommand)
			{
				ELCommand cmd = (ELCommand)theElement;
				
				if(cmd.playList != null)
					failedFiles += downloadList(cmd.playList,toDir,fromDir,copy);
			}
				
			TVUtils.clearInfoService();
		}
		
		if(TVUtils.isDownloadCancelled())
			return 999;
		else
			return failedFiles;
	}
	
	/**
	 * Stops after the first list that pushes the running total above the error tolerance: with a
	 * tolerance of 2, failures of 1 then 2 give 3 and stop. The total is recorded either way and
	 * returned.
	 */
	public int downloadAllLists(String toDir,String fromDir,boolean copy)
	{
		// download all play lists
		int failedFiles = 0;
		
		for(int i = 0;i < playLists.size();i++)
		{
			if(playLists.get(i).getSize() > 0)
			{
				failedFiles += downloadList(playLists.get(i),toDir,fromDir,copy);
				
				if(failedFiles > TVPrefs.errorTolerance)
				{
					TVUtils.setLastDownloadFailures(failedFiles);
					
					return failedFiles;
				}
			}
		}
		
		TVUtils.setLastDownloadFailures(failedFiles);
		
		return failedFiles;
	}
	
	/**
	 * Calls ready on every top-level element before first playback; elements inside zones or
	 * command sublists are not reached from here.
	 */
	public void readyListElements(TVPlayList pl)
	{
		// called before first play to prime elements for begin of displaying
		if(pl.getSize() > 0)
		{
			for(int j = 0;j < pl.elementList.size();j++)
			{
				TVLog.i("TVPlayListManager","Calling ready for element " + j + " of list " + pl.getName());
				pl.elementList.get(j).ready();
			}
		}
	}
	
	/**
	 * Dynamic lists are skipped; they are expected to ready their own elements.
	 */
	public void readyAllElements()
	{
		// go through all elements and prime them - started with first list
		for(int i = 0;i < playLists.size();i++)
		{
			TVPlayList pl = playLists.get(i);
			
			if(pl.isDynamic == false)			// only static (normal) lists go through
				readyListElements(pl);
		}
	}
	
	/**
	 * Only top-level elements are inspected, so an ELAircast inside a zone or command sublist is
	 * not detected here.
	 */
	public boolean isAircast()
	{
		// return true if player contain AirCast lists
		for(int i = 0;i < playLists.size();i++)
		{
			TVPlayList pl = playLists.get(i);
			
			for(int j = 0;j < pl.getSize();j++)
			{
				ELBase theElement = pl.elementList.get(j);
				
				if(theElement instanceof ELAircast)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Out-of-range indexes above the list count return 0, but a negative index throws.
	 */
	public int getSize(int n)
	{
		if(n < playLists.size())
			return playLists.get(n).elementList.size();
		else
			return 0;
	}
	
	/**
	 * The name is relative to the local root; a file in the cache counts even when no list uses
	 * it.
	 */
	public boolean isInAnyList(String name)
	{
		// return true if specified file is cached or found in any list
		if(cache.isFileInCache(localRoot + name))
			return true;
		
		for(int i = 0;i < playLists.size();i++)
		{
			TVPlayList pl = playLists.get(i);
			
			if(isInList(pl,name))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Names compare ignoring case, and an element may also claim a file through isFileProtected.
	 * Multizone zones are searched recursively, but command sublists are not.
	 */
	public boolean isInList(TVPlayList thisList,String name)
	{
		// return true if specified fullName is in specified list, if yes, then returns true
		if(thisList == null)
			return false;
		
		for(int i = 0;i < thisList.getSize();i++)
		{
			ELBase elemBase = thisList.getElement(i);
			
			// only compares file names
			if(name.equalsIgnoreCase(elemBase.getName()) || elemBase.isFileProtected(name))
				return true;

			// go through multizones
			if(elemBase instanceof ELMultiZone)
			{
				ELMultiZone mz = (ELMultiZone)elemBase;
				
				for(int j = 0;j < mz.zones;j++)
				{
					if(isInList(mz.playLists[j],name))
						return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Elements of every list are cleared before the collection is emptied.
	 */
	public boolean clearList()
	{
		// clears all play lists
		for(int i = 0;i < playLists.size();i++)
		{
			TVPlayList pl = playLists.get(i);
			pl.clearElements();
		}
		
		playLists.clear();
		
		return true;
	}
	
	public boolean removeList(TVPlayList thisList)
	{
		// removes specific list from list of play lists
		return playLists.remove(thisList);
	}	
	
	public String getName(int n)
	{
		// get name of specified play list
		if(n < playLists.size())
			return playLists.get(n).getName();
		else
			return "";
	}
	
	public ELBase getElement(int whichList,int whichElement)
	{
		return playLists.get(whichList).getElement(whichElement);
	}
	
	/**
	 * Returns "" when nothing is active or the active list is empty.
	 */
	public String getCurrentPlayListName()
	{
		// returns actualy playing playlist
		if(activeList != null && activeList.getSize() > 0)
			return activeList.getName();
		
		return "";
	}
	
	public String getCurrentPlayListTimeBlock()
	{
		// returns time block of actually playing playlist in HH:MM format
		if(activeList != null && activeList.getSize() > 0)
		{
			// Zero-padded, so a block starting at 7:05 gives "07:05".
			return String.format("%02d",activeList.getStartHour()) + ":" + String.format("%02d",activeList.getStartMinute());
		}
		
		return "";
	}
	
	public boolean getCurrentPlaylistStatus()
	{
		if(activeList != null)
			return activeList.isPlaying();
		else
			return false;
	}
	
	public ELBase getCurrentlyPlayedElement()
	{
		// returns actualy playing element of the active list
		if(activeList != null && activeList.getSize() > 0)
			return activeList.getActualElement();
		
		return null;
	}
	
	/**
	 * Index 0 holds the element of an immersive dialog on top, index 1 the element of the active
	 * list; either may be null.
	 */
	public ELBase[] getCurrentlyPlayedElements()
	{
		// returns actualy playing elements - if dialog is on top and this is Immersive it returns the one on bottom too
		ELBase result[] = new ELBase[] { null,null };
		Dialog top = TVUtils.getTopMostDialog();
		
		if(top instanceof ImmersiveDialog)
		{
			TVPlayList pl = ((ImmersiveDialog)top).getPlayList();
			
			if(pl != null)
				result[0] = pl.getActualElement();
		}
		
		if(activeList != null && activeList.getSize() > 0)
			result[1] = activeList.getActualElement();
		
		return result;
	}
	
	/**
	 * For a multizone, zone 0's temporary list is checked before its regular list. For a dynamic
	 * playlist, its inner list is checked. Only a design is returned, otherwise null.
	 */
	public ELDesign getCurrentlyPlayedDesignMZ()
	{
		// returns (if any) actually playing design of multizone or dynamicplaylist
		if(activeList != null && activeList.getSize() > 0)
		{
			ELBase elBase = activeList.getActualElement();
			
			if(elBase instanceof ELMultiZone)
			{
				ELMultiZone mz = (ELMultiZone)elBase;
				TVPlayList pl = mz.tempList[0];
				if(pl == null)
					pl = mz.playLists[0];
				if(pl != null)
					elBase = pl.getActualElement();
			}
			else if(elBase instanceof ELDynamicPlayList)
			{
				ELDynamicPlayList dpl = (ELDynamicPlayList)elBase;
				
				if(dpl.dynPlayList != null)
					elBase = dpl.dynPlayList.getActualElement();
			}
			
			if(elBase instanceof ELDesign)
				return (ELDesign)elBase;
		}
			
		return null;
	}
	
	public ELBase getInteractiveOverlay()
	{
		// returns interactive overlay of actually playing list
		if(activeList != null && activeList.getSize() > 0)
			return activeList.getInteractiveOverlay();
		
		return null;
	}
	
	public int getListNumber(String fileName,long nSeconds,boolean inclusive,boolean repetitive)
	{
		return getListNumber(fileName,nSeconds,inclusive,repetitive,false);
	}
	
	/**
	 * Among lists named fileName whose cycle flag equals repetitive, picks the one with the latest
	 * start at or before nSeconds. Example: at 36000 (10:00) with blocks at 28800 and 50400, the
	 * 28800 block wins. One-shot lists qualify only if not yet played today. With inclusive, the
	 * default schedule list is tracked separately and returned only when no named list matched. -1
	 * means none.
	 */
	public int getListNumber(String fileName,long nSeconds,boolean inclusive,boolean repetitive,boolean quiet)
	{
		// returns index of list according to actual time of day
		long limit,defLimit;
		// Starting a day earlier lets a start time shifted back by 86400 seconds still compare
		// against the limit.
		long ns = nSeconds - 86400;			// last analysed time stamp
		long defNs = nSeconds - 86400;		// last analysed time stamp of default list
		TVPlayList pl;
		int d,i = -1,def = -1;

		if(!quiet)
			TVLog.i("TVPlayListManager","Searching PlayList " + fileName + " for time " + (nSeconds / 3600) + ":" + ((nSeconds % 3600) / 60) + " (" + nSeconds + ")");
			
		limit = ns;
		defLimit = defNs;
		
		for(d = 0;d < playLists.size();d++)
		{
			pl = playLists.get(d);
			String themName = pl.getName();
			
			if(themName.equals(fileName))
			{
				// check also repetivity of list
				if(pl.getCycle() == repetitive)
				{
					if(((pl.getStartTime() <= nSeconds) && (pl.getStartTime() > limit)) ||
							(pl.getStartTime() - 86400 <= nSeconds) && (pl.getStartTime() - 86400 > limit))
					{
						// if repetitive then take it, if not then play only if never played
						if(repetitive || !pl.hasPlayedToday())
						{
							limit = pl.getStartTime();
							i = d;
						}
					}
				}
			}
			
			if(inclusive && themName.equals("schedules\\schedule.xml"))
			{
				// this is default list for day - used if preceeding list (day.xml) is not found
				if(!quiet)
					TVLog.i("TVPlayListManager","Default playlist " + themName + " cycle " + pl.getCycle() + " vs " + repetitive);
				
				if(pl.getCycle() == repetitive)
				{
					if(((pl.getStartTime() <= nSeconds) && (pl.getStartTime() > defLimit)) ||
							(pl.getStartTime() - 86400 <= nSeconds) && (pl.getStartTime() - 86400 > defLimit))
					{
						// if repetitive then take it, if not then play only if never played
						if(repetitive || !pl.hasPlayedToday())
						{
							defLimit = pl.getStartTime();
							def = d;
						}
					}
				}
			}
		}
			
		if(i >= 0)
			return i;		// return actual
		else
			return def;		// return default
	}
	
	/**
	 * First list whose name equals fileName ignoring case; -1 when none.
	 */
	public int getSpecificListNumber(String fileName)
	{
		int i;
		
		TVLog.i("TVPlayListManager","Searching specific PlayList " + fileName);
		
		for(i = 0;i < playLists.size();i++)
		{
			TVPlayList pl = playLists.get(i);
			String themName = pl.getName();
			
			if(themName.equalsIgnoreCase(fileName))
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Time 0 with repetitive set, so only cycling lists whose start falls in the day window can
	 * match.
	 */
	public int getListNumber(String playlistSubDir,boolean inclusive)
	{
		// searches for repetitive playlist with specified name at start of day
		return getListNumber(playlistSubDir,0,inclusive,true);
	}
	
	public int getActualListNumber(boolean forcedList)
	{
		return getActualListNumber(forcedList,false);
	}
	
	/**
	 * The weekday is taken from the current time moved back by the flag file's start hour. When
	 * that falls on the previous day, 24 is added to the hour. Example: start hour 06:00 at 02:00
	 * on a Tuesday checks monday.xml at hour 26, that is 93600 seconds. The weekday file is
	 * searched first, then the date file with the default-list fallback.
	 */
	public int getActualListNumber(boolean forcedList,boolean quiet)
	{
		// returns actual index of list according to actual time of day
		Calendar cal = MyCalendar.getInstance();
		Date today = new MyDate();
		Date checkDate;
		cal.setTime(today);
		int hod = 0,moh = 0,i;
		TVPlayList pl;
		
		// recompute actual day of week according to day starting hour
		SimpleDateFormat w = new SimpleDateFormat("EEEE",Locale.ENGLISH);
		String weekDay = w.format(today).toLowerCase(Locale.ENGLISH) + ".xml";
		
		// Reads the start hour from TVPrefs.flagFileName, not from this manager's flagFile.
		int startDayHHMMSS[] = TVUtils.valuesFromHourMinSec(TVUtils.checkFlagParameter(localRoot + TVPrefs.flagFileName,"startHour","00:00") + ":00");
		startDayHHMMSS[0] = -startDayHHMMSS[0];
		startDayHHMMSS[1] = -startDayHHMMSS[1];
		startDayHHMMSS[2] = -startDayHHMMSS[2];

		checkDate = TVUtils.incrementDateHMS(today,startDayHHMMSS);
		String checkWeekDay = new SimpleDateFormat("EEEE",Locale.ENGLISH).format(checkDate).toLowerCase(Locale.ENGLISH) + ".xml";
		String checkWeekDayDate = new SimpleDateFormat("dd-MM-yy",Locale.ENGLISH).format(checkDate).toLowerCase(Locale.ENGLISH) + ".xml";
		
		// take current hour and minute
		cal.setTime(new MyDate());
		hod = cal.get(Calendar.HOUR_OF_DAY);
		moh = cal.get(Calendar.MINUTE);
		
		if(!weekDay.equals(checkWeekDay))
			hod += 24;

		if(!quiet)
			TVLog.i("TVPlayListManager/getActualListNumber","Today is " + checkWeekDay + " time " + hod + ":" + moh + " day start " + startDayHHMMSS[0] + ":" + startDayHHMMSS[1]);
		
		i = getListNumber("schedules\\" + checkWeekDay,hod * 3600L + moh * 60L,false,forcedList,quiet);		// does not search in default list
		
		if(i == -1)
			i = getListNumber("schedules\\" + checkWeekDayDate,hod * 3600L + moh * 60L,true,forcedList,quiet);
		
		if(i >= 0)
		{
			pl = playLists.get(i);
			
			if(!quiet)
				TVLog.i("TVPlayListManager/getActualListNumber","Found PlayList " + pl.getName() + " timeblock " + pl.getStartHour() + ":" + pl.getStartMinute());
		}
		
		return i;
	}
	
	public TVPlayList getActualList(boolean forcedList)
	{
		return getActualList(forcedList,false);
	}
	
	public TVPlayList getActualList(boolean forcedList,boolean quiet)
	{
		// returns actual list according to actual time of day
		int i = getActualListNumber(forcedList,quiet);
		
		if(i >= 0)
		{
			try {
				return playLists.get(i);
			}
			catch(Exception e)
			{
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Each recurring element's first time (start plus offset) is moved forward by whole intervals
	 * until it reaches timeFrom; the list plays when that time is before timeTo. Example: offset
	 * 300000, interval 900000, window 1000000 to 1300000 gives 1200000, inside. The first match in
	 * list order wins.
	 */
	public TVPlayList getRecurringList(TVPlayList whichList,long timeFrom,long timeTo)
	{
		// returns first recurring list in specified list which occurs in actual time window (timeFrom,timeTo)
		if(whichList == null)
			return null;
		
		for(int i = 0;i < whichList.elementList.size();i++)
		{
			// test if its recurring playlist
			ELBase theElement = whichList.elementList.get(i);
			
			if(theElement instanceof ELRecurringPlayList)
			{
				// check time condition and return found playlist immediately
				ELRecurringPlayList tp = (ELRecurringPlayList)theElement;
				long ti = tp.startTime + tp.recuringOffset;
				long interval = tp.recurringDelay;
				
				// fastforward from original time of playback to present one
				while(ti < timeFrom)
					ti += interval;
				
				if(ti < timeTo)
				{
					TVLog.i("TVPlayListManager/getRecurringList","Playing recurring playLists " + tp.getName());
					return tp.playList;
				}
				else
					TVLog.i("TVPlayListManager/getRecurringList","Skipping recurring playLists " + tp.getName());
			}
		}
		
		return null;
	}


    /**
     * The active list's own recurring elements are tried first; otherwise each zone of a multizone
     * current element is checked and filled. In the zone case the result is false even when a zone
     * list started.
     */
    public boolean playRecurringList(TVPlayList actualList, long checkStart, long checkStop) {
        boolean ret = false;
            
        if(actualList != null) {
            TVPlayList recurring = getRecurringList(actualList, checkStart, checkStop);
            if(recurring != null) {
                TVLog.i("TVPlayListManager/playRecurringList", "Recurring playlist " + recurring.getName());
                // We modify the main list
                ret = playSpecialListInZone(recurring, -1, true);
            } else {
                TVLog.i("TVPlayListManager/playRecurringList", "No main recurring playlist found");
            
                ELBase next = actualList.getActualElement();
                if((next != null) && (next instanceof ELMultiZone)){
                    ELMultiZone mZone = (ELMultiZone)next;
                    boolean lRet = false;
                    
                    for(int i=0;i<mZone.playLists.length;i++) {
                        recurring = getRecurringList(mZone.playLists[i], checkStart, checkStop);
                        if(recurring != null) {
                            TVLog.i("TVPlayListManager/playRecurringList", "Zone " + i +  " - Recurring playlist " + recurring.getName());
                            ret = playSpecialListInZone(recurring, i, true);
                            if((ret == true) && (i == 0)) lRet = true;
                        }
                    }
                    if(lRet == false) { // Nothing found in first zone...
                        TVLog.i("TVPlayListManager/playRecurringList", "No MZ recurring playlist found");
                    }
                    ret = false;
                } else { // Not a valid MZ
                    TVLog.i("TVPlayListManager/playRecurringList", "Element is not a multizone");
                }
            }
        } else {
            TVLog.w("TVPlayListManager/playRecurringList", "Actual list is null");
        }
        return ret;
    }


    /**
     * Goes through getListNumber with time 0 and repetitive set, so only cycling lists are found;
     * getSpecificList matches any list by name ignoring case.
     */
    public TVPlayList getList(String listName) {
        int n = getListNumber(listName, false);
        if (n >= 0)
            return playLists.get(n);
        else
            return null;
    }
    
    public TVPlayList getSpecificList(String listName) {
        int n = getSpecificListNumber(listName);
        if (n >= 0)
            return playLists.get(n);
        else
            return null;
    }

    public int getIndex() {
        if (activeList != null) {
            return activeList.getIndex();
        } else {
            return -1;
        }
    }

    public String getPosition() {
        if (activeList != null) {
            return activeList.getPositionString();
        } else {
            return "";
        }
    }

    /**
     * Polls every 100 ms for up to about one second until the active list reports active; false
     * when it never does or no list is active.
     */
    public boolean isActive() {
        final long timeoutInMillis = 1000;
        final long sleepInMillis = 100;
        boolean result = false;
        long startTime = System.currentTimeMillis();
        long endTime = startTime;

        while (endTime - startTime < timeoutInMillis) {
            result = (activeList != null) && (activeList.isActive());
            if (result == true) {
                break;
            }
            TVUtils.threadSleep(sleepInMillis);
            endTime = System.currentTimeMillis();
        }

        return result;
    }
    public boolean isPlaying() {
        boolean resPlayBack = activeList != null;
        if (resPlayBack) resPlayBack = activeList.isPlaying();
        TVLog.i("TVPlayListManager", "Activelist " + ((activeList == null)? "null" : "playing: " + resPlayBack));
        return resPlayBack;
    }
    
    public void playSpecificList(String listName) {
        playSpecificList(listName, true);
    }
    
    /**
     * Used to start playing a known PlayList (such as IPTV) full screen or not. 
     * @param listName The name of the PlayList to play
     * @param fullscreen true => playlist is using full screen
     */
    public void playSpecificList(String listName, boolean fullscreen) {
        /*
         * Need to stop actual list without reservations
         */
        stopActiveList(false, false);
        
        if (TVUtils.isInWorkingRange()) {
            int n = getSpecificListNumber(listName);
            if ((n >= 0) && (playLists.get(n).getSize() > 0)) {
                
                new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                    public void onRunOnUIThread() {
                        baseLayout.removeAllViews();
                        if (TVPrefs.debugMode == 1) {
                            TVPrefs.mainActivity.addDebugOverlay();
                        }
                    }
                }).startOnUiAndWait();

                TVLog.i("TVPlayListManager", "Starting existing playlist " + playLists.get(n).getName());
                
                activeList = playLists.get(n);
                if (fullscreen == true) { activeList.setFullScreen(); }
                activeList.setManager(this);
                activeList.resetIndex();
                // Do not use previousList as we just changed major list
                activeList.startPlayBack(false);
            }
        }
    }

    public TVPlayList getActiveList() {
        return activeList;
    }
    
    public void setActiveList(TVPlayList plist) {
        activeList = plist;
    }
    
    /**
     * Returns the active playlist.
     * If the playlist is a multizone, only the first zone's playlist is provided.
     */
    public TVPlayList getActiveListMZ() {
        TVPlayList pList = activeList;
        if (activeList != null) {
            ELBase actualEl = activeList.getActualElement();  
            if (actualEl instanceof ELMultiZone) {
                ELMultiZone mZone = (ELMultiZone)actualEl;
                if(mZone.playLists.length > 0) {
                    pList = mZone.playLists[0];
                }
            }
        }

        return pList;
    }
    
    /**
     * 
     * @param minMatch: minimum number of matches to return a list
     */
    public TVPlayList getSynchedPlaylist(int minMatch, TVPlayList plist) {
        if(plist != null) {
            int nbGroups = 0;
            
            if (plist.getSyncGroup() != null) { // The list itself counts as a first match
                if (minMatch <= 0) return plist;
                nbGroups++;
            }

            ELBase actualEl = plist.getActualElement();
            
            if (actualEl instanceof ELMultiZone) { // Browse zones
                ELMultiZone mZone = (ELMultiZone)actualEl;
                for (int i=0; i<mZone.playLists.length; i++) {
                    if(mZone.playLists[i] != null) {
                        if(getSynchedPlaylist(minMatch, mZone.playLists[i]) != null) {
                            if (nbGroups >= minMatch) {
                                return mZone.playLists[i];
                            } else {
                                nbGroups++;
                            }
                        }
                    }
                }
            }
            
            if(actualEl instanceof ELDynamicPlayList) {
                ELDynamicPlayList dynPlayList = (ELDynamicPlayList)actualEl;
                if((dynPlayList.dynPlayList.getSyncGroup() != null)) {
                    return dynPlayList.dynPlayList;
                }
            }
            
            ELBase interactEl = plist.getInteractiveOverlay();
            if ((interactEl instanceof ELOverlayMedia) && ((ELOverlayMedia) interactEl).overlayList != null) {
                if (((ELOverlayMedia)interactEl).overlayList.getSyncGroup() != null) {
                    if (nbGroups >= minMatch) {
                        return ((ELOverlayMedia)interactEl).overlayList;
                    }
                 }
            }
        }
        
        return null;
    }
    
    public TVPlayList getPlayListById(long id) {
        TVPlayList plist = null;
        if (id >= 0) {
            for (int i = 0; i < playLists.size(); i++) {
                TVPlayList pl = playLists.get(i);
                if (pl.getUniqueID() == id) {
                    plist = pl;
                    break;
                }
            }
        }
        return plist;
    }
    
    public TVPlayList getSynchedPlaylist(int minMatch) {
        return getSynchedPlaylist(minMatch, activeList);
    }

    
    /**
     * With no synced list found, the player counts as master.
     */
    public boolean isSyncMaster() {
        boolean ret = true; // No sync group always means a master
        TVPlayList pList = getSynchedPlaylist(0);
        if(pList != null) {
            ret = pList.isSyncMaster();
        }
        return ret;
    }

    /**
     * <P>getNbSyncPlayer() returns the number of players that have registered on the master (1 if there is no synched playlist).
     */
    public int getNbSyncPlayer() {
        // 1 when no synced list is found; otherwise the count reported by that list.
        int ret = 1;
        TVPlayList pList = getSynchedPlaylist(0);
        if (pList != null) {
            ret = pList.getNbSyncPlayer();
        }
        return ret;
    }

    /**
     *  <P>This is the total number of players in the loop (1 if there is no synched playlist).
     */
    public int getTotalSyncPlayers() {
        int ret = 1;
        TVPlayList pList = getSynchedPlaylist(0);
        if (pList != null) {
            ret = pList.getTotalSyncPlayers();
        }
        return ret;
    }

    /**
     * Joins with ", ", for example "a" plus "b" gives "a, b"; an empty current value yields just
     * the addition.
     */
    private String addSyncGroup(String current, String add) {
        String ret = current;
        if (ret.isEmpty() == false) {
            ret = ret + ", ";
        }
        ret = ret + add;
        
        return ret;
    }

    /**
     * Describes the list's own group as "name (MASTER - n)" or "name (SLAVE)", then appends one
     * line per synced zone, dynamic list or overlay list found recursively, separated by newlines.
     */
    public String getSyncGroups(TVPlayList plist) {
        String ret = "";
        if (plist != null) {
            
            if (plist.getSyncGroup() != null) {
                int nbSlaves = plist.getTotalSyncPlayers();
                ret = addSyncGroup(ret, plist.getSyncGroup()+" ("+(plist.isSyncMaster() ? "MASTER - "+nbSlaves : "SLAVE")+")");
            }

            ELBase actualEl = plist.getActualElement();
            
            if (actualEl instanceof ELMultiZone) { // Browse zones
                ELMultiZone mZone = (ELMultiZone)actualEl;
                for (int i=0; i<mZone.playLists.length; i++) {
                    if(mZone.playLists[i] != null) {
                        ret = ret + (ret.isEmpty() ? "" : "\n") + getSyncGroups(mZone.playLists[i]);
                    }
                }
            }
            
            if(actualEl instanceof ELDynamicPlayList) {
                ELDynamicPlayList dynPlayList = (ELDynamicPlayList)actualEl;
                ret = ret + (ret.isEmpty() ? "" : "\n") + getSyncGroups(dynPlayList.dynPlayList);
            }
            
            ELBase interactEl = plist.getInteractiveOverlay();
            if ((interactEl instanceof ELOverlayMedia) && ((ELOverlayMedia) interactEl).overlayList != null) {
                ret = ret + (ret.isEmpty() ? "" : "\n") + getSyncGroups(((ELOverlayMedia)interactEl).overlayList);
            }
        }
        
        return ret;
    }
    
    /**
     * null instead of an empty string when nothing is synced.
     */
    public String getSyncGroups() {
        String ret = getSyncGroups(activeList);
        if (ret.isEmpty() == true) {
            ret = null;
        }
        return ret;
    }
    
    public String getSyncGroup() {
        TVPlayList pList = getSynchedPlaylist(0);
        if(pList != null) {
            return pList.getSyncGroup();
        }
        return null;
    }
    
    /**
    * @param special playlist
    * @param specZone destination zone (-1 for fullscreen)
    * @param stopNow passed on to the playlist when it starts
    */
    public boolean playSpecialListInZone(TVPlayList special, int specZone, boolean stopNow) {
        return playSpecialListInZone(special, specZone, stopNow, 0);
    }

   
    /**
     * Needs a non-empty special list, an active list and a current main list. Zones above 0, or
     * zone 0 while the active element is a multizone, go to changeZonePlaylist and return its
     * result. Otherwise the list goes full screen: the active list becomes previousList unless it
     * is the main one, players are halted, and the main list is set as the fallback. The
     * full-screen path reports false even after starting.
     */
    public boolean playSpecialListInZone(TVPlayList special, int specZone, boolean stopNow, long checkStart) {
        TVPlayList backList = null;
        int mlistnum = getActualListNumber(true);
        if (mlistnum >= 0) backList = playLists.get(mlistnum); 
        
        if(special != null && activeList != null && backList != null && special.getSize() > 0) {
            if(TVUtils.isInWorkingRange()) {
                boolean isMZ = false;
                if(activeList != null) {
                    if(activeList.getActualElement() instanceof ELMultiZone) {
                        isMZ = true;
                    }
                }
                if((specZone >= 0) && (specZone != 0 || isMZ == true)) { // Going into a MZ or changing a zone of the main MZ
                    TVLog.i("TVPlayListManager/playSpecialListInZone", "Trying to play " + special.getName() + " in zone " + specZone);
                    if(activeList != null) {
                        if(special.getSize() > 0) {
                            return activeList.changeZonePlaylist(special, specZone, stopNow);
                        }
                    }
                } else { // Going full screen
                    TVLog.i("TVPlayListManager/playSpecialListInZone", "Trying to play " + special.getName() + " fullscreen");

                    // Remember the list to go back to, unless the active list is the main one
                    if (activeList != backList) {
                        previousList = activeList;
                    }
                    // Common part for all PlayLists
                    /*
                     * Need to stop actual list
                     */
                    TVLog.i("TVPlayListManager/playSpecialListInZone", "Stopping actual list");
                    stopActiveList(false, true);
                    
                    activeList = special;
                    activeList.setFullScreen();
                    activeList.setManager(this);
                    activeList.resetIndex();
                    activeList.setPreviousList(backList); 

                    TVLog.i("TVPlayListManager/playSpecialListInZone", "Starting new list");
                    activeList.startPlayBack(stopNow, checkStart);
                }
            }
        }
        TVLog.i("TVPlayListManager/playSpecialListInZone", "Done!");
        
        return false;
    }

    
    /**
     * A negative zone means the full-screen special list is replaced by the time-based main list
     * again.
     */
    public void restoreOriginalListInZone(int specZone) {
        if(specZone >= 0) {
            activeList.restoreZonePlaylist(specZone);
        } else {
            playActualList(true);
        }
    }
    
    public void checkPeriodicElements() {
        if(activeList != null) {
            activeList.checkPeriodicElements();
        }
    }
    
    
    public void playActualList(boolean restart) {
        playActualList(restart, true);
    }


    /**
     * restart is forwarded as haltPlayers to stopActiveList. With mainList, only cycling lists are
     * searched and the found index is remembered. The screen is switched off when the found list
     * is empty or the index is out of range, but left as it is outside the working range.
     */
    public void playActualList(boolean restart, boolean mainList) {
        // This guards against a second start while one is in progress. The flag is cleared at the
        // end by the call that set it.
        if (alreadyStartingActual == false) {
            alreadyStartingActual = true;
            /*
             * Need to stop actual list without waiting for the end of its cycle
             */
            stopActiveList(false, restart);
            
            if (TVUtils.isInWorkingRange()) {
                TVLog.i("TVPlayListManager/playActualList", "In Working Range");
                int n = getActualListNumber(mainList);
                TVLog.i("TVPlayListManager/playActualList", "List number " + n + "/" + playLists.size());

                if ((n >= 0) && (n < playLists.size())) {
                    TVPlayList newList = playLists.get(n);
                    TVLog.i("TVPlayListManager/playActualList", "List " + newList.getName() + " size " + newList.getSize());
                    if (newList.getSize() > 0) {
                        // Common part for all PlayLists
                        TVLog.i("TVPlayListManager/playActualList", "Initializing screen for playback");
                        
                        /*
                         * Need to re-enable screen
                         */
                        TVPrefs.mainActivity.setScreenOn(true);

                        new BlockingOnUIRunnable (TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                            public void onRunOnUIThread() {
                                baseLayout.removeAllViews();
                                // Need to remove frames
                                TVPrefs.mainActivity.baseLayout.setBackgroundColor(Color.argb(0, 0, 0, 0)); // Transparent
                                if(TVPrefs.debugMode == 1) {
                                    TVPrefs.mainActivity.addDebugOverlay();
                                }
                            }
                        }).startOnUiAndWait();
                        
                        activeList = newList;
                        TVLog.i("TVPlayListManager/playActualList", "Starting existing playlist " + newList.getName());
                        if (mainList == true) actualPlayedMainListNumber = n;
                        else {
                            int mlistnum = getActualListNumber(false); // Will be back to main list: set it as previous one
                            if (mlistnum >= 0) {
                                newList.setPreviousList(playLists.get(mlistnum));
                            }
                        }
                        activeList.setManager(this);
                        activeList.resetIndex();
                        // A list started out of the main one plays once, then the main list is back
                        activeList.startPlayBack(!mainList);
                    } else { 
                        TVLog.i("TVPlayListManager/playActualList", "No valid timeblock right now");
                        TVPrefs.mainActivity.setScreenOn(false);
                    }
                } else {
                    TVLog.w("TVPlayListManager/playActualList", "Playlist number out of range");
                    // Need to turn off screen
                    TVPrefs.mainActivity.setScreenOn(false);
                }
            } else {
                TVLog.i("TVPlayListManager/playActualList", "Not in working range");
            }
            alreadyStartingActual = false;
        } else {
            TVLog.i("TVPlayListManager/playActualList", "Already starting actual list");
        }
    }
    
    
    /**
     * Prepares the .IPTV list before starting it. With a command, an existing menu overlay at the
     * head is dropped. When the command has a sublist, a new menu from it is put first, shown for
     * P2 seconds (default 30) and tied to the stream. Without a command, an existing menu is
     * reused and the stream is taken from the next position. The stream is then tuned to
     * firstIndex.
     */
    public void playIPTV(ELCommand command, int firstIndex) {
        
        TVPlayList plist = getSpecificList(".IPTV");
        
        if ((plist != null) && (plist.elementList.size() > 0)) {
            ELBase el = plist.elementList.get(0);
            ELBase ovRef = null;
            ELMultiStream mStream;

            if(command != null) {
                // If first element is already a menu, replace it
                if (el instanceof ELOverlayMedia) {
                    plist.elementList.remove(0);
                }
                el = plist.elementList.get(0);
                if (command.playList != null) {
                    long ovTime = command.getIntParameter("TVTComP2", 30) * 1000L;
                    ELOverlayMedia menu = new ELOverlayMedia(TVPrefs.localRoot, command.playList.getName(), "menu", command.playList, ovTime);
                    menu.setParentElement(el);
                    plist.elementList.add(0, menu);
                    ovRef = menu;
                }
            } else { // Otherwise reuse existing list and element
                if (el instanceof ELOverlayMedia) {
                    ovRef = el;
                    if (plist.elementList.size() > 1) {
                        el = plist.elementList.get(1);
                    } 
                } 
            }
            if(el instanceof ELMultiStream) {
                mStream = (ELMultiStream)el;
                if (ovRef != null) {
                    TVLog.i("TVPlayListManager/playIPTV", "IPTV Overlay: " + (command != null ? command.playList.getName() : "reusing current"));
                    mStream.setOverlayMedia((ELOverlayMedia)ovRef);
                }

                mStream.changeActualChannel(firstIndex);
                
            }
            TVLog.i("TVPlayListManager/playIPTV", "playIPTV: " + plist.getName() + " size " + plist.elementList.size());       
        } 
        
        // We'll launch this in the background as stopping of previous playlist can take time
        Runnable iptvThread = new Runnable() {
            public void run() {
                TVKeyManager.clearKeyActions();
                TVKeyManager.enableKeyManager(false);
                playSpecificList(".IPTV");
            }
        };
        // Playback starts on a separate thread so the caller does not wait for the current list to
        // stop; key handling is disabled first.
        new Thread(iptvThread).start();
    }
    
    
    public boolean isWaitingForEnd() {
        return waitingForEnd;
    }
     
    
    public void resetHasLooped() {
        synchronized(loopSync) {
            hasLooped = false;
        }
    }

    
    public void setLoopCallback(LoopCallback loopCallback) {
        this.loopCallback = loopCallback;
    }

    
    /**
     * The flag is raised under the lock before the registered callback runs, so a waiter polling
     * the flag can resume even if the callback blocks.
     */
    public void loopCallback() {
        TVLog.i("TVPlayListManager", "Main controller view has just looped");
        // This is the callback we get when the main controller view has just looped.
        synchronized(loopSync) { // We lock the flag
            hasLooped = true;
        }
        // The registered callback is called outside the lock
        if (loopCallback != null) {
            loopCallback.hasLooped();
        }
    }   


    /**
     * stopActiveList()
     * @param waitForEnd	return only when actual playlist is done cycling
     * @param haltPlayers	also clear key actions and stop the UDP and HTTP servers
     */
    public synchronized void stopActiveList(boolean waitForEnd, boolean haltPlayers) {

        stopPresentation();
        
        if (haltPlayers == true) {
            TVKeyManager.clearKeyActions();
            TVKeyManager.enableKeyManager(false);
            TVPrefs.mainActivity.stopUDPU();
            TVPrefs.mainActivity.stopHTTPD();        	 
        }
        
        if (activeList != null) {
            if (waitForEnd == true) {
                TVLog.i("TVPlayListManager", "StopActiveList: Will wait for end of cycle to stop playback");
                
                TVUtils.setInfoService("Waiting for the end of the current cycle");
                activeList.setStopNextLoop();
                resetHasLooped(); // Reset the flag

                waitingForEnd = true;
                while((hasLooped != true) && (TVUtils.isQuitting != true)) {
                    try { Thread.sleep(100);} catch(Throwable t){};
                }
                waitingForEnd = false;
                
                TVUtils.clearInfoService();
            }
            activeList.stopPlayBack(false);
        }
        activeList = null;
        
        TVUtils.closeAllDialogs();
        TVFontCollection.freeTypeFaces();
        TVLog.i("TVPlayListManager", "Playback stopped");
        
    }

    
    /**
     * Plays a list once from its start and blocks the calling thread until loopCallback raises the
     * flag; unlike stopActiveList, the wait does not stop when the app is quitting.
     */
    public void playStatusList(TVPlayList playList) {
        TVLog.i("TVPlayListManager", "playStatusList: " + playList.getName());

        resetHasLooped(); // Reset the flag

        playList.setManager(this);
        playList.resetIndex();
        playList.startPlayBack(true);

        while(hasLooped != true) {
            try { Thread.sleep(100);} catch(Throwable t){};
        }

        playList.stopPlayBack(false);
        TVLog.i("TVPlayListManager", "playStatusList finished");
    }
    
    /**
     * previousList is cleared even when returning to it fails. Without one, a visible top dialog
     * is closed first, and only then does the call fall back to the main list.
     */
    public boolean backToPreviousList() {
        if (previousList != null) {
            TVLog.i("TVPlayListManager", "Back to previous PlayList");
            boolean ret = playSpecialListInZone(previousList, -1, false);
            previousList = null;
            return ret;
        } else {
            Dialog top = TVUtils.getTopMostDialog(); 
            if ((top != null) && (top.isShowing() == true))  {
                TVUtils.removeDialog(top);
                return true;
            } else {
                return backToMainList();
            }
        }
    }
    
    /**
     * Starts a return only when the time-based main list has a name, differs from the list already
     * being left, and differs from what is playing now. The return runs on a new thread through
     * the main activity's manager instance. When no return starts, a visible top dialog is closed
     * instead, and true means either happened.
     */
    public boolean backToMainList() {
        boolean ret = false;

        if (!inBack) {
            inBack = true;
            TVLog.i("TVPlayListManager", "Entering backToMainList()");
            String leaving = "";
            String current = "";

            int n = getActualListNumber(true);
            if (n >= 0) leaving = getName(n);

            if ((!leaving.equals("")) && (!leaving.equals(leavingList))) {
                current = getCurrentPlayListName();
                if ((!current.equals("")) && (!leaving.equals(current))) {
                    leavingList = leaving;

                    Runnable backThread = new Runnable() {
                        public void run() {
                            TVLog.i("TVPlayListManager", "backToMainList: going back to main PlayList");
                            TVPrefs.mainActivity.baseListManager.playActualList(false);
                            leavingList = "";
                        }
                    };
                    new Thread(backThread).start();

                    ret = true;
                    if (ret) previousList = null;
                    inBack = false;
                }
            }
            
            if (!ret) {
                TVLog.i("TVPlayListManager", "backToMainList returns false: " + leaving + " - " + current + " - " + leavingList);
                inBack = false;
            }
        }
        
        if (!ret) {
            Dialog top = TVUtils.getTopMostDialog(); 
            if ((top != null) && (top.isShowing() == true))  {
                TVUtils.removeDialog(top);
                ret = true;
            }
        }
        
        return ret;
    }



    /**
     * With no key string, the label comes from the device key map, so event must then be non-null.
     * The current element and the current overlay element each get the key only when their class
     * has a public receiveKeyAction(int, KeyEvent, String, String). Each call runs on its own
     * thread. getMethod throws rather than returning null when the method is absent, and that
     * exception is ignored.
     */
    public boolean sendKeyToActualPlaylist(final int keyCode, final KeyEvent event, String keyString, final String bridge) {
        boolean ret = false;
        final ELBase el = getCurrentlyPlayedElement();

        if (keyString == null) {
            KeyCharacterMap kmap = KeyCharacterMap.load(event.getDeviceId());
            keyString = Character.toString((char)kmap.getDisplayLabel(keyCode));
        }
        final String keys = keyString;

        if (el != null) {
            TVLog.i("TVPlayListManager/sendKeyToActualPlaylist", "Sending " + keyString + " to element " + el.fileName);
            try {
                Method m = el.getClass().getMethod("receiveKeyAction", Integer.TYPE, KeyEvent.class, String.class, String.class);
                if (m != null) {
                    final Method receiveKeyAction = m;
                    Runnable t = new Runnable() {
                        public void run() {
                            try {
                                receiveKeyAction.invoke(el, keyCode, event, keys, bridge);
                            } catch (Throwable th) {
                                TVLog.e("TVPlayListManager/sendKeyToActualPlaylist", th.toString());
                            }
                        }
                    };
                    new Thread(t).start();
                    ret = true;
                }
            } catch (Exception e) {
            }
        }

        //overlay
        ELBase el2 = getInteractiveOverlay();
        if (el2 instanceof ELOverlayMedia) {
            final ELBase ovEl = ((ELOverlayMedia)el2).overlayList.getActualElement();

            if (ovEl != null) {
                TVLog.i("TVPlayListManager/sendKeyToActualPlaylist", "Sending " + keyString + " to overlay " + ovEl.fileName);
                try {
                    Method m = ovEl.getClass().getMethod("receiveKeyAction", Integer.TYPE, KeyEvent.class, String.class, String.class);
                    if (m != null) {
                        final Method receiveKeyAction = m;
                        Runnable t = new Runnable() {
                            public void run() {
                                try {
                                    receiveKeyAction.invoke(ovEl, keyCode, event, keys, bridge);
                                } catch (Throwable th) {
                                    TVLog.e("TVPlayListManager/sendKeyToActualPlaylist", th.toString());
                                }
                            }
                        };
                        new Thread(t).start();
                        ret = true;
                    }
                } catch (Exception e) {
                }
            }
        }

        return ret;
    }

    public int getLength() {
        return playLists.size();
    }

    /**
     * Copies element references, not clones, into newPlayList. A TRANSITIONS command is attached
     * to the next control element when it is a dynamic playlist, and WEBSOCKETSYNC only when the
     * very next element is one; attached commands are not copied. With newPlayList null, the call
     * is used on zone lists and removes attached commands from the model itself. List settings,
     * timing and the layout key are copied at the end.
     */
    public void duplicateAndInitPlayList(TVPlayList newPlayList, TVPlayList playListModel) {
        TVLog.i("TVPlayListManager", "duplicateAndInitPlayList: " + playListModel.getName());

        for (int k=0; k<playListModel.getSize(); k++) {
            ELBase el = playListModel.elementList.get(k);

            boolean skip = false;
            if (el instanceof ELCommand) {
                // A command in the last position has no following element and is always copied.
                if (k<playListModel.getSize()-1) {
                    ELBase el2 = playListModel.getNextControlElement(k, false);
                    int com = TVPlayListManager.getTVTComNumber(el.name);
                    // A TRANSITIONS command is attached to the next control element when that
                    // element is a dynamic playlist; WEBSOCKETSYNC is only attached when the very next
                    // element is one. Attached commands are not copied into the new list.
                    if ((el2 instanceof ELDynamicPlayList) && (com==TVTCOM_TRANSITIONS)) {
                        ((ELDynamicPlayList)el2).addHeritedElement(el);
                        skip = true;
                        if (newPlayList == null) {
                            playListModel.elementList.remove(k);
                            k--;
                        }
                    }
                    if (!skip) {
                        el2 = playListModel.getNextElement(k, false);
                        if ((el2 instanceof ELDynamicPlayList) && (com==TVTCOM_WEBSOCKETSYNC)) {
                            ((ELDynamicPlayList)el2).addHeritedElement(el);
                            skip = true;
                            if (newPlayList == null) {
                                playListModel.elementList.remove(k);
                                k--;
                            }
                        }
                    }
                }
            }
            if (!skip) {
                if (newPlayList != null) {
                    newPlayList.elementList.add(el);
                }
                if (el instanceof ELMultiZone) {
                    ELMultiZone mzel = (ELMultiZone)el;
                    for (int i=0; i<mzel.playLists.length; i++) {
                        if (mzel.playLists[i] != null) duplicateAndInitPlayList(null, mzel.playLists[i]);
                    }
                }
            }
        }
        if (newPlayList != null) {
            if (playListModel.hasSync()) newPlayList.setSync();
            newPlayList.setUniqueID(playListModel.getUniqueID());
            newPlayList.setStartList(playListModel.getStartList());
            newPlayList.setEndList(playListModel.getEndList());
            newPlayList.setStartTime(playListModel.getStartTime());
            newPlayList.setEndTime(playListModel.getEndTime());
            newPlayList.setCycle(playListModel.getCycle());
            newPlayList.setBackOnClick(playListModel.backOnClick);
            TVLayout layout = (TVLayout)playListModel.getBaseLayout();
            if (layout!=null) newPlayList.setKey(layout.getKey());
        }
    }

    /**
     * Returns the schedule list with the latest date in its name, or null when no list name parses
     * as a date.
     */
    public String findLatestPlaylistName() {
        String ret = null;
        long lastLoopedName = 0;

        for (int i=0; i<getLength(); i++) {
            TVPlayList playList = playLists.get(i);
            String fileName = playList.getName();

            if (fileName.startsWith("schedules")) {
                Date lastSchedule = getDateFromFilename(fileName);
                if (lastSchedule!=null) {
                    if (lastLoopedName < lastSchedule.getTime()) {
                        ret = fileName;
                        lastLoopedName = lastSchedule.getTime();
                    }
                }
            }
        }
        return ret;
    }

    // Renames date-named playlists to the schedule file of their weekday
    public void convertDatesToDays() {
        Calendar cal = Calendar.getInstance();

        for (int i=0; i<getLength(); i++) {
            TVPlayList playList = playLists.get(i);
            String fileName = playList.getName();

            if (fileName.startsWith("schedules")) {
                Date lastSchedule = getDateFromFilename(fileName);
                if (lastSchedule!=null) {
                    cal.setTime(lastSchedule);
                    int dow = cal.get(Calendar.DAY_OF_WEEK);
                    // Renamed lists carry a weekday instead of a date, so later passes here and in
                    // findLatestPlaylistName skip them.
                    String newFilename = "schedules\\";
                    switch (dow) {
                        case Calendar.MONDAY:
                            newFilename += "monday.xml";
                            break;
                        case Calendar.TUESDAY:
                            newFilename += "tuesday.xml";
                            break;
                        case Calendar.WEDNESDAY:
                            newFilename += "wednesday.xml";
                            break;
                        case Calendar.THURSDAY:
                            newFilename += "thursday.xml";
                            break;
                        case Calendar.FRIDAY:
                            newFilename += "friday.xml";
                            break;
                        case Calendar.SATURDAY:
                            newFilename += "saturday.xml";
                            break;
                        default:
                            newFilename += "sunday.xml";
                            break;
                    }
                    TVLog.i("TVPlayListManager", "Renaming " + fileName + " => " + newFilename);
                    playList.setName(newFilename);
                }
            }
        }
    }

    /**
     * Compares every pair of lists; the first pair with the same name and equal start and end
     * times is shown on the loading screen, logged to the watchdog log, and makes the result true.
     */
    private boolean checkForAnomalies(){
        TVPlayList playList1, playList2;
        int i, j;
        String msg;

        TVPrefs.mainActivity.setLoadingScreenText("Checking for anomalies");
        for (i=0; i<playLists.size(); i++) {
            playList1 = playLists.get(i);
            TVLog.i("TVPlayListManager/checkForAnomalies", "Checking: " + playList1.getName()+" "+playList1.getFormattedStart()+" - "+playList1.getFormattedEnd());
            for (j=i+1; j<playLists.size(); j++) {
                playList2 = playLists.get(j);
                if (playList1.getName().equals(playList2.getName())) {
                    if ((playList1.getStartTime() == playList2.getStartTime()) && (playList1.getEndTime() == playList2.getEndTime())) {
                        msg = "Duplicate playlist found : "+playList1.getName()+" "+playList1.getFormattedStart()+" - "+playList1.getFormattedEnd();
                        TVPrefs.mainActivity.setLoadingScreenText(msg);
                        TVLog.e("TVPlayListManager/checkForAnomalies", msg);
                        TVUtils.saveLog2("/tvslide/watchdoglog.txt", msg);

                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shares the model's cache, monitor commands and databaseIDs list object, and copies the
     * model's pending databases. Monitor command XML is loaded, messages and IPTV settings are
     * taken over, and every list is rebuilt through duplicateAndInitPlayList. Non-dynamic lists
     * are then validated, except one-element WAIT command lists, which are emptied. A list that
     * throws during this is skipped silently. Duplicate time blocks trigger a new download.
     */
    public void duplicateAndInitManager(TVPlayListManager modelManager) {
        TVLog.i("TVPlayListManager/duplicateAndInitManager", "Started");

        TVPrefs.readSites();
        cache = modelManager.cache;

        TVUtils.setMediaVolume(TVPrefs.defaultVolume);

        databases.clear();
        databaseIDs.clear();
        for (int i=0; i<modelManager.databases.size(); i++) databases.add(modelManager.databases.get(i));

        monitorOn = modelManager.monitorOn;
        monitorOff = modelManager.monitorOff;
        monitorStatus = modelManager.monitorStatus;
        localRoot = modelManager.localRoot;
        flagFile = modelManager.flagFile;
        // Replaces the list reference, so both managers add to and read from the same
        // registrations from here on.
        databaseIDs = modelManager.databaseIDs;
        messageInfoBar = modelManager.getMessageInfoBar();

        if (monitorOn != null) monitorOn.LoadXML();
        if (monitorOff != null) monitorOff.LoadXML();
        if (monitorStatus != null) monitorStatus.LoadXML();
        // The device's customer and its message list (read and unread) come from the server with the schedule
        if (TVPrefs.mainActivity.messageManager!=null) {
            TVPrefs.mainActivity.messageManager.initCustomer();
            TVPrefs.mainActivity.messageManager.loadMessageList(false);
        }

        iptvEpg = modelManager.iptvEpg;
        iptvBaseUrl = modelManager.iptvBaseUrl;
        iptvConfiguration = modelManager.iptvConfiguration;

        for (int i=0; i < modelManager.getLength(); i++) {
            // On génère une nouvelle playlist avec le contenu de la playlist à cloner.
            playLists.add(new TVPlayList(modelManager.playLists.get(i).getName(), baseLayout, true));
            duplicateAndInitPlayList(playLists.get(i), modelManager.playLists.get(i));
        }

        int initLength = getLength();

        for (int i=0; i < initLength; i++) {
            if (i >= getLength()) continue;
            TVPlayList playList = null;
            ELBase element = null;
            try {
                playList = playLists.get(i);
                if (playList.isDynamic) continue;
                TVLog.w("TVPlayListManager/duplicateAndInitManager", "Valid playlist:" + playList.getName() + " starting at " + playList.getStartHour() + ":" + playList.getStartMinute());
                if (playList.getSize()==1) element = playList.getElement(0);
                if ((element instanceof ELCommand) && (element.getName().equals("WAIT"))) {
                    playList.clearElements();
                } else {
                    validateListContent(playList);
                    playList.checkOneShotPlayToday();
                }
            } catch (Exception e) {
            }
        }

        TVLog.i("TVPlayListManager/duplicateAndInitManager", "Readying all elements");
        readyAllElements();
        TVLog.i("TVPlayListManager/duplicateAndInitManager", "Ended");

        //Test des doublons:
        if (checkForAnomalies()) {
            TVPrefs.mainActivity.triggerDownload(localRoot);
        }
    }

    public TVPresentation getPresentation(final int screen) {
        synchronized(presSync) {
            if (presentation == null) {
                TVLog.i("TVPlayListManager", "Getting new Presentation");
                // The presentation is created on the UI thread while this thread waits; its stop
                // callback clears the field so the next call creates a new one.
                new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                    @Override
                    public void onRunOnUIThread() {
                        presentation = TVPresentation.createPresentation(TVPrefs.mainActivity, screen, new TVPresentation.CallBack() {
                            @Override
                            public void onStopped() {
                                TVLog.i("TVPlayListManager", "Presentation terminated");
                                presentation = null;
                            }
                        });
                    }
                }).startOnUiAndWait();
            }
        }
        return presentation;
    }

    /**
     * Dismisses and forgets the presentation under the same lock used for creating it.
     */
    public void stopPresentation() {
        synchronized(presSync) {
            if (presentation!=null) {
                presentation.dismiss();
                presentation = null;
            }
        }
    }



    /**
     * btypes is "TYPE,page,object" with a 1-based page and a 0-based object: "MSG_PREV,2,3" gives
     * page index 1, object 3. Fewer than three fields, out-of-range indexes or non-numeric values
     * give null.
     */
    private ELDesign.XMLDesignObject getObjectFromBType(ELDesign.XMLDesign design, String btypes[]) {
        int page, object;
        ELDesign.XMLDesignPage pag;
        ELDesign.XMLDesignObject obj = null;

        if (btypes.length < 3) return null;

        try {
            page = Integer.parseInt(btypes[1]) - 1;
            object = Integer.parseInt(btypes[2]);
            if ((object<0) || (page<0) || (page>=design.pages.size())) {
                TVLog.w("TVPlayListManager/getObjectFromBType", "Page index out of range");
                return null;
            }
            pag = design.pages.get(page);
            if (object<pag.objets.size()) {
                obj = pag.objets.get(object);
            } else {
                TVLog.w("TVPlayListManager/getObjectFromBType", "Object index out of range");
            }
        } catch (Exception e) {
            TVLog.w("TVPlayListManager/getObjectFromBType", "Error parsing buttontype: " + e.toString());
        }
        return obj;
    }

    /**
     * Blocks while it downloads the message XML and reads command2 as the design, command1 as
     * title and command3 as body. A list named after the design is added and its media downloaded.
     * The texts are injected and the info bar objects are merged in before the list is started.
     * false means a download or file move failed, and the list stays in playLists then.
     */
    public boolean addMessage(TVMessageManager manager, String comtype) { //Synchronous
        String text1 = null;
        String text2 = null;
        String designURL = null;

        if (TVUtils.downloadFile(localRoot + comtype, TVPrefs.tvServer + comtype, null, false) != 0) {
            TVLog.e("TVPlayListManager", "Can't download onMessage xml");
            return false;
        }

        TVXMLReader xml = null;
        try {
            xml = new TVXMLReader(localRoot + comtype, true);
        } catch (Exception e) {
            TVLog.e("TVPlayListManager", "Can't open onMessage xml");
            return false;
        }

        xml.selectRoot();
        designURL = xml.getString("command2");
        text1 = xml.getString("command1");
        text2 = xml.getString("command3");
        TVLog.i("TVPlayListManager", "Message design file: " + designURL + " - Text1: " + text1 + " - Text2: " + text2);

        TVPlayList pl = new TVPlayList(designURL, baseLayout, true);
        ELDesign design = new ELDesign(localRoot, designURL, 0, null);
        design.duration = 0;
        pl.elementList.add(design);
        playLists.add(pl);
        if (downloadList(pl, localRoot, TVPrefs.tvServer, false) == 0) {
            if (TVUtils.moveTempToFinal(TVPrefs.localRoot)) {
                // A design already on the device was not downloaded again, so nothing loaded it yet.
                design.loadDesign(localRoot + design.getFileName());
                design.injectText(text1, "#TITRE", "#TITLE");
                design.injectText(text2, "#TEXTE", "#TEXT");

                ELDesign infoBar = TVPrefs.mainActivity.baseListManager.getMessageInfoBar();
                if (infoBar != null) {
                    TVLog.i("TVPlayListManager", "Adding InfoBar to Message");
                    ELDesign.XMLDesign infoBarDesign = infoBar.getDesign();
                    ELDesign.XMLDesign messageDesign = design.getDesign();

                    if ((messageDesign.pages.size() > 0) && (infoBarDesign.pages.size() > 0)) {
                        TVLog.i("TVPlayListManager", "Adding InfoBar Objects to Message Design");

                        Point displayRealSize = TVUtils.getRealDisplaySize();
                        // Example: message height 600 and bar height 120 on a 1080-pixel display
                        // give height 720 and offset 600. For 1000 plus 120, the height is capped
                        // at 1080 and the offset 960 makes the bar overlap the last 40 pixels of
                        // the message.
                        messageDesign.params.resx = Math.max(messageDesign.params.resx, infoBarDesign.params.resx);
                        messageDesign.params.resy = Math.min(messageDesign.params.resy + infoBarDesign.params.resy, displayRealSize.y);

                        int offsety = messageDesign.params.resy - infoBarDesign.params.resy;

                        ELDesign.XMLDesignPage pageInfoBar = infoBarDesign.pages.get(0);
                        ELDesign.XMLDesignPage pageMessage = messageDesign.pages.get(0);
                        for (int i = 0; i < pageInfoBar.objets.size(); i++) {
                            ELDesign.XMLDesignObject o = pageInfoBar.objets.get(i);
                            int layer = o.objg.layer;
                            // The Base64 script is decoded once and cached in BBParamD; a decoding
                            // failure leaves it null.
                            if ((!o.objg.BBParam.isEmpty()) && (o.objg.BBParamD==null)) {
                                try {
                                    o.objg.BBParamD = new String(Base64.decode(o.objg.BBParam), "UTF-8");
                                } catch (Exception e) {
                                    TVLog.e("TVPlayListManager", "Can't decode Base64 BBParam");
                                    o.objg.BBParamD = null;
                                }
                            }

                            String res = infoBarDesign.executeScript(o.objg.BBParamD, "getButtonType");
                            if (!res.isEmpty()) {
                                TVLog.i("TVPlayListManager", "buttonType = " + res);
                                String btypes[] = res.split(",");
                                // Format: TYPE,PageNum (1..n),PObjet
                                int l = manager.getActualMessageNum();
                                int m = manager.getNumMessages();
                                switch (btypes[0]) {
                                    case "MSG_INFO":
                                        o = getObjectFromBType(infoBarDesign, btypes);
                                        break;
                                    case "MSG_PREV":
                                        if (l==1) {
                                            o = getObjectFromBType(infoBarDesign, btypes);
                                        }
                                        break;
                                    case "MSG_NEXT":
                                        if (l==m) {
                                            o = getObjectFromBType(infoBarDesign, btypes);
                                        }
                                        break;
                                }
                            }
                            if (o != null) {
                                // Copies keep the original layer and are shifted down by the
                                // offset, so the bar sits under the message content.
                                ELDesign.XMLDesignObject newObj = design.new XMLDesignObject(o);
                                newObj.objg.dy += offsety;
                                newObj.objg.layer = layer;
                                pageMessage.objets.add(newObj);
                            }
                        }
                    }
                }

                pl.setToContentSize();
                validateListContent(pl);
                playSpecificList(designURL, false);
                return true;
            }
        } else {
            TVLog.e("TVPlayListManager", "Error downloading onMessage medias");
        }
        return false;
    }

    public TVXmlTv getIptvEpg() {
        return iptvEpg;
    }

    public String getIptvBaseUrl() {
        return iptvBaseUrl;
    }

    public String getIptvConfiguration() {
        return iptvConfiguration;
    }

    /**
     * The stream URL keeps its path, query and fragment but takes protocol, user info, host and
     * port from the remote root. If either URL is malformed, the given value is kept. Two
     * full-screen lists are appended: .IPTV with a type 1 stream and the day's EPG, and .IPRADIO
     * with a type 2 stream.
     */
    public boolean initIPTV(String iptvBaseUrl, String iptvConfiguration) {
        try {
            // Rebuilds the stream URL on the remote root's protocol, user info, host and port
            URL remoteUrri = new URL(TVPrefs.remoteRoot);
            URL streamUrri = new URL(iptvBaseUrl);
            URI uri = new URI(remoteUrri.getProtocol(), remoteUrri.getUserInfo(), remoteUrri.getHost(), remoteUrri.getPort(), streamUrri.getPath(), streamUrri.getQuery(), streamUrri.getRef());
            iptvBaseUrl = uri.toASCIIString();
        } catch (Exception e) {
            TVLog.e("TVPlayListManager", "Error initializing IPTV: " + e.toString());
        }

        TVLog.i("TVPlayListManager", "IPTV active, files in " + iptvBaseUrl + " config " + iptvConfiguration);
        this.iptvBaseUrl = iptvBaseUrl;
        this.iptvConfiguration = iptvConfiguration;

        TVPlayList pl = new TVPlayList(".IPTV", baseLayout, true);
        pl.setFullScreen();

        ELMultiStream stream = new ELMultiStream(TVPrefs.localRoot, iptvBaseUrl, iptvConfiguration, 0, 1);

        // Monday is 1 and Sunday 7, so a Wednesday loads "xmlTVDay3.xml" from the base URL; if the
        // EPG cannot be loaded, the stream gets null.
        int dayOfWeek = 7;
        Calendar calendar = MyCalendar.getInstance();
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                dayOfWeek = 1;
                break;
            case Calendar.TUESDAY:
                dayOfWeek = 2;
                break;
            case Calendar.WEDNESDAY:
                dayOfWeek = 3;
                break;
            case Calendar.THURSDAY:
                dayOfWeek = 4;
                break;
            case Calendar.FRIDAY:
                dayOfWeek = 5;
                break;
            case Calendar.SATURDAY:
                dayOfWeek = 6;
                break;
            case Calendar.SUNDAY:
                dayOfWeek = 7;
                break;
        }
        try {
                iptvEpg = new TVXmlTv(localRoot, iptvBaseUrl + "xmlTVDay" + dayOfWeek + ".xml", iptvBaseUrl);
        } catch (Exception e) {
            TVLog.e("TVPlayListManager", "Can't get EPG: " + e.toString());
            iptvEpg = null;
        }
        stream.setEpg(iptvEpg);

        pl.elementList.add(stream);
        playLists.add(pl);

        //Radio Stream
        stream = new ELMultiStream(TVPrefs.localRoot, iptvBaseUrl, iptvConfiguration, 0, 2);
        pl = new TVPlayList(".IPRADIO", baseLayout, true);
        pl.setFullScreen();
        pl.elementList.add(stream);
        playLists.add(pl);

        return true;
    }

    /**
     * Deletes the channel file of the .IPTV stream and of the .IPRADIO stream. For .IPTV the last
     * element is used, because playIPTV may put a menu overlay first. Returns true when at least
     * one deletion was attempted, whatever File.delete reported.
     */
    public boolean delChannelFiles() {
        int n = 0;
        TVPlayList pl = getList(".IPTV");
        if (pl!=null) {
            if (pl.elementList.size()>0) {
                ELMultiStream msel = (ELMultiStream)pl.elementList.get(pl.elementList.size()-1);
                new File(msel.getChannelFilePath()).delete();
                n++;
            }
        }
        pl = getList(".IPRADIO");
        if (pl!=null) {
            if (pl.elementList.size()>0) {
                ELMultiStream msel = (ELMultiStream)pl.elementList.get(0);
                new File(msel.getChannelFilePath()).delete();
                n++;
            }
        }
        return n>0;
    }

}
