package com.ralleren.tvslide4droid;
import android.graphics.Point;
import java.util.ArrayList;

public class TVPlayListManager
{
	private final static String TAG = "TVPlayListManager";
	public final static String EMERGENCY_LIST_NAME = "_emergency";

	private final static int TVC_ERROR = -1;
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
	 * Position in this array is the command number, so getCommandNumber returns it and it must
	 * equal the matching TVC_ constant. New entries go at the end with a new constant.
	 */
	private static final String[] listCommands = { "TVTURL", "TVTOvImage", "TVTOvClock", "TVTOvTexte", "TVTMZStart", "TVTZone", "TVTMZF", "TVTMZEnd", "TVTCom", "TVTComEnd", "TVTAG", "TVTComP1",
			"TVTComP2", "TVTComP3", "TVTComP4", "TVTAGS", "TVTAGE", "TVTDatabase", "TVTMasterDatabase", "TVTMasterDatabaseEnd", "TVTMZBStart" }; // order == TVC_...
	/**
	 * Position in this array is the TVTCOM_ value returned by getTVTComNumber. Inserting anywhere
	 * but the end shifts every later command number.
	 */
	private static final String[] listTVTCom = { "ANDROIDIMAGESTRANSI", "KEYINPUTCOMMAND", "KEYINPUT", "ANDROIDZONETOUCHKEY", "ANDROIDWEBBOOKINGFORM", "ANDROIDMULTISTREAM", "TCPINPUT",
			"ANDROIDAPPLAUNCHER", "SERIAL", "WAIT", "ANDROIDSTREAM", "MIXER", "ANDROIDIPTV", "FILEINPUT", "ANDROIDDYNAMICWEB", "ANDROIDBGCOLOR", "ANDROIDIPTVSTOP", "FILEINPUTCOMMAND",
			"KEYINPUTCOMMANDPASS", "ANDROIDAPP", "OVERLAYMEDIA", "ANDROIDZIPPEDWEB", "DATABASECONDITIONALSTART", "SENDUDPCOMMAND", "DATABASEVIDEOS", "ANDROIDIPRADIO", "ANDROIDSCREENONOFF",
			"SYNCHRODEV", "MESSAGEINFOBARDESIGN", "AIRCAST_ANDROID", "DEFAULTIMAGEDURATION", "STANDBY", "ANDROIDRESTRICTEDWEB", "LOADPLAYLIST", "RECURRING", "ANDROIDMOTIONDETECTION",
			"PLAYLISTLOOP", "ANDROIDDRMSTREAM", "LOADFONTS", "SETINIPARAMETERS", "MULTISCREEN", "WEBBROWSINGPARAMS", "SYNCHROCMD", "LOADMDB", "FTPPRINTING", "SETLEGALPARAMETERS",
			"HISENSESHUTDOWN" }; // order == TVTCOM_...
	private static final long DAILY_SECONDS = 24 * 60 * 60;


	private static long DEFAULT_DURATION = 30000;
	private static boolean isMZB = false;

	private TVPlayList activeList = null;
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
	 * Field initializers run before the constructor body, so localRoot is still null here. The
	 * constructor replaces these three commands only when a flag file is given.
	 */
	public TVSerialCommand monitorOn = new TVSerialCommand(localRoot, null);
	public TVSerialCommand monitorOff = new TVSerialCommand(localRoot, null);
	public TVSerialCommand monitorStatus = new TVSerialCommand(localRoot, null);

	interface LoopCallback
	{
		void hasLooped();
	}


	public static class Database
	{
		String name;
		String design;

		public Database(String n, String d)
		{
			// The regex "\\\\" matches a single backslash, so every backslash becomes "/". replace
			// swaps every ".emi" occurrence, not just the suffix.
			name = n.replaceAll("\\\\", "/");
			design = d.replace(".emi", ".xml");
		}
	}

	public static class DatabaseList<E> extends ArrayList<E>
	{
		private static final String TAG = "TVPlayListManager/DatabaseList";

		public String getDatabaseFromDesign(String design)
		{
			Database data;
			TVLog.i(TAG, "Query for design " + design + " in " + size() + " entries");
			for (int i = 0; i < size(); i++)
			{
				// Entries must be Database objects, or this cast throws.
				data = (Database)get(i);
				TVLog.i(TAG, design + " <-> " + data.design);
				if (data.design.equals(design))
				{
					TVLog.i(TAG, "Match found: " + data.design + " - " + data.name);
					// The matched entry is consumed, so each Database is handed out once. A
					// repeated query returns the next entry with that design, or null. The method
					// returns right after remove, so the loop never continues over the shortened
					// list.
					remove(data);
					return data.name;
				}
			}
			return null;
		}
	}

	public DatabaseList<Database> databases = new DatabaseList<Database>();

	public void addDatabase(Database db)
	{
		databases.add(db);
	}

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


	private final Object syncBDID = new Object();
	public ArrayList<DatabaseID> databaseIDs = new ArrayList<>();

	private String actualMDBStatus = null;
	private int nbVideos = 1;
	private TVCache cache = null;
	private boolean hasAircast = false;

	final String FETAG = "TVPlayListManager/findElementInList";
	public int actualPlayedMainListNumber = -1;
	boolean alreadyStartingActual = false;
	private Boolean hasLooped = false;
	private Boolean waitingForEnd = false;
	private String leavingList = "";
	private boolean inBack = false;
	private final Object presSync = new Object();
	private TVXmlTv iptvEpg = null;
	private String iptvBaseUrl = null;
	private String iptvConfiguration = null;

	private ArrayList<TVPlayList> playLists = new ArrayList<TVPlayList>();

	TVPlayListManager(TVBaseLayout baseLayout, String localRoot, String flagFile)
	{
		this.baseLayout = baseLayout;
		this.localRoot = localRoot;
		this.flagFile = flagFile;
		if (TVPrefs.unifiedCache)
		{
			// localRoot is concatenated directly, so it must end with a path separator.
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
	 * A null id or element is ignored. A known id has its element replaced, so each id appears
	 * once.
	 */
	public void registerDatabaseID(String id, ELBase el)
	{
		if ((id == null) || (el == null))
		{
			return;
		}
		// Every access to databaseIDs in this class holds syncBDID.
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
	 * Ids are joined with ";", for example "a;b". The result is "" when none are registered.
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
					// Each registered ELMasterDB must have a non-null databaseID.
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
	 * Sums failures over registered master DBs only. The result is 0 when there are none.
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
	 * Looks only at the top level of the active list, not inside multi-zone elements. id must be
	 * non-null.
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
	 * Searches depth-first through multi-zone sub-playlists and skips empty zone slots. The first
	 * match wins.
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
				// The list only ever receives databaseID itself. After the first playlist with a
				// match, all later playlists are skipped, so checkForUpdate runs at most once per
				// call.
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
	 * Compares names case-insensitively, and only at the top level of each playlist.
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
	 * Reuses a master DB already loaded from this URL. Otherwise the emergency list is rebuilt
	 * around one new master DB and downloaded; on failure the list is removed. Only comeBack 0
	 * opens the modal playlist. Other values return true after validation without showing it.
	 */
	public boolean playEmergencyList(String masterDb, int dbId, int comeBack, boolean cacheDownloadOnly, String newsfeedSound)
	{
		TVPlayList pl = null;
		ELMasterDB emergencyMDB = null;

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
			// Playback is stopped before the elements are cleared.
			pl.stopPlayBack(false);
			pl.clearElements();
			addElementToList(pl, newMDB);
			if (downloadList(pl, localRoot, TVPrefs.remoteRoot, false) != 0)
			{
				removeList(pl);
				TVLog.w("TVPlayListManager/playEmergencyList", "Error downloading list");
			}
			else
			{
				// The list is validated and the INI entry written only when the temporary files
				// were moved. The new master DB is used either way.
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
			// A master DB with this URL that lives in a regular list is refused.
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
			if (comeBack == 0)
			{
				Point size = emergencyMDB.getContentSize();
				// A non-positive content size falls back to the full display.
				if ((size.x <= 0) || (size.y <= 0))
				{
					size = TVUtils.getRealDisplaySize();
				}
				TVLog.i("TVPlayListManager/playEmergencyList", "Content size: " + size.toString());
				Point region = TVUtils.getRealDisplaySize();
				// Centered horizontally, aligned to the bottom of the display
				int posX = (region.x - size.x) / 2;
				// A 1920x1080 display with 1280x200 content gives posX 320 and posY 880. Content
				// larger than the display gives negative positions.
				int posY = region.y - size.y;
				TVLog.i("TVPlayListManager/playEmergencyList", "Pos: " + posX + "," + posY + " - " + size.x + "x" + size.y);
				scriptEngine.modalPlayList(EMERGENCY_LIST_NAME, posX, posY, size.x, size.y, 0, 0L, true);
			}
			return true;
		}
		return false;
	}

	/**
	 * Parameters are triples "id,version,delay" separated by commas or semicolons. A null argument
	 * reuses the last stored string. A new string of two tokens or fewer is replaced by the stored
	 * one when one exists.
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
			// Runs of separators count as one. A leading separator still yields an empty first
			// token.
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

				// A trailing partial triple is dropped. Seven tokens give lim 6, which means two
				// triples. A bad number skips only its own triple.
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

	private boolean isListSchedule(TVPlayList pl)
	{
		// Schedule and group names use a backslash after the folder prefix.
		return pl.getName().startsWith("schedules\\") || pl.getName().startsWith("groups\\");
	}

	public ArrayList<TVPlayList> getPlayLists()
	{
		return playLists;
	}

	/**
	 * Drops any existing entry with the same name before appending, so the new list ends up last.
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
			}
		}
		playLists.add(pl);
	}

	public ELDesign getMessageInfoBar()
	{
		return messageInfoBar;
	}

	/**
	 * Exact, case-sensitive match. The result is TVC_ERROR (-1) when unknown. command must be
	 * non-null.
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
	 * Exact, case-sensitive match. The result is TVC_ERROR (-1) when unknown. command must be
	 * non-null.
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

}
