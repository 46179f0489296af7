/*
 * Builds a playlist from an XML master database file and keeps it in step with a remote update
 * counter. generatePlayList reads the TVTDatabase header unit first: flags, background colour,
 * database ID, update counter, volume, conditions and weights. It then walks every ITEM unit and
 * turns each entry, by its lowercased title prefix, into media files, designs, directories,
 * commands, nested master databases, overlays, multi-zone layouts or configured widgets. Each
 * entry goes in through addElementToPlayList or addFileToPlayList. checkForUpdate only acts once
 * generatePlayList has stored a counter of zero or more, and it calls checkForChanges when the
 * counter it is given differs. The nested MasterDB, ObjectParams and Field classes hold per-object
 * parameter fields decoded from XMLChange units, keyed by uniqueID, that are attached to designs.
 */
package com.ralleren.tvslide4droid;

import android.graphics.Point;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.webkit.URLUtil;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ELMasterDB extends ELDynamicPlayList
{
	/**
	 * Title prefixes for widget entries, compared with startsWith against the lowercased entry
	 * title, so they must stay lowercase.
	 */
	private static final String WIDGET_WEATHER      = "tvtwidgetmeteo :";
	private static final String WIDGET_HOROSCOPE    = "tvtwidgethoroscope :";
    private static final String WIDGET_SOCIAL       = "tvtwidgetsocial :";
	private static final String WIDGET_QUOTES       = "tvtwidgetcitations :";
	private static final String WIDGET_DIVERS       = "tvtwidgetdivers :";
	private static final String WIDGET_CLOCK        = "tvtwidgetclock :";
	private static final String[] RESERVED_FIELDS = new String[]{"id", "validate", "tvt"};
	private static final String TAG = "ELMasterDB";

    /**
     * Per-entry record handed to designs: the entry id, the tvtID, the owning database ID, and the
     * object parameter sets parsed from the entry's box params.
     */
    public static class MasterDB
	{
		private static final String TAG = "MasterDB";
		String dbID = null;
		int id = -1;
		int tvtID = -1;

		boolean hasChanged = true;
        /**
         * Every method of this class except getField synchronizes on this list itself, so a lookup
         * followed by an insert happens as one step.
         */
        final ArrayList<ObjectParams> objectsParams = new ArrayList<>();

		public MasterDB(int id, int tvtID, String dbID)
		{
			this.dbID = dbID;
			this.id = id;
			this.tvtID = tvtID;
		}

		@Override
		public String toString()
		{
			return "ELMasterDB: "+id + " - "+tvtID + " - "+dbID;
		}

		public void clearObjectsParams()
		{
			synchronized (objectsParams)
			{
				objectsParams.clear();
			}
		}

		/**
		 * Merges each XMLChange unit into the ObjectParams with the same uniqueID, creating it if
		 * absent, so repeated calls update fields rather than duplicate objects. Units whose
		 * uniqueID is missing, non-numeric or negative are ignored. An empty string adds nothing.
		 */
		public void addObjectParams(String objectXml, int origin)
		{
			if (!objectXml.isEmpty())
			{

				TVXMLReader paramFile = null;
				try
				{
					// A parse failure is logged and leaves paramFile null, so the whole call adds
					// nothing.
					paramFile = new TVXMLReader(objectXml);
				}
				catch (Exception e)
				{
					TVLog.w("MasterDB/addObjectParams", "Error decoding box params: "+e.toString()+" ("+objectXml+")");
				}

				if (paramFile!=null)
				{
					paramFile.setUnitName("XMLChange");

					//Loop over XMLChange units
					int numUnit = 0;
					// The post-increment selects units 0, 1, 2 and so on until selectUnit reports
					// that no unit is left.
					while (paramFile.selectUnit(numUnit++))
					{
						int uniqueID = -1;
						try
						{
							// A missing or non-numeric uniqueID leaves -1, which the test below
							// rejects.
							uniqueID = Integer.parseInt(paramFile.getString("uniqueID"));
						}
						catch (Exception e)
						{

						}

						if (uniqueID>=0)
						{
							synchronized (objectsParams)
							{
								ObjectParams objectParams = getObjectParams(uniqueID);
								if (objectParams==null)
								{
									objectParams = new ObjectParams(uniqueID);
									objectsParams.add(objectParams);
								}

								// Index 0 is read before the loop, so x starts at 1; the walk ends
								// when getFieldName returns null. The uniqueID field itself is
								// never stored as a field.
								String fieldName = paramFile.getFieldName(0);
								int x = 1;
								while (fieldName!=null)
								{
									if (!fieldName.equals("uniqueID"))
									{
										String loFieldName = fieldName.toLowerCase();
										String fieldContent = paramFile.getString(fieldName);
										if (loFieldName.startsWith("rtfdata") || loFieldName.startsWith("addmediaobjectbase64"))
										{
											try
											{
												// On a decode failure the raw text is kept and
												// stored as it is under the original field name.
												fieldContent = new String(Base64.decode(fieldContent.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP));
											}
											catch (Exception e)
											{
												TVLog.w("MasterDB/addObjectParams", "Error decoding B64 field "+fieldName+": "+e.toString());
											}
											if (loFieldName.startsWith("addmediaobjectbase64"))
											{
												// When this text is not readable XML the reader is
												// null, and the decoded text is stored under the
												// original name at the check below.
												TVXMLReader xmlReader = TVXMLReader.Builder(fieldContent);
												if (xmlReader!=null)
												{
													xmlReader.setUnitName("TVTAdditionalMedias");
													// Only the first TVTAdditionalMedias unit is read;
													// its fields are flattened into the same object
													// under their own names.
													xmlReader.selectUnit(0);
													String subFieldName = xmlReader.getFieldName(0);
													int y = 1;
													while (subFieldName!=null)
													{
														String loSubFieldName = subFieldName.toLowerCase();
														String subFieldContent = xmlReader.getString(subFieldName);
														if (loSubFieldName.startsWith("rtfdata"))
														{
															try
															{
																subFieldContent = new String(Base64.decode(subFieldContent.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP));
															}
															catch (Exception e)
															{
																TVLog.w("MasterDB/addObjectParams", "Error decoding B64 field "+subFieldName+": "+e.toString());
															}
														}
														if (subFieldContent!=null)
														{
															// Sub-fields go through addField, so a sub-field
															// that shares a name with an earlier field replaces
															// that field's content in place.
															objectParams.addField(subFieldName, subFieldContent, origin);
														}
														subFieldName = xmlReader.getFieldName(y++);
													}
													fieldContent = null; //Don't add the encoded field
												}
											}
										}

										if (fieldContent!=null)
										{
											objectParams.addField(fieldName, fieldContent, origin);
										}
									}

									fieldName = paramFile.getFieldName(x++);
								}

								TVLog.i("MasterDB/addObjectParams", objectParams!=null ? objectParams.report() : "No params");
							}
						}
					}
				}
			}
		}

		/**
		 * Returns the numElement-th object, counting from zero, among those whose uniqueID is 0 or
		 * at least 100000. For IDs [5, 100001, 0] and numElement 1: 5 is skipped, 100001 turns the
		 * count from 1 to 0, and the object with ID 0 is returned. A negative numElement returns
		 * the first match; null when too few match.
		 */
		public ObjectParams getAddedObjectParams(int numElement)
		{
			ObjectParams objectParams;
			synchronized (objectsParams)
			{
				for (int i=0; i<objectsParams.size(); i++)
				{
					objectParams = objectsParams.get(i);
					if (objectParams.uniqueID>=100000 || objectParams.uniqueID==0)
					{
						if (numElement--<=0)
						{
							return objectParams;
						}
					}
				}
			}
			return null;
		}

		/**
		 * Linear search that returns the first object with this uniqueID, or null.
		 */
		public ObjectParams getObjectParams(int uniqueID)
		{
			ObjectParams objectParams;
			synchronized (objectsParams)
			{
				for (int i=0; i<objectsParams.size(); i++)
				{
					objectParams = objectsParams.get(i);
					if (objectParams.uniqueID==uniqueID)
					{
						return objectParams;
					}
				}
			}
			return null;
		}

		/**
		 * Exact, case-sensitive match on the name; the first matching field wins, and defaultValue
		 * is returned when none matches.
		 */
		public String getField(ObjectParams params, String fieldName, String defaultValue)
		{
			ArrayList<Field> fields = params.fields;
			for (int i=0; i<fields.size(); i++)
			{
				Field f = fields.get(i);
				if (f.name.equals(fieldName))
				{
					return f.content;
				}
			}
			return defaultValue;
		}
	}

	/**
	 * Fields are replaced as whole objects by ObjectParams, never changed in place.
	 */
	public static class Field
	{
		String name;
		String content;
		int origin;

		public Field(String n, String c, int o)
		{
			name = n;
			content = c;
			origin = o;
		}

		/**
		 * parseInt throws on null or non-numeric content; that exception is caught, so defVal
		 * comes back. For example "12px" gives defVal.
		 */
		public int getInt(int defVal)
		{
			int tmp = defVal;
			try
			{
				tmp = Integer.parseInt(content);
			}
			catch (Exception e)
			{

			}
			return tmp;
		}

		public float getFloat(float defVal)
		{
			float tmp = defVal;
			try
			{
				tmp = Float.parseFloat(content);
			}
			catch (Exception e)
			{

			}
			return tmp;
		}

		/**
		 * Only the exact lowercase strings "true" and "false" are recognised; "TRUE" or "1" return
		 * defVal.
		 */
		public boolean getBoolean(boolean defVal)
		{
			if (content.equals("true"))
				return true;
			else if (content.equals("false"))
				return false;
		
			return defVal;
		}
	}

	/**
	 * Field names are unique within one object: addField replaces a field of the same name instead
	 * of appending a second one.
	 */
	public static class ObjectParams
	{

		/**
		 * Origin tags stored on each field; report prints any origin other than ORIGIN_MDB as
		 * "Database".
		 */
		static final int ORIGIN_MDB = 1;
		static final int ORIGIN_BDD = 2;

		int uniqueID;
		final ArrayList<Field> fields = new ArrayList<>();

		public ObjectParams(int uniqueID)
		{
			this.uniqueID = uniqueID;
		}

		/**
		 * Content is first URL-decoded as UTF-8 when it is a valid URL, then HTML-unescaped;
		 * either step keeps the current text if it throws. A field of the same name is then
		 * replaced at its index, so field order is kept; otherwise the field is appended.
		 */
		public void addField(String name, String content, int origin)
		{
			// Text that is not a URL is never URL-decoded, so a '+' or '%' in plain text survives
			// unchanged.
			if (URLUtil.isValidUrl(content))
			{
				try
				{
					content = URLDecoder.decode(content, "UTF-8");
				}
				catch (Exception e)
				{
				}
			}

			try
			{
				content = StringHelper.unescapeHTML(content);
			}
			catch (Exception e)
			{
			}

			Field field = null;
			synchronized (fields)
			{
				int i = 0;
				while (i<fields.size() && !fields.get(i).name.equals(name))
				{
					i++;
				}

				if (i>=fields.size())
				{
					field = new Field(name, content, origin);
					fields.add(field);
				}
				else
				{
					field = new Field(name, content, origin);
					fields.set(i, field);
				}
			}
		}

		/**
		 * An out-of-range index returns null, so callers can walk fields from 0 until they get
		 * null.
		 */
		public Field getField(int numField)
		{
			Field f = null;
			synchronized (fields)
			{
				if (numField >= 0 && numField < fields.size())
				{
					f = fields.get(numField);
				}
			}
			return f;
		}

		public Field getField(String fieldName)
		{
			for (int i=0; i<fields.size(); i++)
			{
				Field f = fields.get(i);
				if (f.name.equals(fieldName))
				{
					return f;
				}
			}
			return null;
		}

		/**
		 * A missing field yields an empty string, not null.
		 */
		public String getString(String fieldName)
		{
			String ret = "";
			Field f = getField(fieldName);
			if (f!=null)
			{
				ret = f.content;
			}
			return ret;
		}

		/**
		 * A missing field or unparsable content both give defVal, for example "abc" gives defVal.
		 */
		public float getFloat(String fieldName, float defVal)
		{
			Field f = getField(fieldName);
			if (f!=null)
			{
				float tmp = defVal;
				try
				{
					tmp = Float.parseFloat(f.content);
				}
				catch (Exception e)
				{

				}
				return tmp;
			}
			return defVal;
		}

		public int getInt(String fieldName, int defVal)
		{
			Field f = getField(fieldName);
			if (f!=null)
			{
				int tmp = defVal;
				try
				{
					tmp = Integer.parseInt(f.content);
				}
				catch (Exception e)
				{

				}
				return tmp;
			}
			return defVal;
		}

		/**
		 * Update an existing int field value in this
		 * @param name
		 * @param value
		 */
		public void setInt(String name, int value)
		{
			// i is declared outside the loop so that afterwards it holds either the index of the
			// match or fields.size() when there is none.
			int i;

			synchronized (fields)
			{
				int fieldOrigin = -1;
				for (i=0; i<fields.size(); i++)
				{
					if (fields.get(i).name.equals(name))
					{
						fieldOrigin = fields.get(i).origin;
						break;
					}
				}

				// A name that is not present is ignored, so this never adds a field. The
				// replacement keeps the old field's origin.
				if (i<fields.size())
				{
					fields.set(i, new Field(name, Integer.toString(value), fieldOrigin));
				}
			}
		}

		public String report()
		{
			return report("");
		}

		/**
		 * Builds one line per field, for example "Object 12 field text = Hi (MasterDB)". An object
		 * with no fields gives an empty string.
		 */
		public String report(String prefix)
		{
			String ret = "";
			synchronized (fields)
			{
				for (int i = 0; i < fields.size(); i++)
				{
					Field f = fields.get(i);
					ret += prefix + "Object " + uniqueID + " field " + f.name + " = " + f.content+" ("+(f.origin==ORIGIN_MDB?"MasterDB":"Database")+")" + "\n";
				}
			}
			return ret;
		}
	}

    /**
     * Taken from the header's Var4 and registered with the manager under this value.
     */
    public String databaseID = null;
	public String simpleName = "";
    /**
     * -2 until generatePlayList runs, and -1 when Var5 cannot be parsed; checkForUpdate does
     * nothing while this is negative.
     */
    private long nbUpdates = -2;
	/**
	 * Counter passed to the last checkForUpdate that started an update, or -1 before any.
	 * generatePlayList adopts it when the file's counter differs.
	 */
	private long lastCounter = -1;
	/**
	 * Entry id whose element is set as the first one played when the list is next generated.
	 */
	private int firstChangeId = 0;
	private int screenType = -1;
 	/**
 	 * The value 17 makes each entry's tvtparam2 be read for video URLs or titles.
 	 */
 	private int specialType = -1;
	/**
	 * Directory part of the constructor file name, trailing slash included, used to resolve
	 * database names that lack ".xml". With no slash it is the whole name.
	 */
	private final String dbRoot;
	private boolean alreadyChecking = false;
	/**
	 * Set by the constructor and also switched on, never off, by header flag 0x8000.
	 */
	private boolean loadOnlyValidated;

	public ELMasterDB(String _n, String _fn, boolean loadOnlyValid)
	{
		// A name without the databases path, checked case-insensitively, gets the cloud prefix.
		// For example "news.xml" becomes "TVTCloud:medias/misc/databases/news.xml", while dbRoot
		// is computed from the unprefixed name.
		super(_n, _fn.toLowerCase().contains("medias/misc/databases/") ? _fn : "TVTCloud:medias/misc/databases/" + _fn);
		loadOnlyValidated = loadOnlyValid;
		canBeUsedTwice = true;
		int idx = _fn.lastIndexOf("/");
		if (idx>=0)
		{
			dbRoot = _fn.substring(0, idx+1);
		}
		else dbRoot = _fn;

		// Short form of the name, used in update-check logs.
		simpleName = TVUtils.simplifyMDBName(name);

		TVLog.i(TAG, "Name: " + name);
		TVLog.i(TAG, "File: " + fileName);
		TVLog.i(TAG, "Root: " + dbRoot);
	}

	@Override
	public void setConditions(String cond)
	{
		super.setConditions(cond);
		String numToPlayStr = getCondValue(cond, "setIN");
		String durToPlayStr = getCondValue(cond, "setMD");
		String maxToPlayStr = getCondValue(cond, "setED");
		TVLog.i(TAG, "setIN="+numToPlayStr+", setMD="+durToPlayStr+", setED="+maxToPlayStr);

		if (numToPlayStr!=null)
		{
			numToPlay = TVUtils.getIntFromString(numToPlayStr, -1);
		}

		// The count is not positive when setIN is absent and the current value is zero or less, or
		// when it parses to -1 or 0.
		if (numToPlay<=0)
		{
			if (durToPlayStr!=null)
				durToPlay = TVUtils.getIntFromString(durToPlayStr, -1);
			if (maxToPlayStr!=null)
				maxToPlay = TVUtils.getIntFromString(maxToPlayStr, -1);
		}
		else
		{
			if (durToPlayStr!=null && maxToPlayStr!=null)
			{
				TVLog.w(TAG, "Warning, trying to set both number of elements and time conditions, prioritising number");
			}
		}

		String percentageStr = getCondValue(cond, "pc");
		if (percentageStr!=null)
		{
			// An unparsable pc value gives 0, which leaves the count and actualPercent as they
			// were.
			percentage = TVUtils.getIntFromString(percentageStr, 0);
			if (percentage>0)
			{
				actualPercent = percentage;
				numToPlay = 1;
			}
		}

		TVLog.i(TAG, "Number of elements conditions: " + numToPlay + " - " + durToPlay + " - " + maxToPlay+" - "+percentage+"% for "+name);
	}

	@Override
	String getPlayListName()
	{
		return "ELMasterDB: " + name;
	}

	public Point getContentSize()
	{
		if (dynPlayList != null)
		{
			return dynPlayList.getContentSize();
		}
		return null;
	}

	@Override
	public Date getLastUpdate()
	{
		return lastUpdate;
	}

	@Override
	public int downloadFiles(String alreadyDone, boolean onlyStatic)
	{
		// The result of the inherited download is discarded; this always reports 0.
		super.downloadFiles(alreadyDone, onlyStatic);
		return 0;
	}

	/**
	 * Starts a refresh only when a counter was loaded from the file and the one given differs. The
	 * new counter and first-change id are stored before checkForChanges so the regeneration can
	 * compare counters and pick the first element. alreadyChecking is cleared at the end of every
	 * call, so it only blocks calls made while this one is still running.
	 */
	public void checkForUpdate(final long counter, final int firstChangeID)
	{
		if (nbUpdates<0)
		{
			TVLog.i("ELMasterDB/checkForUpdate", "Not ready yet");
		}
		else
		{
			TVLog.i("ELMasterDB/checkForUpdate", "Checking for update: " + nbUpdates + "<->" + counter + " - " + firstChangeID + " in MDB " + simpleName);

			if (nbUpdates != counter)
			{
				if (!alreadyChecking)
				{
					alreadyChecking = true;
					TVLog.i("ELMasterDB/checkForUpdate", "List has changed, updating " + getName());

					lastCounter = counter;
					firstChangeId = firstChangeID;
					// Conditions are applied again from an empty string before the list is checked
					// for changes.
					setConditions("");
					checkForChanges(false, true);
				}
				else
				{
					TVLog.i("ELMasterDB/checkForUpdate", "Update already in progress");
				}
			}
			else
			{
				TVLog.i("ELMasterDB/checkForUpdate", "Update counter has not changed");
			}
		}
		alreadyChecking = false;
	}

	/**
	 * Marks as displayed only the elements whose masterDB id equals id and hides all others.
	 * Returns whether any element matched, or false when there is no dynamic playlist.
	 */
	public boolean validateSingleID(int id)
	{
		if (dynPlayList!=null)
		{
			boolean playList = false;
			for (int i=0; i<dynPlayList.elementList.size(); i++)
			{
				ELBase elem = dynPlayList.elementList.get(i);
				elem.isDisplayed = (elem.masterDB.id==id);
				if (elem.isDisplayed)
				{
					playList = true;
				}
			}

			return playList;
		}
		return false;
	}

	/**
	 * Splits on commas, drops every entry that starts with item, and joins the rest. For example
	 * "dur:30,ov:a" with "dur" gives "ov:a". Because this is a prefix match, "duration:5" would
	 * also be dropped.
	 */
	private String removeFromConds(String cond, String item)
	{
		String[] fields = cond.split(",");
		String ret = "";
		for (int i=0; i<fields.length; i++)
		{
			if (!fields[i].startsWith(item))
			{
				if (!ret.isEmpty())
					ret += ",";
				ret += fields[i];
			}
		}
		return ret;
	}

	/**
	 * Drops the last four characters, normally ".emi", and adds ".xml", putting the cloud media
	 * prefix in front unless it is already present (case-insensitive). For example "shows/a.emi"
	 * becomes "TVTCloud:medias/shows/a.xml". Names shorter than four characters throw.
	 */
	static public String transformDesignFileName(String fileName)
	{
		String fileNameBase = fileName.substring(0, fileName.length() - 4);
		if (!fileName.toLowerCase().startsWith("tvtcloud:"))
		{
            return "TVTCloud:medias/" + fileNameBase + ".xml";
        }
		else
		{
			return fileNameBase + ".xml";
		}
	}

	@Override
	public boolean generatePlayList(String file, boolean getStaticItem)
	{
		boolean ret = false;
		TVLog.i("ELMasterDB/generatePlayList", "Generating playlist from " + file);
		TVXMLReader params = null;
		try
		{
			String content = TVUtils.loadTextFile(file);
			params = new TVXMLReader(content);
		}
		catch (Exception e)
		{
		}

		if (params != null)
		{
			int numUnit;
			int feat;

            // This first pass over the ITEM units only logs whether any entry holds several media
            // on one screen; it changes no state.
            params.setUnitName("ITEM");
            numUnit = 0;
            while (params.selectUnit(numUnit++))
            {
                String tmp = params.getString("media", "id");
                if (tmp.equals("-101"))
                {
                    TVLog.i("ELMasterDB/generatePlayList", "List contains multiple medias on the same screen");
                    break;
                }
            }

			// Header values come from unit 0 of TVTDatabase.
			params.setUnitName("TVTDatabase");
			params.selectUnit(0);

			feat = 0;
			try
			{
				// A missing or non-numeric Flag2 leaves every flag off.
				feat = Integer.parseInt(params.getString("Flag2"));
			}
			catch (Exception e)
			{

			}
			TVLog.i("ELMasterDB/generatePlayList", "Playlist Flags: " + Integer.toBinaryString(feat));
			// Bit masks: 0x01 random, 0x02 multiDiff, 0x04 keepAspectRatio, 0x10 stretchPDF, 0x20
			// sendStats, 0x400 useVolume. For example Flag2=1029 (0x405) turns on random,
			// keepAspectRatio and useVolume.
			this.params.random = (feat & 0x01) == 1;
			this.params.multiDiff = (feat&0x02) == 2;
			this.params.keepAspectRatio = (feat&0x04) == 4;
			this.params.stretchPDF = (feat&0x0010) == 0x010;
			this.params.sendStats = (feat&0x020) == 0x20;
			this.params.useVolume = (feat&0x0400) == 0x400;

			if ((feat&0x08000) == 0x08000)
			{
				loadOnlyValidated = true;
			}

			try
			{
				String tmp = params.getString("backgroundColor");
				// The first character is dropped and the rest is read as hex, with full alpha
				// forced on. For example "#336699" gives 0xFF336699; any failure leaves a
				// transparent background.
				int c = Integer.parseInt(tmp.substring(1), 16);
				this.params.backgroundColor = c|0xFF000000;
            }
			catch (Exception e)
			{
                TVLog.w("ELMasterDB/generatePlayList", "Error getting BG Color: "+e.toString());
				this.params.backgroundColor = 0x00;
			}

			TVLog.i("ELMasterDB/generatePlayList", this.params.toString());

			String tmpDatabaseID = params.getString("Var4");
			// When Var4 is empty an error is logged, and the registration below still uses
			// whatever databaseID already holds.
			if (tmpDatabaseID!=null & !tmpDatabaseID.isEmpty()) {
				databaseID = tmpDatabaseID;
			}
			else {
				TVLog.e("ELMasterDB/generatePlayList", "ERROR ! masterDB without ID: "+name);
			}
			manager.registerDatabaseID(databaseID, this);
			setDatabaseID(databaseID);

			try
			{
				// An unparsable Var5 stores -1, which keeps checkForUpdate in its not-ready
				// branch.
				nbUpdates = Long.parseLong(params.getString("Var5"));
			}
			catch (Exception e)
			{
				nbUpdates = -1;
			}

			if (this.params.useVolume)
			{
				try
				{
					// Clamped to 0–100 and scaled to 0–1. For example 150 gives 1.0 and 40 gives
					// 0.4.
					int vol = params.getInt("soundLevel", 100);
					vol = Math.max(0, Math.min(100, vol));
					volume = vol / 100.0f;
				}
				catch (Exception e)
				{
					TVLog.w("ELMasterDB/generatePlayList", "Error getting sound level: "+e.toString());
					volume = 1.0f;
				}
			}

			conds = params.getString("tvtcond");

			// weightList holds comma-separated one-based entry positions, which are stored
			// zero-based. "1,3,3" becomes [0,2,2]; an entry that does not parse stays 0 and is
			// logged.
			weights = new int[0];
			String weightsStr = params.getString("weightList");
			if (!weightsStr.isEmpty())
			{
				String[] tmpWeight = weightsStr.split(",");
				weights = new int[tmpWeight.length];

				for (int i=0; i<tmpWeight.length; i++)
				{
					try
					{
						weights[i] = Integer.parseInt(tmpWeight[i])-1;
					}
					catch (Exception e)
					{
						TVLog.e("ELMasterDB/generatePlayList", "Weight "+i+" incorrect: "+tmpWeight[i]);
					}
				}
			}

			// Screen type 9 keeps a semicolon list of media as one item instead of one item per
			// file.
			screenType = params.getInt("screenType", -1);
			specialType = params.getInt("specialType", -1);

            params.setUnitName("ITEM");
			int numElements = params.countUnits();
			TVLog.i("ELMasterDB/generatePlayList", "MasterDB found with "+numElements+" entries, screen type "+screenType+", volume "+volume);

            long maxDate = 0;
			// Entry dates are read in the "dd/MM/yyyy HH:mm" pattern; cpt counts entries skipped
			// as unvalidated so far.
			final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
            int cpt = 0;
            int numberOverlays = 0;
            long lastDuration;

            for (int numElement = 0; numElement < numElements; numElement++)
            {
                params.selectUnit(numElement);
                String debugLine = "Entry " + (numElement + 1) + ": ";

                //Update check
                Date date;
                // Unreadable dates are ignored; only the latest one becomes lastUpdate.
                String tmpDate = params.getString("tvtlast");
                try
                {
                    date = dateFormat.parse(tmpDate);
                    if (date.getTime() > maxDate)
                        maxDate = date.getTime();
                }
                catch (Exception e)
				{
				}

				String validateString = params.getString("validate");
				// An entry counts as validated when validate is null or equals "true" in any case.
				boolean validated = validateString==null || "true".equalsIgnoreCase(validateString);

				debugLine += validated ? "(X)" : "( )";
				if (loadOnlyValidated && !validated)
				{
					// Weights that point at or past this entry's position among the kept entries
					// move down by one, so they still name the same later entries. With weights
					// [0,2,2], skipping entry 1 when cpt is 0 gives [0,1,1].
					for (int i=0; i<weights.length; i++)
					{
						if (weights[i]>=numElement-cpt)
						{
							weights[i]--;
						}
					}
					cpt++;
					continue;
				}

                // The match uses numElement, the raw ITEM index, which still counts skipped
                // entries.
                int tmpID = TVUtils.getIntFromString(params.getString("id"), -1);
                if (tmpID == firstChangeId)
                {
                    setFirstPlayedElement(numElement);
                }

                //Order of appearance
                int order = 0;
                try
                {
                    // A missing or non-numeric order gives 0.
                    order = Integer.parseInt(params.getString("tvtorder"));
                }
                catch (Exception e)
				{
					order = 0;
				}

                //If entry is multiple media...
                String medias = params.getString("media", "id");
                // A media id of "-101" marks an entry with several media on one screen.
                boolean multiMedia = medias.equals("-101");

                //Entry duration
                lastDuration = -1;
                try
                {
                    // lastDuration stays in seconds with -1 when absent, while duration below is
                    // in milliseconds with a 15 s default. For tvtdur "20" they are 20 and 20000;
                    // when absent, -1 and 15000.
                    lastDuration = Long.parseLong(params.getString("tvtdur"));
                }
                catch (Exception e)
				{
				}

                //Database ID
                String dbID = params.getString("tvtdb");

                //Entry ID
				int tvtID = -1;
				try
				{
					tvtID = Integer.parseInt(params.getString("tvtid"));
				}
				catch (Exception e)
				{
				}

                String designFileName = params.getString("tvtpreview");
                // Drops the 11-character local drive prefix so the path becomes relative.
                if (designFileName.startsWith("c:\\tvtools\\"))
				{
					designFileName = designFileName.substring(11);
                }

                String fileName = params.getString("media");
                try
                {
                    // The media path is URL-decoded and then HTML-unescaped; a failure keeps the
                    // raw text.
                    fileName = StringHelper.unescapeHTML(URLDecoder.decode(fileName, "UTF-8"));
                }
                catch (Exception e)
                {
                }

                String title = params.getString("titre");
                String cond = params.getString("tvtcond");

				//Overlays (Remplacement de l'image de fond)
                if (cond.contains("ov:"))
				{
					// The first "ov:" condition replaces the design file. The cloud media prefix
					// (17 characters) is then cut and slashes become backslashes, so
					// "ov:TVTCloud:/medias/bg/a.emi" gives "bg\a.emi".
					String[] fields = cond.split(",");
					for (int i=0; i<fields.length; i++)
					{
						if (fields[i].startsWith("ov:"))
						{
							designFileName = fields[i].substring(3);
							break;
						}
					}

					if (designFileName.startsWith("TVTCloud:/medias/"))
						designFileName = designFileName.substring(17);
					designFileName = designFileName.replace("/","\\");
				}


                String boxParams = params.getString("tvtparam1");
				String[] playUrlVideos = null;
				String[] videoTitles = null;

				String loTmp;
				if (specialType==17)
				{
					// tvtparam2 is base64 XML whose root command2, lowercased with backslashes
					// turned into slashes, is split on commas: into video URLs when var1 is 1,
					// otherwise into video titles.
					String specialParamsStr = params.getString("tvtparam2");
					String specialParams = null;

					try
					{
						byte[] tmpBoxParams = Base64.decode(specialParamsStr.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
						specialParams = new String(tmpBoxParams);
					}
					catch (Exception e)
					{
					}

					if (specialParams!=null)
					{
						TVXMLReader paramFile2 = TVXMLReader.Builder(specialParams);
						if (paramFile2!=null)
						{
							paramFile2.selectRoot();
							String tmpValue = paramFile2.getString("command2");

							if (!tmpValue.isEmpty())
							{
								tmpValue = tmpValue.replaceAll("\\\\", "/").toLowerCase();
								if (paramFile2.getInt("var1", 0)==1)
								{
									playUrlVideos = tmpValue.split(",");
								}
								else
								{
									videoTitles = tmpValue.split(",");
								}
							}
						}
					}

				}

                try
                {
                    // A decode failure keeps the raw text in boxParams and logs it.
                    byte[] tmpBoxParams = Base64.decode(boxParams.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                    boxParams = new String(tmpBoxParams);
                }
                catch (Exception e)
				{
                    TVLog.w("ELMasterDB/generatePlayList", "Failed to decode boxParams: "+e.toString());
				}

                String[] mediaList = null;

                int defaultDuration = 15 * 1000;
                long duration = defaultDuration;
                try
                {
                    duration = Long.parseLong(params.getString("tvtdur")) * 1000;
                }
				catch (Exception e)
				{
				}

                //Details des elements
                if (title != null && fileName != null)
                {
                    //Media
					loTmp = title.toLowerCase();
					// With a ';' in boxParams, medias stays "-101" and the multi-zone branch below
					// handles the entry. Without one, medias becomes "-102", so that branch is
					// skipped and the title prefixes decide instead.
					if (multiMedia && boxParams!=null && !boxParams.isEmpty())
					{
						TVLog.i("ELMasterDB/generatePlayList", "Multiple media on same screen");
						if (boxParams.contains(";"))
						{
							debugLine += "(MULTI)";
						}
						else
						{
							medias = "-102";
						}
					}
					else if (loTmp.startsWith("media :") || loTmp.startsWith("tvtmap :"))
                    {
                        // A semicolon list of files becomes a slide sequence, or one multi item
                        // when screenType is 9.
                        mediaList = fileName.split(";");
                        if (mediaList.length > 1)
                        {
							if (screenType!=9)
                            {
                                debugLine += "(SLIDE)";
                            }
                            else
                            {
                                debugLine += "(MULTI)";
                            }
                        }
                        else
                        {
                            debugLine += "(MEDIA) - " + fileName;
                        }
                    }

					if (mediaList!=null && mediaList.length>0)
					{
						//Overlays (Overlays d'image de fond ou de zones, comme les previsions météo)
						if (cond.contains("ov:"))
						{
							ELOverlayMedia overlay = null;
							String overlayDB = null;
							// A database name ending in ".xml" is used as is; otherwise it is
							// resolved against dbRoot. For example "meteo" with dbRoot
							// "misc/databases/" gives "misc/databases/meteo.xml".
							if (dbID != null && !dbID.isEmpty())
							{
								if (dbID.endsWith(".xml"))
								{
									overlayDB = dbID;
								}
								else
								{
									overlayDB = dbRoot+dbID + ".xml";
								}
							}


							// Same file-name mapping as transformDesignFileName.
							String prez_EMI = designFileName.substring(0, designFileName.length() - 4);
							String prez;
							if (!designFileName.toLowerCase().startsWith("tvtcloud:"))
							{
								prez = "TVTCloud:medias/"+prez_EMI+".xml";
							}
							else
							{
								prez = prez_EMI+".xml";
							}

							ELDesign overlayDesign = new ELDesign(localRoot, prez, lastDuration, null);
							overlayDesign.setInjectedDatabaseRoot(overlayDB);

							TVPlayList pl;
							TVSlideActivity slideActivity = TVPrefs.mainActivity;
							TVBaseLayout baseLayout = new TVBaseLayout(slideActivity);
							// numberOverlays starts at 0 in each generation, so overlay lists are
							// named OV0, OV1 and so on in entry order.
							pl = new TVPlayList("OV" + (numberOverlays++) + ": " + getGeneratedListName(), baseLayout, false);
							// tvtdur is in seconds; the overlay and its design get the value in
							// milliseconds.
							long overlayDuration = lastDuration * 1000;
							overlayDesign.duration = overlayDuration;
							overlayDesign.mediaDuration = overlayDuration;
							pl.elementList.add(overlayDesign);
							// The list is registered, downloaded and validated before it is sized
							// to its content, then placed at the origin with a transparent
							// background.
							manager.addPlayList(pl);
							downloadSubPlayList(pl);
							validatePlayList(pl);
							pl.setToContentSize();
							pl.setPosition(0, 0);
							pl.setBackgroundColor(0x00);
							overlay = new ELOverlayMedia(localRoot, name, "", pl, overlayDuration);
							overlayDesign.setMasterDB(new MasterDB(tmpID, tvtID, databaseID));
							addElementToPlayList(overlay, order, lastDuration, cond, playUrlVideos, videoTitles, validated, tmpID, medias);
						}

						if (screenType!=9)
						{

							// Each file gets the millisecond duration, not the raw tvtdur value.
							for (int i=0; i<mediaList.length; i++)
							{
								addFileToPlayList(mediaList[i], duration, boxParams, cond, playUrlVideos, videoTitles, validated, tmpID, medias);
							}
						}
						else
						{
							TVLog.i("ELMasterDB/generatePlayList", "Multiple media on same screen: "+fileName);
							addFileToPlayList(fileName, duration, boxParams, cond, playUrlVideos, videoTitles, validated, tmpID, medias);
						}
					}
					else if (medias.equals("-101"))
					{
						// command2 split on ';' gives the zone contents, URI-decoded; command3
						// split on ';' gives one database per zone. When the two counts differ, an
						// error is logged and the entry adds nothing.
						TVXMLReader awesomiumParams = TVXMLReader.Builder(boxParams);
						if (awesomiumParams!=null)
                        {
                            awesomiumParams.setUnitName("TVTAwesomiumParams");
                            awesomiumParams.selectUnit(0);

                            String[] multiContent = null;
                            try
                            {
                                String cmd2 = awesomiumParams.getString("command2");
								multiContent = cmd2.split(";");
							}
                            catch (Exception e)
                            {
                                TVLog.i("ELMasterDB/generatePlayList", "Error getting medias: "+e.toString());
                                multiContent = null;
                            }

                            if (multiContent!=null)
                            {
                                for (int i=0; i<multiContent.length; i++)
                                {
									multiContent[i] = Uri.decode(multiContent[i]);
                                }
                            }

                            String[] multiDB = null;
                            try
                            {
                                String cmd3 = awesomiumParams.getString("command3");
								multiDB = cmd3.split(";");
							}
                            catch (Exception e)
							{
                                TVLog.i("ELMasterDB/generatePlayList", "Error getting databases: "+e.toString());
                                multiDB = null;
                            }

                            if (multiDB.length != multiContent.length)
                            {
                                TVLog.e("ELMasterDB/generatePlayList", "Error getting databases: " + multiDB.length + " != "+multiContent.length);
                            }
                            else
                            {
								Point screenSize = TVUtils.getRealDisplaySize();
                                int sizeX;
                                int sizeY;
                                int dX = 0;
                                int dY = 0;

                                //Swapping cols and lines
                                if (screenSize.x>=screenSize.y)
                                {
                                    sizeX = screenSize.x / multiContent.length;
                                    sizeY = screenSize.y;
									dX = sizeX;
									dY = 0;
                                }
                                else
                                {
                                    sizeX = screenSize.x;
                                    sizeY = screenSize.y / multiContent.length;
									dX = 0;
									dY = sizeY;
                                }
                                TVLog.i("ELMasterDB/generatePlayList", "Content size: " + sizeX + "x" + sizeY+", duration: "+lastDuration);

                                int curX = 0;
                                int curY = 0;

                                // The multi-zone gets the full screen size, the zone count and the
                                // duration in milliseconds, and it loops.
                                ELMultiZone multiZone = new ELMultiZone(screenSize.x, screenSize.y, multiContent.length, duration, false);
								multiZone.loop = true;
                                for (int i=0; i<multiContent.length; i++)
                                {
									TVLog.i("ELMasterDB/generatePlayList", "Parsing "+multiContent[i]);
									if (multiContent[i].startsWith("modelConfig:"))
									{
                                        // The text after "modelConfig:" (12 characters) is base64
                                        // XML whose JSON unit gives previewDesign, tvtdb and
                                        // tvtid.
                                        String zoneParamsString = multiContent[i].substring(12);
                                        String zoneContent = null;
										try
										{
											byte[] tmpBoxParams = Base64.decode(zoneParamsString.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
											zoneContent = new String(tmpBoxParams);
										}
										catch (Exception e)
										{
										}

										if (zoneContent!=null)
										{
											TVLog.i("ELMasterDB/generatePlayList", "modelConfig: "+zoneContent);
											TVXMLReader zoneParams = TVXMLReader.Builder(zoneContent);
											if(zoneParams != null){
												TVLog.i("ELMasterDB/generatePlayList", "Found JSON Model Config");
												zoneParams.setUnitName("JSON");
												zoneParams.selectUnit(0);
												// designPrez always starts with the cloud prefix, so
												// the mapping below only swaps the extension:
												// "shows\a.emi" becomes
												// "TVTCloud:medias/shows/a.xml".
												String designPrez = "TVTCloud:medias/"+zoneParams.getString("previewDesign").replaceAll("\\\\","/");
												String db = zoneParams.getString("tvtdb");
												int w_tvtID = zoneParams.getInt("tvtid", -1);
												debugLine += " - "+designPrez + " ("+db+"/"+w_tvtID+")";

												String prez_EMI = designPrez.substring(0, designPrez.length() - 4);
												String prez;
												if (!designPrez.toLowerCase().startsWith("tvtcloud:"))
												{
													prez = "TVTCloud:medias/"+prez_EMI+".xml";
												}
												else
												{
													prez = prez_EMI+".xml";
												}
												ELDesign design = new ELDesign(localRoot, prez, lastDuration, null);

												// A database name without ".xml" is resolved against
												// dbRoot; an empty one means no injected database.
												if (db!=null && !db.isEmpty())
												{
													if (!db.endsWith(".xml"))
													{
														db = dbRoot+db + ".xml";
													}
												}
												else
												{
													db = null;
												}
												design.setInjectedDatabaseRoot(db);
												MasterDB masterDB = new MasterDB(tmpID, w_tvtID, databaseID);
												// Every zone design gets the object params of the
												// whole entry's box params.
												masterDB.addObjectParams(boxParams, ObjectParams.ORIGIN_MDB);
												design.setMasterDB(masterDB);
												// addPlayList creates playLists[i], so it must run
												// before the design is appended to it.
												multiZone.addPlayList(tmpPlayList.getBaseLayout(), curX, curY, sizeX, sizeY, i, tmpPlayList);
												multiZone.playLists[i].elementList.add(design);
											}
										}
									}
									else
									{
										TVLog.i("ELMasterDB/generatePlayList", "Media: "+multiContent[i]);
										debugLine += " - "+multiContent[i];
										multiZone.addPlayList(tmpPlayList.getBaseLayout(), curX, curY, sizeX, sizeY, i, tmpPlayList);
										addFileToPlayList(multiZone.playLists[i], multiContent[i], lastDuration, boxParams, cond, playUrlVideos, videoTitles, validated, tmpID, medias);
									}
                                    //Notre zone de synchro
                                    if (i==0)
									{
										// Zone 0 gets an end marker after its content, so its list
										// is created here when the modelConfig decode or parse
										// produced none.
										if (multiZone.playLists[i]==null)
										{
											multiZone.addPlayList(tmpPlayList.getBaseLayout(), curX, curY, sizeX, sizeY, i, tmpPlayList);
										}
										ELMZEnd multiZoneEnd = new ELMZEnd();
										multiZoneEnd.setParent(tmpPlayList);
										multiZoneEnd.setMultiZone(multiZone);
										multiZone.playLists[i].elementList.add(multiZoneEnd);
									}

									curX += dX;
									curY += dY;
								}
                            addElementToPlayList(multiZone, 0, lastDuration, cond, playUrlVideos, videoTitles, validated, tmpID, medias);
							}

							debugLine += "\n";
						}
						else
						{
							TVLog.i("ELMasterDB/generatePlayList", "Unable to create params reader");
                        }
                    }
                    else if (loTmp.startsWith("diaporama :"))
                    {
                        // var1 gives seconds per picture and overrides tvtdur (var1 "8" gives 8000
                        // ms). A var2 or var3 other than "0" turns on random order or fade, and
                        // var4 gives how many to play.
                        ELDirectory eld = new ELDirectory(localRoot, fileName);
                        TVXMLReader paramFile2 = TVXMLReader.Builder(boxParams);
                        boolean random = false;
                        boolean transition = false;
						int size = -1;
                        if (paramFile2 != null)
                        {
                            paramFile2.setUnitName("TVTAwesomiumParams");
                            paramFile2.selectUnit(0);
                            try
                            {
                                duration = Long.parseLong(paramFile2.getString("var1")) * 1000;
                            }
							catch (Exception e)
							{
							}
                            random = !paramFile2.getString("var2").equals("0");
                            transition = !paramFile2.getString("var3").equals("0");
							size = paramFile2.getInt("var4", -1);
						}
                        ELDynamicPlayList.PlaylistParams playParams = new ELDynamicPlayList.PlaylistParams();
						playParams.duration = duration;
						playParams.random = random;
						playParams.transition = transition ? "fade" : "";
						playParams.numberToPlay = size;
						eld.setParams(playParams);
						addElementToPlayList(eld, 0, 0, cond, playUrlVideos, videoTitles, validated, tmpID, medias);
						debugLine += "(DIRECTORY)" + (random ? "(RND)" : "") + (transition ? "(TR)" : "");
					}
					else if (loTmp.startsWith("command :"))
					{
						// The media name is expanded and then resolved through the file cache; its
						// root TYPE attribute chooses the command.
						String commandFile = fileCache.getLocalFileName(TVStringParser.staticParseString(fileName, null), false);
						debugLine += "(CMD) ";
						if (commandFile != null)
						{
							TVXMLReader fileParams = TVXMLReader.Builder(commandFile, true);
							if (fileParams != null)
							{
								fileParams.selectRoot();
								String type = fileParams.getString(null, "TYPE");
								if (type != null)
								{
									debugLine += type + " ";
									TVXMLReader paramFile2 = TVXMLReader.Builder(boxParams);
									if (paramFile2 != null)
									{
										paramFile2.setUnitName("TVTAwesomiumParams");
										if (paramFile2.selectUnit(0))
										{
											//Check real type
											int realType = TVPlayListManager.getTVTComNumber(type);
											//Embedded TV-T interface
											if (realType == TVPlayListManager.TVTCOM_OVERLAYMEDIA)
											{
												// For overlay-media commands, command2 chooses what
												// is embedded: a design ending in ".emi", a nested
												// master database ending in "/masterDb.xml", or
												// otherwise an overlay with no playlist.
												String newType = paramFile2.getString("command2");
												TVLog.i("DEBUG", newType);

												//Special case for emi embedding
												if (newType.endsWith(".emi"))
												{
													String prez = transformDesignFileName(newType);

													TVPlayList pl;
													TVSlideActivity slideActivity = TVPrefs.mainActivity;
													TVBaseLayout baseLayout = new TVBaseLayout(slideActivity);
													String plName = "OV" + (numberOverlays++) + ": " + getGeneratedListName();
													pl = new TVPlayList(plName, baseLayout, false);
													debugLine += pl.getName() + " - " + prez;
													ELDesign overlayDesign = new ELDesign(localRoot, prez, 0, null);
													pl.elementList.add(overlayDesign);
													manager.addPlayList(pl);
													downloadSubPlayList(pl);
													validatePlayList(pl);
													pl.setToContentSize();
													pl.setBackgroundColor(0x00);

													ELOverlayMedia overlay = new ELOverlayMedia(localRoot, plName, "", pl, 0);
													addElementToPlayList(overlay, 0, 0, cond, playUrlVideos, videoTitles, validated, tmpID, medias);
												}
												else if (newType.endsWith("/masterDb.xml"))
												{
													TVPlayList pl;
													TVSlideActivity slideActivity = TVPrefs.mainActivity;
													TVBaseLayout baseLayout = new TVBaseLayout(slideActivity);
													String plName = "OV" + (numberOverlays++) + ": " + getGeneratedListName();
													pl = new TVPlayList(plName, baseLayout, false);
													debugLine += pl.getName() + " - " + newType;

													// Nested master databases load only validated
													// entries.
													ELMasterDB mdb = new ELMasterDB(localRoot, newType, true);
													pl.elementList.add(mdb);
													manager.addPlayList(pl);
													downloadSubPlayList(pl);
													validatePlayList(pl);
													pl.setToContentSize();
													pl.setBackgroundColor(0x00);

													ELOverlayMedia overlay = new ELOverlayMedia(localRoot, plName, "", pl, 0);
													addElementToPlayList(overlay, 0, 0, cond, playUrlVideos, videoTitles, validated, tmpID, medias);

												}
												else
												{
													ELOverlayMedia overlay = new ELOverlayMedia(localRoot, "", "", null, 0);
													addElementToPlayList(overlay, 0, 0, cond, playUrlVideos, videoTitles, validated, tmpID, medias);
												}

												//Normal TVTCOMX
											}
											else
											{
												// Other command types take every non-empty command1
												// to command4 as parameters TVTComP1 to TVTComP4;
												// for example command2="x" gives TVTComP2=x.
												ELCommand command = new ELCommand(localRoot, type, TVUtils.removeLocalRoot(commandFile, localRoot));
												for (int i = 1; i <= 4; i++)
												{
													String paramValue = paramFile2.getString("command" + i);
													if (!paramValue.isEmpty())
													{
														String paramName = "TVTComP" + i;
														ELCmdParam cmdParam = new ELCmdParam(paramName, paramValue);
														debugLine += " - " + cmdParam.name + "=" + cmdParam.cmdParam;
														command.addParameter(cmdParam);
													}
												}
												addElementToPlayList(command, 0, 0, cond, playUrlVideos, videoTitles, validated, tmpID, medias);
											}
										}
										else
										{
											debugLine += "Didn't find params unit 0";
										}
									}
									else
									{
										debugLine += "Unable to read params";
									}
								}
							}
							else
							{
								debugLine += "Invalid xml" + commandFile;
							}
						}
						else
						{
							debugLine += "Unable to download " + fileName;
						}
					}
					else if (loTmp.startsWith("playlist :"))
                    {
                        //Playlists
                        debugLine += "(MDB) ";
                        // Folds a doubled databases path segment before the nested master database
                        // is built.
                        fileName = fileName.replace("/misc/databases/misc/Databases", "/misc/Databases");
						ELMasterDB pl = new ELMasterDB(localRoot, fileName, true);
						addElementToPlayList(pl, 0, 0, cond, playUrlVideos, videoTitles, validated, tmpID, medias);
					}
                    else
                    {
						// Falls back to the media file name when neither tvtpreview nor an "ov:"
						// condition gave a ".emi" design.
						if (designFileName == null || !designFileName.endsWith(".emi"))
						{
							designFileName = fileName;
						}

						//Récupération des infos de base depuis le fichier PARAMS
						if (designFileName.endsWith(".xml") && loTmp.startsWith("widget :"))
						{
							// For a widget whose file is a database, the design comes from the
							// database's previewDesign, and dbID becomes the path after
							// "databases/". For example ".../misc/databases/meteo.xml" gives
							// "meteo.xml". A match at index 0 is left whole.
							debugLine += "(DB) " + designFileName + " ";
							dbID = TVStringParser.staticParseString(designFileName, null);
							TVXMLReader paramFile2 = TVXMLReader.Builder(dbID, false);
							if (paramFile2 != null)
							{
								paramFile2.setUnitName("TVTDatabase");
								if (paramFile2.selectUnit(0))
								{
									designFileName = paramFile2.getString("previewDesign").replaceAll("\\\\", "/");

									int relativeIdx = dbID.indexOf("databases/");
									if (relativeIdx > 0)
									{
										dbID = dbID.substring(relativeIdx + 10);
									}

									// Widgets read from a database file drop the entry's tvtdur.
									lastDuration = -1;
								}
								else
								{
									TVLog.w("ELMasterDB/generatePlayList", "Abnormal TVTDatabase file");
								}
							}
							else
							{
								TVLog.w("ELMasterDB/generatePlayList", "Unable to read DB File " + designFileName);
							}
						}

						//Designs
						if (designFileName != null && designFileName.endsWith(".emi"))
                        {
                            String overlayDB = null;
							if (dbID != null && !dbID.isEmpty())
							{
								if (dbID.endsWith(".xml"))
								{
									overlayDB = dbID;
								}
								else
								{
									overlayDB = dbRoot+dbID + ".xml";
								}
							}

							String prez_EMI = designFileName.substring(0, designFileName.length() - 4);
                            String prez;
                            if (!designFileName.toLowerCase().startsWith("tvtcloud:"))
                            {
                                prez = "TVTCloud:medias/"+prez_EMI+".xml";
                            }
                            else
                            {
								prez = prez_EMI+".xml";
                            }


							debugLine += "(Design) " + prez;
							debugLine += " (" + (overlayDB == null ? "No Database" : overlayDB) +") "+ tmpID+" / "+tvtID; //Just for debug

							ELDesign design = new ELDesign(localRoot, prez, lastDuration, null);
                            design.setInjectedDatabaseRoot(overlayDB);
							// eProg is what gets added to the list: the design itself, or a modal
							// or overlay wrapper built by a widget branch. The masterDB is still
							// attached to the design.
							ELBase eProg = design;
							MasterDB masterDB = new MasterDB(tmpID, tvtID, databaseID);
                            // Box params holding this unit configure a widget; any other box
                            // params are parsed as XMLChange object params into the masterDB.
                            if (boxParams.contains("TVTAwesomiumParams"))
                            {
                                debugLine += "(Widget)";
                                TVXMLReader paramFile2 = null;
								try
								{
									paramFile2 = new TVXMLReader(boxParams);
								}
								catch (Exception e)
								{
									TVLog.w("ELMasterDB/generatePlayList", "Error decoding widget params: "+e.toString()+" ("+boxParams+")");
								}

								if (paramFile2 != null)
                                {
                                    paramFile2.setUnitName("TVTAwesomiumParams");
                                    paramFile2.selectUnit(0);

                                    //Type of widget
									int wVar1 = paramFile2.getInt("var1", -1);

									// command2 to command9 fill widget variables 0 to 7, and var4
									// selects the logo set.
									if (loTmp.startsWith(WIDGET_WEATHER))
									{
										debugLine += "(Meteo) ";

										for (int i = 0; i < 8; i++)
										{
											String wTmp = paramFile2.getString("command" + (i + 2));

											//Only the first three variables are transformed
											if (i>2)
												design.parserParams.widgetVariables[i] = wTmp;
											else
												design.parserParams.widgetVariables[i] = TVUtils.transformWeatherURL(wTmp);

											TVLog.i("ELMasterDB/generatePlayList", "Widget Var " + i + "=" + design.parserParams.widgetVariables[i]);
										}

										{
											design.parserParams.logoSet = paramFile2.getInt("var4", 0);
										}
									}
                                    //SOCIAL WIDGET
                                    else if (loTmp.startsWith(WIDGET_SOCIAL))
                                    {
                                        debugLine+="(Social)";

                                        boolean modal;
                                        // Widget type 14 is a message: title and text are
                                        // base64-decoded and the image path is expanded. A
                                        // non-zero var3 gives the duration in seconds; otherwise
                                        // tvtdur is used, so var3=0 with tvtdur 20 gives 20000 ms.
                                        if (wVar1 == 14)
                                        {
                                            debugLine+="(Message)";
                                            modal = paramFile2.getInt("var5", 0)==1; //modal if checked
											if (modal) debugLine+="(Overlay)";
											design.parserParams.widgetVariables[0] = TVUtils.decodeBase64String(paramFile2.getString("command2")); //Title
	                                    	design.parserParams.widgetVariables[1] = TVUtils.decodeBase64String(paramFile2.getString("command4")); //Message
											design.parserParams.widgetVariables[6] = TVStringParser.staticParseString(paramFile2.getString("command5"),null); //Image
	                                    	design.parserParams.widgetVariables[7] = paramFile2.getString("command7");
	                                    	design.parserParams.widgetVariables[8] = paramFile2.getString("command8");
	                                    	long durFromParams = paramFile2.getInt("var3", 0); //duration if not 0
											for (int i=0; i<design.parserParams.widgetVariables.length; i++)
											{
												if (design.parserParams.widgetVariables[i]!=null && !design.parserParams.widgetVariables[i].isEmpty())
													TVLog.i("ELMasterDB/generatePlayList", "WID["+i+"] = "+design.parserParams.widgetVariables[i]);
											}

											long messageDuration = durFromParams==0 ? lastDuration*1000 : durFromParams*1000;
											debugLine += " dur: " + messageDuration;
											design.forceDuration(true);

											// Unless this list is the one named "_emergency", the
											// design moves into its own overlay list centred to
											// the screen, and a modal element naming that list is
											// added in its place.
											if (modal && !playList.getName().equals("_emergency"))
											{
												Point screenSize = TVUtils.getRealDisplaySize();
												TVSlideActivity slideActivity = TVPrefs.mainActivity;
												TVBaseLayout baseLayout = new TVBaseLayout(slideActivity);
												String plName = "OV" + (numberOverlays++) + ": " + getGeneratedListName();
												TVPlayList pl = new TVPlayList(plName, baseLayout, false);
												pl.elementList.add(design);
												manager.addPlayList(pl);
												downloadSubPlayList(pl);
												validatePlayList(pl);
												design.duration = messageDuration;
												pl.setContentToSize(screenSize, Gravity.CENTER_HORIZONTAL);
												eProg = new ELModalPlaylist(localRoot, plName, messageDuration);
											}
                                        }
                                        else
                                        {
											// Types 7 and 8 only change the debug text; both read
											// the same fields.
											if (wVar1 == 7)
											{
												debugLine += "(RSS)";
											}
											else if (wVar1 == 8)
											{
												debugLine += "(Twitter)";
											}
											else
											{
												debugLine += "(UNKNOWN)";
											}
                                            modal = paramFile2.getInt("var5", 0)==1; //modal if checked
											design.parserParams.widgetVariables[0] = paramFile2.getString("command3"); //Title
	                                    	design.parserParams.widgetVariables[1] = paramFile2.getString("command4"); //URL
	                                    	design.parserParams.widgetVariables[6] = paramFile2.getString("command5"); //Logo
	                                    	design.parserParams.widgetVariables[7] = paramFile2.getString("command6"); //RSS or Twitter

	                                    	// A positive var3 page duration sets lastDuration to
	                                    	// 0; var4 caps the record count; the filters are
	                                    	// stored under key 0.
	                                    	TVStringParserParams.CustomBDDFilters customFilters = new TVStringParserParams.CustomBDDFilters();
											customFilters.pageDuration = paramFile2.getInt("var3", 0);
											if (customFilters.pageDuration>0) lastDuration = 0;
											customFilters.maxRecords = paramFile2.getInt("var4", 0);
											design.parserParams.bddFilters.put(0, customFilters);

											if (modal)
											{
												Point screenSize = TVUtils.getRealDisplaySize();
												TVSlideActivity slideActivity = TVPrefs.mainActivity;
												TVBaseLayout baseLayout = new TVBaseLayout(slideActivity);
												TVPlayList pl = new TVPlayList("OV" + (numberOverlays++) + ": " + getGeneratedListName(), baseLayout, false);
												pl.elementList.add(design);
												manager.addPlayList(pl);
												downloadSubPlayList(pl);
												validatePlayList(pl);
												pl.setToContentSize();
												// The overlay is anchored to the bottom edge, with
												// its width capped at the screen width. On a
												// 1920x1080 screen, a 2000x200 list at (0,0) becomes
												// 1920x200 at (0,880).
												pl.setPosition(pl.x, pl.y + screenSize.y - pl.h, Math.min(pl.w, screenSize.x), pl.h);
												pl.setBackgroundColor(0x00);
												eProg = new ELOverlayMedia(localRoot, name, "", pl, 0);
											}
										}
                                    }
									else if (loTmp.startsWith(WIDGET_CLOCK))
									{
										debugLine += "(Clock)";
										//Corner of the clock: 0 - top left, 1 - top right, 2 - bottom left, 3 - bottom right
										int corner = paramFile2.getInt("var4",0);
										int offsetHorizontal = paramFile2.getInt("var5",0);
										int offsetVertical = paramFile2.getInt("var6",0);

										Point screenSize = TVUtils.getRealDisplaySize();
										TVPlayList pl;
										TVSlideActivity slideActivity = TVPrefs.mainActivity;
										TVBaseLayout baseLayout = new TVBaseLayout(slideActivity);
										pl = new TVPlayList("OV" + (numberOverlays++) + ": " + getGeneratedListName(), baseLayout, false);

										// A non-zero var3 gives the clock's duration in seconds;
										// otherwise tvtdur is used, and both are converted to
										// milliseconds.
										long durFromParams = paramFile2.getInt("var3", 0); //duration for clock view
										durFromParams = durFromParams==0 ? lastDuration*1000 : durFromParams*1000;
										design.duration = durFromParams;
										design.mediaDuration = durFromParams;
										pl.elementList.add(design);
										manager.addPlayList(pl);
										downloadSubPlayList(pl);
										validatePlayList(pl);
										pl.setToContentSize();

										// Offsets are measured inward from the chosen corner. For
										// corner 3 with offsets 20 and 10 on a 1920x1080 screen, a
										// 300x100 list goes to (1600, 970). Any other corner value
										// keeps the position set by setToContentSize.
										switch (corner)
										{
											case 0:
												pl.setPosition(offsetHorizontal, offsetVertical);
												break;
											case 1:
												pl.setPosition(screenSize.x-(pl.w+offsetHorizontal), offsetVertical);
												break;
											case 2:
												pl.setPosition(offsetHorizontal, screenSize.y-(pl.h+offsetVertical));
												break;
											case 3:
												pl.setPosition(screenSize.x-(pl.w+offsetHorizontal), screenSize.y-(pl.h+offsetVertical));
												break;
										}

										pl.setBackgroundColor(0x00);

										eProg = new ELOverlayMedia(localRoot, name, "", pl, durFromParams);
									}
                                    //Quotes widget
                                    else if (loTmp.startsWith(WIDGET_HOROSCOPE) || loTmp.startsWith(WIDGET_QUOTES) || loTmp.startsWith(WIDGET_DIVERS))
                                    {
                                        // command2 goes to widget variable 6. A positive var3 page
                                        // duration removes "dur" conditions and sets lastDuration
                                        // to 0, so paging takes over the timing.
                                        debugLine+="(" + (loTmp.startsWith(WIDGET_QUOTES) ? "Quotes" : (loTmp.startsWith(WIDGET_HOROSCOPE) ? "Horoscope" : "Various")) +")";
										TVLog.i("ELMasterDB/generatePlayList", boxParams);
										design.parserParams.widgetVariables[6] = paramFile2.getString("command2"); //SIGN

										TVStringParserParams.CustomBDDFilters customFilters = new TVStringParserParams.CustomBDDFilters();
										customFilters.pageDuration = paramFile2.getInt("var3", 0);
										if (customFilters.pageDuration>0) {
											cond = removeFromConds(cond, "dur");
											lastDuration = 0;
										}

                                    	debugLine+="(Dur:"+lastDuration+", PageDur:"+customFilters.pageDuration+")";
										design.parserParams.bddFilters.put(0, customFilters);
									}

									else if (wVar1 == 100)
									{
										debugLine += "(Estate)";

										// Widget type 100 reads its location database from
										// command1, its page duration from var2 and its per-cycle
										// limit from var3.
										String locationDB = "TVTCloud:Medias/misc/spiLocation/"+paramFile2.getString("command1");
										TVStringParserParams.CustomBDDFilters customFilters = new TVStringParserParams.CustomBDDFilters();
										design.parserParams.widgetVariables[0] = locationDB;
										customFilters.pageDuration = paramFile2.getInt("var2", 0);
										if (customFilters.pageDuration>0) lastDuration = 0;
										customFilters.maxPlayedPerCycle = paramFile2.getInt("var3", -1);

										//Anciens Filtres
										String filterValue = paramFile2.getString("command2"); //Ref
										if (!filterValue.isEmpty())
										{
											customFilters.addFilters("ref", filterValue, TVStringParserParams.GroupOrFilter.class, TVStringParserParams.EqualFilter.class);
										}

										// The other filters are read only when the command2 ref
										// filter added none.
										if (customFilters.size() == 0)
										{
											//Chercher dans d'autres champs
											filterValue = paramFile2.getString("command4"); //Type
											if (!filterValue.isEmpty())
											{
												customFilters.addFilters("type", filterValue, TVStringParserParams.GroupOrFilter.class, TVStringParserParams.EqualFilter.class);
											}


											filterValue = paramFile2.getString("command5"); //Bien
											if (!filterValue.isEmpty())
											{
												customFilters.addFilters("bien", filterValue, TVStringParserParams.GroupOrFilter.class, TVStringParserParams.EqualFilter.class);
											}

											filterValue = paramFile2.getString("command6"); //CP min
											if (!filterValue.isEmpty())
											{
												customFilters.addFilters("cp", filterValue, TVStringParserParams.GroupOrFilter.class, TVStringParserParams.StartWithFilter.class);
											}

											filterValue = paramFile2.getString("command7"); //CP
											if (!filterValue.isEmpty())
											{
												customFilters.addFilters("cp", filterValue, TVStringParserParams.GroupOrFilter.class, TVStringParserParams.EqualFilter.class);
											}

											filterValue = paramFile2.getString("command9"); //Ville
											if (!filterValue.isEmpty())
											{
												customFilters.addFilters("ville", filterValue, TVStringParserParams.GroupOrFilter.class, TVStringParserParams.EqualFilter.class);
											}

											long minPrice = paramFile2.getInt("var4", -1); //Prix min
											long maxPrice = paramFile2.getInt("var5", -1); //Prix max

											// A price range is added only when the minimum is 0 or
											// more and the maximum is above it; var4=100000 with
											// var5=250000 adds both bounds.
											if (minPrice>=0 && maxPrice>minPrice)
											{
												//Sup à...
												String tmp;
												tmp = Long.toString(minPrice);
												customFilters.addFilter("prix", new TVStringParserParams.SuperiorFilter(tmp));

												//Inf à...
												tmp = Long.toString(maxPrice);
												customFilters.addFilter("prix", new TVStringParserParams.InferiorFilter(tmp));
											}
										}

										debugLine+="(CF:"+customFilters.size()+", Dur:"+customFilters.pageDuration+", Cyc:"+customFilters.maxPlayedPerCycle+")";
										design.parserParams.bddFilters.put(0, customFilters);
									}
                                }
                            }
                            else
                            {
                                // Non-widget box params become XMLChange object params tagged as
                                // coming from the master database.
                                masterDB.addObjectParams(boxParams, ObjectParams.ORIGIN_MDB);
                            }

                            design.setMasterDB(masterDB);
                            // Only design entries and overlays pass the tvtorder order here; the
                            // other entry kinds use 0.
                            addElementToPlayList(eProg, order, lastDuration, cond, playUrlVideos, videoTitles, validated, tmpID, medias);

                        }
                        else
                        {
                            TVLog.w("ELMasterDB/generatePlayList", "Invalid design entry "+(numElement+1)+" in " + name + ": " + designFileName);
                        }
                    }
                }
				else
				{
					TVLog.w("ELMasterDB/generatePlayList", "Invalid entry "+(numElement+1)+" in "+name);
				}

                TVLog.i("ELMasterDB/generatePlayList", debugLine);
            }

			if (maxDate > 0)
				lastUpdate = new Date(maxDate);
			else
				lastUpdate = null;

			// When checkForUpdate supplied a counter and the file's differs, the supplied counter
			// is adopted, so a later check with that same counter finds nothing changed.
			if (lastCounter>=0 && nbUpdates != lastCounter)
            {
                TVLog.e("ELMasterDB/generatePlayList", "WARNING: Counter in MDB file (" + nbUpdates + ") is DIFFERENT from counter sent by the WebService (" + lastCounter + ") !!!");
				nbUpdates = lastCounter;
			}

			ret = true;
		}
		else
		{
			TVLog.i("ELMasterDB/generatePlayList", "Playlist generation failed");
        }

        return ret;
    }

	@Override
	public String getRemoteFile(String remoteFile)
	{
		String content = null;
		remoteFile = getName();
		remoteFile = TVUtils.fixRemoteRoot(remoteFile, TVPrefs.remoteRoot);
		content = TVUtils.downloadTextFile(remoteFile);
		if (content == null)
		{
			TVLog.w(TAG, "Error downloading base file of " + getName());
		}
		return content;
	}
}
