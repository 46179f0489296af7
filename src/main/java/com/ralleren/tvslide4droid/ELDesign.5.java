package com.ralleren.tvslide4droid;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Scanner;
import org.kobjects.base64.Base64;

public class ELDesign extends ELBase {


    public class XMLDesignVideo extends XMLDesignObjectG {
        public String nomVideo = "";
        public String params = "";
        public int pointEntree = 0;
        public int pointSortie = 0;
        public int modeVolume = 0;
        public int Volume = 0;
        public int modeAffichage = 0;
        public int DShow = 0;
        public int delaiVideo = 0;
        public int sourceLength = 0;
        public int relancerSon = 0;
        public int modeRatio = 0;
        public int TailleOrigineX = 0;
        public int TailleOrigineY = 0;
        public int cropDX = 0;
        public int cropDY = 0;
        public int cropTX = 0;
        public int cropTY = 0;
        public String incrustation = "";

        @Override
        public boolean isFileProtected(String f) {
            // The video name is compared as stored, ignoring case.
            return f.equalsIgnoreCase(nomVideo);
        }

        @Override
        public String getDetails() {
            String l = super.getDetails();
            return l;
        }
    }

    public class XMLDesignBackground extends XMLDesignObjectG {
        public String nomImage = "";

        @Override
        public boolean isFileProtected(String f) {
            // Background names may hold backslashes. They are turned into slashes before a
            // case-insensitive compare with f.
            return f.equalsIgnoreCase(nomImage.replace("\\", "/"));
        }

        @Override
        public String getDetails() {
            String l = super.getDetails();
            return l;
        }
    }

    ;
    /**
     * One sound in a sequence. For example "a-b-3000ms" gives filePath "a-b" and duration 3000.
     */
    static class SoundEntry {
        String filePath;
        long duration;
    }

    ;

    XMLDesign xmlDesign = null;
    final TVScriptEngine scriptEngine = new TVScriptEngine(ELDesign.this);
    TVStringParserParams parserParams = new TVStringParserParams();
    private PageManager masterPageManager = null;
    public String[] ignoredBBDs = new String[0];
    private int calledInit = 0;
    private boolean isVideoDB = false;

    @Override
    public boolean init(TVPlayList parentList) {
        // init returns true on every path, including when super.init or loadDesign fails.
        if (super.init(parentList)) {

            //Check for multiple calls to init
            if (calledInit++ > 0) {
                // Only the first call that passes super.init loads the design. Later calls return
                // at once, and the counter keeps growing.
                if (TVLog.logLevel >= 2) TVLog.i("ELDesign/init", "Calling init again, ignoring for " + name);
                return true;
            }

            //Load XML
            if (loadDesign(localRoot + fileName)) {
                if (TVLog.logLevel >= 2)
                    TVLog.i("ELDesign/init", "Design " + fileName + " loaded, res. " + xmlDesign.params.resx + ", " + xmlDesign.params.resy);

                //bidouille pour masteriser le design
                xmlDesign.isMaster = true;
                xmlDesign.pageManager = masterPageManager;

                //Set up BDD
                xmlDesign.bdd = new XMLDesignBDD();
                int i, j;

                //Get fileCache
                if (TVLog.logLevel >= 2)
                    TVLog.i("ELDesign/init", "DBID: " + playListID + " for " + getName());
                // A unified cache is shared by all designs. Otherwise each design gets
                // cache/<design file>/ plus "<playListID>_M/" when an ID exists. For example
                // "a\b.xml" with ID 7 gives cache/a/b.xml/7_M/.
                if (TVPrefs.unifiedCache)
                    xmlDesign.bdd.fileCache = TVPrefs.mainActivity.baseListManager.getCache(); //Get unified local cache
                else
                    xmlDesign.bdd.fileCache = new TVCache(TVPrefs.localRoot + "cache/" + xmlDesign.fileName.replace("\\", "/") + (playListID != null ? "/" + playListID + "_M" : "") + "/", 0L, -1L);


                //Get some info from the first master page
                if (xmlDesign.pages.size() > 0) {

                    //Get first page
                    XMLDesignPage p = xmlDesign.pages.get(0);

                    //Get BBParamD
                    if (p.BBParamD == null && !p.BBParam.isEmpty()) {
                        // A script already decoded is reused. A decode failure leaves null, so no
                        // design script runs.
                        try {
                            p.BBParamD = new String(Base64.decode(p.BBParam), StandardCharsets.UTF_8);
                        } catch (Exception e) {
                            TVLog.e("ELDesign/init", "Can't decode Base64 BBParam");
                            p.BBParamD = null;
                        }
                    }

                    //BDD to ignore
                    ignoredBBDs = getScriptParameter(p.BBParamD, "IGNORE_RECORDSETS").split(",");

                    if (p.BBParamD != null) {
                        if (TVLog.logLevel >= 2) TVLog.i("ELDesign/init", "Calling onDesignInit");
                        // onDesignInit runs on the calling thread and before any page onInit.
                        scriptEngine.executeImmediate(p.BBParamD, "onDesignInit");
                    }
                }


                //Load fonts
                if (TVLog.logLevel >= 2)
                    TVLog.i("ELDesign/init", "Loading font files for design " + fileName);
                TVUtils.setInfoService("Loading font files for design " + fileName);
                // Font strings are concatenated as they are. The result is a ";" list of name and
                // file pairs, for example "Arial;arial.ttf;Foo;NOTFOUND".
                String fonts = xmlDesign.params.polices + getMasterDBFonts();
                if (TVPrefs.ignoreDesignFonts || fonts.isEmpty()) { //Ignore design fonts
                    if (TVLog.logLevel >= 2)
                        TVLog.i("ELDesign/init", "No fonts in design " + name);
                } else {
                    // The loops stop at length - 1, so an unpaired trailing element is ignored.
                    String[] files = fonts.split(";");
                    String rootURL = null;
                    int kept = 0;
                    for (i = 0; i < files.length - 1; i += 2) {
                        // An empty name marks the pair as dropped for the copy loop below.
                        if (files[i + 1].contains("NOTFOUND")) {
                            files[i] = "";
                            continue;
                        }
                        String path = TVPrefs.localRoot + "fonts/" + files[i + 1];
                        if (!new File(path).exists()) {    //The file does not exist, download it from the server
                            // The base URL is looked up only when a font file is missing. It is
                            // tried again for the next missing font if it could not be found.
                            if (rootURL == null) try {
                                rootURL = TVUtils.getURLBase(TVPrefs.tvServer);
                            } catch (Exception e) {
                                TVLog.w("ELDesign/init", "Unable to get base of url " + TVPrefs.tvServer);
                            }
                            if (rootURL != null) {
                                // A non-zero result means the download failed, so the font is
                                // dropped.
                                if (TVUtils.downloadFile(TVPrefs.localRoot + "fonts/" + files[i + 1], rootURL + "medias/fonts/" + files[i + 1], null, false) != 0) {
                                    TVLog.w("ELDesign/init", "Font " + files[i] + " has no file");
                                    files[i] = "";
                                } else
                                    kept += 2;
                            } else
                                files[i] = "";
                        } else
                            kept += 2;
                    }
                    //Get rid of empty font names and return all the fonts that could be loaded
                    xmlDesign.params.fonts = new String[kept];
                    // kept counts array slots, two per font, so fonts alternates name and file. It
                    // is reset here to serve as the write index.
                    kept = 0;
                    for (i = 0; i < files.length - 1; i += 2) {
                        if (!files[i].isEmpty()) {
                            if (TVLog.logLevel >= 2)
                                TVLog.i("ELDesign/init", "Font " + files[i] + " file " + files[i + 1]);
                            xmlDesign.params.fonts[kept++] = files[i];
                            xmlDesign.params.fonts[kept++] = files[i + 1];
                        }
                    }
                }

                //Decode page and object scripts
                if (TVLog.logLevel >= 2)
                    TVLog.i("ELDesign/init", "Decoding page scripts for design " + fileName);
                // Page 0 is visited again, but its script was decoded above and is not decoded
                // twice.
                for (i = 0; i < xmlDesign.pages.size(); i++) {
                    if (TVLog.logLevel >= 2) TVLog.i("ELDesign/init", "Page " + i + ":");
                    final XMLDesignPage page = xmlDesign.pages.get(i);
                    if (page.BBParamD == null && !page.BBParam.isEmpty()) {
                        try {
                            page.BBParamD = new String(Base64.decode(page.BBParam), StandardCharsets.UTF_8);
                        } catch (Exception e) {
                            TVLog.e("ELDesign/init", "Can't decode Base64 BBParam");
                            page.BBParamD = null;
                        }
                    }

                    if (page.BBParamD != null) {
                        if (TVLog.logLevel >= 2) TVLog.i("ELDesign/init", "onInit for page " + i);
                        // onInit runs on the UI thread while this thread waits. This keeps page
                        // scripts in page order and finished before the objects of that page are
                        // processed.
                        new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                            @Override
                            public void onRunOnUIThread() {
                                scriptEngine.execute(page.BBParamD, "onInit");
                            }
                        }).startOnUiAndWait();
                    }

                    String disp;

                    for (j = 0; j < page.objets.size(); j++) {
                        XMLDesignObject o = page.objets.get(j);
                        if (o.objg.BBParamD == null && !o.objg.BBParam.isEmpty()) {
                            try {
                                o.objg.BBParamD = new String(Base64.decode(o.objg.BBParam), StandardCharsets.UTF_8);
                            } catch (Exception e) {
                                TVLog.e("ELDesign/init", "Can't decode Base64 BBParam");
                                o.objg.BBParamD = null;
                            }
                        }
                        try {
                            // A missing or non-numeric ID gives -1.
                            o.objg.id = Integer.parseInt(o.objg.getParameter("ID"));
                        } //Get Design object ID from parameters
                        catch (Exception e) {
                            o.objg.id = -1;
                        }

                        o.objg.name = o.objg.getParameter("NAME");
                        // An object is visible unless VISIBLE is exactly "false"; the test is
                        // case-sensitive.
                        o.objg.visible = !o.objg.getParameter("VISIBLE").equals("false");

                        // "&" is treated as no active key.
                        if (o.objg.BBActiveKey.equals("&")) o.objg.BBActiveKey = "";

                        if (o.objg.effetAppName.equals("rolling") || o.objg.effetAppName.startsWith("scrolling")) {
                            // For rolling and scrolling effects, effetAppSpeed packs two values:
                            // the bits above the low four give a speed parameter divided by 100,
                            // and the low four bits give the speed. For example 499 gives 499>>4 =
                            // 31, so 0.31, and 499&15 = 3.
                            o.objg.effetAppSpeedParam = ((o.objg.effetAppSpeed >> 4) / 100f);
                            o.objg.effetAppSpeed = o.objg.effetAppSpeed & 15;
                        }


                        disp = "Object " + j + " id " + o.objg.id + "(" + o.objg.uniqueID + "): layer " + o.objg.layer + " - ";
                        // Object types: 1 background, 2 image, 3 anim, 4 video, 5 sound, 6 text.
                        switch (o.typeObjet) {
                            case 1: //Background
                                disp += "Background => ";
                                // A background becomes a full-screen image on layer 0 and then
                                // falls through to the image case as type 2.
                                XMLDesignBackground b = (XMLDesignBackground) o.objg;
                                int oldID = b.uniqueID;
                                XMLDesignImage oi = null;
                                oi = new XMLDesignImage();
                                ClassFieldsTools.copy(b, oi);
                                o.objg = oi;
                                o.typeObjet = 2;
                                // The saved uniqueID is set again so the image keeps the
                                // background's identity for the master DB lookup in the image
                                // case.
                                o.objg.uniqueID = oldID;
                                o.objg.dx = 0;
                                o.objg.dy = 0;
                                o.objg.tx = xmlDesign.params.resx;
                                o.objg.ty = xmlDesign.params.resy;
                                o.objg.layer = 0;
                                //Fall through to image processing

                            case 2: //Image
                                disp += "Image ";
                                XMLDesignImage imo = (XMLDesignImage) o.objg;
                                //Get object params from masterDB
                                ELMasterDB.ObjectParams params = masterDB.getObjectParams(imo.uniqueID);
                                if (params != null) {
                                    ELMasterDB.Field precedent = params.getField("mediaUrl");
                                    if (precedent != null) {
                                        // When mediaUrl holds exactly this encoded value, the
                                        // object shows a directory named by var5 under videos, and
                                        // its file list is fetched from the server instead of
                                        // using a single image name.
                                        if ("YXNzZXRzL2ltYWdlcy9idF9iaWJsaW90aGVxdWUuc3Zn".equals(precedent.content)) {
                                            String dir = params.getString("var5");
                                            String rawDirectory = "TVTCloud:/medias/videos/" + dir;
                                            dir = "videos/" + dir;
                                            // If "/medias/" appears in the path, only the part
                                            // after it is kept. For example "videos/a/medias/b"
                                            // becomes "b". The "videos/" prefix means a match can
                                            // never be at index 0.
                                            int si = dir.toLowerCase().indexOf("/medias/");
                                            if (si > 0) dir = dir.substring(si + 8);
                                            TVToolsResponse r = null;
                                            // The request is tried at most five times, with a 100
                                            // ms sleep after each empty answer, including the last
                                            // one.
                                            for (int rep = 0; rep < 5; rep++) {
                                                if (TVLog.logLevel >= 2)
                                                    TVLog.i("ELDesign/init", "Requesting " + dir + " from server");
                                                r = TVPrefs.mainActivity.sendServiceCommand("genericMethod", "32", "1", "0", dir.replaceAll("/", "\\\\"), "");
                                                if (r == null || r.result == null) {
                                                    TVUtils.threadSleep(100);
                                                } else break;
                                            }
                                            if (r != null && r.result != null) {
                                                TVXMLReader reader = TVXMLReader.Builder(r.result);
                                                if (reader != null) {
                                                    reader.setRootElement("files");
                                                    reader.setUnitName("string");
                                                    int num = reader.countUnits();
                                                    if (num > 0) {
                                                        if (TVLog.logLevel >= 2)
                                                            TVLog.i("ELDesign/init", "Directory with " + reader.countUnits() + " entries");
                                                        // Each server entry maps to its cache file name
                                                        // relative to localRoot. Entries not in the cache
                                                        // become empty strings, so indexes stay aligned with
                                                        // the server listing.
                                                        imo.multipleFiles = new String[num];
                                                        String rfName = TVStringParser.staticParseString("TVTCloud:medias/" + dir + "/", parserParams);
                                                        for (int ne = 0; ne < num; ne++) {
                                                            reader.selectUnit(ne);
                                                            String fName = reader.getString(null, null);
                                                            String cacheName = xmlDesign.bdd.fileCache.getLocalFileName(rfName + fName, false);
                                                            imo.multipleFiles[ne] = cacheName != null ? TVUtils.removeLocalRoot(cacheName, localRoot) : "";
                                                        }
                                                    } else TVLog.w("ELDesign/init", "Empty directory content");
                                                } else TVLog.w("ELDesign/init", "Invalid directory content");
                                            }
                                            disp += "Directory: " + rawDirectory;
                                            // This break leaves the switch, so directory images
                                            // skip the name transformation, the localized lookup
                                            // and the weather playlist handling below.
                                            break; //Skip rest of image processing
                                        } else try {
                                            String tp = new String(Base64.decode(precedent.content), StandardCharsets.UTF_8);
                                            tp = TVStringParser.staticParseString(tp, parserParams);
                                            if (TVLog.logLevel >= 2)
                                                TVLog.i("ELDesign/init", "mediaUrl: " + tp);
                                            imo.nomImage = tp;
                                        } catch (Exception e) {
                                            TVLog.w("ELDesign/init", "Error decoding mediaURL");
                                        }
                                    }

                                }
                                // Bit 0x10 of rotMode marks new-style names; only old-style names
                                // are transformed.
                                if ((imo.rotMode & 0x10) == 0x00) {
                                    //Old style filenames
                                    imo.nomImage = TVUtils.transformFileName(imo.nomImage, parserParams);
                                }
                                // A comma-separated name is a list of images, unless the directory
                                // case already filled multipleFiles.
                                if (imo.multipleFiles == null && imo.nomImage.contains(",")) { //Check for multiple images
                                    disp += " Multiple";
                                    imo.multipleFiles = imo.nomImage.split(",");
                                    for (int mf = 0; mf < imo.multipleFiles.length; mf++)
                                        imo.multipleFiles[mf] = TVUtils.fixAndroidFilename(imo.multipleFiles[mf]);
                                } else { //Single image
                                    imo.nomImage = TVUtils.fixAndroidFilename(imo.nomImage);
                                }
                                // A localized image is used only if its file exists under
                                // localRoot. The weather playlist check is then skipped.
                                if (imo.langFName != null) { //Check for localized image
                                    String langFName = TVUtils.fixAndroidFilename(imo.langFName);
                                    File f = new File(localRoot + langFName);
                                    if (f.exists()) {
                                        imo.nomImage = langFName;
                                        disp += imo.nomImage;
                                        break; //Skip rest of image processing
                                    }
                                }
                                if (imo.nomImage.toLowerCase().startsWith("playlist:meteo_")) { //Check for 'basePlayList', special weather playlists
                                    disp += "(PLW) ";
                                    // Dropping the 9 characters of "playlist:" leaves the list
                                    // name, for example "meteo_paysage". A list is created only
                                    // when none of that name exists yet.
                                    String pln = imo.nomImage.substring(9);
                                    disp += pln + " ";
                                    if (TVPrefs.mainActivity.baseListManager.getList(pln) == null) {
                                        disp += "(NEW) ";
                                        ELMasterDB mdb, pdb = TVPrefs.mainActivity.baseListManager.getMDBFromID(masterDB.dbID);
                                        String rm = null;
                                        if (pdb != null) {
                                            // The zone is the segment of the parent MDB name from
                                            // "/GD/" up to the next slash. For example
                                            // ".../GD/z1/x" gives "/GD/z1", and the weather MDB
                                            // path becomes root +
                                            // "Medias/misc/databases/GD/z1/_meteo/Portrait/masterDB.xml".
                                            int zonestart = pdb.name.indexOf("/GD/");
                                            if (zonestart >= 0) {
                                                int zoneend = pdb.name.indexOf("/", zonestart + 4);
                                                if (zoneend > zonestart) {
                                                    // "_paysage" anywhere in the image name selects
                                                    // Paysage; otherwise Portrait is used.
                                                    rm = TVUtils.getServerRoot() + "Medias/misc/databases" + pdb.name.substring(zonestart, zoneend) + "/_meteo/" + (imo.nomImage.toLowerCase().contains("_paysage") ? "Paysage" : "Portrait") + "/masterDB.xml";
                                                    disp += rm + " ";
                                                }
                                            }
                                        } else {
                                            TVLog.w("ELDesign/init", "Parent MDB not found !");
                                        }
                                        if (rm != null) {
                                            //Create baseList
                                            TVPlayList bl = new TVPlayList(pln, null, true);
                                            //Create MDB
                                            mdb = new ELMasterDB(localRoot, rm, true);
                                            //Add MDB to baseList
                                            bl.elementList.add(mdb);
                                            //Add baseList to collection
                                            TVPrefs.mainActivity.baseListManager.addPlayList(bl);
                                            //Download baseList
                                            if (TVPrefs.mainActivity.baseListManager.downloadList(bl, localRoot, TVPrefs.remoteRoot, false) != 0 || !TVUtils.moveTempToFinal(localRoot)) { //Failed to load list
                                                // If the download or the move from temp fails, the
                                                // list is removed again and finalName stays unset.
                                                TVPrefs.mainActivity.baseListManager.removeList(bl);
                                                TVLog.w("ELDesign/init", "Error downloading list");
                                                mdb = null; //No baseList
                                            } else {
                                                TVPrefs.mainActivity.baseListManager.validateListContent(bl);
                                                imo.finalName = "playlist:" + pln;
                                            }
                                            if (mdb != null)
                                                mdb.checkForChanges(false, false);
                                        } else TVLog.w("ELDesign/init", "Impossible to recover MDB Name");
                                    }
                                } else disp += imo.nomImage;
                                break;

                            case 3: //Anim
                                disp += "Anim ";
                                XMLDesignAnim mov = (XMLDesignAnim) o.objg;
                                // Flash anims (transparent 2) fall back to slideshow mode 0.
                                if (mov.transparent == 2) {
                                    //Flash file. Changes it to a simple slideshow
                                    if (TVLog.logLevel >= 2)
                                        TVLog.i("ELDesign/init", "Anim is flash, replacing with slideshow");
                                    mov.transparent = 0;
                                }
                                if (mov.transparent == 0) { //Handled as a slideshow
                                    disp += "Slideshow ";
                                    // Anim names are "name¤params". The length check always
                                    // passes, so animParams may be an empty string.
                                    int t = mov.nomAnim.indexOf("\u00A4");
                                    if (t >= 0) {
                                        if (t < mov.nomAnim.length())
                                            mov.animParams = mov.nomAnim.substring(t + 1);
                                        mov.nomAnim = mov.nomAnim.substring(0, t);

                                    }
                                    mov.nomAnim = TVUtils.fixAndroidFilename(TVUtils.fixFilenameComma(mov.nomAnim, parserParams));
                                    disp += mov.nomAnim;
                                } else {
                                    int t = mov.nomAnim.indexOf("\u00A4");
                                    if (t >= 0) {
                                        if (t < mov.nomAnim.length())
                                            mov.animParams = mov.nomAnim.substring(t + 1);
                                        mov.nomAnim = mov.nomAnim.substring(0, t);
                                    }
                                    mov.nomAnim = TVUtils.fixAndroidFilename(TVUtils.fixFilenameComma(mov.nomAnim, parserParams));
                                    mov.animFileInfo = TVUtils.getAnimFileInfo(localRoot + mov.nomAnim);

                                    if (TVLog.logLevel >= 2)
                                        TVLog.i("ELDesign/init", "AnimFileInfo: " + (mov.animFileInfo != null ? mov.animFileInfo.toString() : "NULL"));
                                    disp += mov.nomAnim;
                                }

                                break;

                            case 4: //Video
                                disp += "Video ";
                                XMLDesignVideo v = (XMLDesignVideo) o.objg;
                                // Video names are "params¤name", split at the last ¤, and only
                                // when at least two characters follow it. For example "p¤ab" is
                                // split, but "p¤a" keeps its whole text as the name.
                                int t = v.nomVideo.lastIndexOf("¤");
                                if (t >= 0 && t < v.nomVideo.length() - 2) {
                                    v.params = v.nomVideo.substring(0, t);
                                    v.nomVideo = v.nomVideo.substring(t + 1);
                                }
                                v.nomVideo = TVUtils.fixAndroidFilename(v.nomVideo);
                                disp += v.nomVideo + " - " + v.params;
                                break;

                            case 6: //Text
                                disp += "Text: ";
                                XMLDesignText txt = (XMLDesignText) o.objg;
                                // Text is selectable when empty unless the parameter is exactly
                                // "false".
                                txt.selectable_when_empty = !txt.getParameter("SELECTABLE_WHEN_EMPTY").equals("false");

                                if (!txt.selectable_when_empty) disp += "(NS) ";

                                // A text with an inline image becomes a type 2 image. The image
                                // name steps of the image case are not applied to it.
                                if (!txt.image.isEmpty()) { //Inline image
                                    XMLDesignImage image = new XMLDesignImage();
                                    ClassFieldsTools.copy(txt, image);
                                    o.typeObjet = 2;
                                    o.objg = image;
                                    disp += " Inline Image";
                                } else {
                                    try {
                                        // A decoded text already present is kept. Decode errors
                                        // are ignored and leave cleanText unchanged.
                                        if (txt.decodedText == null)
                                            txt.decodedText = new String(Base64.decode(txt.CTXT), StandardCharsets.UTF_8);
                                        txt.cleanText = TVString.removeTagsFromCTXT(txt.decodedText);
                                        disp += txt.cleanText;
                                    } catch (Exception e) {
                                    }
                                    // Bit 0 of BBSetColor makes the text ignore color spans.
                                    if ((txt.BBSetColor & 0x01) != 0) txt.ignoreColorSpans = true;

                                    if (txt.cont_h > 0) { //This is a container
                                        disp += " (container)";
                                        txt.cont_definitionFile = TVUtils.fixAndroidFilename(txt.cont_definitionFile);
                                    }
                                }

                                break;

                            case 5: //Sound
                                disp += "Audio ";
                                XMLDesignSon snd = (XMLDesignSon) o.objg;
                                // The sequence is parsed only when there are no entries yet.
                                // Entries are "path-duration" separated by commas, and entries
                                // without '-' are skipped. A duration with no digits throws, which
                                // stops parsing and keeps the earlier entries.
                                if (snd.entries.size() == 0) {
                                    Scanner sc = new Scanner(snd.Sequence);
                                    sc.useDelimiter(",");
                                    try {
                                        while (sc.hasNext()) {
                                            SoundEntry s = null;
                                            String entry = sc.next();
                                            entry = TVUtils.fixServerLocalFilename(entry);
                                            int p = entry.lastIndexOf("-");
                                            if (p < 0)
                                                continue;

                                            s = new SoundEntry();
                                            s.filePath = entry.substring(0, p);
                                            String duration = entry.substring(p + 1).replaceAll("[^\\d]", "");
                                            s.duration = Long.parseLong(duration);
                                            snd.entries.add(s);
                                        }
                                    } catch (Throwable e) {

                                    }
                                }
                                for (int si = 0; si < snd.entries.size(); si++) {
                                    SoundEntry s = snd.entries.get(si);
                                    // The file name fix is applied to every entry, including
                                    // entries that were already present.
                                    s.filePath = TVUtils.fixAndroidFilename(s.filePath);
                                    if (TVLog.logLevel >= 2)
                                        TVLog.i("ELDesign/init", "Sound entry: " + s.filePath + " duration " + s.duration);
                                }
                                break;

                            default:
                                disp += "Unknown";
                                break;
                        }
                        if (TVLog.logLevel >= 2) TVLog.i("ELDesign/init", disp);
                    }
                }

                // For a video DB, all pages are replaced by one page per record of the first
                // recordset. Each page holds one full-screen text container. The do-while is
                // entered only when getSize() > 0.
                if (isVideoDB && xmlDesign.xmlBDD.size() > 0) {
                    //Force 1 page per record
                    XMLDesignBDD db = xmlDesign.xmlBDD.get(0).xmlDesignBDD;
                    db.unpack();
                    if (db.update(0)) {
                        if (db.getSize() > 0) {
                            int pn = 0;
                            xmlDesign.pages.clear();
                            XMLDesignPage p = null;
                            do {
                                p = new XMLDesignPage();
                                XMLDesignObject o = new XMLDesignObject();
                                XMLDesignText txt = new XMLDesignText();
                                // cont_h > 0 makes each object a container for the loop below,
                                // which then builds cont_h - 1 = 1 page.
                                txt.cont_h = 2;
                                txt.tx = xmlDesign.params.resx;
                                txt.ty = xmlDesign.params.resy;
                                o.objg = txt;
                                p.objets.add(o);
                                xmlDesign.pages.add(p);
                            } while (++pn < db.getSize());

                        }
                    }
                }

                if (TVLog.logLevel >= 2)
                    TVLog.i("ELDesign/init", "Parsing containers");
                //Parse all containers
                for (i = 0; i < xmlDesign.pages.size(); i++) {
                    XMLDesignPage p = xmlDesign.pages.get(i);

                    for (j = 0; j < p.objets.size(); j++) {
                        XMLDesignObject o = p.objets.get(j);
                        if (o.typeObjet == 6) {
                            XMLDesignText txt = (XMLDesignText) o.objg;
                            if (txt.cont_h > 0) { //This is a container
                                TVLog.i("ELDesign/init", "Found container in " + txt.uniqueID);
                                txt.cont_Design = new XMLDesign();
                                txt.cont_Design.fileName = xmlDesign.fileName;
                                txt.cont_Design.containerSrc = txt;
                                txt.cont_Design.pageSrc = p;
                                try {
                                    // CONT_LAYOUT_PAGE is 1-based. A missing or invalid value
                                    // gives 0.
                                    txt.cont_layoutPage = Integer.parseInt(txt.getParameter("CONT_LAYOUT_PAGE")) - 1;
                                    if (TVLog.logLevel >= 2)
                                        TVLog.i("ELDesign/init", "Container has a layout page: " + txt.cont_layoutPage);
                                } catch (Exception e) {
                                    txt.cont_layoutPage = 0;
                                }

                                int contMode = -1;
                                try {
                                    contMode = Integer.parseInt(txt.getParameter("CONT_MODE"));
                                } catch (Exception e) {
                                }
                                // Only a positive CONT_MODE replaces the stored mode.
                                if (contMode > 0) { //Overwrite CONT_MODE
                                    txt.cont_mode = contMode;
                                    if (txt.cont_mode == 666)
                                        txt.cont_forceRebuild = true; //Test mode always rebuilds containers
                                }

                                txt.cont_forceRebuild = txt.getParameter("ALWAYS_REBUILD").equalsIgnoreCase("true");

                                // The container design is sized to the text box.
                                txt.cont_Design.params.resx = txt.tx;
                                txt.cont_Design.params.resy = txt.ty;
                                txt.cont_Design.viewWidth = txt.tx;
                                txt.cont_Design.viewHeight = txt.ty;

                                if (TVLog.logLevel >= 2)
                                    TVLog.i("ELDesign/init", "Design " + xmlDesign.fileName + " size:( " + txt.cont_Design.params.resx + ", " + txt.cont_Design.params.resy + ")");

                                if (xmlDesign.designType == 1) { //Design with prebuilt pages content is a group of pages
                                    // cont_builtPageNum packs the first source page in bits 8-15
                                    // and the page count in bits 0-7. For example 0x0305 gives
                                    // fromPage 3, numPages 5 and toPage 8, so pages 3 to 7 are
                                    // used.
                                    int fromPage = (txt.cont_builtPageNum & 0xFF00) >> 8;
                                    int numPages = (txt.cont_builtPageNum & 0xFF);
                                    int toPage = fromPage + numPages;
                                    if (TVLog.logLevel >= 2)
                                        TVLog.i("ELDesign/init", "Prebuilt container on page " + i + " starting page " + fromPage + " length " + numPages + " recordset " + txt.cont_numRecordSet);
                                    // Every page from fromPage to toPage - 1 must exist.
                                    if (fromPage < xmlDesign.pages.size() && toPage - 1 < xmlDesign.pages.size()) {
                                        XMLDesignPage pt;
                                        // Special mode is chosen by the prefix of the first source
                                        // page's name. Only pages whose second field equals
                                        // userVariables[0] and whose end time is after now are
                                        // added, up to nine pages. A field missing from a page
                                        // name keeps the value read from the previous page.
                                        if (xmlDesign.pages.get(fromPage).nomPage.startsWith("HACHETTE")) {
                                            if (TVLog.logLevel >= 2)
                                                TVLog.i("ELDesign/init", "ACME special mode");
                                            MyDate myDate = new MyDate();
                                            int maxPages = 9;
                                            String chain = "";
                                            String subChainStart = "";
                                            String subChainEnd = "";
                                            for (int pagebb = fromPage; pagebb < toPage; pagebb++) {
                                                pt = xmlDesign.pages.get(pagebb);

                                                //Page name is "HACHETTE,<user variable>,<start>,<end>"
                                                Scanner sc = new Scanner(pt.nomPage);
                                                try {
                                                    sc.useDelimiter(",");
                                                    if (!sc.hasNext() || !sc.next().equals("HACHETTE"))
                                                        continue;
                                                    if (sc.hasNext()) chain = sc.next();
                                                    if (sc.hasNext()) subChainStart = sc.next();
                                                    if (sc.hasNext()) subChainEnd = sc.next();
                                                } catch (Throwable e) {
                                                    continue;
                                                } finally {
                                                    sc.close();
                                                }
                                                try {
                                                    if (chain == null || subChainStart == null || subChainEnd == null)
                                                        continue;
                                                    if (!chain.equals(TVPrefs.userVariables[0]))
                                                        continue;
                                                    // Times are "HH:MM" with seconds appended. Both must
                                                    // parse, but only the end time is compared with now.
                                                    Date st = TVUtils.dateFromHourMinSec(subChainStart + ":00");
                                                    Date nd = TVUtils.dateFromHourMinSec(subChainEnd + ":00");
                                                    if (st != null && nd != null) if (nd.after(myDate)) {
                                                        txt.cont_Design.pages.add(pt);
                                                        // The limit of nine counts only pages that were
                                                        // added.
                                                        if (--maxPages == 0) break;
                                                    }
                                                } catch (Throwable e) {

                                                }
                                            }

                                        } else {
                                            XMLDesignPage storecurrentPage = null; //Page being assembled
                                            int p2 = fromPage;
                                            while (p2 < toPage) {
                                                // cont_h is a 1-based index of the model page. The
                                                // copy keeps the page settings but not its objects,
                                                // and it is hidden.
                                                pt = xmlDesign.pages.get(txt.cont_h - 1); //Model page
                                                storecurrentPage = new XMLDesignPage(pt, false); //Copy model page without objects
                                                storecurrentPage.visible = 0;
                                                //Stack source pages cont_w apart while they fit in the container height
                                                for (int y = 0; y < txt.ty && p2 < toPage; y += txt.cont_w) {
                                                    XMLDesignPage currentPage = xmlDesign.pages.get(p2++);
                                                    //Copy all objects from current page with y origin adjusted
                                                    for (int k = 0; k < currentPage.objets.size(); k++) {
                                                        XMLDesignObject o2 = currentPage.objets.get(k);
                                                        // Objects are moved, not copied, and dy is changed
                                                        // in place, so the objects on the source pages are
                                                        // shifted as well.
                                                        o2.objg.dy += y;
                                                        storecurrentPage.objets.add(o2);
                                                    }
                                                }
                                                txt.cont_Design.pages.add(storecurrentPage);
                                            }
                                        }
                                    } else {
                                        TVLog.e("ELDesign/init", "Invalid prebuilt container page number: from " + fromPage + " to " + (fromPage + numPages - 1) + " in a 0-" + (xmlDesign.pages.size() - 1) + " range");
                                    }
                                    // cont_defaultPage is 1-based, and 0 means no default page.
                                    if (txt.cont_defaultPage > 0)
                                        txt.cont_Design.defaultPage = new XMLDesignPage(xmlDesign.pages.get(txt.cont_defaultPage - 1)); //Copy default page
                                } else { //CONTDYNA or CONTBOOKING
                                    // Dynamic containers build cont_h - 1 pages from the chosen
                                    // recordset.
                                    int numRecordsets = xmlDesign.xmlBDD.size(); //Check the presence of recordsets
                                    int numPages = txt.cont_h - 1;
                                    if (TVLog.logLevel >= 2)
                                        TVLog.i("ELDesign/init", "Dynamic container on page " + i + " building page " + numPages);
                                    if (numRecordsets > 0) {
                                        //A recordset is present
                                        if (txt.cont_numRecordSet < numRecordsets) {
                                            XMLDesignBDD db = xmlDesign.xmlBDD.get(txt.cont_numRecordSet).xmlDesignBDD;
                                            txt.cont_Design.bdd = db;
                                            db.unpack();
                                            // With fastStart, the recordset update and the page
                                            // rebuild are skipped, but the definition file is
                                            // still parsed.
                                            if (!TVPrefs.fastStart)
                                                db.update(txt.cont_numRecordSet);
                                            if (!txt.cont_definitionFile.isEmpty()) { //Container is based on an external definition file
                                                if (TVLog.logLevel >= 2)
                                                    TVLog.i("ELDesign/init", "Parsing container definition file: " + txt.cont_definitionFile);
                                                TVXMLReader reader = null;
                                                try {
                                                    String fname;
                                                    fname = localRoot + txt.cont_definitionFile;
                                                    reader = new TVXMLReader(fname, true);
                                                } catch (Exception e1) {
                                                    TVLog.e("ELDesign/init", "Error opening " + txt.cont_definitionFile + ": " + e1.toString());
                                                }
                                                if (reader != null) {
                                                    if (TVLog.logLevel >= 2)
                                                        TVLog.i("ELDesign/init", "Root Element: " + reader.getRootElementName());
                                                    // The root element selects the definition type. Any
                                                    // other root leaves cont_def unset.
                                                    switch (reader.getRootElementName()) {
                                                        case "FHNWDefinitionFile":
                                                            try {
                                                                txt.cont_def = new XMLDesignContBoxes(reader);
                                                            } catch (Exception e1) {
                                                                TVLog.e("ELDesign/init", "Error parsing " + txt.cont_definitionFile + ": " + e1.toString());
                                                            }
                                                            break;
                                                        case "TVTBookingDefinitionFile":
                                                            try {
                                                                txt.cont_def = new XMLDesignContBooking(reader);
                                                            } catch (Exception e1) {
                                                                TVLog.e("ELDesign/init", "Error parsing " + txt.cont_definitionFile + ": " + e1.toString());
                                                            }
                                                            break;
                                                        default:
                                                            TVLog.e("ELDesign/init", "Unsupported container definition file");
                                                            break;
                                                    }
                                                }
                                                if (TVLog.logLevel >= 2)
                                                    TVLog.i("ELDesign/init", "Container definition file " + txt.cont_definitionFile + " loaded.");
                                            }
                                            if (!TVPrefs.fastStart)
                                                rebuildContainerPages(txt, db, numPages); //Rebuild container next records pages
                                        } else {
                                            TVLog.e("ELDesign/init", "Container on page " + i + " points on non existing recordset");
                                        }
                                    }
                                    if (txt.cont_defaultPage > 0) {
                                        // The default page index is checked against the page count
                                        // before copying.
                                        if (txt.cont_defaultPage - 1 < xmlDesign.pages.size())
                                            txt.cont_Design.defaultPage = new XMLDesignPage(xmlDesign.pages.get(txt.cont_defaultPage - 1)); //Copy default page
                                        else
                                            TVLog.e("ELDesign/init", "Design " + name + " has a container which points on a non existant default page " + txt.cont_defaultPage + " / " + xmlDesign.pages.size());
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } else return true;
        return true;
    }

}
