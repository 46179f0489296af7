package com.ralleren.tvslide4droid;
import android.graphics.Point;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import org.kobjects.base64.Base64;

public class TVPlayListManager {
    private ArrayList<TVPlayList> playLists;
    private TVBaseLayout baseLayout = null;
    private String localRoot = null;
    private String flagFile = null;

    private ELDesign messageInfoBar = null;
    private TVPresentation presentation = null;

    // Monitor commands
    public TVSerialCommand monitorOn = new TVSerialCommand(localRoot, null);
    /**
     * localRoot is still null when these initializers run. duplicateAndInitManager later replaces
     * all three commands with the model's.
     */
    public TVSerialCommand monitorOff = new TVSerialCommand(localRoot, null);
    public TVSerialCommand monitorStatus = new TVSerialCommand(localRoot, null);

    // Stockage des databases (NAME et DESIGN)
    public static class Database {
        String name;
        String design;

        public Database(String name, String design) {
            // Backslashes become forward slashes and ".emi" becomes ".xml" so that
            // getDatabaseFromDesign matches the XML design names. For example "db\\shop" with
            // "menu.emi" is stored as "db/shop" and "menu.xml". A null name or design throws here.
            this.name = name.replaceAll("\\\\", "/");
            this.design = design.replace(".emi", ".xml");
        }
    }

    public static class DatabaseID {
        String id;
        ELBase element;

        public DatabaseID(String id, ELBase element) {
            this.id = id;
            this.element = element;
        }
    }

    @SuppressWarnings("serial")
    public static class DatabaseList<E> extends ArrayList<E> {
        private static final String TAG = "TVPlayListManager/DatabaseList";
        public String getDatabaseFromDesign(String design) {
            TVLog.i(TAG, "Query for design " + design + " in " + this.size() + " entries");
            for (int i=0; i<this.size(); i++) {
                // The cast means only Database entries may be stored here; any other element type
                // throws ClassCastException.
                Database db = (Database)this.get(i);
                TVLog.i(TAG, design + " <-> " + db.design);
                if (db.design.equals(design)) {
                    TVLog.i(TAG, "Match found: " + db.design + " - " + db.name);
                    // The match is removed, so each database entry is handed out once; a second
                    // query for the same design returns the next entry with that design, or null
                    // when none is left.
                    this.remove(db);
                    return db.name;
                }
            }
            return null;
        }
    }

    interface LoopCallback {
        void hasLooped();
    }

    public DatabaseList<Database> databases = new DatabaseList<Database>();
    public ArrayList<DatabaseID> databaseIDs = new ArrayList<DatabaseID>();

    private final Object presSync;
    private Boolean hasLooped;

    private TVXmlTv iptvEpg;
    private String iptvBaseUrl;
    private String iptvConfiguration;

    private TVCache cache;



    /**
     * Keys go to both the current element and the interactive overlay's current element. The
     * result is true if at least one invocation was started, not if it was handled.
     */
    public boolean sendKeyToActualPlaylist(final int keyCode, final KeyEvent event, String keyString, final String bridge) {
        boolean ret = false;
        final ELBase el = getCurrentlyPlayedElement();

        if (keyString == null) {
            // When keyString is null, event must be non-null, because the label is taken from that
            // device's key map.
            KeyCharacterMap kmap = KeyCharacterMap.load(event.getDeviceId());
            keyString = Character.toString((char)kmap.getDisplayLabel(keyCode));
        }
        final String keys = keyString;

        if (el != null) {
            TVLog.i("TVPlayListManager/sendKeyToActualPlaylist", "Sending " + keyString + " to element " + el.fileName);
            try {
                // Only elements with a public receiveKeyAction(int, KeyEvent, String, String) take
                // keys. Others throw NoSuchMethodException, which is ignored here.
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
                    // The element's handler runs on a new thread so the key callback is not
                    // blocked. Its exceptions are only logged.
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

    public void duplicateAndInitPlayList(TVPlayList newPlayList, TVPlayList playListModel) {
        TVLog.i("TVPlayListManager", "duplicateAndInitPlayList: " + playListModel.getName());

        for (int k=0; k<playListModel.getSize(); k++) {
            ELBase el = playListModel.elementList.get(k);

            boolean skip = false;
            if (el instanceof ELCommand) {
                // The last element is never checked for inheritance, because no element follows
                // it.
                if (k<playListModel.getSize()-1) {
                    ELBase el2 = playListModel.getNextControlElement(k, false);
                    int com = TVPlayListManager.getTVTComNumber(el.name);
                    // A command numbered 0 is attached to the next control element when that
                    // element is a dynamic playlist; number 27 is only attached when the very next
                    // element is one. Attached commands are not copied into the new list.
                    if ((el2 instanceof ELDynamicPlayList) && (com==0)) {
                        ((ELDynamicPlayList)el2).addHeritedElement(el);
                        skip = true;
                        if (newPlayList == null) {
                            playListModel.elementList.remove(k);
                            // With no target list the model itself is edited, so after removing
                            // element k the index steps back to recheck the element that shifted
                            // into slot k.
                            k--;
                        }
                    }
                    if (!skip) {
                        el2 = playListModel.getNextElement(k, false);
                        if ((el2 instanceof ELDynamicPlayList) && (com==27)) {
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
                    // The element reference itself is added, so the new list and the model share
                    // element objects.
                    newPlayList.elementList.add(el);
                }
                if (el instanceof ELMultiZone) {
                    ELMultiZone mzel = (ELMultiZone)el;
                    for (int i=0; i<mzel.playLists.length; i++) {
                        // Multizone sub-playlists are processed in place with a null target, so
                        // the model's own sub-lists lose their inherited commands.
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

    public String findLatestPlaylistName() {
        String ret = null;
        long lastLoopedName = 0;

        for (int i=0; i<getLength(); i++) {
            TVPlayList playList = playLists.get(i);
            String fileName = playList.getName();

            if (!fileName.startsWith("schedules")) {
                Date lastSchedule = getDateFromFilename(fileName);
                if (lastSchedule!=null) {
                    // The comparison is strict and starts from 0, so on equal dates the first
                    // playlist wins. Dates at or before the epoch are never chosen, and null is
                    // returned when no name parses as a date.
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

            if (!fileName.startsWith("schedules")) {
                Date lastSchedule = getDateFromFilename(fileName);
                if (lastSchedule!=null) {
                    cal.setTime(lastSchedule);
                    int dow = cal.get(Calendar.DAY_OF_WEEK);
                    // Renamed lists start with "schedules", so later passes here and in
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
                        // Sunday falls into the default branch.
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
                    // A duplicate means the same name with equal start and end times. Only the
                    // first pair found is reported, and the pairwise scan grows with the square of
                    // the list size.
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
        // From here on both managers share one databaseIDs list, so the clear above only emptied
        // the list this manager held before. The databases list, in contrast, was copied entry by
        // entry, so removals through getDatabaseFromDesign do not affect the model.
        databaseIDs = modelManager.databaseIDs;
        messageInfoBar = modelManager.getMessageInfoBar();

        if (monitorOn != null) monitorOn.LoadXML();
        if (monitorOff != null) monitorOff.LoadXML();
        if (monitorStatus != null) monitorStatus.LoadXML();
        if (TVPrefs.mainActivity.messageManager!=null) TVPrefs.mainActivity.messageManager.initCustomer();

        iptvEpg = modelManager.iptvEpg;
        iptvBaseUrl = modelManager.iptvBaseUrl;
        iptvConfiguration = modelManager.iptvConfiguration;

        for (int i=0; i < modelManager.getLength(); i++) {
            // On génère une nouvelle playlist avec le contenu de la playlist à cloner.
            playLists.add(new TVPlayList(modelManager.playLists.get(i).getName(), baseLayout, true));
            // playLists.get(i) only pairs with model playlist i if this manager's list was empty
            // on entry.
            duplicateAndInitPlayList(playLists.get(i), modelManager.playLists.get(i));
        }

        // The bound is fixed beforehand and rechecked each pass, so the loop stays within range if
        // the list shrinks while it runs.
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
                // A playlist whose single element is the WAIT command is emptied instead of
                // validated.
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
                new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                    @Override
                    public void onRunOnUIThread() {
                        // Creation is run on the UI thread and the caller waits for it. The lock
                        // keeps two callers from creating two presentations.
                        presentation = TVPresentation.createPresentation(TVPrefs.mainActivity, screen, new TVPresentation.CallBack() {
                            @Override
                            public void onStopped() {
                                TVLog.i("TVPlayListManager", "Presentation terminated");
                                // When the presentation stops, the field is cleared so the next
                                // call creates a fresh one.
                                presentation = null;
                            }
                        });
                    }
                }).startOnUiAndWait();
            }
        }
        // This is read outside the lock, so it can be null if the presentation stops in between.
        return presentation;
    }

    public void stopPresentation() {
        synchronized(presSync) {
            if (presentation!=null) {
                presentation.dismiss();
                presentation = null;
            }
        }
    }



    private ELDesign.XMLDesignObject getObjectFromBType(ELDesign.XMLDesign design, String btypes[]) {
        int page, object;
        ELDesign.XMLDesignPage pag;
        ELDesign.XMLDesignObject obj = null;

        // Fewer than three comma fields, a parse error or an index out of range all yield null.
        if (btypes.length < 3) return null;

        try {
            // The page number is 1-based in the button type and the object index is 0-based. For
            // example "MSG_PREV,2,3" selects pages[1].objets[3].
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
     * The XML and the media are downloaded on the calling thread. This returns true only once the
     * message playlist has been built and started.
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
        // command2 holds the design file, command1 the title text and command3 the body text.
        designURL = xml.getString("command2");
        text1 = xml.getString("command1");
        text2 = xml.getString("command3");
        TVLog.i("TVPlayListManager", "Message design file: " + designURL + " - Text1: " + text1 + " - Text2: " + text2);

        TVPlayList pl = new TVPlayList(designURL, baseLayout, true);
        ELDesign design = new ELDesign(localRoot, designURL, 0, null);
        design.duration = 0;
        pl.elementList.add(design);
        // The playlist is named after the design URL, and playSpecificList later finds it by that
        // name.
        playLists.add(pl);
        if (downloadList(pl, localRoot, TVPrefs.tvServer, false) == 0) {
            if (TVUtils.moveTempToFinal(TVPrefs.localRoot)) {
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
                        messageDesign.params.resx = Math.max(messageDesign.params.resx, infoBarDesign.params.resx);
                        // The combined height is capped at the real display height.
                        messageDesign.params.resy = Math.min(messageDesign.params.resy + infoBarDesign.params.resy, displayRealSize.y);

                        // The info bar is placed on the bottom edge of the merged design. For
                        // example, with a 1000 px message, a 120 px bar and a 1080 px display,
                        // resy becomes min(1120, 1080) = 1080 and the offset is 960, so the bar
                        // overlaps the message by 40 px.
                        int offsety = messageDesign.params.resy - infoBarDesign.params.resy;

                        ELDesign.XMLDesignPage pageInfoBar = infoBarDesign.pages.get(0);
                        ELDesign.XMLDesignPage pageMessage = messageDesign.pages.get(0);
                        for (int i = 0; i < pageInfoBar.objets.size(); i++) {
                            ELDesign.XMLDesignObject o = pageInfoBar.objets.get(i);
                            int layer = o.objg.layer;
                            // The decoded script is cached in BBParamD, so each object is decoded
                            // at most once; a failed decode leaves it null.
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
                            // The object is dropped when the referenced page or object could not
                            // be resolved.
                            if (o != null) {
                                ELDesign.XMLDesignObject newObj = design.new XMLDesignObject(o);
                                newObj.objg.dy += offsety;
                                // The copy keeps the layer of the object it replaces, not that of
                                // the referenced object.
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

    public boolean initIPTV(String iptvBaseUrl, String iptvConfiguration) {
        try {
            // Rebuilds the stream URL on the remote root's protocol, user info, host and port
            URL remoteUrri = new URL(TVPrefs.remoteRoot);
            URL streamUrri = new URL(iptvBaseUrl);
            // When the remote root has no port, getPort gives -1, which URI treats as undefined.
            // If any step fails, the unmodified iptvBaseUrl is used below.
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

        // This maps Calendar's Sunday-first numbering to Monday 1 through Sunday 7, so on a
        // Wednesday the EPG file is "xmlTVDay3.xml".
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
            // Without an EPG the stream still gets created, with a null EPG.
            iptvEpg = null;
        }
        stream.setEpg(iptvEpg);

        pl.elementList.add(stream);
        playLists.add(pl);

        //Radio Stream
        stream = new ELMultiStream(TVPrefs.localRoot, iptvBaseUrl, iptvConfiguration, 0, 2);
        // The radio stream uses type 2 where TV uses type 1, and it gets no EPG.
        pl = new TVPlayList(".IPRADIO", baseLayout, true);
        pl.setFullScreen();
        pl.elementList.add(stream);
        playLists.add(pl);

        // This always succeeds; URL and EPG errors are only logged.
        return true;
    }

    public boolean delChannelFiles() {
        int n = 0;
        TVPlayList pl = getList(".IPTV");
        if (pl!=null) {
            if (pl.elementList.size()>0) {
                // The IPTV channel file is taken from the last element and the radio one from the
                // first. Both casts require ELMultiStream.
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
        // This counts attempted deletions; whether File.delete succeeded is not checked.
        return n>0;
    }
}
