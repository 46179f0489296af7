/*
 * Installs fonts delivered as a zip archive. After the base download, downloadFiles opens the
 * cached archive, which carries a ".tmp" suffix in test mode. It extracts each entry, lower-cased
 * and with backslashes turned into slashes, into the tvslide/fonts storage folder, then
 * re-enumerates the fonts. It returns 0 on success and 1 if any step of the extraction throws.
 */
package com.ralleren.tvslide4droid;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class ELFonts extends ELBase
{
	private final static String TAG = "ELFonts";

	public ELFonts(String rootPath, String path, boolean hasTmp)
	{
		super(rootPath, path, hasTmp);
		TVLog.i(TAG, "File: " + fileName);
	}

	@Override
	public int downloadFiles(String path, boolean test)
	{
		// The base result is not checked; extraction is attempted either way.
		super.downloadFiles(path, test);

		// Fonts with temp extension
		String cached = localRoot + fileName + (test ? ".tmp" : "");

		String fontPath = TVUtils.getStorageDirectory() + "/tvslide/fonts/";

		TVLog.i(TAG, "Extracting fonts in " + cached);

		try {
			ZipFile z = new ZipFile(cached);

			List list = z.getFileHeaders();
			for (int i = 0; i < list.size(); i++) {


				FileHeader header = (FileHeader) list.get(i);
				String name = header.getFileName().toLowerCase(Locale.ENGLISH);
				String platformName = name.replace("\\", "/");

				File font = new File(fontPath + platformName);
				// Canonical paths resolve ".." segments, so an entry such as "../x.ttf" that lands
				// outside fontPath is skipped.
				if (!isInsideDirectory(font, fontPath)) {
					TVLog.w(TAG, "Skipping font file outside of " + fontPath + ": " + name);
					continue;
				}
				TVLog.i(TAG, "Extracting font file " + name + " to " + fontPath);

				// Any existing copy of the font is removed before the entry is extracted.
				font.delete();
				z.extractFile(name, fontPath, null, platformName);
			}

			TVUtils.enumerateFonts();
		}
		catch (Exception e) {
			TVLog.e(TAG, "Failed to extract fonts: " + e.toString());
			return 1;
		}

		return 0;
	}

	private static boolean isInsideDirectory(File file, String directory) throws IOException
	{
		// The trailing separator stops a sibling folder such as "fonts2" from matching "fonts".
		String base = new File(directory).getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

}
