package com.ralleren.tvslide4droid;
import java.util.ArrayList;

public class ELDesign extends ELBase {

    // The Script engine to use
    final TVScriptEngine scriptEngine = new TVScriptEngine(this);
    private PageManager masterPageManager = null;

    private String pageManagerFile;

    private class PageInfo {
        private final ArrayList<VarInfo> variables = new ArrayList<VarInfo>();
        private final int numPage;
        private final long timeOut;

        public PageInfo(int numPage, long timeOut) {
            this.numPage = numPage;
            this.timeOut = timeOut;
        }

        public int getNumPage() {
            return numPage;
        }

        public int getNumVars() {
            return variables.size();
        }

        public void addVar(VarInfo var) {
            variables.add(var);
        }

        public VarInfo getVar(int i) {
            // Out-of-range indices return null instead of throwing.
            if (i >= 0 && i < variables.size()) {
                return variables.get(i);
            }
            return null;
        }

        public long getTimeOut() {
            return timeOut;
        }

        // Set all user variables contained in the page
        public void setAllVars() {
            for (int i = 0; i < variables.size(); i++) {
                VarInfo var = variables.get(i);
                // numVar goes up to 50 (flagAnswer), so userVariables needs at least 51 entries or
                // this throws ArrayIndexOutOfBoundsException.
                TVPrefs.userVariables[var.numVar] = var.content;
            }
        }

    }

    private static class VarInfo {
        int numVar;
        String content;

        public VarInfo(int numVar, String content) {
            this.numVar = numVar;
            this.content = content;
        }
    }

    // Variables set on each poll page:
    // The name field ----> var[10]
    // The guid of the poll ----> var[11]
    // The id field ----> var[12]
    // The possible answers ----> var[13] and following
    // The flagAnswer field ----> var[50]
    private long pollRestartDelay = 0;

    public String[] ignoredBBDs = new String[0];

    public void setPageManager(String fileName) {
        pageManagerFile = fileName;
        TVXMLReader tviParams = null;
        // A failing reader is swallowed here. tviParams stays null and the warning below is logged
        // instead.
        try {
            String fullName = localRoot + pageManagerFile;
            tviParams = new TVXMLReader(fullName, true);
        } catch (Exception exc) {

        }
        if (tviParams != null) {
            String tagx = tviParams.getRootElementName();
            if (TVLog.logLevel >= 2) TVLog.i("ELDesign:setPageManager", "Root type: " + tagx);
            // Any other root, type or var1 leaves masterPageManager unchanged and logs nothing at
            // warning level.
            if (tagx.equals("TVTAwesomiumParams") &&
                    tviParams.getString("type", 0, null, null).equals("0") &&
                    tviParams.getString("var1", 0, null, null).equals("3") &&
                    tviParams.setRootElement("survey")) {


                if (pollRestartDelay == 0) {
                    // If unspecified, restart the poll after 3 minutes
                    pollRestartDelay = 180 * 1000;
                }
                String keyString;
                // thanks and guid come from the survey element before a unit is selected. The same
                // guid goes onto every page.
                keyString = "thanks";
                String thanks = tviParams.getString(keyString, 0, null, null);
                keyString = "guid";
                String guid = tviParams.getString(keyString, 0, null, null);

                // The unit name must be set before countUnits and selectUnit, which work on units
                // of that name.
                tviParams.setUnitName("TVIssue");
                int cntUnits = tviParams.countUnits();
                if (TVLog.logLevel >= 2) {
                    TVLog.i("ELDesign:setPageManager",
                            "MaxAnswers: 10" +
                                    " - Thanks: " + thanks + " Guid: " + guid +
                                    " Records: " + cntUnits);
                }

                // Process details
                if (cntUnits > 0) {
                    PageManager pageManager = new PageManager();
                    // Possible answers of the current record
                    String[] possibleAnswers = new String[10];

                    int idx;
                    for (int i = 0; i < cntUnits; i++) {
                        tviParams.selectUnit(i);
                        try {
                            if (TVLog.logLevel >= 2)
                                TVLog.i("ELDesign:setPageManager", "Processing record " + i + " maxAnswers 10");

                            int snumber, type;
                            keyString = "type";
                            // A missing or non-numeric type or snumber throws here. The catch
                            // below logs it and skips only this record.
                            type = Integer.parseInt(tviParams.getString(keyString));
                            // Non-zero types count their answers instead of reading snumber.
                            // Answers after the first empty one are not counted, even if later
                            // slots are filled.
                            if (type != 0) {
                                // Count the answers until the first empty one
                                snumber = 0;
                                idx = 0;
                                while (idx < 10) {
                                    possibleAnswers[idx] = tviParams.getString("answer" + (idx + 1));
                                    if (possibleAnswers[idx].isEmpty()) break;
                                    snumber++;
                                    idx++;
                                }
                            } else {
                                keyString = "snumber";
                                snumber = Integer.parseInt(tviParams.getString(keyString));
                            }

                            if (TVLog.logLevel >= 2)
                                TVLog.i("ELDesign:setPageManager", "Rec " + i + " sNumber " + snumber);

                            // Check if this record is valid for the configuration
                            if (snumber >= 2 &&
                                    ((type == 1 && snumber <= 10) ||
                                            (type == 0 && snumber <= 5))) {


                                // Calculate on which page we are
                                // Type = 0 --> Poll with 2..5 values
                                // Type = 1 --> Poll with 2..10 values

                                int pNum = (snumber - 2 <= 5 ? 4 * type + snumber - 2 : snumber + 3);

                                // The page number is derived from type and answer count. Type 0
                                // gives 0..3 for 2..5 answers. Type 1 gives 4..9 for 2..7 answers
                                // (4 + snumber - 2), and snumber + 3 for more (8 answers gives 11,
                                // 10 gives 13).
                                if (TVLog.logLevel >= 2)
                                    TVLog.i("ELDesign:setPageManager", "Rec " + i + " type " + type + " pNum " + pNum);


                                // Create list of all the variables used to customize the page
                                PageInfo pinfo;
                                // Only the first record's page has a zero timeout. Every later
                                // poll page times out after pollRestartDelay.
                                if (i == 0) {
                                    pinfo = new PageInfo(pNum, 0);
                                } else {
                                    pinfo = new PageInfo(pNum, pollRestartDelay);
                                }

                                // name
                                keyString = "name";
                                String name = tviParams.getString(keyString);
                                pinfo.addVar(new VarInfo(10, name));

                                //guid (specific poll)
                                pinfo.addVar(new VarInfo(11, guid));

                                // id
                                keyString = "id";
                                String id = tviParams.getString(keyString);
                                pinfo.addVar(new VarInfo(12, id));

                                // Answer to the poll
                                keyString = "flagAnswer";
                                String flagAnswer = tviParams.getString(keyString);
                                pinfo.addVar(new VarInfo(50, flagAnswer));

                                // Possible answer variables
                                for (idx = 0; idx < snumber; idx++) {
                                    keyString = "answer" + (idx + 1);
                                    String answer = tviParams.getString(keyString);
                                    // Answers fill var[13]..var[22], one per counted answer, so a
                                    // page never sets more answer variables than snumber.
                                    pinfo.addVar(new VarInfo(13 + idx, answer));
                                }

                                // Add page
                                pageManager.addPage(pinfo);

                            }
                        } catch (Exception e) {
                            TVLog.w("ELDesign:setPageManager", e.toString());
                        }

                    }
                    // Add waiting page for all other poll rounds
                    PageInfo pinfo = new PageInfo(14, pollRestartDelay);
                    pageManager.addPage(pinfo);

                    // Add thank you page
                    pinfo = new PageInfo(8, -1);
                    pinfo.addVar(new VarInfo(13, thanks));
                    pageManager.addPage(pinfo);

                    if (TVLog.logLevel >= 2)
                        TVLog.i("ELDesign:setPageManager", "PageManager: maxid=10" +
                                " pages: " + pageManager.getNumPages());
                    // Log the resulting pages
                    for (int i = 0; i < pageManager.getNumPages(); i++) {
                        PageInfo pinfo2 = pageManager.getPage(i);
                        if (TVLog.logLevel >= 2)
                            TVLog.i("ELDesign:setPageManager", "Page " + i + " number " + pinfo2.getNumPage());
                        for (int j = 0; j < pinfo2.getNumVars(); j++) {
                            VarInfo vinfo = pinfo2.getVar(j);
                            if (TVLog.logLevel >= 2)
                                TVLog.i("ELDesign:setPageManager", "Variable " + j + " -> " + vinfo.numVar + " : " + vinfo.content);
                        }
                    }

                    // Store pageManager as masterPageManager if it has content
                    if (pageManager.getNumPages() > 0) {
                        masterPageManager = pageManager;
                        scriptEngine.setInteractiveMode(1);
                    }

                } else {
                    // No records: single page with the poll guid
                    PageInfo pinfo = new PageInfo(0, 0);
                    pinfo.addVar(new VarInfo(11, guid));
                    PageManager pageManager = new PageManager();
                    pageManager.addPage(pinfo);
                    masterPageManager = pageManager;
                    scriptEngine.setInteractiveMode(1);
                }
            }
        } else {
            TVLog.w("ELDesign:setPageManager", "Couldn't open XML file " + pageManagerFile);
        }
    }

    /**
     * The delay is copied into each page when setPageManager builds them, so set it before that
     * call. Zero there is replaced by the 3 minute default.
     */
    public void setPollRestartDelay(long delay) {
        pollRestartDelay = delay;
    }

    public long getPollRestartDelay() {
        return pollRestartDelay;
    }

    /**
     * Names are compared exactly, with equals, against every entry.
     */
    private boolean isBDDIgnored(String name) {
        for (int i = 0; i < ignoredBBDs.length; i++) {
            if (ignoredBBDs[i].equals(name)) return true;
        }
        return false;
    }

}
