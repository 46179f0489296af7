package com.ralleren.tvslide4droid

import android.app.Application
import com.ralleren.injection.BDDInjectionList
import com.ralleren.storage.TVStorageAdapter
import com.ralleren.tvslide4droid.prefs.PrefsStore
import java.util.Locale
import java.util.TimeZone

/**
 * Global settings of the player, read from TVSlide.ini in TVSlideActivity.prefsFilePath, plus the
 * references to the application and the main activity.
 *
 * loadPrefs() (re)reads every setting from the file; it runs at start, once prefsFilePath is set.
 * A key missing from the file gives the default written next to its field. Keys are the field
 * names with a capital first letter, except those the code already writes elsewhere (ServerRoot,
 * CustomerCode, ...). Values are taken as stored: the credentials stay TVCrypto-encrypted and the
 * callers decrypt them; booleans are "1"/"0" (or "true"/"false").
 */
object TVPrefs {
    private const val TAG = "TVPrefs"

    /**
     * Index 50 is the poll answer (ELDesign), and the debug views print the index on two digits.
     */
    private const val USER_VARIABLES = 100
    /**
     * Only these first slots are saved in Media/UserVariable<i> by TVScriptEngine.
     */
    private const val STORED_USER_VARIABLES = 25

    // ---------------------------------------------------------
    // Application and activity
    // ---------------------------------------------------------
    @JvmField
    var application: Application? = null

    /**
     * Set by TVSlideActivity when it is created.
     */
    lateinit var mainActivity: TVSlideActivity

    // ---------------------------------------------------------
    // [System]: server, identity, licence
    // ---------------------------------------------------------
    /** System/ServerRoot, e.g. "http://127.0.0.1:8099/TVTSlide/" (ends with "/"). */
    @JvmField var tvServer: String = ""
    /** System/ServiceURL, the SOAP service. */
    @JvmField var serviceURL: String = ""
    /** System/ServiceNameSpace, with the default that IniUtils.validateINI and LicenseUtils use. */
    @JvmField var serviceNamespace: String = "http://vendor.example/"
    /** System/CompanyName, encrypted as stored. */
    @JvmField var companyName: String = ""
    /** System/Password, encrypted as stored. */
    @JvmField var password: String = ""
    /** System/HttpLogin, encrypted as stored. */
    @JvmField var httpLogin: String = ""
    /** System/HttpPassword, encrypted as stored. */
    @JvmField var httpPassword: String = ""
    /** System/CustomerCode. */
    @JvmField var scheduleLevel: String = ""
    /** tvServer + scheduleLevel + "/": where the flag file, the schedule and the media are fetched. */
    @JvmField var remoteRoot: String = ""
    /** System/DeviceName, as registered. */
    @JvmField var deviceName: String = ""
    /** The device name given at registration; starts as System/DeviceName. */
    @JvmField var inDeviceName: String = ""
    /** The licence number; DeviceConfigurator reads it from the licence file. */
    @JvmField var licenceNumber: String = ""
    /** System/UseNewApi: registration through the REST device API instead of the legacy dialog. */
    @JvmField var useNewApi: Boolean = false
    /** System/LocalMode: 0 = server, above 0 = local mode (InitTask checks the device token). */
    @JvmField var localMode: Int = 0
    /** System/DemoMode. */
    @JvmField var demoMode: Boolean = false
    /** System/DevMode: the cloud dialog shows the server selector. */
    @JvmField var devMode: Boolean = false
    /**
     * System/AdminPass. Absent or empty gives null, which no typed text equals, so the admin
     * dialog then opens nothing.
     */
    @JvmField var adminPass: String? = null
    /** System/WebSocketURL. */
    @JvmField var webSocketURL: String = ""

    // Identifiers the server gives at run time ("0" = none yet); not stored in the INI.
    @JvmField var webDeviceID: String = "0"
    @JvmField var webCompanyID: String = ""
    @JvmField var lastDeviceID: Int = 0
    @JvmField var deviceID: String = ""

    // ---------------------------------------------------------
    // [System]: debug, logs, monitoring, time
    // ---------------------------------------------------------
    /** System/DebugMode: 1 adds the debug overlay when a list starts. */
    @JvmField var debugMode: Int = 0
    /** System/DebugRefreshRate, ms between two refreshes of the debug overlay. */
    @JvmField var debugRefreshRate: Long = 1000L
    /** System/DebugX, written by TVDebugView. */
    @JvmField var debugX: Int = 10
    /** System/DebugY, written by TVDebugView. */
    @JvmField var debugY: Int = 10
    /** System/ShowDevInfo. */
    @JvmField var showDevInfo: Boolean = false
    /** System/Monitoring. */
    @JvmField var monitoring: Int = 0
    /** System/TrafficStats, minutes between two traffic records; 0 = off. */
    @JvmField var trafficStats: Int = 0
    /** System/MinReloadDelay (ms), written by TVScriptAPI. */
    @JvmField var minReloadDelay: Int = 0
    /** System/EnableAntiQuit. */
    @JvmField var enableAntiQuit: Boolean = false
    /** System/InitTime: InitTask waits until SystemClock.elapsedRealtime() reaches it (ms). */
    @JvmField var initTime: Long = 0L
    /** System/StartupCheckDelay: dynamic playlists check their files while the uptime is below it (ms). */
    @JvmField var startupCheckDelay: Long = 0L
    /** System/HttpInputFrequency, ms between two polls of the HTTP input. */
    @JvmField var httpInputFrequency: Long = 1000L
    /** System/TimeZone; the device's zone when absent. */
    @JvmField var timeZone: String = TimeZone.getDefault().id
    /** System/ServerTimeZone; the player's zone when absent. */
    @JvmField var serverTimeZone: String = TimeZone.getDefault().id

    /**
     * System/LogToFile. TVLog reads it when its class loads, and loadPrefs passes the stored value on.
     */
    @JvmStatic
    var logToFile: Int = 0

    /**
     * System/TimeOffset, ms added to the device clock by MyDate and MyCalendar.
     */
    @JvmStatic
    var timeOffset: Long = 0L

    // ---------------------------------------------------------
    // [Media]: local files, cache, playback
    // ---------------------------------------------------------
    /** Media/LocalRoot; <storage>/TVSlide/ when absent (ends with "/"). */
    @JvmField var localRoot: String = ""
    /** Media/FlagFileName. */
    @JvmField var flagFileName: String = "flag.txt"
    /** Media/ListFileName, the zipped schedule. */
    @JvmField var listFileName: String = "schedule.zip"
    /** Directory of TVSlide.ini and the other prefs files (injections.xml ...), ends with "/". */
    @JvmField var prefsPath: String = ""
    /** Media/CacheTTL, seconds. */
    @JvmField var cacheTTL: Long = 86400L
    /** Media/CacheUpdateDelay, seconds. */
    @JvmField var cacheUpdateDelay: Int = 60
    /** Media/ErrorTolerance: failed files accepted in a download. */
    @JvmField var errorTolerance: Int = 0
    /** Media/PreloadDays: daily schedules taken from today on (today and tomorrow by default). */
    @JvmField var preloadDays: Int = 2
    /** Media/DefaultVolume, set when a new schedule starts. */
    @JvmField var defaultVolume: Int = 100
    /** Media/UnifiedCache. */
    @JvmField var unifiedCache: Boolean = false
    /** Media/FastStart. */
    @JvmField var fastStart: Boolean = false
    /** Media/ZeroDurationOverride, ms per PDF page when a playlist gives 0. */
    @JvmField var zeroDurationOverride: Long = 10000L
    /** Media/ResumeDynamicPlaylistsAtPreviousElement. */
    @JvmField var resumeDynamicPlaylistsAtPreviousElement: Boolean = false
    /** Media/IgnoreDesignFonts. */
    @JvmField var ignoreDesignFonts: Boolean = false
    /** Media/ForceSlave. */
    @JvmField var forceSlave: Boolean = false
    /** Media/RenderOnlyVisible. */
    @JvmField var renderOnlyVisible: Boolean = false
    /** Media/SyncTransitions. */
    @JvmField var syncTransitions: Boolean = false
    /** Media/SendSyncPlayStart. */
    @JvmField var sendSyncPlayStart: Boolean = false
    /** Media/SynchronizationDelay, ms. */
    @JvmField var synchronizationDelay: Int = 0
    /** Media/IPTVEnabled. */
    @JvmField var IPTV_Enabled: Boolean = false
    /** Media/IPTVLanguage. */
    @JvmField var IPTV_Language: String = ""
    /** Media/IPTVLocalRoot; localRoot + "iptv/" when absent. */
    @JvmField var IPTV_LOCALROOT: String = ""

    /** Media/UserVariable<i> for the first 25; the script variables VAL<i>. */
    @JvmField val userVariables: Array<String?> = Array(USER_VARIABLES) { "" }
    /** Script and IPTV variables by name. */
    @JvmField val variables: HashMap<String, String> = HashMap()

    // ---------------------------------------------------------
    // [Video]
    // ---------------------------------------------------------
    /** Video/MuteVideos. */
    @JvmField var muteVideos: Boolean = false
    /** Video/UseLibVLC. */
    @JvmField var USE_LIBVLC: Boolean = false
    /** Video/UseExoPlayer. */
    @JvmField var USE_EXOPLAYER: Boolean = true
    /** Video/OnlyExoPlayer: ExoPlayer also for network streams. */
    @JvmField var ONLY_EXOPLAYER: Boolean = false
    /** Video/VideoRenderMode: 0 SurfaceView, 1 TextureView, 2 OpenGL. */
    @JvmField var videoRenderMode: Int = 0
    /** Video/Render4K. */
    @JvmField var render4K: Boolean = false
    /** Video/FixVideoRotation. */
    @JvmField var fixVideoRotation: Boolean = false
    /** Video/VideoRotateTexture, degrees. */
    @JvmField var videoRotateTexture: Float = 0f
    /** Video/ExoPlayerCache: "min,max,playback,rebuffer" ms; anything else keeps the library's. */
    @JvmField var exoPlayerCache: String = ""
    /** Video/VlcNetworkCache, ms. */
    @JvmField var vlcNetworkCache: Int = 1000
    /** Video/VlcAudioDesync, ms. */
    @JvmField var vlcAudioDesync: Int = 0
    /** Video/VlcOpeningStuckDelay, seconds; 0 = off. */
    @JvmField var vlcOpeningStuckDelay: Int = 0
    /** Video/VlcProgressStuckDelay, seconds; 0 = off. */
    @JvmField var vlcProgressStuckDelay: Int = 0
    /** Video/YouTubeBrowser: 0 WebView, other GeckoView. */
    @JvmField var youTubeBrowser: Int = 0

    // ---------------------------------------------------------
    // [Web]
    // ---------------------------------------------------------
    /** Web/WebEngine: 1 GeckoView, other WebView. */
    @JvmField var webEngine: Int = 0
    /** Web/CookieMode: 0 accept all, 1 first party, 2 none, 3 accept and delete. */
    @JvmField var cookieMode: Int = 0
    /** Web/UserAgent: "" (default), "mobile", "desktop" ... */
    @JvmField var userAgent: String = ""
    /** Web/ViewportMode. */
    @JvmField var viewportMode: String = ""
    /** Web/DensityOverride (GeckoView). */
    @JvmField var densityOverride: Float = 1.0f
    /** Web/UseWatchdog. */
    @JvmField var useWatchdog: Boolean = false
    /** Web/WatchdogHosts, comma separated. */
    @JvmField var watchdogHosts: String = ""
    /** Web/AuthorizedHosts, comma separated; playlists and scripts replace it until readSites. */
    @JvmField var authorizedHosts: String = ""
    /** Web/ForbiddenHosts, comma separated; playlists and scripts replace it until readSites. */
    @JvmField var forbiddenHosts: String = ""
    /** Web/WebInactivityDelay, seconds; playlists and scripts replace it until readSites. */
    @JvmField var webInactivityDelay: Int = 0

    // ---------------------------------------------------------
    // [Display]
    // ---------------------------------------------------------
    /** Display/RotateScreen: 1 -90°, 2 -180°, 3 -270°. */
    @JvmField var rotateScreen: Int = 0
    /** Display/ScreenOrientation. */
    @JvmField var screenOrientation: Int = 0
    /** Display/TrucsDeOuf: screen effects, bits 1, 2 and 4. */
    @JvmField var trucsDeOuf: Int = 0
    /** Display/TextFont, the family of the overlay texts. */
    @JvmField var textFont: String = "sans-serif"
    /** Display/TextSize. */
    @JvmField var textSize: Int = 32
    /** Display/TextPosition, bottom margin of the overlay texts. */
    @JvmField var textPosition: Int = 0
    /** Display/RollingSpeed, ms per pixel of the scrolling text. */
    @JvmField var rollingSpeed: Double = 10.0
    /** Display/RollingTextSize. */
    @JvmField var rollingTextSize: Int = 32
    /** Display/LogoOffsetX, percent of the layout width. */
    @JvmField var logoOffsetX: Int = 0
    /** Display/LogoOffsetY, percent of the layout height. */
    @JvmField var logoOffsetY: Int = 0
    /** Display/AnimSpeed, divides the design animation durations. */
    @JvmField var animSpeed: Int = 1
    /** Display/ButtonAnimRatio, percent scale of a touched design button. */
    @JvmField var buttonAnimRatio: Int = 90
    /** Display/OldText. */
    @JvmField var oldText: Boolean = false
    // Display/VirtualResX ... RotZ: the position in a video wall, saved by writePositionInfo.
    @JvmField var virtualResX: Int = 0
    @JvmField var virtualResY: Int = 0
    @JvmField var offsetX: Float = 0f
    @JvmField var offsetY: Float = 0f
    @JvmField var pivotX: Float = 0f
    @JvmField var pivotY: Float = 0f
    @JvmField var rotZ: Float = 0f

    // ---------------------------------------------------------
    // Run-time state
    // ---------------------------------------------------------
    /** GL strings, filled by the main activity. */
    @JvmField var glRenderer: String = ""
    @JvmField var glVendor: String = ""
    @JvmField var glVersion: String = ""
    @JvmField var glExtensions: String = ""
    /** Player start, set by InitTask. */
    @JvmField var startDate: MyDate? = null
    /** The options database of the playing schedule. */
    @JvmField var options: ELOptions? = null
    /** Set by scripts (TVScriptAPI.setInteractiveDelay), seconds. */
    @JvmField var interactiveDelay: Int = 0
    /** FTP printing, set by the playlist command. */
    @JvmField var ftpPrintHost: String = ""
    @JvmField var ftpPrintDirectory: String = ""
    @JvmField var ftpPrintLogin: String = ""
    @JvmField var ftpPrintPassword: String = ""
    /** 1 touch, 2 remote, set by scripts. */
    @JvmStatic
    var interactiveMode: Int = 0
    /** Database injections already processed, in prefsPath + "injections.xml"; made by loadPrefs. */
    lateinit var injectionList: BDDInjectionList

    // ---------------------------------------------------------
    // The INI file
    // ---------------------------------------------------------
    private var prefsStore: PrefsStore? = null
    private var prefsStoreDir: String? = null

    /**
     * The store of TVSlide.ini in TVSlideActivity.prefsFilePath; a new one when that path changes.
     */
    @JvmStatic
    @Synchronized
    fun getPrefsStore(): PrefsStore {
        val dir = checkNotNull(TVSlideActivity.prefsFilePath) { "TVSlideActivity.prefsFilePath is not set" }
        var store = prefsStore
        if (store == null || dir != prefsStoreDir) {
            store = PrefsStore.fromPath(dir, TVStorageAdapter.getPrefsFileName())
            prefsStore = store
            prefsStoreDir = dir
        }
        return store
    }

    /** The value, or null when the key is absent. */
    @JvmStatic
    fun getIniNode(section: String, key: String): String? = getPrefsStore().getStringOrNull(section, key)

    @JvmStatic
    fun getIniNode(section: String, key: String, def: String): String = getPrefsStore().getString(section, key, def)

    /**
     * A null value removes the key. Without autosave the change waits for storeIni() (or the next
     * write with autosave).
     */
    @JvmStatic
    @JvmOverloads
    fun setIniNode(section: String, key: String, value: String?, autosave: Boolean = true) {
        getPrefsStore().putString(section, key, value, autosave)
    }

    @JvmStatic
    fun removeIniNode(section: String, key: String) {
        getPrefsStore().remove(section, key, true)
    }

    @JvmStatic
    fun storeIni() {
        getPrefsStore().commit()
    }

    /**
     * Reads TVSlide.ini again from the disk, dropping changes not stored yet, and sets every setting
     * from it.
     */
    @JvmStatic
    fun loadPrefs() {
        val store = getPrefsStore()
        store.reload()
        prefsPath = prefsStoreDir!!
        TVLog.i(TAG, "Loading settings from " + prefsPath + TVStorageAdapter.getPrefsFileName())

        // System
        tvServer = store.getString("System", "ServerRoot", "")
        serviceURL = store.getString("System", "ServiceURL", "")
        serviceNamespace = store.getString("System", "ServiceNameSpace", "http://vendor.example/")
        companyName = store.getString("System", "CompanyName", "")
        password = store.getString("System", "Password", "")
        httpLogin = store.getString("System", "HttpLogin", "")
        httpPassword = store.getString("System", "HttpPassword", "")
        scheduleLevel = store.getString("System", "CustomerCode", "")
        remoteRoot = "$tvServer$scheduleLevel/"
        deviceName = store.getString("System", "DeviceName", "")
        inDeviceName = deviceName
        useNewApi = bool(store, "System", "UseNewApi", false)
        localMode = store.getInt("System", "LocalMode", 0)
        demoMode = bool(store, "System", "DemoMode", false)
        devMode = bool(store, "System", "DevMode", false)
        adminPass = store.getStringOrNull("System", "AdminPass")?.takeIf { it.isNotEmpty() }
        webSocketURL = store.getString("System", "WebSocketURL", "")
        debugMode = store.getInt("System", "DebugMode", 0)
        debugRefreshRate = store.getLong("System", "DebugRefreshRate", 1000L)
        debugX = store.getInt("System", "DebugX", 10)
        debugY = store.getInt("System", "DebugY", 10)
        showDevInfo = bool(store, "System", "ShowDevInfo", false)
        monitoring = store.getInt("System", "Monitoring", 0)
        trafficStats = store.getInt("System", "TrafficStats", 0)
        minReloadDelay = store.getInt("System", "MinReloadDelay", 0)
        enableAntiQuit = bool(store, "System", "EnableAntiQuit", false)
        initTime = store.getLong("System", "InitTime", 0L)
        startupCheckDelay = store.getLong("System", "StartupCheckDelay", 0L)
        httpInputFrequency = store.getLong("System", "HttpInputFrequency", 1000L)
        timeZone = store.getString("System", "TimeZone", TimeZone.getDefault().id)
        serverTimeZone = store.getString("System", "ServerTimeZone", timeZone)
        logToFile = store.getInt("System", "LogToFile", 0)
        // System/LogToServer, e.g. "TAG1:Net|start:8h30|end:17h00|logLevel:3": the log lines sent to the server (none when absent)
        TVLogToServer.setServerLog(store.getString("System", "LogToServer", ""))
        timeOffset = store.getLong("System", "TimeOffset", 0L)

        // Media
        localRoot = store.getStringOrNull("Media", "LocalRoot") ?: (TVUtils.getStorageDirectory() + "/TVSlide/")
        flagFileName = store.getString("Media", "FlagFileName", "flag.txt")
        listFileName = store.getString("Media", "ListFileName", "schedule.zip")
        cacheTTL = store.getLong("Media", "CacheTTL", 86400L)
        cacheUpdateDelay = store.getInt("Media", "CacheUpdateDelay", 60)
        errorTolerance = store.getInt("Media", "ErrorTolerance", 0)
        preloadDays = store.getInt("Media", "PreloadDays", 2)
        defaultVolume = store.getInt("Media", "DefaultVolume", 100)
        unifiedCache = bool(store, "Media", "UnifiedCache", false)
        fastStart = bool(store, "Media", "FastStart", false)
        zeroDurationOverride = store.getLong("Media", "ZeroDurationOverride", 10000L)
        resumeDynamicPlaylistsAtPreviousElement = bool(store, "Media", "ResumeDynamicPlaylistsAtPreviousElement", false)
        ignoreDesignFonts = bool(store, "Media", "IgnoreDesignFonts", false)
        forceSlave = bool(store, "Media", "ForceSlave", false)
        renderOnlyVisible = bool(store, "Media", "RenderOnlyVisible", false)
        syncTransitions = bool(store, "Media", "SyncTransitions", false)
        sendSyncPlayStart = bool(store, "Media", "SendSyncPlayStart", false)
        synchronizationDelay = store.getInt("Media", "SynchronizationDelay", 0)
        IPTV_Enabled = bool(store, "Media", "IPTVEnabled", false)
        IPTV_Language = store.getString("Media", "IPTVLanguage", "")
        IPTV_LOCALROOT = store.getString("Media", "IPTVLocalRoot", localRoot + "iptv/")
        for (i in 0 until STORED_USER_VARIABLES) {
            userVariables[i] = store.getString("Media", "UserVariable$i", "")
        }

        // Video
        muteVideos = bool(store, "Video", "MuteVideos", false)
        USE_LIBVLC = bool(store, "Video", "UseLibVLC", false)
        USE_EXOPLAYER = bool(store, "Video", "UseExoPlayer", true)
        ONLY_EXOPLAYER = bool(store, "Video", "OnlyExoPlayer", false)
        videoRenderMode = store.getInt("Video", "VideoRenderMode", 0)
        render4K = bool(store, "Video", "Render4K", false)
        fixVideoRotation = bool(store, "Video", "FixVideoRotation", false)
        videoRotateTexture = store.getFloat("Video", "VideoRotateTexture", 0f)
        exoPlayerCache = store.getString("Video", "ExoPlayerCache", "")
        vlcNetworkCache = store.getInt("Video", "VlcNetworkCache", 1000)
        vlcAudioDesync = store.getInt("Video", "VlcAudioDesync", 0)
        vlcOpeningStuckDelay = store.getInt("Video", "VlcOpeningStuckDelay", 0)
        vlcProgressStuckDelay = store.getInt("Video", "VlcProgressStuckDelay", 0)
        youTubeBrowser = store.getInt("Video", "YouTubeBrowser", 0)

        // Web (the host lists and the inactivity delay in readSites)
        webEngine = store.getInt("Web", "WebEngine", 0)
        cookieMode = store.getInt("Web", "CookieMode", 0)
        userAgent = store.getString("Web", "UserAgent", "")
        viewportMode = store.getString("Web", "ViewportMode", "")
        densityOverride = store.getFloat("Web", "DensityOverride", 1.0f)
        useWatchdog = bool(store, "Web", "UseWatchdog", false)
        watchdogHosts = store.getString("Web", "WatchdogHosts", "")
        readSites()

        // Display
        rotateScreen = store.getInt("Display", "RotateScreen", 0)
        screenOrientation = store.getInt("Display", "ScreenOrientation", 0)
        trucsDeOuf = store.getInt("Display", "TrucsDeOuf", 0)
        textFont = store.getString("Display", "TextFont", "sans-serif")
        textSize = store.getInt("Display", "TextSize", 32)
        textPosition = store.getInt("Display", "TextPosition", 0)
        rollingSpeed = store.getString("Display", "RollingSpeed", "").toDoubleOrNull() ?: 10.0
        rollingTextSize = store.getInt("Display", "RollingTextSize", 32)
        logoOffsetX = store.getInt("Display", "LogoOffsetX", 0)
        logoOffsetY = store.getInt("Display", "LogoOffsetY", 0)
        // A divisor: 0 would throw in the designs
        animSpeed = store.getInt("Display", "AnimSpeed", 1).takeIf { it > 0 } ?: 1
        buttonAnimRatio = store.getInt("Display", "ButtonAnimRatio", 90)
        oldText = bool(store, "Display", "OldText", false)
        virtualResX = store.getInt("Display", "VirtualResX", 0)
        virtualResY = store.getInt("Display", "VirtualResY", 0)
        offsetX = store.getFloat("Display", "OffsetX", 0f)
        offsetY = store.getFloat("Display", "OffsetY", 0f)
        pivotX = store.getFloat("Display", "PivotX", 0f)
        pivotY = store.getFloat("Display", "PivotY", 0f)
        rotZ = store.getFloat("Display", "RotZ", 0f)

        TVLog.setLogToFile(logToFile)
        if (!::injectionList.isInitialized) {
            injectionList = BDDInjectionList()
        }
        TVLog.i(TAG, "Settings loaded: server " + tvServer + " level " + scheduleLevel + " device " + deviceName)
    }

    /**
     * Sets the web host lists and the inactivity delay back to the INI values, which playlists
     * (ELWebBrowserParams) and scripts replace while they run; called before a new schedule.
     */
    @JvmStatic
    fun readSites() {
        val store = getPrefsStore()
        authorizedHosts = store.getString("Web", "AuthorizedHosts", "")
        forbiddenHosts = store.getString("Web", "ForbiddenHosts", "")
        webInactivityDelay = store.getInt("Web", "WebInactivityDelay", 0)
    }

    /**
     * Saves the video wall position received by the sync sockets.
     */
    @JvmStatic
    fun writePositionInfo() {
        setIniNode("Display", "VirtualResX", virtualResX.toString(), false)
        setIniNode("Display", "VirtualResY", virtualResY.toString(), false)
        setIniNode("Display", "OffsetX", offsetX.toString(), false)
        setIniNode("Display", "OffsetY", offsetY.toString(), false)
        setIniNode("Display", "PivotX", pivotX.toString(), false)
        setIniNode("Display", "PivotY", pivotY.toString(), false)
        setIniNode("Display", "RotZ", rotZ.toString(), true)
        TVLog.i(TAG, "Position saved: " + virtualResX + "x" + virtualResY + " offset " + offsetX + "x" + offsetY + " rotation " + rotZ)
    }

    /**
     * Also stored, like ShowDevInfo when the developer view is closed.
     */
    @JvmStatic
    fun setDebugMode(mode: Int) {
        debugMode = mode
        setIniNode("System", "DebugMode", mode.toString())
    }

    @JvmStatic
    fun getVariables(): HashMap<String, String> = variables

    /**
     * The language of the current locale ("fr", "en" ...), which TVUtils.setLanguage changes.
     */
    @JvmStatic
    fun getLanguage(): String = Locale.getDefault().language

    private fun bool(store: PrefsStore, section: String, key: String, def: Boolean): Boolean {
        val value = store.getStringOrNull(section, key)?.trim() ?: return def
        return value == "1" || value.equals("true", ignoreCase = true)
    }
}
