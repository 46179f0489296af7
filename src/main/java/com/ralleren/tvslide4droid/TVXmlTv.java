/*
 * Loads an XMLTV programme guide and answers lookups by channel and time. The constructor does all
 * the work. Unless TVPrefs.localMode is 1, it downloads the guide over a cached copy; it then
 * reads the cached file, sanitizes the text, parses it with external entities and DTD loading
 * turned off, and flattens every programme into programList, grouped by channel in channel order.
 * The query methods lowercase the channel text, jump to the channel's first entry with findChannel
 * and scan forward from there, relying on that grouping. Construction throws
 * IllegalArgumentException when no usable file or document is obtained; failures while walking the
 * parsed document are only logged.
 */
package com.ralleren.tvslide4droid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TVXmlTv {

    private final static String TAG = "TVXmlTv:EPG";

    /**
     * One flattened programme. Text fields start empty and stay non-null; start and end are null
     * when the XMLTV time can't be parsed. channel holds the lowercased display name, not the
     * channel id.
     */
    public static class TVProgram {
        String channel = "";
        String name = "";
        String description = "";
        String shortDescription = "";
        String type = "";
        String icon = "";
        Date start;
        Date end;
    }

    interface EPGReadyAction {
        void epgReady();
    }

    boolean initialized = false;

    String url = null;
    InputStream in = null;
    Document document = null;
    BufferedReader br = null;
    String fileName = null;
    String iptvRoot = null;
    /**
     * Filled only in the constructor, with one run of entries per channel; findChannel and the
     * query loops depend on each channel's entries being next to each other.
     */
    ArrayList<TVProgram> programList = new ArrayList<>();

    /**
     * Throws IllegalArgumentException when the guide can't be downloaded and no cached copy
     * exists, when reading or parsing fails, or when no document results. dataPath is joined by
     * plain concatenation, so it must end with a separator.
     */
    TVXmlTv(String dataPath, String epg, String iptvRoot) throws IllegalArgumentException {
        TVLog.i(TAG,  "EPG: "+epg);
        this.iptvRoot = iptvRoot;
        url = epg;
        try {
            // Takes the text after the last slash, so a/b/guide.xml gives guide.xml; with no
            // slash, lastIndexOf gives -1 and the whole string is used.
            fileName = epg.substring(epg.lastIndexOf('/')+1, epg.length());
        } catch (Throwable e) {
            //Nothing
        }

        if (fileName != null && !fileName.equals("")) {
            if (TVPrefs.localMode != 1) {
                String tempName = fileName + ".ptmp";
                // Downloading to a .ptmp name leaves the cached copy alone until a download has
                // succeeded, which is shown by 0; only then is the old file deleted and the temp
                // file renamed in its place. A failed download falls back to the cached copy and
                // throws only when there is none.
                if (TVUtils.downloadFile(dataPath + tempName, epg, null, false) == 0) {
                    File tempFile = new File(dataPath + tempName);
                    File curFile = new File(dataPath + fileName);
                    curFile.delete();
                    tempFile.renameTo(new File(dataPath + fileName));
                } else {
                    if (!TVUtils.fileExists(dataPath + fileName)) {
                        TVLog.i(TAG, "Can't get EPG File: Download Error");
                        throw new IllegalArgumentException("Can't get EGP file: Download Error");
                    }
                }
            }
        }
        // In local mode, or with an empty file name, nothing is downloaded and any existing file
        // is used; if none exists, document stays null and the check below throws.
        File upgradeFile = new File(dataPath + fileName);
        if (upgradeFile.exists()) {
            try {
                TVLog.i(TAG, "EPG: Building now");
                DocumentBuilderFactory tempDocBFactory = DocumentBuilderFactory.newInstance();
                setParserFeature(tempDocBFactory, "http://xml.org/sax/features/external-general-entities", false);
                setParserFeature(tempDocBFactory, "http://xml.org/sax/features/external-parameter-entities", false);
                setParserFeature(tempDocBFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder tempDocBuilder = tempDocBFactory.newDocumentBuilder();
                InputStream in = new FileInputStream(upgradeFile);
                br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                // The file is read in blocks of 16 Ki characters, each passed through
                // TVXMLReader.sanitizeStringForXML and appended, so the whole guide is held in
                // memory as one string before parsing. A read error stops the reading, and the
                // text gathered so far is still parsed.
                int maxBuffer = 16*1024; //Read EPG file in small blocks
                char[] charBuffer = new char[maxBuffer];
                String temp = "";
                int len;
                try {
                    while ((len = br.read(charBuffer, 0, maxBuffer)) >= 0) {
                        String extra = new String(charBuffer, 0, len);
                        temp += TVXMLReader.sanitizeStringForXML(extra);
                    }
                } catch (Exception e) {
                    //Nothing
                } finally {
                    try { in.close(); br.close(); } catch (Exception ignored) {}
                }
                document = tempDocBuilder.parse(new InputSource(new StringReader(temp)));
            } catch (Throwable e) {
                TVLog.i(TAG, "Can't get EGP file: document error: " + e.toString());
                throw new IllegalArgumentException("Can't get EGP file: document error");
            }
        }

        if (document == null) {
            TVLog.e(TAG, "EPG: Document is null");
            throw new IllegalArgumentException("Can't get EGP file");
        }

        TVLog.i(TAG, "EPG: TVXmlTv created, parsing into programs");

        try {
            Element tvRoot = document.getDocumentElement();
            if (tvRoot != null) {
                NodeList channels = tvRoot.getElementsByTagName("channel");
                NodeList programs = tvRoot.getElementsByTagName("programme");

                // For each channel, every programme is checked against the channel's id, so the
                // work grows as channels times programmes. Channels without a display-name are
                // skipped, and programmes whose channel attribute matches no channel id never
                // enter the list.
                for (int c = 0; c < channels.getLength(); c++) {
                    String name;
                    NodeList displayName = ((Element) channels.item(c)).getElementsByTagName("display-name");
                    if (displayName.getLength() > 0) {
                        // Lowercased here so that the lookups can lowercase their input and match
                        // by containment.
                        name = displayName.item(0).getTextContent().toLowerCase();
                        String id = ((Element) channels.item(c)).getAttribute("id");
                        TVLog.i(TAG, "Found channel " + name+" id "+id);
                        int nameCount = programList.size();
                        for (int p = 0; p < programs.getLength(); p++) {
                            Element programItem = (Element)programs.item(p);
                            String channelName = programItem.getAttribute("channel");
                            if (channelName.equals(id)) {
                                Date start = parseTVDate(((Element) programs.item(p)).getAttribute("start"));
                                Date stop = parseTVDate(((Element) programs.item(p)).getAttribute("stop"));
                                TVProgram program = new TVProgram();
                                program.channel = name;

                                NodeList title = programItem.getElementsByTagName("title");
                                if (title.getLength() > 0) {
                                    program.name = title.item(0).getTextContent();
                                    if (program.name == null) {
                                        program.name = "";
                                    }
                                }

                                NodeList category = programItem.getElementsByTagName("category");
                                if (category.getLength() > 0) {
                                    program.type = category.item(0).getTextContent();
                                    if (program.type == null) {
                                        program.type = "";
                                    }
                                }

                                NodeList desc = programItem.getElementsByTagName("desc");
                                if (desc.getLength() > 0) {
                                    program.description = desc.item(0).getTextContent();
                                    if (program.description == null) {
                                        program.description = "";
                                    }
                                }

                                program.shortDescription = program.description;
                                // Cuts at the first space at or after position 200 and appends
                                // "..."; a 250-character description whose first such space is at
                                // 205 becomes its first 205 characters plus "...". With no space
                                // after position 200, the full text is kept.
                                int shortLen = 200;
                                if (program.description.length() > shortLen) {
                                    int i;
                                    for (i=shortLen; i < program.description.length(); i++) {
                                        if (program.description.charAt(i) == ' ') {
                                            break;
                                        }
                                    }
                                    if (i < program.description.length()) {
                                        program.shortDescription = program.description.substring(0, i)+"...";
                                    }
                                }

                                NodeList icon = programItem.getElementsByTagName("icon");
                                if (icon.getLength() > 0) {
                                    // The icon source is joined to iptvRoot's icons folder by
                                    // plain concatenation.
                                    program.icon = iptvRoot + "icons/" + ((Element) icon.item(0)).getAttribute("src");
                                }

                                program.start = start;
                                program.end = stop;
                                programList.add(program);
                            }
                        }
                        TVLog.i(TAG, name + ": found " + (programList.size()-nameCount) + " programs");
                    }
                }
                TVLog.i(TAG, "Done - found " + programList.size() + " programs");
            }
        } catch (Throwable e) {
            StackTraceElement[] elem = e.getStackTrace();
            TVLog.w(TAG, "parseEPG: " + e.toString());
            for (int i = 0; i < elem.length; i++) {
                TVLog.w(TAG, " at " + elem[i].toString());
            }
        }
        TVLog.i(TAG, "Done parsing EPG");
        initialized = true;
    }

    /**
     * Returns the index of the first entry whose channel name occurs inside which, so a query of
     * news hd matches the channel news. Returns programList.size() when nothing matches, which
     * makes the callers' loops do nothing.
     */
    private int findChannel(String which) {
        int i;
        for(i = 0; i< programList.size(); i++) {
            if(which.contains(programList.get(i).channel)) {
                TVLog.i(TAG, "Found programs for "+which);
                break;
            }
        }
        return i;
    }

    public ArrayList<TVProgram> getAllChannelPrograms(String which, Date start, Date end, String iptvRoot) {
        TVLog.i(TAG+"/getAllChannelPrograms", "Starting for " + which);
        ArrayList<TVProgram> result = new ArrayList<>();
        boolean found = false;
        // Lowercased to match the lowercased channel names stored during parsing; getProgram and
        // getPrograms do the same.
        which = which.toLowerCase();
        int i = findChannel(which);
        for(;i < programList.size(); i++) {
            TVProgram item = programList.get(i);
            // Keeps programmes overlapping the window; a null bound is open. For example, a
            // 20:00-21:00 window includes 19:30-20:15. The first non-match after a match ends the
            // run. A programme without a readable start or end is skipped.
            if (item.start == null || item.end == null)
                continue;
            if (which.contains(item.channel) && (end == null || item.start.before(end)) && (start == null || item.end.after(start))) {
                result.add(item);
                found = true;
            } else {
                if (found) {
                    break;
                }
            }
        }
        TVLog.i(TAG+"/getAllChannelPrograms", "Found " + result.size() + " programs");
        return result;
    }

    /**
     * Returns the first programme of the channel whose time span contains when, as decided by
     * TVUtils.isDateBetweenTwoDates, or null. Unlike getAllChannelPrograms, it doesn't stop at the
     * end of the channel's run and checks every later entry.
     */
    public TVProgram getProgram(String which, Date when, String iptvRoot) {
        TVLog.i(TAG+"/getProgram", "Starting for " + which);
        which = which.toLowerCase();
        int i = findChannel(which);
        for(;i < programList.size(); i++) {
            TVProgram item = programList.get(i);
            if (which.contains(item.channel) && (TVUtils.isDateBetweenTwoDates(when, item.start, item.end))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns {previous, current, next} around the programme on air at when, or null. Neighbours
     * are taken by position in programList with no channel check. previous is null when the match
     * is the channel's first entry; next can be another channel's first entry when the match ends
     * the run, and it is null at the end of the list.
     */
    public TVProgram[] getPrograms(String which, Date when) {
        TVLog.i(TAG+"/getPrograms", "Starting for " + which);
        which = which.toLowerCase();
        int i = findChannel(which);
        //Item checked in the previous pass, null on the first one
        TVProgram previous = null;
        for(;i < programList.size(); i++) {
            TVProgram item = programList.get(i);
            if (which.contains(item.channel) && (TVUtils.isDateBetweenTwoDates(when, item.start, item.end))) {
                TVProgram[] result = new TVProgram[]{null, null, null};

                result[0] = previous;
                result[1] = item;
                if (i + 1 < programList.size()) {
                    result[2] = programList.get(i + 1);
                }

                return result;
            }
            previous = item;
        }
        return null;
    }

    /**
     * An unsupported feature is logged and skipped, so parsing still runs on such parsers, only
     * without that setting.
     */
    private static void setParserFeature(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            TVLog.w(TAG, "Parser feature not supported: " + feature);
        }
    }

    /**
     * Reads the first 14 characters of an XMLTV time as year, month, day, hour, minute and second,
     * and ignores any offset after them; the fields are set as they are on the calendar from
     * MyCalendar.getInstance(). Calendar months start at 0, hence the -1, so 12 becomes 11. Input
     * that is short or not numeric is logged and yields null.
     */
    private Date parseTVDate(String d) {
        try {
            int year = Integer.parseInt(d.substring(0, 4));
            int month = Integer.parseInt(d.substring(4, 6))-1;
            int day = Integer.parseInt(d.substring(6, 8));
            int hour = Integer.parseInt(d.substring(8, 10));
            int min = Integer.parseInt(d.substring(10, 12));
            int sec = Integer.parseInt(d.substring(12, 14));
            Calendar cal = MyCalendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, min);
            cal.set(Calendar.SECOND, sec);
            // Zeroing milliseconds stops the current time's milliseconds from leaking in, so equal
            // strings give equal Dates.
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        } catch (Throwable e) {
            TVLog.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * Drops only the parsed document; programList is kept, so queries still work after close.
     */
    public void close() {
        document = null;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        close();
    }

}
