/*
 * Reads the header of a design file through TVXMLReader from unit 0 of the XMLDesignV2 section. It
 * fills the design's title and its durations in milliseconds (15 s becomes 15000), and the XML
 * design's resolution and page count.
 */
package com.ralleren.tvslide4droid;

public class DesignDecoder {
    public static ELDesign.XMLDesign decode(ELDesign design, ELDesign.XMLDesign xmlDesign, String desName)
    {
        TVXMLReader reader=TVXMLReader.Builder(desName);
        if(reader != null)
        {
            reader.setUnitName("XMLDesignV2");
            if(reader.selectUnit(0))
            {
                // Get design name
                design.name = reader.getString("Title");
                // Duration in seconds
                design.duration = reader.getLong("Duration",0)*1000;
                design.mediaDuration = design.duration;
                // xml Constructor infos
                xmlDesign.params.resx = reader.getInt("Width",1920);
                xmlDesign.params.resy = reader.getInt("Height",1080);
                xmlDesign.params.nbrePage = reader.getInt("XMLPageNumber",1);
                return xmlDesign;
            }
        }
        // Null comes back when the reader cannot be built or the first unit cannot be selected; on
        // success the caller's own xmlDesign object is returned.
        return  null;
    }
}
