/*
 * Builds plan display settings from an ordered key/value map. Defaults are set first, then each
 * entry is passed with this object to TVUtils.setValue, and derived values are worked out
 * afterwards. The "page.image" icon text is split into page and image numbers. The three 1-based
 * recordset numbers are turned into indexes, checked against the design's recordset list, and used
 * to pick the recordsets. An out-of-range recordset stops construction with an exception.
 */
package com.ralleren.tvslide4droid;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

// Plan display settings, filled from key/value pairs

class MyPlanConfig {
    /**
     * The recordsets picked by the roomRecordset, eventRecordset and floorRecordset settings; they
     * are assigned last in the constructor.
     */
    final ELDesign.DesignPlayer designPlayer;
    final ELDesign.XMLDesignBDD roomBDD;
    final ELDesign.XMLDesignBDD eventBDD;
    final ELDesign.XMLDesignBDD floorBDD;

    public int mode;
    public int herePage;
    public int hereImage;
    public String hereIcon;
    public int hereX;
    public int hereY;
    public int circleRadius;
    public int lineWidth;
    public int outlineWidth;
    public int w;
    public int h;

    public int roomRecordset;
    public int eventRecordset;
    public int floorRecordset;


    public float scale;
    public int occColor;
    public int occSelColor;
    public int freeColor;
    public int freeSelColor;
    public int wfColor;
    public int lineColor;
    public int outlineColor;

    public int centerX;
    public int centerY;
    public int infoX;
    public int infoY;

    public MyPlanConfig(ELDesign.DesignPlayer designPlayer, LinkedHashMap<String, String> lines, int w, int h) throws Exception {
        this.designPlayer = designPlayer;

        // initialize default values
        mode = 0;
        scale=1.0f;
        wfColor=0xff000000;
        hereX = -1;
        hereY = -1;
        hereIcon = null;
        herePage = -1;
        hereImage = -1;

        // assign given values
        this.w = w;
        this.h = h;
        // These defaults are set before the map loop, so map entries can replace them; for
        // example, w=1920 gives 960.
        this.centerX = w/2;
        this.centerY = h/2;
        this.infoX = w/2;
        this.infoY = h/2;
        for (Map.Entry<String, String> line : lines.entrySet()) {
            TVUtils.setValue(this, line.getKey(), line.getValue());
        }
        // hereIcon has the form "page.image"
        if(hereIcon!=null) {
            // split takes a regex, where a bare "." matches any character, hence the quote. "3.7"
            // gives page 3 and image 7, while "3" or "3.7.1" leaves both at -1.
            String[] arr = hereIcon.split(Pattern.quote("."));
            if(arr.length==2) {
                try {
                    herePage = Integer.parseInt(arr[0]);
                    hereImage= Integer.parseInt(arr[1]);
                }
                catch (Exception e) {
                    // Both are reset, so a page that parsed is not kept when the image part fails.
                    herePage = -1;
                    hereImage= -1;
                }
            }
        }

        // recordset numbers are 1-based
        roomRecordset--;
        eventRecordset--;
        floorRecordset--;
        if(roomRecordset<0 || roomRecordset>=designPlayer.elDesign.xmlDesign.xmlBDD.size() ||
            eventRecordset<0 || eventRecordset>=designPlayer.elDesign.xmlDesign.xmlBDD.size() ||
            floorRecordset<0 || floorRecordset>=designPlayer.elDesign.xmlDesign.xmlBDD.size()) {
            throw new Exception("Illegal recordset number(s)");
        }
        roomBDD = designPlayer.elDesign.xmlDesign.xmlBDD.get(roomRecordset).xmlDesignBDD;
        eventBDD = designPlayer.elDesign.xmlDesign.xmlBDD.get(eventRecordset).xmlDesignBDD;
        floorBDD = designPlayer.elDesign.xmlDesign.xmlBDD.get(floorRecordset).xmlDesignBDD;
    }
}
