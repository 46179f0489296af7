/*
 * Loads a list of IPTV or radio channels from a downloaded XML file and plays them one at a time
 * through a TVMultiStreamView. downloadFiles fetches the channel file and its logos, init builds
 * the channel list kept sorted by channel number and restores the last channel index and chosen
 * languages from a local XML file, and stopView writes them back. Remote keys move through the
 * channels, digits are buffered into a channel number, and Enter opens a grid of channels. Timer
 * and UI-thread helpers show and hide the name, digit and grid overlays. EPG data from TVXmlTv
 * fills in each channel's current program.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fields such as localRoot, fileName, elementView, duration, name and playList that are used below
 * come from ELBase.
 */
public class ELMultiStream extends ELBase {

    /**
     * Remote prefix; when non-null the channel file becomes iptvRoot + iptvConf + "/channels.xml"
     * and relative logo names are prefixed with iptvRoot + "logos/".
     */
    private String iptvRoot;
    private String iptvConf;

    /**
     * Local counterpart of iptvRoot, used to locate decoded logo files; it is only assigned when
     * iptvRoot is non-null.
     */
    private String localIptvRoot;

    //This is the url of the epg
    private String epgUrl = null;
    /**
     * Last path segment of epgUrl; isFileProtected compares file names against it.
     */
    private String epgFileName = null;
    //This is the epg parser class
    private TVXmlTv epg = null;

    private static final String TAG = "ELMultiStream";
    /**
     * Keys into the shared TVPrefs.variables map; the two selected-language keys are restored in
     * init and saved in stopView.
     */
    public static final String IPTV_VAR_AUDIOLANG      = "IPTVAUDIOLANGUAGE";
    public static final String IPTV_VAR_SELECTEDAUDIOLANG = "IPTVSELECTEDAUDIOLANGUAGE";
    public static final String IPTV_VAR_SUBLANG        = "IPTVSUBTITLELANGUAGE";
    public static final String IPTV_VAR_SELECTEDSUBLANG = "IPTVSELECTEDSUBTITLELANGUAGE";
    /**
     * Element names of the persisted config document: the root, the last channel index and the two
     * selected languages.
     */
    private static final String NODE_ROOT              = "IPTVConfiguration";
    private static final String NODE_CHANNEL           = "Channel";
    private static final String NODE_AUDIOLANGUAGE     = "AudioLanguage";
    private static final String NODE_SUBTITLELANGUAGE  = "SubtitleLanguage";
    /**
     * Also serves as the lock object in writeConfigDoc, so writes from every instance are
     * serialized on the same constant string.
     */
    private static final String configFileName         = TVSlideActivity.prefsFilePath + "IPTV.ini";
    /**
     * DOM of the persisted config, loaded only in IPTV mode; while it is null, setConfigDocValue
     * leaves the DOM untouched and writeConfigDoc writes nothing.
     */
    private Document configDoc                  = null;
    /**
     * Chosen at construction; init reads the "Channels" element for MODE_IPTV, "Radios" for
     * MODE_IPRADIO, and loads nothing for MODE_STREAMLIST.
     */
    public  static final int MODE_STREAMLIST   = 0;
    public  static final int MODE_IPTV         = 1;
    public  static final int MODE_IPRADIO      = 2;

    //All of the following UI elements are overlayed on the actual view.
    //The view that is shown to the users
    private static TVChannelGridView channelOverlay = null;
    /**
     * Shows the digits typed so far; keyTimer runs myKeyTask 2 s after the latest digit.
     */
    private TVTextView keyOverlay   =  null;
    private Timer keyTimer          = null;
    /**
     * Shows "number - name" after a channel change; nameTimer runs myNameTask 5 s later to remove
     * it.
     */
    private TVTextView nameOverlay = null;
    private Timer nameTimer        = null;

    private int mode = MODE_STREAMLIST;
    /**
     * Digit buffer for numeric channel entry, capped at 5 characters by keyPressed and emptied by
     * myKeyTask.
     */
    private String characters = "";

    /**
     * When set, receiveKeyAction hands it every key except up/down and digits before doing
     * anything else.
     */
    private ELOverlayMedia overlayMedia = null;
    private boolean displayNameOverlay = true;

    /**
     * Set while getEpg walks the channels, so a second call logs and skips instead of running
     * another pass.
     */
    private boolean alreadyUpdating = false;

    /**
     * Kept ascending by channel number by addChannel; the grid and list adapters receive this same
     * list object, so they see later additions.
     */
    public ArrayList<TVChannel> channels = new ArrayList(); // channel list array


    /**
     * Index into channels, not a channel number; -1 means none chosen yet. Because init restores
     * this index, a saved value points at a different channel if the list order changes.
     */
    private int actualChannel = -1;

    // Prevents too fast switching of channels
    SpamChecker channelSpamCheck = new SpamChecker(750);

    ELMultiStream(String name, String iptvRoot, String iptvConf, long duration, int mode) {
        // Example: iptvRoot "R/" and iptvConf "tv" give the base file name "R/tv/channels.xml";
        // with a null root the base gets iptvConf unchanged. The next statement writes the shared
        // TVPrefs.vlcNetworkCache, which is a global setting, not one per instance.
        super(name, (iptvRoot!=null?iptvRoot:"") + iptvConf + ((iptvRoot!=null)?"/channels.xml":""), true);
        //Use a larger network cache
        TVPrefs.vlcNetworkCache = 256;
        this.iptvRoot = iptvRoot;
        this.iptvConf = iptvConf;
        if (iptvRoot != null) localIptvRoot = TVUtils.fixAndroidFilename(iptvRoot, true);
        this.duration = duration;
        this.mode = mode;
    }

    /**
     * When false, setNameOverlay does nothing, so neither channel names nor "No Channel" appear.
     */
    public void setDisplayNameOverlay(boolean display) {
        displayNameOverlay = display;
    }

    public void setOverlayMedia(ELOverlayMedia overlay) {
        overlayMedia = overlay;
    }


//This is a specialized version of the ELMultiStream, providing the option to a) downlaod a config
    // file b) if the configfile points to other files, also it also downloads those too
    public String getChannelFilePath() {
        return localRoot + fileName;
    }

    //Override the downloadfiles function for downloading Logos
    @Override
    public int downloadFiles(String tag, boolean rescan) {
        // The base call fetches the channel file first; its result is not used. The return value
        // is 1 only when the channel file cannot be opened; failed logo downloads are logged, not
        // returned. With rescan the ".tmp" name is read.
        super.downloadFiles(tag, rescan);
        int error = 0;
        //Now with a local config file, download the files it refers to

        TVXMLReader xmlConfig = null;
        try {
            xmlConfig = new TVXMLReader(localRoot + fileName + (rescan?".tmp":""), true);
        } catch (Exception ex) {
            TVLog.e(TAG, "Error opening IPTV config file: "+ ex.toString());
            error = 1;
        }
        if (xmlConfig !=null) {
            //Now find all the logos
            xmlConfig.setUnitName("TVTIPTVChannel");
            int nc=0;
            // nc is incremented before the body runs, so the warning's channel number is 1-based:
            // the first unit is index 0 but is reported as 1. Any exception in the body ends the
            // loop and skips all later units.
            while (xmlConfig.selectUnit(nc++)) {
                try {
                    //Download the logo
                    String logo = xmlConfig.getString("logo");
                    if (logo != null && !logo.isEmpty()) {
                        if (iptvRoot != null)
                            logo = iptvRoot + "logos/" + logo;
                        // localMode 1 skips every network download and keeps whatever logo files
                        // already exist.
                        if (TVPrefs.localMode != 1) {
                            // The logo is fetched to a ".tmp" local name; a warning is logged only
                            // when the download fails and there is no earlier local copy either.
                            if (TVUtils.downloadFile(localRoot + TVUtils.fixAndroidFilename(logo, true) + ".tmp", logo, null, false) != 0) {
                                if (!TVUtils.fileExists(localRoot + TVUtils.fixAndroidFilename(logo, true))) {
                                    TVLog.w(TAG, "Can't get logo for channel number " + nc);
                                }
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    //Got to the end
                    break;
                }
            }
        }
        return error;
    }


    /**
     * After the base init succeeds, builds the channel list from the unit elements under the
     * mode's root element, refreshes EPG data, and in IPTV mode loads or creates the config DOM.
     * Every path returns true.
     */
    @Override
    public boolean init(TVPlayList playlist)
    {
        //init
        if (super.init(playlist) == true) {

            TVXMLReader xmlConfig = null;
            try {
                xmlConfig = new TVXMLReader(localRoot + fileName, true);
            } catch (Exception ex) {
                TVLog.e(TAG, "Error opening IPTV config file: "+ ex.toString());
            }
            if (xmlConfig !=null) {
                //Now find all the elements
                switch (mode) {
                    case MODE_IPTV:
                        xmlConfig.setRootElement("Channels");
                        break;
                    case MODE_IPRADIO:
                        xmlConfig.setRootElement("Radios");
                        break;
                    case MODE_STREAMLIST:
                    default:
                        TVLog.e(TAG, "MultiStream mode unsupported");
                        // Returning here skips the channel list, getEpg and the config restore,
                        // leaving channels empty.
                        return true;
                }

                xmlConfig.setUnitName("TVTIPTVChannel");
                int nc=0;
                while (xmlConfig.selectUnit(nc++)) {
                    try {
                        // A missing or non-numeric "number" throws and stops the loop, so no later
                        // channel is read.
                        int     number  = Integer.parseInt(xmlConfig.getString("number"));
                        String  name    = xmlConfig.getString("name");
                        String  uri     = xmlConfig.getString("uri");
                        String  logo    = xmlConfig.getString("logo");
                        String  drmUrl  = xmlConfig.getString("drmUrl");
                        String  drmType = xmlConfig.getString("drmType");
                        TVLog.i(TAG,"Adding channel: " + name + "  - Stream: " + uri + " - Logo: " + logo);
                        // addChannel silently drops entries whose name or uri is empty.
                        addChannel(number, name, uri, logo, drmUrl, drmType);
                    }
                    catch (Exception ex) {
                        break;
                    }
                }
                // Does nothing until an EPG has been attached through setEpg or setEpgUrl.
                getEpg();

            }

            // Read iptv config
            if (mode == MODE_IPTV) {
                try {
                    DocumentBuilderFactory  dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder         db = dbf.newDocumentBuilder();
                    Element rootEl;
                    // Reset first so a parse failure leaves null rather than a stale document.
                    configDoc = null;
                    File f = new File(configFileName);
                    if (f.exists()) {
                        InputStream is = new FileInputStream(f);
                        try {
                            configDoc = db.parse(new InputSource(is));
                        } finally {
                            is.close();
                        }
                        rootEl = configDoc.getDocumentElement();
                    } else {
                        // Without a saved file, an empty document with only the root element is
                        // created, so stopView can still save values on first use.
                        configDoc = db.newDocument();
                        rootEl = configDoc.createElement(NODE_ROOT);
                        configDoc.appendChild(rootEl);
                    }
                    if (rootEl != null) {
                        NodeList l = rootEl.getElementsByTagName(NODE_CHANNEL);
                        if (l.getLength() > 0) {
                            // Only the first matching element counts; a non-numeric value throws,
                            // and the catch below then discards configDoc, so nothing is saved at
                            // stop.
                            actualChannel = Integer.parseInt(l.item(0).getTextContent());
                        }
                        l = rootEl.getElementsByTagName(NODE_AUDIOLANGUAGE);
                        if (l.getLength() > 0) {
                            // Restoring into TVPrefs.variables makes the languages chosen last
                            // time visible to code reading those keys.
                            TVPrefs.variables.put(IPTV_VAR_SELECTEDAUDIOLANG,
                                    l.item(0).getTextContent());
                        }
                        l = rootEl.getElementsByTagName(NODE_SUBTITLELANGUAGE);
                        if (l.getLength() > 0) {
                            TVPrefs.variables.put(IPTV_VAR_SELECTEDSUBLANG,
                                    l.item(0).getTextContent());
                        }
                        TVLog.i(TAG,"IPTV Config - Channel: " + actualChannel +
                                                     " - Audio:\u00a0"   + TVPrefs.variables.get(IPTV_VAR_SELECTEDAUDIOLANG) +
                                                     " - Sub: "    + TVPrefs.variables.get(IPTV_VAR_SELECTEDSUBLANG));
                    }
                } catch (Exception ex) {
                    TVLog.i(TAG, "Error opening IPTV config file");
                    // Clearing the document turns later setConfigDocValue and writeConfigDoc calls
                    // into no-ops for this session.
                    configDoc = null;
                }
            }
        }
        return true;
    }

    /**
     * Sets the text of the first element named key anywhere below the root, or appends a new child
     * when none exists. With write true, the whole document is written to the file afterwards.
     */
    private void setConfigDocValue(String key, String val, boolean write)
    {
        if (configDoc != null) {
            Element rootEl = configDoc.getDocumentElement();
            if (rootEl != null) {
                NodeList l = rootEl.getElementsByTagName(key);
                if (l.getLength()>0) {
                    l.item(0).setTextContent(val);
                } else {
                    Element child = configDoc.createElement(key);
                    child.setTextContent(val);
                    rootEl.appendChild(child);
                }
            }
        }
        if (write) writeConfigDoc();
    }

    /**
     * Writes configDoc over configFileName as UTF-8 with a four-space indent; errors are only
     * logged, so a failed save leaves the old file or a partial one.
     */
    private void writeConfigDoc()
    {
        if (configDoc != null) {
            synchronized (configFileName) {
                try {
                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                    Transformer transformer = transformerFactory.newTransformer();
                    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "yes");
                    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                    DOMSource source = new DOMSource(configDoc);
                    OutputStreamWriter writer = new OutputStreamWriter(
                                    new FileOutputStream(configFileName),"UTF-8");
                    try {
                        StreamResult result = new StreamResult(writer);
                        transformer.transform(source, result);
                    } finally {
                        writer.close();
                    }
                } catch (Exception ex) {
                    TVLog.e(TAG, "Error writing IPTV config" + ex.toString());
                }
            }
        }
    }

    /**
     * Closes the EPG only when epgUrl is set; an EPG supplied through setEpg alone is not closed
     * here.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        if (epg!=null && epgUrl!=null) {
            epg.close();
            epg = null;
            epgUrl = null;
        }

    }

    /**
     * Asks every channel to recompute its current program against the EPG, then clears
     * alreadyUpdating. Skips when no EPG is attached or a pass is already running.
     */
    public void getEpg() {

        if (epg!=null && !alreadyUpdating){
            alreadyUpdating = true;
            TVLog.i("ELMultiStream/getEPG", "Updating...");

            Runnable run = new Runnable() {
                @Override
                public void run() {
                    // One timestamp for the whole pass, so every channel is evaluated at the same
                    // moment.
                    MyDate date = new MyDate();

                    TVLog.i("ELMultiStream/getEPG", "EPG is Ready, updating " + channels.size() + " channels");
                    //Let the channels update themselves...
                    for (int i=0;i<channels.size();i++)
                    {
                        TVChannel channel = channels.get(i);
                        TVLog.i("ELMultiStream/getEPG", "Getting program for channel " + i +": "+channel.name);
                        channel.updateProgram(epg, date);
                        if (channel.program != null) {
                            TVLog.i("ELMultiStream/getEPG", "Channel "+channel.name+" EPG "+ channel.program.name + " DESC " + channel.program.description);
                        } else {
                            TVLog.i("ELMultiStream/getEPG", "Channel "+channel.name+" EPG <NONE>");
                        }
                    }

                    TVLog.i("ELMultiStream/getEPG", "Program update finished");
                    alreadyUpdating = false;
                    return;
                }
            };
            new Thread(run).run();
        } else
        {
            TVLog.i("ELMultiStream/getEPG", "Skipping: epg="+epg+", alreadyUpdating="+alreadyUpdating);
        }
    }

    /**
     * A null argument is ignored and the current EPG kept; otherwise the new EPG replaces it and a
     * channel refresh runs on a new thread so the caller returns at once.
     */
    public void setEpg(final TVXmlTv inepg){
        if (inepg != null)
        {
            epg = inepg;
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    try{
                        getEpg();
                    }catch(Exception e){
                        TVLog.i(TAG,e.toString());
                    }
                }
            };
            new Thread(run).start();
        }
    }

    public void setEpgUrl(String url){
        epgUrl = url;
        try {
            epgFileName = epgUrl.substring(url.lastIndexOf('/') + 1, url.length());
        } catch (Throwable e) {
        }
        if (epgUrl!=null && epg == null){
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    try{
                        //This will download and parse the EPG
                        epg = new TVXmlTv(localRoot, epgUrl, iptvRoot);
                        getEpg();
                    }catch(Exception e){
                        TVLog.w(TAG,e.toString());
                    }
                }
            };
            //We do this in a separate thread so we do not block while getting the EPG
            new Thread(run).start();
        }
    }

    /**
     * Synchronized so concurrent callers cannot interleave the search and the insert. Rejects
     * entries without name or uri. A logo is attached only if its converted file already exists
     * under the local logos folder, and the bitmap is decoded asynchronously, so channel.logo
     * stays null for a while.
     */
    public synchronized void  addChannel(
            final int number,
            final String name,
            final String uri,
            final String logo,
            final String drmUrl,
            final String drmType)
    {
        if (name == null || name.isEmpty() || uri == null || uri.isEmpty()) {
            return;
        }
        int                i=0;

        TVChannel channel = new TVChannel(number, name, uri, drmUrl, drmType);
        if (logo != null && !logo.isEmpty()) {
            //Calculate the local filename of the logo
            String filename = null;
            try {
                filename = TVUtils.fixAndroidFilename(logo,true);
            } catch (Throwable e) {}
            // Building the name can throw; the catch leaves filename null and the channel simply
            // gets no logo.
            if (filename != null && !filename.equals("") &&
                new File(localRoot + localIptvRoot + "logos/" + filename).exists())
            {
                channel.logoFile = localIptvRoot + "logos/" + filename;
                //And now load the bitmap
                DownloadImageTask downloadTask = new DownloadImageTask(channel);
                // channel.logoFile is relative to localRoot; DownloadImageTask prefixes localRoot
                // again when decoding.
                downloadTask.execute(channel.logoFile);
            }
        }

        // Stops at the first channel with a strictly larger number, so equal numbers keep file
        // order. Example: numbers [1,3,5] plus a new 3 stops at index 2 giving [1,3,3,5]; a new 7
        // runs to the end and is appended.
        for (i=0;i<channels.size();i++)
        {
            if (number < channels.get(i).number)
            {
                break;
            }
        }
        if (i < channels.size())
        {
            channels.add(i, channel);
        } else
        {
            channels.add(channel);
        }
    }

    /**
     * Returns true when the base claims the file, when it matches the EPG file name, or when it
     * matches any channel's logoFile; all comparisons ignore case.
     */
    @Override
    public boolean isFileProtected(String fileName) {
        TVLog.i(TAG, "Checking if "+fileName+" is protected by "+getName());
        if (super.isFileProtected(fileName)) return true;
        //Check EPG
        if (epgFileName != null && fileName.equalsIgnoreCase(epgFileName)) return true;
        //Go over channel list
        for (int i=0;i<channels.size();i++) {
            if (channels.get(i).logoFile != null && fileName.equalsIgnoreCase(channels.get(i).logoFile))
            return true;
        }
        return false;
    }


    @Override
    public TVMultiStreamView getView() {
        return ((TVMultiStreamView)elementView);
    }

    /**
     * The mode is passed so the view knows whether it plays TV or radio; the result is kept in
     * elementView, which playChannel, stopView and the language methods use.
     */
    @Override
    public View createView(Context context) {

        elementView = new TVMultiStreamView(context, playList, this, mode);
        return elementView;
    }

    /**
     * Also removes the channel grid, since it lives in the shared base layout rather than in this
     * view.
     */
    @Override
    public void removeView(){
        elementView = null;
        closeChannelOverlay();
    }

    /**
     * Returns null for the initial -1 and for an index left out of range after the list shrank.
     */
    public TVChannel getActualChannel() {
        if (actualChannel >=0 && actualChannel < channels.size()) {
            return channels.get(actualChannel);
        } else {
            return null;
        }
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public ArrayList<TVChannel> getChannelList() {
        return channels;
    }

    /**
     * Only moves the index; nothing is played, and out-of-range values are ignored.
     */
    public void changeActualChannel(int newpos) {

        if (newpos>=0 && newpos < channels.size()) actualChannel = newpos;
    }

    /**
     * Maps a channel number to its list index, taking the first match. Example: numbers [1,3,5]
     * and num 5 give 2; num 4 gives -1.
     */
    private int findChannelByRealNumber(int num) {
        int i=0;
        for (i=0;i<channels.size();i++) {
            if (channels.get(i).number == num) return i;
        }
        return -1;
    }

    /**
     * Steps with wrap-around and plays the result. Example with 4 channels: index 3 plus 1 becomes
     * 0, index 0 minus 1 becomes 3. With an empty list the index ends at 0 and playChannel returns
     * without doing anything.
     */
    private void incActualChannel(int increment) {
        actualChannel += increment;
        if (actualChannel >= channels.size()) {
            actualChannel = 0;
        }
        if (actualChannel < 0) {
            actualChannel = channels.size() - 1;
        }
        playChannel(actualChannel);
    }

    /**
     * Timer tasks call this from their Timer thread, so the removal from the base layout goes
     * through BlockingOnUIRunnable instead of being done directly.
     */
    private void removeViewFromBase(final View view) {
        new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                TVPrefs.mainActivity.baseLayout.removeView(view);
            }
        }).startOnUiAndWait();
    }

    /**
     * Returns false only when the grid is absent or the mode is radio, and overlayMedia is absent
     * or hidden. In radio mode the grid stays on screen, so it alone does not claim the back key.
     */
    @Override
    public boolean requiresBackKey() {
        if (channelOverlay == null || mode == MODE_IPRADIO) {
            if (overlayMedia == null || !overlayMedia.getVisibility()) {
                TVLog.i(TAG, "requiresBackKey: false");
                return false;
            }
        }
        TVLog.i(TAG, "requiresBackKey: true");
        return true;
    }

    /**
     * The null test is repeated on the UI thread so two callers cannot both add a grid. After
     * adding it, an EPG refresh runs so the grid's cells show current programs.
     */
    private void displayChannelOverlay() {
        TVLog.i(TAG, "displayNameOverlay");
        if (channelOverlay == null) {
            new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    if (channelOverlay == null) {
                        channelOverlay = new TVChannelGridView(TVPrefs.mainActivity, channels);
                        TVPrefs.mainActivity.baseLayout.addView(channelOverlay);
                        channelOverlay.bringToFront();
                        channelOverlay.requestFocus();
                    }
                }
            }).startOnUiAndWait();
            if (epg!=null){
                getEpg();
            }
        }

    }

    /**
     * Detaching the grid runs its onDetachedFromWindow, which cancels its EPG timer; the static
     * reference is then cleared so Enter can build a fresh grid.
     */
    private void closeChannelOverlay() {
        if (channelOverlay != null) {
            removeViewFromBase(channelOverlay);
            channelOverlay = null;
        }
    }

    /**
     * Moves the grid highlight by offset, ignoring moves past either end. Example: from 0 with
     * offset -1 the target is -1, so nothing changes. selectedItem reports actualpos, which is set
     * only when the grid's posted selection runs.
     */
    public void incOverlaySelection(final int offset) {
        if (channelOverlay != null) {
            //Make sure it can be accessed in the UI thread (thus final)
            new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    int newpos = channelOverlay.selectedItem()+offset;
                    if (newpos>=0 && newpos<channels.size()) {
                        channelOverlay.selectItem(newpos);;
                    }
                }
            }).startOnUiAndWait();
        }
    }
    /**
     * playChannel calls this so the grid highlight follows channel changes made by keys or digits;
     * it does nothing when no grid is shown.
     */
    public void setOverlaySelection(final int newpos) {
        if (channelOverlay != null) {
            //Make sure it can be accessed in the UI thread (thus final)
            new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    if (newpos>=0 && newpos<channels.size()) {
                        channelOverlay.selectItem(newpos);;
                    }
                }
            }).startOnUiAndWait();
        }
    }


    /**
     * Cancelling the old timer first means each new name gets a full 5 s before removal. With
     * autoHide false the old timer is still cancelled, so the banner stays until a later autoHide
     * call.
     */
    private void setNameOverlay(final String name, boolean autoHide) {
        if (displayNameOverlay) {
            if (nameTimer != null) {
                nameTimer.cancel();
            }

            new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    if (nameOverlay == null) {
                        nameOverlay = new TVTextView(TVPrefs.mainActivity);

                        TVBaseLayout.LayoutParams tableParams = new TVBaseLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        tableParams.addRule(TVBaseLayout.ALIGN_PARENT_LEFT);
                        tableParams.addRule(TVBaseLayout.ALIGN_PARENT_TOP);
                        Point actualScreenSize = TVUtils.getRealDisplaySize();
                        // Margins are 5% of the real screen size. Example: 1920x1080 gives 96 px
                        // left and right and 54 px top and bottom.
                        tableParams.setMargins(actualScreenSize.x *5/100, actualScreenSize.y * 5 / 100, actualScreenSize.x * 5 / 100, actualScreenSize.y * 5 / 100);
                        nameOverlay.setLayoutParams(tableParams);
                        nameOverlay.setPadding(10, 10, 10, 10);
                        nameOverlay.setTypeface(Typeface.create("sans-serif", Typeface.BOLD_ITALIC));
                        nameOverlay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TVUtils.getTextSize(96));
                        // Fully transparent background, unlike the key overlay's half-transparent
                        // black.
                        nameOverlay.setBackgroundColor(Color.argb(0, 0, 0, 0));
                        TVPrefs.mainActivity.baseLayout.addView(nameOverlay);
                        nameOverlay.bringToFront();
                    }
                    nameOverlay.setText(name);
                }
            }).startOnUiAndWait();

            if (autoHide) {
                // The parameter name shadows the element's name field, so this.name is needed to
                // label the timer after the element.
                nameTimer = new Timer(this.name + " name timer");
                nameTimer.schedule(new myNameTask(), 5000);
            }
        }
    }

    /**
     * Digits past the fifth are ignored until the buffer is cleared. Each accepted digit cancels
     * the pending timer and starts a new 2 s one, so the lookup happens 2 s after the last digit.
     * Example: 1 then 2 within 2 s show "12" and then select channel number 12.
     */
    private void keyPressed(final String Character) {

        if (characters.length() < 5) {
            if (keyTimer != null) keyTimer.cancel();

            characters = characters + Character;
            TVLog.i(TAG, "Key buffer: " + characters);

            new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    if (keyOverlay == null) {
                        //Create the textview from scratch
                        keyOverlay = new TVTextView(TVPrefs.mainActivity);

                        TVBaseLayout.LayoutParams tableParams = new TVBaseLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        tableParams.addRule(TVBaseLayout.ALIGN_PARENT_LEFT);
                        tableParams.addRule(TVBaseLayout.ALIGN_PARENT_TOP);
                        Point actualScreenSize = TVUtils.getRealDisplaySize();
                        tableParams.setMargins(actualScreenSize.x *5/100, actualScreenSize.y * 5 / 100, actualScreenSize.x * 5 / 100, actualScreenSize.y * 5 / 100);
                        keyOverlay.setLayoutParams(tableParams);
                        keyOverlay.setPadding(10, 10, 10, 10);
                        keyOverlay.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        keyOverlay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TVUtils.getTextSize(96));
                        // Alpha 128 gives a half-transparent black box behind the digits.
                        keyOverlay.setBackgroundColor(Color.argb(128, 0, 0, 0));
                        TVPrefs.mainActivity.baseLayout.addView(keyOverlay);
                        keyOverlay.bringToFront();
                    }
                    keyOverlay.setText(characters);
                }
            }).startOnUiAndWait();


            keyTimer = new Timer(name + " key timer");
            keyTimer.schedule(new myKeyTask(), 2000);
        }
    }

    /**
     * Up/down and digit keys skip overlayMedia, so zapping works while it is shown. Other keys go
     * to overlayMedia first; if it is visible afterwards, the current channel's program is
     * refreshed and handling stops there. A supplied keyCharacter is then read as a number.
     */
    public void  receiveKeyAction(int keyCode, KeyEvent keyEvent, String keyCharacter, String actionLabel)
    {
        TVLog.i("ELMultiStream/receiveKeyAction",
                keyCode + ", " +
                        ((keyEvent!=null)?keyEvent.toString():"No Event") + ", " +
                        keyCharacter);

        if (overlayMedia != null &&
                        keyCode != KeyEvent.KEYCODE_DPAD_UP &&
                        keyCode != KeyEvent.KEYCODE_DPAD_DOWN &&
                        keyCode != KeyEvent.KEYCODE_0 &&
                        keyCode != KeyEvent.KEYCODE_1 &&
                        keyCode != KeyEvent.KEYCODE_2 &&
                        keyCode != KeyEvent.KEYCODE_3 &&
                        keyCode != KeyEvent.KEYCODE_4 &&
                        keyCode != KeyEvent.KEYCODE_5 &&
                        keyCode != KeyEvent.KEYCODE_6 &&
                        keyCode != KeyEvent.KEYCODE_7 &&
                        keyCode != KeyEvent.KEYCODE_8 &&
                        keyCode != KeyEvent.KEYCODE_9
            ){
            overlayMedia.receiveKeyAction(keyCode, keyEvent, keyCharacter, actionLabel);

            if (overlayMedia.getVisibility())
            {
                //Force updateing EPG
                TVChannel channel = getActualChannel();
                if (channel != null)
                {
                    channel.updateProgram(epg, new MyDate());
                }
                return;
            }
        }
        //Now process the event and check directly for characters to be able
        //to overwrite the defaul mapping
        if (keyCharacter != null) {
            //This is the direct mapping of keys
            TVLog.i("ELMultiStream/receiveKeyAction", "Immediate key event: "+keyCharacter);

            try
            {
                // Removes every non-digit before parsing. Example: "Ch 12" becomes "12" and jumps
                // straight to channel number 12; "abc" becomes "", whose parse throws and falls
                // back to onKeyAction.
                int val = Integer.parseInt(keyCharacter.replaceAll("[^\\d]", ""));
                // A single digit goes through the normal digit buffer, so it can still combine
                // with further digits.
                if (val<10) {
                    //It is single digit, just so the standard procedure
                    onKeyAction(keyCode, keyEvent);
                }else {
                    //The nubmer is greater than 9, assume it is a channel number
                    setActualChannel(findChannelByRealNumber(val));
                }
            } catch (Exception ex) {
                //In case of error. pass on to normal keyhandler
                TVLog.w("ELMultiStream/receiveKeyAction", ex.toString());
                onKeyAction(keyCode, keyEvent);
            }
        } else {
            onKeyAction(keyCode, keyEvent);
        }
    }

    /**
     * Acts on key-up, or on a null event from direct calls, so one press is handled once. With no
     * channels every key is ignored. Arrows zap only while the grid is hidden; because of
     * short-circuit evaluation the spam checker is not even consulted while the grid is open.
     */
    public void onKeyAction(int keyCode, KeyEvent event) {
        if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
            TVLog.i(TAG, "Got key code " + keyCode);
            if (channels.size() == 0) return;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (channelOverlay == null && !channelSpamCheck.isSpamming()) {
                        incActualChannel(+1);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (channelOverlay == null && !channelSpamCheck.isSpamming()) {
                        incActualChannel(-1);
                    }
                    break;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Enter opens the grid in IPTV mode; in other modes it closes the grid
                    // instead.
                    if (mode == MODE_IPTV) {
                        TVLog.i(TAG,"MENU: CREATING ");
                        displayChannelOverlay();
                    } else {
                        TVLog.i(TAG,"MENU: REMOVING");
                        closeChannelOverlay();
                    }
                    break;
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                // Each digit key is turned into its printed label through the key map of the
                // sending device, or the virtual keyboard map when there is no event. Example:
                // KEYCODE_7 gives "7", which is appended to the buffer.
                case KeyEvent.KEYCODE_0: {
                    //Append the digit to the key buffer
                    char c = KeyCharacterMap.load(event != null ? event.getDeviceId() : KeyCharacterMap.VIRTUAL_KEYBOARD).getDisplayLabel(keyCode);
                    keyPressed(Character.toString(c));
                    break;
                }
            }
        }
    }

    /**
     * A negative index, which findChannelByRealNumber returns for an unknown number, shows "No
     * Channel" for 5 s unless the grid is open.
     */
    private void setActualChannel(int num){
        if (num>=0){
            actualChannel = num;
            playChannel(actualChannel);
        }else{
            if (channelOverlay == null)
            setNameOverlay("No Channel", true);
        }
    }

    /**
     * The parameter shadows the field of the same name. Out-of-range indexes are ignored. Outside
     * radio mode this shows e.g. "12 - News", publishes IPTVCHANNEL and IPTVLOGO and refreshes the
     * program. Then the grid selection is synced, and if a view exists the stream starts on the UI
     * thread.
     */
    private void playChannel(final int actualChannel) {
        TVChannel chan;
        if (actualChannel < 0 || actualChannel >= channels.size()) {
            return;
        }
        chan = channels.get(actualChannel);
        if (chan != null) {
            if (mode != MODE_IPRADIO) {
                setNameOverlay(chan.number + " - " + chan.name, true);
                TVPrefs.variables.put("IPTVCHANNEL", chan.number + " - " + chan.name);
                TVPrefs.variables.put("IPTVLOGO", chan.logoFile);
                //Update the channel program
                MyDate date = new MyDate();
                chan.updateProgram(epg,date);

            }

            setOverlaySelection(actualChannel);

            final TVMultiStreamView view = ((TVMultiStreamView) this.elementView);
            if (view != null) {

                new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                    @Override
                    public void onRunOnUIThread() {
                        DRMParams drmParams = null;
                        // DRM parameters are built only when both the DRM URL and the DRM type are
                        // non-empty; otherwise the stream starts with null.
                        if (chan.drmUrl != null && !chan.drmUrl.isEmpty() &&
                                chan.drmType != null && !chan.drmType.isEmpty()) {
                            drmParams = new DRMParams(chan.drmType, chan.drmUrl);
                        }
                        view.startView(localRoot, chan.uri, drmParams);
                    }
                }).startOnUiAndWait();
            }
        }
    }

    /**
     * Publishes the elapsed time and length of the current program in milliseconds, with "0" for
     * both when there is no program or no times. Example: a 20:00-21:00 program at 20:15 gives
     * progress 900000 and duration 3600000.
     */
    public void onProgress(float progress, long msec)
    {
        TVChannel channel = channels.get(actualChannel);
        //Update the variables
        TVPrefs.variables.put("IPTVPROGRAMPROGRESS", "0");
        TVPrefs.variables.put("IPTVPROGRAMDURATION", "0");
        if (channel != null && channel.program !=null) {
            TVXmlTv.TVProgram program = channel.program;
            if (program.start != null && program.end != null) {
                //We get the time in milliseconds
                long now = new MyDate().getTime();
                //Calculate the progression
                long prog = now - program.start.getTime();
                //Calculate the duratio
                long dur  = program.end.getTime() - program.start.getTime();

                // Clamps to 0..dur, so before the start progress reads 0 and after the end it
                // reads dur.
                prog = Math.min(Math.max(prog, 0),dur);

                TVPrefs.variables.put("IPTVPROGRAMPROGRESS", Long.toString(prog));
                TVPrefs.variables.put("IPTVPROGRAMDURATION", Long.toString(dur));
                //Te current program needs to be renewed, this will get the next program when the time is right
                if (prog >= dur) {
                    // Reached once the clamped progress equals the duration, meaning the program
                    // has ended, so the channel moves on to the next program.
                    channel.updateProgram(epg, new MyDate());
                }


            }


        }
    }

    /**
     * Returns "" when no view exists; otherwise passes the view's answer through.
     */
    public String getAudioLanguages() {
        TVMultiStreamView view = (TVMultiStreamView)this.elementView;
        if (view != null) {
            return view.getAudioLanguages();
        } else return "";
    }

    /**
     * Silently does nothing when no view exists.
     */
    public void setAudioLanguage(String newLang) {
        TVMultiStreamView view = (TVMultiStreamView)this.elementView;
        if (view != null) {
            view.setAudioLanguage(newLang);
        }
    }

    public String getSubtitleLanguages() {
        TVMultiStreamView view = (TVMultiStreamView)this.elementView;
        if (view != null) {
            return view.getSubtitleLanguages();
        } else return "";
    }

    public void setSubtitleLanguage(String newLang) {
        TVMultiStreamView view = (TVMultiStreamView)this.elementView;
        if (view != null) {
            view.setSubtitleLanguage(newLang);
        }
    }

    /**
     * Only when a view exists: picks the first channel if init restored none, plays it, opens the
     * grid permanently in radio mode, and marks the main activity as interactive.
     */
    @Override
    public void startView() {

        super.startView();

        TVKeyManager.enableKeyManager(false);

        if (this.elementView != null) {
            //Set the first channel
            if (channels.size()>0 && actualChannel < 0) actualChannel = 0;
            playChannel(actualChannel);
            if (mode == MODE_IPRADIO) {
                displayChannelOverlay();
            }
            TVPrefs.mainActivity.interactiveView = true;
        }
    }

    @Override
    public void startMedia() {
        ((TVSurfacePlayer)this.elementView).startVideo();
    }

    /**
     * Stops playback on the UI thread, then saves the selected languages, "" when unset, and the
     * channel index. Only the last setConfigDocValue call passes true, so the file is written once
     * with all three values. With no configDoc, as in radio mode, nothing is saved.
     */
    @Override
    public void stopView() {
        TVLog.i(TAG, "Stopping view of "+name);

        new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
            TVMultiStreamView view = (TVMultiStreamView) elementView;
            if (view != null) {
                view.stopView();
            }
            }
        }).startOnUiAndWait();

        TVPrefs.mainActivity.interactiveView = false;
        String tmp = TVPrefs.variables.get(IPTV_VAR_SELECTEDAUDIOLANG);
        if (tmp == null) tmp = "";
        setConfigDocValue(NODE_AUDIOLANGUAGE, tmp, false);
        tmp = TVPrefs.variables.get(IPTV_VAR_SELECTEDSUBLANG);
        if (tmp == null) tmp = "";
        setConfigDocValue(NODE_SUBTITLELANGUAGE, tmp, false);
        String tmp2 = Integer.toString(actualChannel);
        if (tmp2 == null) tmp2 = "";
        setConfigDocValue(NODE_CHANNEL, tmp2, true);
        super.stopView();
    }

    /**
     * Builds a text table of all channels. A first pass finds the widest number, name and URI, and
     * a second pass pads to them. Example: numbers 1 and 105 give width 3, so 1 prints as "  1".
     * The current channel gets " * " instead of " - ". The EPG comes from baseListManager, not
     * this element's field; the locals shadow the fields channels, actualChannel and epg.
     */
    @Override
    public String getStatus(){
        String iptv_status = "MultiStream configuration: " + this.name + "\n";

        ArrayList<TVChannel> channels = getChannelList();
        TVChannel actualChannel = getActualChannel();
        MyDate curtime = new MyDate();
        int channelnumlen = 0;
        int channelnamelen = 0;
        int channeluridlen = 0;
        TVXmlTv epg             = TVPrefs.mainActivity.baseListManager.getIptvEpg();
        if (epg != null) {
            iptv_status += "EPG url      : "+epg.url+"\n";
        }
        iptv_status += "\n";

        //let's calculate the maximum length for each
        SimpleDateFormat simpleTimeZoneformat = new SimpleDateFormat("HH:mm:ss");
        for (int n=0; n<channels.size();n++){
            TVChannel chan = channels.get(n);
            channelnumlen = Math.max(String.valueOf(chan.number).length(),channelnumlen);
            channelnamelen = Math.max(chan.name.length(),channelnamelen);
            channeluridlen = Math.max(chan.uri.length(),channeluridlen);
        }
        {
            for (int n = 0; n < channels.size(); n++) {
                TVChannel chan = channels.get(n);
                //Create the status
                iptv_status +=
                        TVUtils.padLeft(String.valueOf(chan.number), channelnumlen) +
                        ((chan == actualChannel) ? " * ":" - ") +
                        TVUtils.padRight(chan.name, channelnamelen) +
                        " - " +
                        TVUtils.padLeft(chan.uri, channeluridlen);

                if (epg != null) {
                    TVXmlTv.TVProgram program = chan.getProgram(epg, curtime);
                    if (program != null) {
                        iptv_status += " - " +
                            simpleTimeZoneformat.format(program.start) + " - " +
                            simpleTimeZoneformat.format(program.end) + " - " +
                            program.name + " - " +
                            program.type + " - " +
                            program.description;
                    }
                }
                iptv_status += "\n";
            }
        }
        return iptv_status;
    }

    /**
     * Runs on the Timer thread when the name banner expires; the view is removed and its reference
     * cleared, so the next setNameOverlay builds a new one.
     */
    class myNameTask extends TimerTask {
        @Override
        public void run() {
            nameTimer = null;

            if (nameOverlay != null) {
                removeViewFromBase(nameOverlay);
                nameOverlay = null;
            }
        }
    }

    /**
     * Fires 2 s after the last digit: removes the digit overlay and jumps to the typed channel
     * number. Example: "007" parses to 7 and looks up channel number 7. An unparsable buffer is
     * caught. The buffer and overlay reference are cleared in every case so the next digit starts
     * fresh.
     */
    class myKeyTask extends TimerTask {
        @Override
        public void run() {
            keyTimer = null;
            if (keyOverlay != null) {
                removeViewFromBase(keyOverlay);
            }
            try {
                int val = Integer.parseInt(characters);
                int num = findChannelByRealNumber(val);
                setActualChannel(num);
            } catch (Throwable ex) {
            }
            keyOverlay = null;
            characters = "";
        }
    }

    /**
     * Recomputes every channel's program; if any updateProgram call returns true and the grid is
     * shown, the adapter is told to redraw on the UI thread.
     */
    class myEPGTask extends TimerTask {
        @Override
        public void run() {
            MyDate moment = new MyDate();
            int update = 0;
            for (int i=0;i<channels.size();i++) {
                if (channels.get(i).updateProgram(epg, moment)){
                    update = 1;
                }
            }
            final TVChannelGridView cView = channelOverlay;
            if (update == 1 && cView != null) {
                //Update the channel list
                new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                    @Override
                    public void onRunOnUIThread() {
                        TVChannelListAdapter adaptor;
                        adaptor = (TVChannelListAdapter) cView.getAdapter();
                        adaptor.notifyDataSetChanged();
                    }
                }).startOnUiAndWait();
            }

        }
    }

    /**
     * Despite its name it reads a file already on disk, localRoot plus the given relative path,
     * off the UI thread. Options keep full resolution, no density scaling and ARGB_8888. A decode
     * failure yields null and the channel stays without a logo.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        TVChannel channel;

        public DownloadImageTask(TVChannel channel) {
            this.channel = channel;
        }

        protected Bitmap doInBackground(String... path) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                options.inJustDecodeBounds = false;
                options.inPreferQualityOverSpeed = true;
                options.inDither = false;
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inMutable = true;
                return BitmapFactory.decodeFile(localRoot + path[0], options);
            } catch (Exception e) {
                TVLog.e("Error", e.toString());
                return null;
            }
        }

        /**
         * Runs on the UI thread; the bitmap appears only when an adapter next builds that
         * channel's cell.
         */
        protected void onPostExecute(Bitmap logo) {
            channel.logo = logo;
        }
    }


    /**
     * Caches a row's subviews in its tag so findViewById runs once per inflated row, not on every
     * recycle.
     */
    static class CLViewHolder {
        ImageView logo;
        TextView txt_title;
        TextView txt_description;
        TextView txt_date;
    }

    /**
     * Static list adapter over the shared channel list. Each row shows "number - name", the logo,
     * the program name and its hours. Example: a program from 20:05 to 21:30 shows "20:05 -
     * 21:30"; without a program both texts are cleared so recycled rows show no stale data.
     */
    private static class TVChannelListAdapter extends BaseAdapter {
        private LayoutInflater l_Inflater;
        private ArrayList<TVChannel> channels;

        public TVChannelListAdapter(Context context, ArrayList<TVChannel> channels) {
            this.channels = channels;
            l_Inflater = LayoutInflater.from(context);

        }

        public int getCount() {
            return channels.size();
        }

        public Object getItem(int position) {
            return channels.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            CLViewHolder holder;
            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.channel_list_entry, null);
                holder = new CLViewHolder();
                holder.txt_title = (TextView) convertView.findViewById(R.id.tvtitle);
                holder.txt_description = (TextView) convertView.findViewById(R.id.tvdesc);
                holder.txt_date = (TextView) convertView.findViewById(R.id.tvdate);
                holder.logo = (ImageView) convertView.findViewById(R.id.logo);
                convertView.setTag(holder);
            } else {

                holder = (CLViewHolder) convertView.getTag();
            }
            TVChannel chan = channels.get(position);
            holder.txt_title.setText(chan.number+" - "+chan.name);
            holder.logo.setImageBitmap(chan.logo);
            if (chan.program!=null) {
                holder.txt_description.setText(chan.program.name);
                Calendar cal = MyCalendar.getInstance();
                cal.setTime(chan.program.start);
                String fin = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" +
                        String.format("%02d", cal.get(Calendar.MINUTE)) + " - ";
                cal.setTime(chan.program.end);
                fin += String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" +
                        String.format("%02d", cal.get(Calendar.MINUTE));
                holder.txt_date.setText(fin);
            } else {
                holder.txt_description.setText("");
                holder.txt_date.setText("");
            }
            return convertView;
        }
    }


    /**
     * Single-choice list alternative to the grid. A click sets the current index and plays it, and
     * the current channel is preselected. Its timer runs myEPGTask every 60 s, first after 60 s,
     * and is cancelled on detach.
     */
    private class TVChannelListView extends ListView {
        public TVChannelListAdapter adapter;
        static final String TAG = "TVChannelView";

        Timer epgTimer;
        private ArrayList<TVChannel> channels = null;

        /**
         * Creates only the timer; no adapter, listener or schedule is set up here.
         */
        public TVChannelListView(Context context) {
            super(context);
            epgTimer= new Timer(name + " EPG Timer");
        }

        public TVChannelListView(Context context, ArrayList<TVChannel> chan) {
            super(context);
            epgTimer= new Timer(name + " EPG Timer");

            this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            channels = chan;
            adapter = new TVChannelListAdapter(context, channels);
            this.setAdapter(adapter);

            this.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int arg2, long arg3) {
                    // arg2 is the position of the clicked row (index)
                    TVLog.i(TAG,"onItemClick");
                    if (arg2>=0 && arg2<channels.size()) {
                        arg1.setSelected(true);
                        actualChannel = arg2;
                        TVChannelListView.this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        playChannel(actualChannel);
                    }
                }
            });
            if (actualChannel>=0) {
                selectItem(actualChannel);
            }
            // Delay and period are both 60000 ms, so programs refresh once a minute while the list
            // is attached.
            epgTimer.schedule(new ELMultiStream.myEPGTask(), 60000, 60000);
        }

        /**
         * Posted to the view's queue so it runs on the UI thread, after any pending layout.
         */
        public void selectItem(final int newpos) {
            TVLog.i(TAG,"EPG: selectItem " + newpos);
            this.post(new Runnable() {
                @Override
                public void run() {
                    TVChannelListView.this.setSelection(newpos);
                    TVChannelListView.this.setItemChecked(newpos, true);
                }
            });
        }

        @Override
        protected void onDetachedFromWindow() {
            TVLog.i(TAG,"EPG: stopping timer");
            if (epgTimer != null) {
                epgTimer.cancel();
            }
            super.onDetachedFromWindow();
        }

    }

    /**
     * Channel grid drawn over the base layout. It covers 95% by 90% of the screen, offset 2.5% and
     * 5%, and the selector colours selected, pressed, checked and focused cells. Back closes it
     * except in radio mode; a click plays the cell and in IPTV mode closes the grid.
     */
    private class TVChannelGridView extends GridView {
        public TVChannelGridAdapter adapter;
        static final String TAG = "TVChannelGridView";

        Timer epgTimer;
        int selectedColor = Color.argb(255, 40, 151, 162);
        private ArrayList<TVChannel> channels = null;
        int actualpos = 0;
        private int num_cols;

        public TVChannelGridView(Context context) {
            super(context);
            epgTimer= new Timer(name + " EPG Timer");
        }

        public TVChannelGridView(Context context, ArrayList<TVChannel> chan) {
            super(context);
            epgTimer= new Timer(name + " EPG Timer");

            channels = chan;
            adapter = new TVChannelGridAdapter(context, channels);

            Point actualScreenSize = TVUtils.getRealDisplaySize();

            AbsListView.LayoutParams pars = new AbsListView.LayoutParams((int) (actualScreenSize.x*0.95),(int) (actualScreenSize.y*0.9));
            this.setX(actualScreenSize.x*0.025f);
            this.setY(actualScreenSize.y*0.05f);
            this.setLayoutParams(pars);
            this.setBackgroundColor(Color.argb(192,0,0,0));
            // Columns follow from cells twice the icon width. Example: 1920 px wide and icon 128
            // give 1920 / 256 = 7 columns. num_cols keeps the value for getNumColumns.
            this.setNumColumns(num_cols = actualScreenSize.x/(adapter.mIconSize*2));
            this.setColumnWidth(adapter.mIconSize*2);
            this.setStretchMode(STRETCH_COLUMN_WIDTH);
            this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            this  .setVerticalSpacing(5);

            //Highlight the selection
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.setExitFadeDuration(0);
            stateListDrawable.addState(new int[] { android.R.attr.state_selected}, new ColorDrawable(selectedColor));
            stateListDrawable.addState(new int[] { android.R.attr.state_pressed},  new ColorDrawable(selectedColor));
            stateListDrawable.addState(new int[] { android.R.attr.state_checked},  new ColorDrawable(selectedColor));
            stateListDrawable.addState(new int[] { android.R.attr.state_focused}, new ColorDrawable(selectedColor));
            // The empty state set must be added last; it matches any state, so added earlier it
            // would hide the highlight states after it.
            stateListDrawable.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
            this.setSelector(stateListDrawable);

            this.setAdapter(adapter);

            this.setOnItemSelectedListener(new OnItemSelectedListener() {
                int prev = -1;

                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
                {
                    TVLog.i(TAG,"onItemSelected");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            this.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Returning true consumes back so the grid closes without leaving the element;
                    // in radio mode back passes on.
                    if (keyCode == KeyEvent.KEYCODE_BACK && mode != MODE_IPRADIO) {
                      closeChannelOverlay();
                      return true;
                    }
                    return false;
                }
            });

            this.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int arg2, long arg3) {
                    // arg2 is the position of the clicked col (index)
                    TVLog.i(TAG,"onItemClick");
                    if (arg2>=0 && arg2<channels.size()) {
                        actualChannel = arg2;
                        playChannel(actualChannel);
                    }
                    if (mode == MODE_IPTV) {
                        closeChannelOverlay();
                    }
                }
            });
            if (actualChannel>=0) {
                selectItem(actualChannel);
            }
        }
        /**
         * Returns the count computed in the constructor rather than the GridView's own value.
         */
        @Override
        public int getNumColumns() {
            return num_cols;
        }

        /**
         * actualpos is updated inside the posted runnable, so selectedItem reports the new
         * position only after it has run.
         */
        public void selectItem(final int newpos) {
            TVLog.i(TAG,"EPG: selectItem " + newpos);
            this.post(new Runnable() {
                @Override
                public void run() {
                    TVChannelGridView.this.setSelection(newpos);
                    actualpos = newpos;
                }
            });
        }
        public int selectedItem() {
            return actualpos;
        }
        /**
         * Cancels the EPG timer so it does not outlive the grid once closeChannelOverlay removes
         * it.
         */
        @Override
        protected void onDetachedFromWindow() {
            TVLog.i(TAG,"EPG: stopping timer");
            if (epgTimer != null) {
                epgTimer.cancel();
            }
            super.onDetachedFromWindow();
        }

    }

    static class CGViewHolder {
        TextView view;
    }

    /**
     * Each cell is one TextView, 2 by 1.5 icon sizes (256x192 px with the default 128), labelled
     * "number - name" with the logo above it scaled to 128x128 px.
     */
    private class TVChannelGridAdapter extends BaseAdapter {
        public int mIconSize = 128;
        public int mTextSize = 32;

        private ArrayList<TVChannel> channels;

        private Context mContext;

        public TVChannelGridAdapter(Context context, ArrayList<TVChannel> chan) {

            channels = chan;
            mContext = context;

        }

        public int getCount() {
            return channels.size();
        }

        public Object getItem(int position) {
            return channels.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            CGViewHolder holder;

            View view;
            if (convertView == null) {
                TextView textView = new TextView(mContext);
                textView.setLayoutParams(new GridView.LayoutParams((int) (2 * mIconSize), (int) (1.5 * mIconSize)));
                textView.setPadding(10, 10, 10, 10);
                textView.setBackgroundColor(Color.argb(0, 0, 0, 0));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TVUtils.getTextSize(mTextSize));
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView.setGravity(Gravity.CENTER);

                // Lets the text view take the cell's pressed or selected state, so the grid
                // selector's highlight applies to it.
                textView.setDuplicateParentStateEnabled(true);
                holder = new CGViewHolder();
                holder.view = textView;
                view= textView;
                view.setTag(holder);
            } else {
                holder = (CGViewHolder) convertView.getTag();
                view = convertView;
            }
            TVChannel chan = channels.get(position);

            holder.view.setText(chan.number+" - "+chan.name);
            if (chan.logo!=null) {
                Drawable top = new BitmapDrawable(null,chan.logo);
                top.setBounds(0, 0, mIconSize, mIconSize);
                holder.view.setCompoundDrawables(null, top, null, null);
            } else {
                // Recycled cells must drop an earlier channel's logo when this channel has none.
                holder.view.setCompoundDrawables(null, null, null, null);
            }
            return view;
        }
    }
}
