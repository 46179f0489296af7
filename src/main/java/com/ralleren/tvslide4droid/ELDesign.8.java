package com.ralleren.tvslide4droid;

import android.graphics.Point;
import com.ralleren.tvslide4droid.util.MediaUtils;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import org.kobjects.base64.Base64;

public class ELDesign extends ELBase {

    public class XMLBDD {
        public String Core = "";
        public String decodedCore = "";
        public XMLDesignBDD xmlDesignBDD = new XMLDesignBDD();
    }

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

        public XMLDesignVideo() {
        }

        @Override
        public boolean isFileProtected(String fileName) {
            // Matches the raw design name case-insensitively, not the resolved finalName.
            return fileName.equalsIgnoreCase(nomVideo);
        }

        @Override
        public String getDetails() {
            String details = super.getDetails();

            return details;
        }
    }

    /**
     * Scale factors from the design resolution to the display. A zero desired size gives Infinity
     * or NaN, not an exception.
     */
    public class ScreenRatio {
        float x, y;

        /**
         * Ratio between the real view size and the xml design resolution. This form always gives a 1:1 ratio.
         *
         * @param myDesign design the ratio is taken for
         * @param desiredX horizontal resolution of the design
         * @param desiredY vertical resolution of the design
         */
        ScreenRatio(XMLDesign myDesign, int desiredX, int desiredY) {
            this(myDesign, desiredX, desiredY, true);
        }

        // With a null design the real display size is used instead of the design's view size.
        ScreenRatio(XMLDesign myDesign, int desiredX, int desiredY, boolean onlyTest) {
            if (onlyTest) {
                x = 1;
                y = 1;
            } else {
                if (myDesign == null) {
                    Point size = TVUtils.getRealDisplaySize();
                    // A 1920x1080 display with a 1280x720 design gives x = y = 1.5.
                    x = (float) size.x / (float) desiredX;
                    y = (float) size.y / (float) desiredY;
                } else {
                    x = (float) myDesign.viewWidth / (float) desiredX;
                    y = (float) myDesign.viewHeight / (float) desiredY;
                }
            }
        }

        public boolean isEqual(ScreenRatio other) {
            // Exact float equality, so ratios computed from different sizes rarely compare equal.
            return (x == other.x) && (y == other.y);
        }
    }


    private String pageManagerFile;
    XMLDesign xmlDesign = null;
    final TVScriptEngine scriptEngine = new TVScriptEngine(this);
    TVStringParserParams parserParams = new TVStringParserParams();

    @Override
    public boolean isFileProtected(String fileName) {
        // A file counts as protected when the base class protects it, or when it is the page
        // manager file, a design font, an entry in a BDD cache, or a name used by any page object.
        boolean result = super.isFileProtected(fileName);

        // The comparison is case-insensitive, and a null pageManagerFile never matches.
        if (!result && fileName.equalsIgnoreCase(pageManagerFile)) {
            result = true;
        }

        if (!result) {
            //Check with fonts files
            if (xmlDesign != null) {
                // Font entries are stored in pairs, and only the second entry of each pair is
                // compared, as "fonts/" + name. The bound length - 1 keeps font + 1 in range, so a
                // trailing unpaired entry is ignored. For example, with length 5, only indexes 1
                // and 3 are checked.
                for (int font = 0; font < xmlDesign.params.fonts.length - 1; font += 2) {
                    if (("fonts/" + xmlDesign.params.fonts[font + 1]).equalsIgnoreCase(fileName)) {
                        return true;
                    }
                }

                XMLDesignPage page;
                // The BDD caches are checked here only when the cache is not unified.
                if (!TVPrefs.unifiedCache) {
                    //Check if BDD files has this file.
                    //Check if file is in local cache
                    if ((xmlDesign.bdd != null) && (xmlDesign.bdd.fileCache != null)) {
                        // Cache entries are keyed by localRoot + fileName.
                        if (xmlDesign.bdd.fileCache.isFileInCache(TVPrefs.localRoot + fileName)) {
                            return true;
                        }
                    } else {
                        TVLog.w("ELDesign/isFileProtected", "WARNING: XMLDESIGN WITHOUT BDD => " + name);
                    }
                    if (xmlDesign.xmlBDD.size() > 0) {
                        for (int i = 0; i < xmlDesign.xmlBDD.size(); i++) {
                            TVCache fileCache = xmlDesign.xmlBDD.get(i).xmlDesignBDD.getFileCache();
                            if ((fileCache != null) && (fileCache.isFileInCache(TVPrefs.localRoot + fileName))) {
                                if (TVLog.logLevel >= 2) {
                                    TVLog.i("ELDesign/isFileProtected", "In file cache of " + getName() + ": " + fileName);
                                }
                                return true;
                            }
                        }
                    }
                }

                //Check with medias files
                for (int nu = 0; nu < xmlDesign.pages.size(); nu++) {
                    page = xmlDesign.pages.get(nu);
                    for (int i = 0; i < page.objets.size(); i++) {
                        if (page.objets.get(i).isFileProtected(fileName)) {
                            return true;
                        }
                    }
                }
            } else {
                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign/isFileProtected", "Design not loaded yet");
                }
            }
        }

        return result;
    }


    public ScreenRatio getScreenRatio() {
        // Uses the real display size and needs a loaded xmlDesign.
        return new ScreenRatio(null, xmlDesign.params.resx, xmlDesign.params.resy, false);
    }

    /**
     * Resolves a single object of one page. Text gets no fontCase handling here.
     */
    private void parseHashtags(XMLDesign myDesign, XMLDesignObject myObject, int pageNumber, boolean staticOnly) {
        ScreenRatio myRatio = new ScreenRatio(myDesign, myDesign.params.resx, myDesign.params.resy);
        String designBBParam;
        // An out-of-range page number leaves the page parameter null.
        if ((pageNumber >= 0) && (pageNumber < myDesign.pages.size())) {
            designBBParam= myDesign.pages.get(pageNumber).BBParamD;
        } else {
            designBBParam = null;
        }

        XMLDesignBDD currentSelBDD = null;
        // A record is selected only outside static passes, when the design has a BDD and the
        // loaded design's type is 0. The record index is the BDD offset plus the page number. If
        // selectRec fails, currentSelBDD stays null and text is parsed without a record.
        if (!staticOnly && myDesign.bdd != null && xmlDesign.designType == 0) {
            if (myDesign.bdd.selectRec(myDesign.bdd.offset + pageNumber)) {
                currentSelBDD = myDesign.bdd;
            }
        }

        switch (myObject.typeObjet) {
            case 6: {
                XMLDesignText objText = (XMLDesignText) myObject.objg;
                // Texts bound to a container design are skipped entirely.
                if (objText.cont_Design == null) try {
                    // The Base64 text is decoded once and cached. A decode failure goes to the
                    // catch below.
                    if (objText.decodedText == null) {
                        objText.decodedText = new String(Base64.decode(objText.CTXT), StandardCharsets.UTF_8);
                    }
                    TVString textString;
                    // Static passes reuse the existing TVString and only rerun its static parse.
                    // They use record 0 when none is selected and pass 1-based page numbers.
                    if (staticOnly && objText.finalText != null) {
                        textString = objText.finalText;
                        textString.staticParse(objText, (currentSelBDD == null ? 0 : currentSelBDD.getActualRec()), pageNumber + 1, myDesign.pages.size(), scriptEngine, designBBParam, parserParams);
                    } else {
                        textString = new TVString(objText.decodedText, objText, myRatio, pageNumber, myDesign.pages.size(), currentSelBDD, xmlDesign.xmlBDD, scriptEngine, designBBParam, xmlDesign.params.fonts, parserParams);
                    }
                    //Only replace the text when its content changed.
                    if ((objText.finalText == null) || (!textString.getSpannableString().equals(objText.finalText.getSpannableString()))) {
                        objText.finalText = textString;
                    }
                } catch (Exception e) {
                    if (TVLog.logLevel >= 2) {
                        TVLog.i("ELDesign", "Failed to decode Base64 text.");
                    }
                    // Any failure leaves an empty text rather than the previous one.
                    objText.finalText = new TVString("", objText, myRatio, pageNumber, myDesign.pages.size(), null, null, xmlDesign.params.fonts, parserParams);
                }
                break;
            }
            case 4: {
                // Videos are resolved only on non-static passes of type-0 designs.
                if (!staticOnly && xmlDesign.designType == 0) {
                    String parsedName;
                    XMLDesignVideo objVideo = (XMLDesignVideo) myObject.objg;
                    try {
                        parsedName = TVUtils.fixTVToolsPath(TVStringParser.bddParseString(objVideo.nomVideo, currentSelBDD, xmlDesign.xmlBDD, parserParams), isContentPublished());
                        // The cache fetch runs only when the resolved name changes, not on every
                        // pass.
                        if ((objVideo.finalName == null) || !objVideo.finalName.equals(parsedName)) {
                            objVideo.finalName = parsedName;
                            //Check if finalName is TVTools relative path.
                            if ((objVideo.finalName.length() >= 4) && objVideo.finalName.startsWith(":\\", 1)) {
                                objVideo.finalName = MediaUtils.getMediasUrl(isContentPublished()) + objVideo.finalName.substring(3).replace("\\", "/");
                            }
                            // Streams are not fetched. Any exception here, including a design
                            // without a BDD, is only logged in the catch.
                            if (!TVUtils.isStream(objVideo.finalName)) {
                                myDesign.bdd.fileCache.getLocalFileName(objVideo.finalName, false);
                            }
                        }
                    } catch (Exception e) {
                        if (TVLog.logLevel >= 2) {
                            TVLog.i("ELDesign", "Failed to load BDD video: " + objVideo.nomVideo + " - " + e.toString());
                        }
                    }
                }
                break;
            }
            case 3: {
                if (!staticOnly && xmlDesign.designType == 0) {
                    String parsedName;
                    XMLDesignAnim objAnim = (XMLDesignAnim) myObject.objg;
                    try {
                        parsedName = TVUtils.fixTVToolsPath(TVStringParser.bddParseString(objAnim.nomAnim, currentSelBDD, xmlDesign.xmlBDD, parserParams), isContentPublished());
                        if ((objAnim.finalName == null) || !objAnim.finalName.equals(parsedName)) {
                            objAnim.finalName = parsedName;
                            //Check if finalName is TVTools relative path.
                            if ((objAnim.finalName.length() >= 4) && objAnim.finalName.startsWith(":\\", 1)) {
                                objAnim.finalName = MediaUtils.getMediasUrl(isContentPublished()) + objAnim.finalName.substring(3).replace("\\", "/");
                            }
                            // Only names containing "://" are fetched into the cache.
                            if (objAnim.finalName.contains("://")) {
                                myDesign.bdd.fileCache.getLocalFileName(objAnim.finalName, false);
                            }
                        }
                    } catch (Exception e) {
                        if (TVLog.logLevel >= 2) {
                            TVLog.i("ELDesign", "Failed to load BDD anim: " + objAnim.nomAnim + " - " + e.toString());
                        }
                    }
                }
                break;
            }
            case 2: {
                // Images are resolved only with a selected record and published content.
                if (!staticOnly && (currentSelBDD != null) && isContentPublished()) {
                    XMLDesignImage objImage = (XMLDesignImage) myObject.objg;
                    //Multi-files are already working with a parsed string version of the original BDD, so, avoid parsing it again.
                    if (objImage.multipleFiles == null) {
                        try {
                            // Only the part before the first ';' is parsed, so "a.jpg;b.jpg"
                            // resolves "a.jpg".
                            String parsedName = ((objImage.nomImage.indexOf(";") >= 0)
                                    ? TVStringParser.bddParseString(objImage.nomImage.substring(0, objImage.nomImage.indexOf(";")), currentSelBDD, xmlDesign.xmlBDD, parserParams)
                                    : TVStringParser.bddParseString(objImage.nomImage, currentSelBDD, xmlDesign.xmlBDD, parserParams));
                            parsedName = TVUtils.fixTVToolsPath(parsedName, isContentPublished());
                            if ((objImage.finalName == null) || !objImage.finalName.equals(parsedName)) {
                                objImage.finalName = parsedName;
                                if (objImage.finalName.contains("://")) {
                                    myDesign.bdd.fileCache.getLocalFileName(objImage.finalName, false);
                                }
                            }
                        } catch (Exception e) {
                            if (TVLog.logLevel >= 2) {
                                TVLog.i("ELDesign", "Failed to load BDD thumbNail (1): " + objImage.nomImage + " (" + objImage.finalName + ") - " + e.toString());
                            }
                        }
                    }
                }
                break;
            }
        }
    }


    /**
     * Only page 0 is scanned. A text object with a non-null cont_Design counts as a container.
     */
    private boolean hasContainer() {
        if ((xmlDesign != null) && (xmlDesign.pages.size() > 0)) {
            XMLDesignPage page = xmlDesign.pages.get(0);
            for (int obj = 0; obj < page.objets.size(); obj++) {
                XMLDesignObject pageObject = page.objets.get(obj);
                if (pageObject.objg instanceof XMLDesignText) {
                    XMLDesignText pageObjectText = (XMLDesignText) pageObject.objg;
                    if (pageObjectText.cont_Design != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Read by setFirstPageDuration to decide whether the incoming duration replaces page 0's
     * duration.
     */
    private boolean forceDuration = false;

    public void forceDuration(boolean value) {
        forceDuration = value;
    }

    public void setFirstPageDuration(long duration) {
        // Applies only when masterDB.tvtID is negative, the duration is positive and a design with
        // at least one page is loaded. The duration arrives in milliseconds and is truncated to
        // seconds, so 15500 becomes 15. A value under 1000 becomes 0.
        if ((masterDB.tvtID < 0) && (duration > 0) && (xmlDesign != null) && (xmlDesign.pages.size() > 0)) {
            duration /= 1000;
            XMLDesignPage page = xmlDesign.pages.get(0);

            if (TVLog.logLevel >= 2) {
                TVLog.i("ELDesign/setFirstPageDuration", (forceDuration ? "FORCED" : "FREE"));
            }
            //Keep the page duration when it is free, not forced and the design has no container.
            if ((forceDuration || (page.myTempsf != 0) || hasContainer())) {
                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign/setFirstPageDuration", "Setting page 0 duration from " + page.myTempsf + " to " + duration + " for " + name);
                }
                page.myTempsf = (int) duration;
            } else {
                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign/setFirstPageDuration", "Keeping page 0 duration " + page.myTempsf + " instead of " + duration + " for " + name);
                }
            }
        }
    }

    private void setPageDuration(XMLDesign myDesign, int pageNumber) {
        // Without a BDD nothing changes. Out-of-range pages fall back to defaultPage.
        if (myDesign.bdd != null) {
            XMLDesignBDD bdd = myDesign.bdd;
            XMLDesignPage page;
            if ((pageNumber >= 0) && (pageNumber < myDesign.pages.size())) {
                page = myDesign.pages.get(pageNumber);
            } else {
                page = myDesign.defaultPage;
            }

            if ((bdd != null) && (page != null)) {
                // The duration entry is picked by pageNumber alone, not by offset + pageNumber as
                // used for record selection. A result of 0 or less leaves the page's duration
                // unchanged.
                long duration = bdd.getDuration(bdd.dE.dEI[pageNumber]);
                if (duration > 0) {
                    if (TVLog.logLevel >= 2) {
                        TVLog.i("ELDesign/setPageDuration", ((myDesign.isMaster) ? "Mast. " : "Cont. ") + "RecordSet " + bdd.name + " page " + pageNumber + " duration " + duration);
                    }
                    page.myTempsf = (int) duration;
                }
            }
        }
    }

    /**
     * Resolves every object of one page. An out-of-range page number falls back to defaultPage,
     * and nothing is done if that is null.
     */
    private void parseHashtags(XMLDesign myDesign, int pageNumber, boolean staticOnly) {
        int desiredX = myDesign.params.resx;
        int desiredY = myDesign.params.resy;

        ScreenRatio myRatio = new ScreenRatio(myDesign, desiredX, desiredY);

        XMLDesignPage page;
        String designBBParam;
        if ((pageNumber >= 0) && (pageNumber < myDesign.pages.size())) {
            page = myDesign.pages.get(pageNumber);
        } else {
            page = myDesign.defaultPage;
        }
        if (page != null) {
            designBBParam = page.BBParamD;
        } else {
            designBBParam = null;
        }

        if (page != null) {
            XMLDesignBDD currentSelBDD = null;
            if (!staticOnly && myDesign.bdd != null) {
                if (xmlDesign.designType == 0) {
                    if (myDesign.bdd.selectRec(myDesign.bdd.offset + pageNumber)) {
                        currentSelBDD = myDesign.bdd;
                    }
                }
            }

            for (int objectNu = 0; objectNu < page.objets.size(); objectNu++) {
                XMLDesignObject object = page.objets.get(objectNu);

                switch (object.typeObjet) {
                    case 6: {
                        XMLDesignText objText = (XMLDesignText) object.objg;
                        if (objText.cont_Design == null) try {
                            if (objText.decodedText == null) {
                                objText.decodedText = new String(Base64.decode(objText.CTXT), StandardCharsets.UTF_8);
                            }
                            TVString textString;
                            if (staticOnly && (objText.finalText != null)) {
                                textString = objText.finalText;
                                textString.staticParse(objText, (currentSelBDD == null ? 0 : currentSelBDD.getActualRec()), pageNumber + 1, myDesign.pages.size(), scriptEngine, designBBParam, parserParams);
                            } else {
                                textString = new TVString(objText.decodedText, objText, myRatio, pageNumber, myDesign.pages.size(), currentSelBDD, xmlDesign.xmlBDD, scriptEngine, designBBParam, xmlDesign.params.fonts, parserParams);
                            }
                            // fontCase 1 forces lower case and 2 forces upper case. This is
                            // applied on every pass, including reused static texts.
                            if (objText.fontCase == 1) {
                                textString.toLowerCase();
                            } else if (objText.fontCase == 2) {
                                textString.toUpperCase();
                            }
                            //Only replace the text when its content changed.
                            if ((objText.finalText == null) || (!textString.getSpannableString().equals(objText.finalText.getSpannableString()))) {
                                objText.finalText = textString;
                            }
                        } catch (Exception e) {
                            if (TVLog.logLevel >= 2) {
                                TVLog.i("ELDesign", "Failed to decode Base64 text.");
                            }

                            objText.finalText = new TVString("", objText, myRatio, pageNumber, myDesign.pages.size(), null, null, xmlDesign.params.fonts, parserParams);
                        }
                        break;
                    }
                    case 4: {
                        String parsedName;
                        XMLDesignVideo objVideo = (XMLDesignVideo) object.objg;

                        // Unlike the single-object overload, video record parsing here needs a
                        // selected record. Without one, the static branch below runs.
                        if (!staticOnly && currentSelBDD != null) {
                            if (xmlDesign.designType == 0) {
                                try {
                                    parsedName = TVUtils.fixTVToolsPath(TVStringParser.bddParseString(objVideo.nomVideo, currentSelBDD, xmlDesign.xmlBDD, scriptEngine, objVideo.BBParamD, parserParams), isContentPublished());
                                    //Keep the BDD value so a later static parse can start from it.
                                    if ((objVideo.finalName == null) || !objVideo.finalName.equals(parsedName)) {
                                        // dbName keeps the record-resolved name. Static passes in
                                        // the else branch start from it, so record values survive
                                        // a later static-only pass.
                                        objVideo.dbName = parsedName;
                                        objVideo.finalName = TVStringParser.staticParseString(parsedName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                                        //Check if finalName is TVTools relative path.
                                        if ((objVideo.finalName.length() >= 4) && objVideo.finalName.startsWith(":\\", 1)) {
                                            objVideo.finalName = MediaUtils.getMediasUrl(isContentPublished()) + objVideo.finalName.substring(3).replace("\\", "/");
                                        }
                                        if (!TVUtils.isStream(objVideo.finalName)) {
                                            myDesign.bdd.fileCache.getLocalFileName(objVideo.finalName, false);
                                        }
                                    }
                                } catch (Exception e) {
                                    if (TVLog.logLevel >= 2) {
                                        TVLog.i("ELDesign", "Failed to load BDD video: " + objVideo.nomVideo + " - " + e.toString());
                                    }
                                }
                            }
                        } else {
                            //Apply static changes and fixes!!!
                            if (objVideo.dbName == null) {
                                // Static passes start from dbName when a record pass has set it.
                                // Otherwise they start from the raw nomVideo. The record number is
                                // always 0 and the page number is 1-based.
                                objVideo.finalName = TVStringParser.staticParseString(objVideo.nomVideo, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                            } else {
                                objVideo.finalName = TVStringParser.staticParseString(objVideo.dbName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                            }
                        }
                        break;
                    }
                    case 3: {
                        String parsedName;
                        XMLDesignAnim objAnim = (XMLDesignAnim) object.objg;

                        if (!staticOnly && xmlDesign.designType == 0) {
                            try {
                                parsedName = TVUtils.fixTVToolsPath(TVStringParser.bddParseString(objAnim.nomAnim, currentSelBDD, xmlDesign.xmlBDD, scriptEngine, objAnim.BBParamD, parserParams), isContentPublished());
                                // With transparent 0, the name is treated as a slide show URL. The
                                // same conversion is applied on the static path below, so both
                                // paths start from the same form.
                                if (objAnim.transparent == 0) {
                                    parsedName = TVUtils.parseSlideShowURL(parsedName);
                                }
                                // The comparison is made against dbName, the record-resolved name,
                                // not finalName.
                                if ((objAnim.finalName == null)
                                        || !objAnim.dbName.equals(parsedName)) {
                                    objAnim.dbName = parsedName;
                                    objAnim.finalName = TVStringParser.staticParseString(parsedName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                                    //Check if finalName is TVTools relative path.
                                    if ((objAnim.finalName.length() >= 4) && objAnim.finalName.startsWith(":\\", 1)) {
                                        objAnim.finalName = MediaUtils.getMediasUrl(isContentPublished()) + objAnim.finalName.substring(3).replace("\\", "/");
                                    }
                                    if (objAnim.transparent == 0) {
                                        // A slide show name can list several comma-separated
                                        // files, and each one is fetched.
                                        String[] fileParts = objAnim.finalName.split(",");
                                        for (int i = 0; i < fileParts.length; i++) {
                                            myDesign.bdd.fileCache.getLocalFileName(fileParts[i], false);
                                        }
                                    } else if (objAnim.finalName.contains("://") && objAnim.finalName.toLowerCase().startsWith("http")) {
                                        myDesign.bdd.fileCache.getLocalFileName(objAnim.finalName, false);
                                    }
                                }
                            } catch (Exception e) {
                                if (TVLog.logLevel >= 2) {
                                    TVLog.i("ELDesign", "Failed to load BDD anim: " + objAnim.nomAnim + " - " + e.toString());
                                }
                            }
                        } else {
                            //Apply static changes and fixes!!!
                            if (objAnim.dbName == null) {
                                String fileName = objAnim.nomAnim;
                                if (objAnim.transparent == 0) {
                                    fileName = TVUtils.parseSlideShowURL(fileName);
                                }
                                objAnim.finalName = TVStringParser.staticParseString(fileName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                            } else {
                                objAnim.finalName = TVStringParser.staticParseString(objAnim.dbName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                            }
                        }
                        break;
                    }
                    case 2: {
                        XMLDesignImage objImage = (XMLDesignImage) object.objg;
                        //Multi-files are already working with a parsed string version of the original BDD, so, avoid parsing it again.
                        if (objImage.multipleFiles == null) {
                            // Only the part before the first ';' of the design name is used.
                            // Further sources come from the record value instead.
                            String fileName = (objImage.nomImage.indexOf(";") >= 0) ? objImage.nomImage.substring(0, objImage.nomImage.indexOf(";")) : objImage.nomImage;
                            if (!staticOnly && currentSelBDD != null) {
                                if (xmlDesign.designType == 0) {
                                    try {
                                        String localFile;
                                        String parsedName = TVStringParser.bddParseString(fileName, currentSelBDD, xmlDesign.xmlBDD, scriptEngine, objImage.BBParamD, parserParams);
                                        // A ';' in the record value means several sources. The
                                        // value is URL-decoded and HTML-unescaped, and the raw
                                        // value is kept if decoding throws. It is then
                                        // static-parsed and split, so "a.jpg;b.jpg" gives two
                                        // entries.
                                        if (parsedName.contains(";")) {//multiple sources
                                            if (objImage.multipleFiles == null) {
                                                try {
                                                    objImage.finalName = StringHelper.unescapeHTML(URLDecoder.decode(parsedName, "UTF-8"));
                                                } catch (Exception _e) {
                                                    objImage.finalName = parsedName;
                                                }
                                                //Static parse for the placeholders the record did not fill.
                                                objImage.finalName = TVStringParser.staticParseString(objImage.finalName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                                                // Once multipleFiles is set, the check on
                                                // objImage.multipleFiles above skips this image on
                                                // every later pass, static ones included. Its list
                                                // is therefore built only once.
                                                objImage.multipleFiles = objImage.finalName.split(";");
                                                for (int name = 0; name < objImage.multipleFiles.length; name++) {
                                                    localFile = myDesign.bdd.fileCache.getLocalFileName(objImage.multipleFiles[name], false);
                                                    // Each entry is fetched through the cache and stored
                                                    // without the localRoot prefix.
                                                    objImage.multipleFiles[name] = TVUtils.removeLocalRoot(localFile, localRoot);
                                                }
                                            }
                                        } else {
                                            //Fix file if relative TVTools path!
                                            parsedName = TVUtils.fixTVToolsPath(parsedName, isContentPublished());
                                            if ((objImage.finalName == null) || !objImage.finalName.equals(parsedName)) {
                                                objImage.dbName = parsedName;
                                                objImage.finalName = TVStringParser.staticParseString(objImage.dbName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                                                //Only remote files are fetched into the cache.
                                                if (objImage.finalName.contains("://")) {
                                                    myDesign.bdd.fileCache.getLocalFileName(objImage.finalName, false);
                                                    String thumbnailFileName = null;
                                                    // When the THUMBNAIL parameter is "true" (any case),
                                                    // the thumbnail URL is fetched into the cache as
                                                    // well.
                                                    if (objImage.getParameter("THUMBNAIL").equalsIgnoreCase("true")) {
                                                        thumbnailFileName = TVUtils.getThumbnailFileURL(objImage.finalName);
                                                        if (TVLog.logLevel >= 2) {
                                                            TVLog.i("ELDesign", "Thumbnail URL: " + thumbnailFileName);
                                                        }
                                                    }
                                                    if ((thumbnailFileName != null) && !thumbnailFileName.isEmpty()) {
                                                        myDesign.bdd.fileCache.getLocalFileName(thumbnailFileName, false);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        if (TVLog.logLevel >= 2) {
                                            TVLog.i("ELDesign", "Failed to load BDD image (2): " + objImage.nomImage + " (" + objImage.finalName + ") - " + e.toString());
                                        }
                                    }
                                }
                            } else {
                                //Apply static changes and fixes!!!
                                if (objImage.dbName == null) {
                                    objImage.finalName = TVStringParser.staticParseString(fileName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                                } else {
                                    objImage.finalName = TVStringParser.staticParseString(objImage.dbName, 0, pageNumber + 1, myDesign.pages.size(), parserParams);
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }
}
