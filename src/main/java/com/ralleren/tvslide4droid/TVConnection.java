/*
 * Telecom connection that logs each callback it receives and then passes the callback on,
 * unchanged, to the base Connection class.
 */
package com.ralleren.tvslide4droid;

import android.telecom.CallAudioState;
import android.telecom.Connection;

public class TVConnection extends Connection
{
    private static final String TAG = "TVConnection";

    public TVConnection()
    {
    }

    @Override
    public void onCallAudioStateChanged( CallAudioState state )
    {
        TVLog.i( TAG, "onCallAudioStateChanged: " + state.toString() );
        super.onCallAudioStateChanged( state );
    }

    @Override
    public void onStateChanged( int state )
    {
        // stateToString is the Connection class's own helper that turns a state constant into a
        // readable name for the log.
        TVLog.i( TAG, "onStateChanged: " + stateToString( state ) );
        super.onStateChanged( state );
    }

    @Override
    public void onDisconnect()
    {
        TVLog.i( TAG, "onDisconnect" );
        super.onDisconnect();
    }

    @Override
    public void onAnswer()
    {
        TVLog.i( TAG, "onAnswer" );
        super.onAnswer();
    }

    @Override
    public void onReject()
    {
        TVLog.i( TAG, "onReject" );
        super.onReject();
    }

    @Override
    public void onShowIncomingCallUi()
    {
        TVLog.i( TAG, "onShowIncomingCallUi" );
        super.onShowIncomingCallUi();
    }
}
