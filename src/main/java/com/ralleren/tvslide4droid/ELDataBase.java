/*
 * Represents a database element backed by an XML file whose items are "ITEM" units. The init
 * method loads the local copy and parses it into a shared TVXMLReader. The update method downloads
 * the remote text and, only if it differs from the local copy and parses, replaces the reader and
 * overwrites the local file. getSize and getField then read from whichever reader was last parsed
 * successfully.
 */
package com.ralleren.tvslide4droid;

public class ELDataBase extends ELBase
{
    private static final String TAG = "ELDataBase";
    TVXMLReader xmlReader = null;

    public ELDataBase(String description, String param)
    {
        // Prefix the databases folder unless the path already contains it
        super(description,
                (!param.toLowerCase().contains("medias/misc/databases/")?
                        "TVTCloud:medias/misc/databases/" + param         :
                        param), false);
        TVLog.i( TAG, name + " local file " + localRoot + fileName );
        setCheckContent( true );
    }

    @Override
    public boolean init( TVPlayList list )
    {
        super.init(list);

        String xml   = TVUtils.loadTextFile(localRoot + fileName);
        // The result depends only on whether the local XML loads and parses.
        if (!initialize(xml))
            return false;

        return true;
    }

    private boolean initialize( String xml )
    {
        // Null text, such as a missing file, returns false and leaves any earlier reader in place.
        if (xml != null)
        {
            TVXMLReader tempXmlReader;
            tempXmlReader = TVXMLReader.Builder(xml);
            if (tempXmlReader != null)
            {
                // The reader is replaced only after Builder succeeds, so a failed parse keeps the
                // previous data.
                xmlReader = tempXmlReader;
                xmlReader.setUnitName( "ITEM" );
                xmlReader.selectUnit( 0 );
                return true;
            }
        }
        return false;
    }

    public boolean update()
    {
        if ( !getName().isEmpty() )
        {
            String uRoot = TVUtils.fixRemoteRoot( getName(), TVPrefs.remoteRoot );
            String lRoot = localRoot + getFileName();
            String newTxt = TVUtils.downloadTextFile( uRoot, true, true );

            if ( newTxt != null )
            {
                String oldTxt = TVUtils.loadTextFile( lRoot );
                if ( oldTxt == null )
                    oldTxt = "";
                // Identical text skips both the parse and the write, yet still returns true.
                if ( !oldTxt.equals( newTxt ) )
                {
                    // The text is parsed before it is written, so the local file is overwritten
                    // only with content that parsed.
                    if (initialize( newTxt ))
                    {
                        TVLog.i( TAG, "Update: " + getName() + " updated !" );
                        TVUtils.writeTextFile(lRoot, newTxt);
                    }
                    else
                    {
                        TVLog.w( TAG, "Update: " + getName() + " updated failed !" );
                        return false;
                    }
                }
                else
                {
                    TVLog.i( TAG, "Update: " + getName() + " hasn't changed !" );
                }
                return true;
            }
        }

        // Also reached when the name is empty or the download returned null.
        return false;
    }

    public int getSize()
    {
        if ( xmlReader != null )
        {
            return xmlReader.countUnits();
        }

        // The value -1 marks "no reader", which is distinct from a parsed file with zero items.
        return -1;
    }

    public String getField( int index, String token )
    {
        // selectUnit moves the reader's current unit, so each call changes the shared selection.
        // The result is null when there is no reader or selectUnit fails.
        if ( xmlReader != null && xmlReader.selectUnit(index) )
        {
            return xmlReader.getString( token );
        }

        return null;
    }
}
