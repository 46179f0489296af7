package com.ralleren.tvslide4droid

import android.app.Application
import com.jakewharton.processphoenix.ProcessPhoenix
import com.ralleren.di.appModule
import com.ralleren.storage.LegacyStorageBridge
import com.ralleren.storage.di.storageModule
import com.ralleren.tvslide4droid.wifi.WifiWatchdogManager
import com.ralleren.tvtdeviceapi.core.logging.core.Logger
import com.ralleren.tvtdeviceapi.core.logging.decorators.CompositeLogger
import com.ralleren.tvtdeviceapi.core.logging.decorators.FormattedLogger
import com.ralleren.tvtdeviceapi.core.logging.factory.LoggerFactory
import com.ralleren.tvtdeviceapi.core.logging.formatters.impl.PrefixFormatter
import com.ralleren.tvtdeviceapi.core.logging.formatters.impl.ThreadFormatter
import com.ralleren.tvtdeviceapi.core.logging.implementations.LogcatLogger
import com.ralleren.tvtdeviceapi.core.logging.implementations.TvLogger
import com.ralleren.tvtdeviceapi.data.network.ApiClient
import com.ralleren.tvtdeviceapi.domain.mem.DefaultPreferences
import com.ralleren.tvtdeviceapi.domain.mem.PreferenceKeys
import com.ralleren.tvtdeviceapi.domain.mem.Preferences
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class TVSlideApplication : Application() {

    companion object {
        private const val TAG = "TVSlideApplication"
    }

    override fun onCreate() {
        // This runs before super.onCreate(), so TVLog cannot rely on anything set up further down.
        TVLog.i(TAG, "Creating application")
        super.onCreate()

        // Early return for the Phoenix process
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            // ProcessPhoenix restarts the app through its own separate process, which must skip
            // all of the initialization below.
            return
        }

        // Set TVPrefs app reference
        TVPrefs.application = this

        // Koin before anything that goes through DI (the prefs directory comes from the StorageService)
        startKoin {
            androidContext(this@TVSlideApplication)
            modules(appModule, storageModule)
        }

        // Before the prefs directory: TVStorageAdapter logs through LoggerFactory, which this initializes
        setupNewApi()

        // An old TVSlide.ini (/sdcard, Documents/TVSlide ...) moves into the app's config folder once
        LegacyStorageBridge.migrateLegacyIfNeeded()

        // Define directory for preference file
        TVSlideActivity.prefsFilePath = TVUtils.getPrefsFileDirectory()

        // Set correct rights now that the preferences are defined
        // We do not check the return value here.
        TVUtils.getRootAuthorisations()

        TVLog.i(TAG, "Created application")
    }

    private fun setupNewApi() {
        // Setup logger. Pass a tag resolver to show the log tags (instead of generic tag)
        var logger: Logger
        // This must run before any getLogger call, including the one just below. Every tag logs to
        // both logcat and TvLogger, with thread and "NewAPI" prefixes.
        LoggerFactory.init { tag: String ->
            FormattedLogger.of(
                CompositeLogger.of(
                    LogcatLogger.of(tag),
                    TvLogger.of(tag)
                ),
                ThreadFormatter.of(),
                PrefixFormatter.of("NewAPI")
            )
        }
        // This only works because LoggerFactory.init has already run above.
        logger = LoggerFactory.getLogger(TVSlideApplication::class.java)

        // Setup Preferences
        Preferences.init(applicationContext)
        // Initialize preferences if needed.
        if (Preferences.getBoolean(PreferenceKeys.IS_DIRTY, true)) {
            // If dirty, we need to reload all default preferences.
            logger.info("Preferences was marked dirty. Loading default preferences.")
            DefaultPreferences.populate(Preferences)
        }

        ApiClient.init(applicationContext)

        // Init WifiWatchdogManager
        WifiWatchdogManager.initialize(applicationContext)

    }
}
