/*
 * Telecom connection service for this app. Each outgoing call request gets a new TVConnection,
 * which is also stored in TVUtils.phoneConnection so other code can reach the live connection.
 * Incoming requests and both failure callbacks are logged and left to the base ConnectionService.
 */
package com.ralleren.tvslide4droid;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

public class TVConnectionService extends ConnectionService
{
    private static final String TAG = "TVConnectionService";

    @Override
    public Connection onCreateOutgoingConnection( PhoneAccountHandle connectionManagerPhoneAccount, final ConnectionRequest request )
    {
        TVLog.i( TAG, "onCreateOutgoingConnection" );
        TVConnection ephoneConnection = new TVConnection();
        // The capability mask and the non-VoIP audio mode are set before the connection is
        // returned to the framework.
        ephoneConnection.setConnectionCapabilities( 128 );
        ephoneConnection.setAudioModeIsVoip( false );
        // Each new outgoing connection replaces the one stored before it.
        TVUtils.phoneConnection = ephoneConnection;

        return ephoneConnection;
    }

    @Override
    public void onCreateOutgoingConnectionFailed( PhoneAccountHandle connectionManagerPhoneAccount, final ConnectionRequest request )
    {
        TVLog.i( TAG, "onCreateOutgoingConnectionFailed" );
        super.onCreateOutgoingConnectionFailed( connectionManagerPhoneAccount, request );
    }

    @Override
    public Connection onCreateIncomingConnection( PhoneAccountHandle connectionManagerPhoneAccount, final ConnectionRequest request )
    {
        TVLog.i( TAG, "onCreateIncomingConnection" );

        return ( super.onCreateIncomingConnection( connectionManagerPhoneAccount, request ) );
    }

    @Override
    public void onCreateIncomingConnectionFailed( PhoneAccountHandle connectionManagerPhoneAccount, final ConnectionRequest request )
    {
        TVLog.i( TAG, "onIncomingOutgoingConnectionFailed" );
        super.onCreateIncomingConnectionFailed( connectionManagerPhoneAccount, request );
    }
}
