/*
 * Models one TV channel and ties it to a TVXmlTv programme guide. The lookup methods pass the
 * channel name to the guide. updateProgram caches the current programme and publishes its details
 * into the shared TVPrefs.variables map under six IPTVPROGRAM* keys that other code can read.
 */
package com.ralleren.tvslide4droid;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TVChannel
{
    private static final String TAG = "TVChannel";

    public int number;
    public String name;
    public String uri;
    public String drmUrl = null;
    public String drmType = null;
    public String logoFile = null;
    /**
     * Decoded logo and the cached current programme, package-private; updateProgram refreshes
     * program from the guide when it is stale.
     */
    Bitmap logo = null;
    TVXmlTv.TVProgram program = null;

    TVChannel()
    {
    }

    TVChannel( int number, String name, String uri, String drmUrl, String drmType )
    {
        this.number = number;
        this.name = name;
        this.uri = uri;
        this.drmUrl = drmUrl;
        this.drmType = drmType;
    }

    public TVXmlTv.TVProgram getProgram( TVXmlTv epg, Date now )
    {
        // The single-programme lookup passes logoFile along with the name, while getPrograms below
        // passes only the name.
        return ( epg.getProgram( name, now, logoFile ) );
    }

    public TVXmlTv.TVProgram[] getPrograms( TVXmlTv epg, Date now )
    {
        return ( epg.getPrograms( name, now ) );
    }

    /**
     * Returns true when a programme for now is known, and false when epg is null or the guide has
     * none. It is synchronized so concurrent callers cannot interleave the cache check with the
     * variable writes.
     */
    public synchronized boolean updateProgram( TVXmlTv epg, Date now )
    {
        TVLog.i( TAG+"/updateProgram", "Trying to update program for channel "+name+" at date "+now );
        // A null guide returns early and leaves the published variables untouched.
        if( epg == null )
            return ( false );
        TVLog.i( TAG+"/updateProgram", "EPG found" );
        // Try to find actual program
        if( ( program == null ) || ( program.end == null ) || ( program.start == null ) || ( program.end.before( now ) ) )
        {
            TVLog.i( TAG+"/updateProgram", "Refreshing actual program" );
            if( ( program = epg.getProgram( name, now, logoFile ) ) == null )
            {
                TVLog.i( TAG+"/updateProgram", "No program found for channel "+name+" at "+now.toString() );
                // Clearing all six entries keeps the previous programme's details from staying in
                // the map.
                TVPrefs.variables.put( "IPTVPROGRAMNAME", "" );
                TVPrefs.variables.put( "IPTVPROGRAMDESCRIPTION", "" );
                TVPrefs.variables.put( "IPTVPROGRAMSHORTDESCRIPTION", "" );
                TVPrefs.variables.put( "IPTVPROGRAMICON", "" );
                TVPrefs.variables.put( "IPTVPROGRAMSTART", "" );
                TVPrefs.variables.put( "IPTVPROGRAMEND", "" );
                return ( false );
            }
        }
        // Update variables for EPG
        if( program != null )
        {
            TVLog.i( TAG+"/updateProgram", "Program found for channel "+name+" at "+now.toString()+": "+program.name );
            TVPrefs.variables.put( "IPTVPROGRAMNAME", program.name );
            TVPrefs.variables.put( "IPTVPROGRAMDESCRIPTION", program.description );
            TVPrefs.variables.put( "IPTVPROGRAMSHORTDESCRIPTION", program.shortDescription );
            TVPrefs.variables.put( "IPTVPROGRAMICON", program.icon );
            // Times are written as 24-hour strings, so a start at 8:05 pm gives 20:05.
            SimpleDateFormat df = new SimpleDateFormat( "HH:mm" );
            TVPrefs.variables.put( "IPTVPROGRAMSTART", df.format( program.start ) );
            TVPrefs.variables.put( "IPTVPROGRAMEND", df.format( program.end ) );
            return ( true );
        }
        return ( false );
    }
}
