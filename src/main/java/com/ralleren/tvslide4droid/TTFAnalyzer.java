/*
 * Reads font names from TrueType and OpenType files and from TrueType collections, filling two
 * maps from names to the font file path. getTtfFontNames opens the file as m_file, checks the
 * header tag and, for a collection, seeks to each member font. It then hands the table count to
 * getTtfFontNamesFromTables, which decodes the "name" table. All reads share m_file's position and
 * are big-endian, so they must follow the file layout in order.
 */
package com.ralleren.tvslide4droid;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

class TTFAnalyzer {
	public final static String TAG = "TTFAnalyzer";
	private RandomAccessFile m_file;
	private final static String fontInfo[] = {
		/* 0 */	"Copyright",
		/* 1 */	"Family",
		/* 2 */	"Subfamily",
		/* 3 */	"Unique ID",
		/* 4 */	"Full Name",
		/* 5 */	"Version",
		/* 6 */	"PS Name",
		/* 7 */	"TM",
		/* 8 */	"Manufacturer",
		/* 9 */	"Designer",
		/* 10 */	"Description",
		/* 11 */	"URL",
		/* 12 */	"License Desc",
		/* 13 */	"License Info",
		/* 14 */	"Reserved",
		/* 15 */	"Pref Fam",
		/* 16 */	"Pref Subfam",
		/* 17 */	"Comp Full",
		/* 18 */	"Sample",
		/* 19 */	"PS CID name"
	};
	private final static String platform[] = {
		/* 0 */ "Unicode",
		/* 1 */ "Macintosh",
		/* 2 */ "ISO",
		/* 3 */ "Windows",
		/* 4 */ "Custom"
	};

	TTFAnalyzer() {
		m_file = null;
	}

	/**
	 * Expects m_file to sit at the first table directory entry; each 16-byte entry holds a tag,
	 * checksum, offset and length.
	 */
	public void getTtfFontNamesFromTables(String fontFileName, HashMap<String, String> fnfn, HashMap<String, String> ffn, int tableCount) throws Exception {
		String str, fontName;
		int offset, length, i, j, n, m, stringOffset, val, tag, plat;
		byte[] table;

		// Tables:
		for (i = 0; i < tableCount; i++) {
			tag = readDword();
			val = readDword();
			offset = readDword();
			length = readDword();

			if (tag == 0x6E616D65) { // "name"
				table = new byte[length];
				m_file.seek(offset);
				read(table);

				// The name table header holds the record count at byte 2 and the string storage
				// offset at byte 4; 12-byte records start at byte 6.
				n = getWord(table, 2);	// # of name records
				stringOffset = getWord(table, 4);
				plat = -1;
				fontName = null;
				// Loop thru name records:
				for (j = 0; j < n; j++) {
					// For record j, m = j*12 gives platform at m+6, name ID at m+12, length at
					// m+14 and string offset at m+16; for example, record 1 has its platform at
					// byte 18.
					m = j*12;
					val = getWord(table, m + 6);	// Platform
					tag = getWord(table, m + 12);	// Name ID
					if (val != 3 && val != 1) continue; // Only Windows and Macintosh platforms are handled
					// Switching platform clears fontName, so a subfamily is only joined to a
					// family read on the same platform.
					if (val != plat) {
						plat = val;
						fontName = null;
					}
					length = getWord(table, m + 14);
					offset = getWord(table, m + 16) + stringOffset;
					// Strings lying outside the table bytes are skipped.
					if (offset >= 0 && offset + length <= table.length) {
						if (val == 1) { // Apple (assume 8 bit format)
							str = new String(table, offset, length, "UTF8");
						} else { // Windows (assume UNICODE)
							str = new String(table, offset, length, "UNICODE");
						}
						switch (tag) {
							case 1:
								if (!str.isEmpty()) {
									ffn.put(str, fontFileName);
									fontName = str;
								} else {
									fontName = null;
								}
								break;
							case 2:
								if (fontName != null) {
									// For example, family "Sample" with subfamily "Bold" stores
									// "Sample Bold"; a "Regular" or "Normal" subfamily also stores
									// the bare family name.
									fnfn.put(fontName + " " + str, fontFileName);
									if (str.toLowerCase().equals("regular") || str.toLowerCase().equals("normal")) {
										fnfn.put(fontName, fontFileName);
									}
								}
								break;
							case 4:
								// A full name such as "Sample-Bold" is also stored as "Sample
								// Bold".
								fnfn.put(str, fontFileName);
								fnfn.put(str.replaceAll("-", " "), fontFileName);
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	public void getTtfFontNames(String fontFileName, HashMap<String, String> fnfn, HashMap<String, String> ffn) {
		int version, numTables, numFonts;
		int[] sub;

		try {
			// Files ending in .xml are not read, and both maps are left unchanged.
			if (!fontFileName.toLowerCase().endsWith(".xml")) {
				m_file = new RandomAccessFile(fontFileName, "r");
				// Read the version
				version = readDword();
				if (version == 0x74727565/*"true"*/ || version == 0x10000 || version == 0x4F54544F/*"OTTO"*/ || version == 0x74746366/*"ttcf"*/) {
					if (version == 0x74746366/*"ttcf"*/) { // TrueType Collection
						readWord(); // majorVersion
						readWord(); // minorVersion
						numFonts = readDword();
						sub = new int[numFonts];
						// All member offsets are read before any seek, because seeking moves the
						// shared read position.
						for (int i = 0; i < numFonts; i++) sub[i] = readDword();
						for (int i = 0; i < numFonts; i++) {
							m_file.seek(sub[i]);
							// Read font version
							version = readDword();
							if (version == 0x74727565/*"true"*/ || version == 0x10000 || version == 0x4F54544F/*"OTTO"*/) {
								numTables = readWord();
								readWord();
								readWord();
								readWord();

								getTtfFontNamesFromTables(fontFileName, fnfn, ffn, numTables);
							}
						}
					} else {
						// Single font file:
						// Read table info
						numTables = readWord(); // numTables
						readWord();	//  searchRange
						readWord();	//  entrySelector
						readWord();	//  rangeShift

						getTtfFontNamesFromTables(fontFileName, fnfn, ffn, numTables);
					}
				} else {
					TVLog.w(TAG, "Invalid TTF version: " + String.format("Ox%x", version) + " for file " + fontFileName);
				}
			}
		} catch (Exception e) {
			TVLog.e(TAG, e.toString());
		} finally {
			try {
				m_file.close();
			} catch (Exception e) {
			}
		}
	}

	private int readByte() throws IOException {
		// Masking turns the end-of-file result -1 into 255, so reading past the end yields 0xFF
		// bytes rather than an error.
		return m_file.read() & 0xFF;
	}
	
	private int readWord() throws IOException {
		int b1 = readByte();
		int b2 = readByte();
		// Big-endian: bytes 0x01 then 0x02 give 0x0102, which is 258.
		return b1 << 8 | b2;
	}
	
	private int readDword() throws IOException {
		int b1 = readByte();
		int b2 = readByte();
		int b3 = readByte();
		int b4 = readByte();
		// A first byte of 0x80 or more yields a negative int.
		return b1 << 24 | b2 << 16 | b3 << 8 | b4;
	}
	
	private void read(byte[] b) throws IOException {
		// A short read throws IOException, which getTtfFontNames catches and logs.
		if (m_file.read(b)!= b.length) throw new IOException();
	}
	
	private int getWord(byte[] b, int i) {
		int b1 = b[i] & 0xFF;
		int b2 = b[i + 1] & 0xFF;
		return b1 << 8 | b2;
	}
}
