/*
 * Represents a command element with an ordered list of named string parameters and an optional
 * playlist. Parameters are added one at a time and looked up by a linear scan, and the integer
 * getter falls back to a default when a parameter is missing or unparsable. File protection covers
 * files from the base class and also files in the command's playlist, checked through the main
 * activity's base list manager. Equality beyond the name compares the full text dump from
 * toString.
 */
package com.ralleren.tvslide4droid;

import java.util.LinkedList;

public class ELCommand extends ELBase
{
	public static final String TAG = "ELCommand";

	/**
	 * Kept in insertion order, and lookups return the first match, so a later parameter with a
	 * duplicate name is never returned.
	 */
	private LinkedList<ELCmdParam> parameters = new LinkedList<ELCmdParam>();
    public TVPlayList playList = null;
    String playListName = null;

    ELCommand( String description, String param, String cmdFilename )
    {
		super( description, param, false );
		fileName = TVUtils.fixAndroidFilename( cmdFilename );
	}

    @Override
    public boolean isFileProtected( String cmdFilename )
    {
        if ( super.isFileProtected( cmdFilename ) )
        {
            return true;
        }

        // Files referenced by this command's playlist are protected as well
        if  ( playList != null && playList.getSize() > 0 )
        {
            TVPlayListManager manager = TVPrefs.mainActivity.baseListManager;
            if ( manager != null )
            {
                return manager.isInList(playList, cmdFilename);
            }
        }

        return false;
    }

    public void logParameters()
	{
		for( int idx = 0; idx < parameters.size(); idx++ )
		{
			TVLog.i( TAG, "Param " + idx + ": " + parameters.get( idx ).name + " - " + parameters.get( idx ).cmdParam );
		}
	}

	public void addParameter( ELCmdParam param )
	{
		parameters.add( param );
	}

	public String getParameter( String name, String defaultValue )
	{
		// Names are compared with equals, so the match is case-sensitive.
		for( int idx = 0; idx < parameters.size(); idx++ )
		{
			if ( parameters.get( idx ).name.equals( name ) )
			{
				return parameters.get( idx ).cmdParam;
			}
		}
		return defaultValue;
	}

	public int getIntParameter( String name, int defaultValue )
	{
		int res = defaultValue;
		try
		{
			// The default is passed in string form, so a missing name parses back to it: default 5
			// gives "5", then 5. A present but non-numeric value such as "abc" throws, is logged,
			// and leaves res at the default.
			String s = getParameter( name, Integer.toString( defaultValue ) );
			res = Integer.parseInt( s );
		}
		catch( Exception e )
		{
			TVLog.e( TAG, "Unable to parse int parameter " + name + ": " + e.toString() );
		}
		return res;
	}

	/**
	 * A command is also its parameters and its playlist: a command that has them is never the same
	 * as one read later with its own, which get added after the comparison.
	 */
	@Override
	public boolean isSame( ELBase other, boolean nameOnly )
	{
		// With nameOnly set, only the base comparison counts. Otherwise the toString output must
		// also match, which covers parameter names and values and the playlist element names.
		return super.isSame( other, nameOnly ) && ( nameOnly || toString().equals( other.toString() ) );
	}

	@Override
	public String toString()
	{
		String res = name + " - " + fileName + " parameters " + parameters.size()
				+ " playListName " + playListName + " playList " + playList + "\n";
		for( int idx = 0; idx < parameters.size(); idx++ )
			res += "Param " + idx + ": " + parameters.get( idx ).name + "=" + parameters.get( idx ).cmdParam + "\n";

		if ( playList != null )
		for( int idx = 0; idx < playList.getSize(); idx++ )
		{
			res += "PL " + idx + ": " + playList.getElement( idx ).getName() + "\n";
		}

		return res;
	}
}
