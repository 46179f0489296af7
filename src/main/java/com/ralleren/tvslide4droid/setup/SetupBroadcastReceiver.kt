/*
 * Handles a configure broadcast whose string extra holds a JSON object, and stores its name and
 * license fields through AppSetupRepository. Any other action, a missing extra or JSON that cannot
 * be parsed ends handling with nothing stored.
 */
package com.ralleren.tvslide4droid.setup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONException
import org.json.JSONObject

class SetupBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (ACTION_CONFIGURE != intent.action) return
        val json = intent.getStringExtra(EXTRA_JSON) ?: return
        // The payload may carry the license key, so it is not logged
        Log.i("SetupBroadcastReceiver", "Applying configuration")

        val cfg = try {
            JSONObject(json)
        } catch (e: JSONException) {
            Log.w("SetupBroadcastReceiver", "Configuration is not valid JSON")
            return
        }

        // Name
        if (cfg.has("name")) {
            // Each field is trimmed and written only if it is not empty, so a blank value such as
            // "  " leaves the stored value unchanged. The two fields are written by separate
            // commits, so one can be updated without the other.
            val name = cfg.optString("name", "").trim()
            if (name.isNotEmpty()) {
                AppSetupRepository.setName(context, name)
            }
        }

        // License
        if (cfg.has("license")) {
            val license = cfg.optString("license", "").trim()
            if (license.isNotEmpty()) {
                AppSetupRepository.setLicense(context, license)
            }
        }
    }

    companion object {
        const val ACTION_CONFIGURE = "com.ralleren.tvslide4droid.action.CONFIGURE"
        const val EXTRA_JSON = "config"
    }
}
