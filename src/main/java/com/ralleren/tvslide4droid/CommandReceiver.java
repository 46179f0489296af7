/*
 * Acts on broadcast intents carrying a "command" extra, and currently handles only "changeserver".
 * The server name is normalized and looked up in TVServers; an unknown name is ignored after
 * logging. For a known server, running tasks and web services are stopped, the server's connection
 * settings are written to the INI configuration, the file system is synced, and the device is
 * rebooted so the new settings take effect.
 */
package com.ralleren.tvslide4droid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * CommandReceiver
 * Receives broadcasted command
 */
public class CommandReceiver extends BroadcastReceiver {

    private static final String TAG="CommandReceiver";

    @Override
    public void onReceive(Context context,Intent intent) {
        // Read command
        String command=intent.getStringExtra("command");
        TVLog.i(TAG,"Command received: "+command);
        if ("changeserver".equals(command)) {
            String server=intent.getStringExtra("name");
            if (server!=null) {
                // The suffix is added before the scheme check, so a bare host name gets the path
                // suffix and then the https scheme; a name already starting with http keeps its
                // own scheme.
                if (!server.endsWith("/TVTSlide/"))
                    server+="/TVTSlide/";
                if (!server.startsWith("http"))
                    server="https://"+server;

                TVLog.i(TAG,"Searching for "+server);
                TVServers.TVServer s= TVServers.getServer(server);
                if (s!=null) {
                    TVLog.i(TAG,"Switching to "+s.name);

                    TVLog.i(TAG,"Stopping all tasks");
                    // Tasks and web services are stopped before the INI nodes change, so nothing
                    // still running reads a mix of old and new settings.
                    TVPrefs.mainActivity.stopAllTasks();

                    TVLog.i(TAG,"Stopping web services");
                    TVPrefs.mainActivity.stopWebService();

                    TVLog.i(TAG,"Changing INI nodes");

                    // Emergency
                    TVPrefs.setIniNode("Media","EmergencyDatabase","",false);

                    // HTTP Setup
                    TVPrefs.setIniNode("System","ServerRoot",s.name,false);
                    TVPrefs.setIniNode("System","ServiceURL",s.serviceURL,false);
                    TVPrefs.setIniNode("System","HttpLogin",s.httpLogin,false);
                    TVPrefs.setIniNode("System","HttpPassword",s.httpPassword,false);
                    TVPrefs.setIniNode("System","CompanyName",s.companyName,false);
                    // Only this last write passes true, while the writes before it pass false.
                    TVPrefs.setIniNode("System","Password",s.password,true);

                    // Force Sync
                    TVUtils.rootSyncFileSystem();

                    // Restart
                    TVLog.i(TAG,"Restarting application");
                    TVUtils.rootReboot(TVPrefs.mainActivity);
                }
            }
        }
    }
}
