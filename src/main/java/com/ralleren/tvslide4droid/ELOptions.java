/*
 * Reads two XML files from a local cache: a shared file mapping numeric variable types to titles,
 * and the element's own file mapping titles to values. updateOptions runs at construction and
 * again on each successful prepareView, and reparses a file only when its text differs from the
 * last one parsed. getOption chains the two maps, from type to title to value, and turns some
 * values into paths or names.
 */
package com.ralleren.tvslide4droid;

import java.util.HashMap;
import java.util.Map;

public class ELOptions extends ELBase {
    private static final String TAG = "ELOptions";

    /**
     * The path is run through TVStringParser.staticParseString before it is looked up in the
     * cache.
     */
    private static final String globalVarConfig = "TVTCloud:/Medias/misc/Databases/_default/Vars/globalVarType.xml";

    private String varConfigXML = null;
    HashMap<Integer,String> varConfig = new HashMap<>();

    private String optionsXML = null;
    HashMap<String,String> options = new HashMap<>();

    TVCache cache = new TVCache(localRoot+"options/", 86400L, -1L);


    public ELOptions(String path, String name) {
        super(path, name, false);
        updateOptions();
    }

    /**
     * Any file held by the options cache is reported as protected, in addition to what the base
     * class protects.
     */
    @Override
    public boolean isFileProtected(String file)
    {
        // Files in the options cache are protected
        if (cache.isFileInCache(file))
            return true;

        return super.isFileProtected(file);
    }

    private void updateOptions() {

        // Check if the var config file has changed
        String localFile = cache.getLocalFileName(TVStringParser.staticParseString(globalVarConfig, null), false);
        if (localFile!=null)
        {
            String newXML = TVUtils.loadTextFile(localFile);
            if (newXML!=null && !newXML.equals(this.varConfigXML))
            {
                // Parse the file and extract the config
                TVXMLReader xml = TVXMLReader.Builder(newXML);
                // The stored text and the map are only replaced once a reader is built, so a file
                // that fails to parse leaves the previous config in place and is tried again next
                // time.
                if (xml != null) {
                    varConfigXML = newXML;
                    varConfig.clear();

                    xml.setUnitName("ITEM");
                    for (int l=0; xml.selectUnit(l); l++)
                    {
                        int type = xml.getInt("type",-1);
                        // Items with a missing or negative type or an empty title are skipped; a
                        // repeated type keeps the last title.
                        if (type>=0)
                        {
                            String name = xml.getString("titre");
                            if (!name.isEmpty())
                                varConfig.put(type,name);
                        }
                    }

                    TVLog.i(TAG,"varConfig:");
                    for(Map.Entry<Integer, String> entry : varConfig.entrySet())
                        TVLog.i(TAG,entry.getKey()+" => "+entry.getValue());
                }
                else
                    TVLog.e(TAG, "Unable to initialize XML reader");
            }
        }

        // Check if the options file has changed
        localFile = cache.getLocalFileName(name, false/*Keep this param to false !*/);
        if (localFile!=null)
        {
            String newXML = TVUtils.loadTextFile(localFile);
            if (newXML!=null && !newXML.equals(this.optionsXML)) {

                // Parse the file and extract the config
                TVXMLReader xml = TVXMLReader.Builder(newXML);
                if (xml != null) {
                    optionsXML = newXML;
                    options.clear();

                    xml.setUnitName("ITEM");
                    for (int l=0; xml.selectUnit(l); l++)
                    {
                        String name = xml.getString("titre");
                        String value = xml.getString("valeur");
                        // Only items with both a non-empty title and a non-empty value are kept; a
                        // repeated title keeps the last value.
                        if (!name.isEmpty() && !value.isEmpty())
                            options.put(name, value);
                    }

                    TVLog.i(TAG,"options:");
                    for (String key : options.keySet())
                        TVLog.i(TAG, key+" => "+options.get(key));
                }
                else
                    TVLog.e(TAG, "Unable to initialize XML reader");
            }
        }
    }


    @Override
    public boolean prepareView(TVPlayList parentList)
    {
        if (super.prepareView(parentList)) {
            updateOptions();
        }
        return false;
    }


    /**
     * Looks up the title configured for the type, then the option stored under that title, and
     * falls back to defaultValue when either is missing. RSS and town values become cache paths,
     * with the town path going through TVUtils.transformWeatherURL.
     */
    public String getOption(int type, String defaultValue) {

        int configType = (type==6) ? 5 : type; // type 6 is also TOWN

        String option=null;
        String desc=varConfig.get(configType);
        if (desc!=null) option=options.get(desc);


        switch(type)
        {
            case 4: // RSS
            {
                if (option!=null) option = "TVTCloud:Medias/misc/cache/RSS/"+option+"/recordset.xml";
                break;
            }
            case 5: //  TOWN
            {
                if (option!=null) option= "TVTCloud:/Medias/misc/meteo/towns/"+ TVUtils.transformWeatherURL(option);
                break;
            }
            case 6: // TOWN_NAME
            {
                if (option!=null) {
                    // Keeps the text before the first comma, so "Nice,FR" gives "Nice"; a value
                    // with no comma, or one that starts with a comma, is returned whole.
                    int town_end=option.indexOf(",");
                    if (town_end>0) option=option.substring(0,town_end);
                }
                break;
            }
        }
        return option !=null ? option : defaultValue;
    }

}
