package com.ralleren.tvslide4droid;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import org.kobjects.base64.Base64;

/**
 * Design element that owns one script engine and one set of parser parameters. Every nested
 * XMLDesign shares them, so widget variables set by a script show up in the analyse report and in
 * BDD URL parsing.
 */
public class ELDesign extends ELBase {
    final TVScriptEngine scriptEngine = new TVScriptEngine(this);
    TVStringParserParams parserParams = new TVStringParserParams();

    /**
     * Video object. Its only behaviour beyond the base class is protecting its own video file.
     */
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
        public boolean isFileProtected(String file) {
            // The match ignores case, so "Clip.MP4" protects "clip.mp4". A null file throws
            // NullPointerException, while a null nomVideo just gives false.
            return file.equalsIgnoreCase(nomVideo);
        }

        @Override
        public String getDetails() {
            return super.getDetails();
        }
    }

    /**
     * Runtime model of one design: its pages, its recordsets and the playback position. The BDD
     * operations below lock updatingBDD first and then the recordset's own updating lock. Keep
     * that order when adding code that takes both.
     */
    public class XMLDesign {
        public XMLDesignParam params = new XMLDesignParam();
        public ArrayList<XMLDesignPage> pages = new ArrayList<>();
        public ArrayList<XMLBDD> xmlBDD = new ArrayList<>();
        public int playedPage = -1;
        public int lastPlayedPage = -1;

        public PageManager pageManager = null;

        final private Object updatingBDD = new Object();
        /**
         * Written by the worker thread in updateBDD and read by the waiting caller. The caller
         * holds updatingBDD for the whole exchange.
         */
        private boolean bddUpdated;
        private boolean retVal = false;

        /**
         * Builds a plain-text diagnostic report covering fonts, text-box fonts, recordsets and
         * widget variables. Checking a recordset also calls update on it, so running the report
         * changes recordset state.
         */
        public String analyse () {
            int pageIndex;
            String detailedReport = "";

            if (params.fonts.length > 0) {
                // fonts holds pairs: the display name at even indexes and the file name right
                // after it. The bound of length - 1 drops an unpaired last entry. With 5 entries,
                // only pairs 0/1 and 2/3 are checked.
                for (int fontIndex = 0; fontIndex < (params.fonts.length - 1); fontIndex += 2) {
                    File fontFile = new File(TVPrefs.localRoot + "fonts/" + params.fonts[fontIndex + 1]);
                    if (TVLog.logLevel >= 2) {
                        TVLog.i("ELDesign/analyse", "Checking font " + params.fonts[fontIndex] + " file " + fontFile);
                    }
                    if (!fontFile.exists()) {
                        detailedReport += "Font " + params.fonts[fontIndex] + " file " + fontFile + " not found on device" + "\n";
                    }
                }
            }
            for (pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
                XMLDesignPage page = pages.get(pageIndex);
                for (int objIndex = 0; objIndex < page.objets.size(); objIndex++) {
                    XMLDesignObject obj = null;
                    // If the lookup throws, obj stays null and the object is skipped without any
                    // report line.
                    try {
                        obj = page.objets.get(objIndex);
                    } catch (Exception e) {
                    }
                    if (obj != null) {
                        if (obj.objg == null) {
                            detailedReport += "Object " + objIndex + " Page " + pageIndex + " without OBJG" + "\n";
                        } else if (obj.typeObjet == 6) {
                            // Objects of type 6 are read as text boxes. Their CTXT is
                            // Base64-encoded UTF-8 text, which is scanned for font names.
                            XMLDesignText text = (XMLDesignText) obj.objg;
                            String CTXT = new String(Base64.decode(text.CTXT), StandardCharsets.UTF_8);
                            if (TVLog.logLevel >= 2) {
                                TVLog.i("ELDesign/analyse", "Checking text box " + objIndex + ": " + CTXT);
                            }
                            ArrayList<String> fontList = TVString.getFontsFromCTXT(CTXT);
                            // A set, so a font missing several times in one text box is reported
                            // once. The order of the lines follows HashSet iteration, not the
                            // text.
                            HashSet<String> fontsNotFound = new HashSet<>();
                            for (int fontIndex = 0; fontIndex < fontList.size(); fontIndex++) {
                                String fileName = getFontFileName(fontList.get(fontIndex));
                                if (TVLog.logLevel >= 2) {
                                    TVLog.i("ELDesign/analyse", "Checking font " + fontList.get(fontIndex) + " file " + fileName);
                                }
                                // A null file name means the font is in no known list, which is
                                // reported differently from a listed font whose file is absent.
                                if (fileName != null) {
                                    File fontFile = new File(fileName);
                                    if (!fontFile.exists()) {
                                        fontsNotFound.add("    Font file " + fileName + " (" + fontList.get(fontIndex) + ") not found on device" + "\n");
                                    }
                                } else {
                                    fontsNotFound.add("    Font " + fontList.get(fontIndex) + " can't be found in any font list" + "\n");
                                }
                            }
                            if (!fontsNotFound.isEmpty()) {
                                detailedReport += "    --- FONT PROBLEMS ---" + "\n";
                                detailedReport += "    Design fonts: " + params.polices + "\n";
                                for (String fontDetail : fontsNotFound) {
                                    detailedReport += fontDetail;
                                }
                            }
                        }
                    }
                }
            }
            for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                XMLDesignBDD bdd = xmlBDD.get(bddIndex).xmlDesignBDD;
                if (bdd != null) {
                    // Not forced. The report line shows whether this update succeeded.
                    final boolean result = bdd.update(bddIndex, false);
                    detailedReport += "Recordset " + bddIndex + ": " + bdd.name + " (" + bdd.DonneesFL + ") " + (result ? "UPDATED" : "FAILED") + "\n";
                    if ((bdd.DonneesFL == 6) || (bdd.DonneesFL == 4)) {
                        if (result) {
                            for (int recordIndex = 0; recordIndex < bdd.getSize(); recordIndex++) {
                                // Field 0 is fetched before the loop and each later fetch
                                // post-increments. Inside the loop the current field is therefore
                                // fieldIndex - 1: on the first pass, field 0 is checked with
                                // fieldIndex == 1. The loop stops at the first field that getField
                                // returns as null.
                                int fieldIndex = 1; // used for detailed message and in loop at the end
                                XMLDesignBDDField field = bdd.getField(recordIndex, 0);
                                while (field != null) {
                                    String value = field.getValue();
                                    if (value != null) {
                                        String parsedValue = TVStringParser.staticParseString(value, recordIndex, 0, 0, null, null, null, parserParams);
                                        // Only parsed values containing "://" are treated as
                                        // remote URLs and checked.
                                        if (parsedValue.contains("://")) {
                                            int errCode = TVUtils.checkRemoteFile(parsedValue);
                                            if (errCode != 0) {
                                                detailedReport += bdd.name + ": field " + bdd.bddData.fieldInfo[fieldIndex - 1].name + " (" + (fieldIndex - 1) + ") of record " + recordIndex + " invalid URL" + "\n";
                                                detailedReport += parsedValue + "\n";
                                            }
                                        }
                                    }
                                    field = bdd.getField(recordIndex, fieldIndex++);
                                }
                            }
                        } else {
                            String fileName = bdd.getXMLDBUrl();
                            String userName = null;
                            String password = null;
                            // If DonneesRSSName splits into exactly three parts on "¤", parts 1
                            // and 2 are the login and password. Any other count checks the file
                            // without credentials. The password is never logged.
                            String details[] = bdd.DonneesRSSName.split("¤");
                            if (details.length == 3) {
                                if (TVLog.logLevel >= 2) {
                                    TVLog.i("ELDesign/analyse", "Login: \"" + details[1] + "\" - Pass: \"****\"");
                                }
                                userName = details[1];
                                password = details[2];
                            }
                            int errCode = TVUtils.checkRemoteFile(fileName, userName, password);
                            // Only -2 (connection error) and -1 (missing file) add to the report.
                            // Any other code adds nothing.
                            if (errCode == -2) {
                                detailedReport += "Recordset \"" + bdd.name + "\": error connecting to remote file " + fileName;
                            } else if (errCode == -1) {
                                detailedReport += "Recordset \"" + bdd.name + "\": remote file does not exist " + fileName;
                            }
                        }
                    }
                    TVCache cache = bdd.fileCache;
                    if (cache != null) {
                        detailedReport += "Cache status:" + "\n";
                        detailedReport += cache.toString();
                    }
                } else {
                    detailedReport += "ERROR: Recordset " + bddIndex + " without database" + "\n";
                }
            }
            boolean hasWidgetVars = false;
            // Only non-null, non-empty variables are listed. The header is written once, before
            // the first one.
            for (int varIndex = 0; varIndex < parserParams.widgetVariables.length; varIndex++) {
                if ((parserParams.widgetVariables[varIndex] != null) && !parserParams.widgetVariables[varIndex].isEmpty()) {
                    if (!hasWidgetVars) {
                        detailedReport += "\n" + "Widget variables:" + "\n";
                        hasWidgetVars = true;
                    }
                    detailedReport += "#VAL(number=" + varIndex + ") = " + parserParams.widgetVariables[varIndex] + "\n";
                }
            }
            if (hasWidgetVars) {
                detailedReport += "\n";
            }
            return detailedReport;
        }

        public String executeScript(String script, String fileName) {
            return scriptEngine.executeImmediate(script, fileName);
        }

        public void callCurrentPageScript(String event) {
            // Before any page has played, lastPlayedPage is -1 and page 0's script is used.
            int pageNum = Math.max(0, lastPlayedPage);
            if (pageNum < pages.size()) {
                XMLDesignPage xmlPage = pages.get(pageNum);
                if ((xmlPage.BBParamD != null) && !xmlPage.BBParamD.isEmpty()) {
                    if (TVLog.logLevel >= 2) {
                        TVLog.i("ELDesign", "Calling page " + pageNum + " script: " + event + " in design " + getName());
                    }
                    scriptEngine.execute(xmlPage.BBParamD, event);
                } else {
                    TVLog.w("ELDesign", "Call page script: no page script on page " + pageNum);
                }
            } else {
                TVLog.w("ELDesign", "Call page script: page number " + pageNum + " out of bounds");
            }
        }

        /**
         * Returns -1 until a page has been played.
         */
        public int getCurrentPage () {
            return playedPage;
        }

        /**
         * Without a page manager, counts pages whose bit 0 of visible is clear. With one, the
         * manager's count is used instead.
         */
        public int getTotalPages() {
            if (pageManager == null) {
                int visiblePages = 0;
                for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
                    XMLDesignPage tmpPage = pages.get(pageIndex);
                    if ((tmpPage.visible & 1) == 0) { // Not hidden in player
                        visiblePages++;
                    }
                }
                return visiblePages;
            } else {
                return pageManager.getNumPages();
            }
        }

        /**
         * Exact, case-sensitive name match that returns the first hit, or -1. Unlike analyse, this
         * and the lookups below expect every entry's xmlDesignBDD to be non-null.
         */
        public int getBDDFromName(String bddName) {
            for (int bddNumber = 0; bddNumber < xmlBDD.size(); bddNumber++) {
                if (xmlBDD.get(bddNumber).xmlDesignBDD.name.equals(bddName)) {
                    return bddNumber;
                }
            }
            return -1;
        }

        /**
         * Returns "" when no recordset has that name.
         */
        public String getBDDOriginalURL(String bddName) {
            for (int bddNumber = 0; bddNumber < xmlBDD.size(); bddNumber++) {
                if (xmlBDD.get(bddNumber).xmlDesignBDD.name.equals(bddName)) {
                    return xmlBDD.get(bddNumber).xmlDesignBDD.fullName;
                }
            }
            return "";
        }

        /**
         * fieldNumber goes where the other lookups pass a record index. Returns "" when the
         * recordset or field is missing or the value is null. Only the recordset's own lock is
         * held, not updatingBDD.
         */
        public String getBDDField(String bddName, int fieldNumber, String fieldName) {
            String bdddField = "";
            for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(bddName)) {
                    XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                    synchronized (db.updating) {
                        XMLDesignBDDField ff = db.getField(fieldNumber, fieldName);
                        if (ff != null) {
                            if (ff.myValue != null) {
                                bdddField = ff.myValue;
                            }
                        }
                    }
                    break;
                }
            }
            return bdddField;
        }

        /**
         * Same lookup as getBDDField, but returns whatever getRawValue gives without a null check.
         */
        public String getRawBDDField(String bddName, int fieldNumber, String fieldName) {
            String bdddField = "";
            for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(bddName)) {
                    XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                    synchronized (db.updating) {
                        XMLDesignBDDField ff = db.getField(fieldNumber, fieldName);
                        if (ff != null) {
                            bdddField = ff.getRawValue();
                        }
                    }
                    break;
                }
            }
            return bdddField;
        }

        public String getBDDFieldFromValue(String bddName, String finder, String fieldName) {
            synchronized (updatingBDD) {
                //finder is a name-value pair: "fieldname=value"
                //Returns, from the first record matching finder, the value of fieldName
                //Returns "" if not found, or no value
                String bdddField = "";

                // The selector must split into exactly two parts. "a=b=c" is rejected, and so is
                // "a=": split drops trailing empty strings, leaving one part, so an empty value
                // can never be selected.
                String details[] = finder.split("=");
                if (details.length != 2) {
                    TVLog.w("ELDesign/getBDDFieldFromValue", "Invalid selector " + finder);
                    return "";
                }

                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign/getBDDFieldFromValue", "Selector: " + details[0] + " = " + details[1]);
                }

                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(bddName)) {
                        XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                        if (TVLog.logLevel >= 2) {
                            TVLog.i("ELDesign/getBDDFieldFromValue", "Found database " + bddName);
                        }
                        synchronized (db.updating) {
                            int fieldIndex = 0;
                            // Despite its name, fieldIndex walks record positions from 0 to
                            // getSize() - 1.
                            while (fieldIndex < db.getSize()) {
                                XMLDesignBDDField ff = db.getField(fieldIndex, details[0]);
                                if ((ff != null) && ff.myValue.equals(details[1])) {
                                    if (TVLog.logLevel >= 2) {
                                        TVLog.i("ELDesign/getBDDFieldFromValue", "Found field " + details[0] + "=" + details[1] + " in record " + fieldIndex);
                                    }
                                    int fieldIndexFromName = fieldIndex;
                                    // Reads fieldName from the same record that matched the
                                    // selector.
                                    XMLDesignBDDField ff2 = db.getField(fieldIndexFromName, fieldName);
                                    if ((ff2 != null) && (ff2.myValue != null)) {
                                        if (TVLog.logLevel >= 2) {
                                            TVLog.i("ELDesign/getBDDFieldFromValue", "Returning " + ff2.myValue);
                                        }
                                        bdddField = ff2.myValue;
                                    } else {
                                        TVLog.w("ELDesign/getBDDFieldFromValue", "Field " + fieldName + " not found");
                                    }
                                    break;
                                }
                                fieldIndex++;
                            }
                        }
                        // Only the first recordset with the name is searched.
                        break;
                    }
                }

                return bdddField;
            }
        }

        public int getBDDIndexFromValue (String bddName, String finder) {
            // Same selector rules as getBDDFieldFromValue, but returns the record position instead
            // of a value.
            synchronized (updatingBDD) {
                //finder is a name-value pair: "fieldname=value"
                //Returns the number of the first record matching finder
                //Returns -1 if not found
                String details[] = finder.split("=");
                if (details.length != 2) {
                    TVLog.w("ELDesign/getBDDIndexFromValue", "Invalid selector " + finder);
                    return -1;
                }

                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign/getBDDIndexFromValue", "Selector: " + details[0] + " = " + details[1]);
                }

                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(bddName)) {
                        XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                        if (TVLog.logLevel >= 2) {
                            TVLog.i("ELDesign/getBDDIndexFromValue", "Found database " + bddName);
                        }
                        synchronized (db.updating) {
                            int fieldIndex = 0;
                            while (fieldIndex < db.getSize()) {
                                XMLDesignBDDField ff = db.getField(fieldIndex, details[0]);
                                if ((ff != null) && ff.myValue.equals(details[1])) {
                                    if (TVLog.logLevel >= 2) {
                                        TVLog.i("ELDesign/getBDDIndexFromValue", "Found selector at index " + fieldIndex);
                                    }
                                    return fieldIndex;
                                }
                                fieldIndex++;
                            }
                        }
                        break;
                    }
                }
                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign/getBDDIndexFromValue", "Didn't find that value");
                }
                return -1;
            }
        }

        public void changeBDDFilterValue(String bddName, int index, String value) {
            // Eight slots map to four conditions with two variables each. The condition is index /
            // 2 + 1; even indexes set Var1 and odd ones set Var2. For example, index 5 sets
            // FiltreCond3Var2.
            if ((index < 0) || (index > 7)) {
                TVLog.w("ELDesign/changeBDDFilterValue", "Invalid filter index " + index);
                return;
            }
            synchronized (updatingBDD) {
                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(bddName)) {
                        XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                        if (TVLog.logLevel >= 2) {
                            TVLog.i("ELDesign/changeBDDFilterValue", "Found database " + bddName + ", changing filter " + index + " to " + value);
                        }
                        synchronized (db.updating) {
                            switch (index) {
                                case 0:
                                    db.bddData.FiltreCond1Var1 = value;
                                    break;
                                case 1:
                                    db.bddData.FiltreCond1Var2 = value;
                                    break;
                                case 2:
                                    db.bddData.FiltreCond2Var1 = value;
                                    break;
                                case 3:
                                    db.bddData.FiltreCond2Var2 = value;
                                    break;
                                case 4:
                                    db.bddData.FiltreCond3Var1 = value;
                                    break;
                                case 5:
                                    db.bddData.FiltreCond3Var2 = value;
                                    break;
                                case 6:
                                    db.bddData.FiltreCond4Var1 = value;
                                    break;
                                case 7:
                                    db.bddData.FiltreCond4Var2 = value;
                                    break;
                            }
                        }
                        return;
                    }
                }
                TVLog.w("ELDesign/changeBDDFilterValue", "Recordset " + bddName + " not found");
            }
        }

        /**
         * Every recordset with the name gets the expression, not just the first. The recordset's
         * own lock is not taken here.
         */
        public void setBDDCustomSorting(String bddName, String expression) {
            synchronized (updatingBDD) {
                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(bddName)) {
                        XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                        if (TVLog.logLevel >= 2) {
                            TVLog.i("ELDesign", "Found database " + bddName + ", custom sorting function " + expression);
                        }
                        db.customSorting = expression;
                    }
                }
            }
        }

        public void setBDDCustomFiltering(String bddName, String expression) {
            synchronized (updatingBDD) {
                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(bddName)) {
                        XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                        if (TVLog.logLevel >= 2) {
                            TVLog.i("ELDesign", "Found database " + bddName + ", custom filtering function " + expression);
                        }
                        db.customFiltering = expression;
                    }
                }
            }
        }

        /**
         * Runs the update on a new thread but blocks the caller, polling every 1 ms until it ends.
         * Holding updatingBDD throughout makes other BDD calls wait. With "*", every recordset is
         * updated without applyFilter, and the result is the last recordset's hasChanged. An
         * unknown name returns false.
         */
        public boolean updateBDD(String DonneesName, boolean force, boolean applyFilter) {
            synchronized (updatingBDD) {
                // Both flags are reset before the thread starts, so a value left from an earlier
                // call cannot end this wait early.
                retVal = false;
                bddUpdated = false;

                final String bddName = DonneesName;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean updateAll = bddName.equals("*");
                        for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                            XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                            if (updateAll) {
                                db.hasChanged = false;
                                db.update(bddIndex, force);
                                retVal = db.hasChanged;
                            } else {
                                if (db.name.equals(bddName)) {
                                    db.hasChanged = false;
                                    db.update(bddIndex, null, force, applyFilter);
                                    retVal = db.hasChanged;
                                    // Must be set before returning, or the caller never leaves its
                                    // wait loop.
                                    bddUpdated = true; // UNLOCK the wait loop
                                    return;
                                }
                            }
                        }
                        bddUpdated = true; // UNLOCK the wait loop
                    }
                }).start();
                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign", "updateBDD: Waiting for BDD " + bddName + " update");
                }
                // If update throws inside the worker, bddUpdated is never set and this loop does
                // not end.
                while (!bddUpdated) { // While not unlocked from within the thread
                    TVUtils.threadSleep(1);
                }
                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign", "updateBDD: BDD " + bddName + " update finished");
                }

                return retVal;
            }
        }

        /**
         * Returns -1 when no recordset has the name.
         */
        public int getBDDSize(String DonneesName) {
            synchronized (updatingBDD) {
                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(DonneesName)) {
                        return xmlBDD.get(bddIndex).xmlDesignBDD.getSize();
                    }
                }
                return -1;
            }
        }

        public void setBDDContentCheck(String DonneesName, boolean state) {
            synchronized (updatingBDD) {
                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(DonneesName)) {
                        // The flag is stored inverted: state true enables content checking. Every
                        // recordset with the name is affected.
                        xmlBDD.get(bddIndex).xmlDesignBDD.disableContentCheck = !state;
                    }
                }
            }
        }

        public void forceBDDUpdate(String DonneesName) {
            synchronized (updatingBDD) {
                // "*" resets the delay counter of every recordset. A name resets only the first
                // match.
                boolean updateAll = DonneesName.equals("*");
                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                    if (updateAll) {
                        if (TVLog.logLevel >= 2) {
                            TVLog.i("ELDesign", "Reseting delay counter for recordset " + bddIndex);
                        }
                        db.delayCounter.resetCounter();
                    } else {
                        if (db.name.equals(DonneesName)) {
                            if (TVLog.logLevel >= 2) {
                                TVLog.i("ELDesign", "Reseting delay counter for recordset " + bddIndex);
                            }
                            db.delayCounter.resetCounter();
                            break;
                        }
                    }
                }
            }
        }

        /**
         * The URL is parsed with the shared parser parameters before the cache lookup. A path
         * under localRoot comes back relative: with localRoot "/data/tv/", "/data/tv/cache/a.jpg"
         * gives "cache/a.jpg". If one recordset's cache has no entry, later recordsets with the
         * same name are still tried. The result is "" when none has one.
         */
        public String getBDDLocalFileName(String DonneesName, String url) {
            synchronized (updatingBDD) {
                for (int bddIndex = 0; bddIndex < xmlBDD.size(); bddIndex++) {
                    if (xmlBDD.get(bddIndex).xmlDesignBDD.name.equals(DonneesName)) {
                        XMLDesignBDD db = xmlBDD.get(bddIndex).xmlDesignBDD;
                        String parsedURL = TVStringParser.staticParseString(url, 0, 0, 0, parserParams);
                        String localFileName = db.fileCache.getLocalFileName(parsedURL, false);
                        if (localFileName != null) {
                            if (localFileName.startsWith(localRoot)) {
                                return localFileName.substring(localRoot.length());
                            }
                            return localFileName;
                        }
                    }
                }
                return "";
            }
        }

        public String getObjectFileName(int pageNumArg, int objectID) {
            // Callers pass 1-based page numbers. Page 1 becomes index 0, and the log below prints
            // that 0-based index.
            int pageNum = pageNumArg - 1;
            String filename = "";
            XMLDesignObject xmlDesignObject = getObjectByID(pageNum, objectID);

            if (xmlDesignObject != null) {
                // Only types 2, 4 and 5 have files, read as image, video and sound. Any other type
                // returns "". Paths are prefixed with localRoot.
                if (xmlDesignObject.typeObjet == 2) {
                    XMLDesignImage xmlImage = (XMLDesignImage) xmlDesignObject.objg;
                    filename = localRoot + xmlImage.nomImage;
                } else if (xmlDesignObject.typeObjet == 4) {
                    XMLDesignVideo xmlVideo = (XMLDesignVideo) xmlDesignObject.objg;
                    filename = localRoot + xmlVideo.nomVideo;
                } else if (xmlDesignObject.typeObjet == 5) {
                    XMLDesignSon xmlSon = (XMLDesignSon) xmlDesignObject.objg;
                    // For sound only the first entry's file is returned. A sound with no entries
                    // gives "".
                    if (xmlSon.entries.size() > 0) {
                        filename = localRoot + xmlSon.entries.get(0).filePath;
                    }
                }
            } else {
                if (TVLog.logLevel >= 2)
                    TVLog.i("ELDesign", "Object ID " + objectID + " on page " + pageNum + " not found");
            }
            return filename;
        }
    }
}
