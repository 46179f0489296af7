/*
 * A playlist built from a server-side directory listing. The constructor derives a cache file name
 * ending in directory.xml and a directory path relative to "/medias/". getRemoteFile fetches the
 * listing text from the main activity's service. generatePlayList reads an XML listing from a
 * cached file and adds one playlist entry per file name.
 */
package com.ralleren.tvslide4droid;

public class ELDirectory extends ELDynamicPlayList
{
	private final static String TAG = "ELDirectory";
	private String directory;

	public ELDirectory(String path, String name)
	{
		super(path, name);
		setHasNoPhysicalFile(true);
		// Appends "directory.xml" with exactly one slash before it, whether or not fileName
		// already ends in one.
		fileName += (fileName.endsWith("/") ? "" : "/") + "directory.xml";
		directory = name;

		// Keeps only the text after the first "/medias/", matched case-insensitively; e.g.
		// "X/Medias/a/b" becomes "a/b". The test i > 0 leaves a match at index 0 untouched.
		int i = directory.toLowerCase().indexOf("/medias/");
		if (i > 0) {
			directory = directory.substring(i + "/medias/".length());
		}

		TVLog.i(TAG, directory);
	}

	@Override
	String getPlayListName()
	{
		return "Directory: " + directory;
	}

	@Override
	boolean generatePlayList(String cachedFile, boolean completed)
	{
	  String xml = TVUtils.loadTextFile(cachedFile);
		TVXMLReader reader = TVXMLReader.Builder(xml);
		if (reader != null) {
			reader.setRootElement("files");
			reader.setUnitName("string");
			if (reader.countUnits() > 0) {
				TVLog.i(TAG, "Directory with " + reader.countUnits() + " entries");
				int i = 0;
				// Listing entries are bare names, so each one is prefixed with the directory name
				// plus a trailing slash, after cloud aliases are removed.
				String path = TVStringParser.removeCloudAliases(name + (name.endsWith("/") ? "" : "/"));
				// Default directory timeout 15 sec
				if (params.duration <= 0)
					params.duration = 15000;
				// selectUnit(i++) walks the units from 0 until it returns false, and empty names
				// are skipped.
				while(reader.selectUnit(i++))	{
					String file = reader.getString(null, null);
					if (!file.isEmpty()) {
						addFileToPlayList(path+file, -1);
					}
				}
			}
			else {
				TVLog.w(TAG, "Empty directory content");
				return false;
			}
		}
		else {
			TVLog.w(TAG, "Invalid directory content");
			return false;
		}

		return true;
	}

	@Override
	String getRemoteFile(String cachedFile)
	{
		TVToolsResponse response = null;
		
		for (int i = 0; i < 5; i++) {

			TVLog.i(TAG, "Requesting " + directory + " from server");

			// Makes up to five attempts, 100 ms apart, and stops at the first non-null result.
			// Slashes are sent as backslashes, so "a/b" becomes "a\b".
			response = TVPrefs.mainActivity.sendServiceCommand("genericMethod", "32", "1", "0", directory.replaceAll("/", "\\\\"), "");
			if (response != null && response.result != null)
				break;

			TVUtils.threadSleep(100);
		}

		// Returns null when every attempt failed or came back without a result.
		return  (response != null && response.result != null) ? response.result : null;
	}

}
