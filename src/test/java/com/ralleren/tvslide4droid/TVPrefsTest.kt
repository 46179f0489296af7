/*
 * Checks that TVPrefs reads back its INI file. Each test points TVSlideActivity.prefsFilePath at a
 * fresh temporary folder. It then either writes keys through setIniNode and storeIni or writes
 * TVSlide.ini by hand, calls loadPrefs, and compares the TVPrefs fields. The @Before step must run
 * before any TVPrefs call, because the prefs path is shared static state.
 */
package com.ralleren.tvslide4droid

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.io.File

/** TVPrefs over TVSlide.ini in TVSlideActivity.prefsFilePath: what the INI holds, TVPrefs gives after loadPrefs. */
@RunWith(RobolectricTestRunner::class)
class TVPrefsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun prefsDirectory() {
        // After storeIni the INI is expected at tmp.root/TVSlide.ini, so this folder, with its
        // trailing slash, is where TVPrefs reads and writes.
        TVSlideActivity.prefsFilePath = tmp.root.path + "/"
    }

    /** TVSlideApplication.onCreate starts Koin for each test once the manifest names it. */
    @After
    fun stop() = stopKoin()

    @Test
    fun aSettingWrittenThroughTheIniIsReadBackAfterAReload() {
        // With autosave off, each value stays in memory until the single storeIni below writes
        // them all at once.
        TVPrefs.setIniNode("System", "ServerRoot", "http://127.0.0.1:8099/TVTSlide/", autosave = false)
        TVPrefs.setIniNode("System", "CustomerCode", "Lobby", autosave = false)
        TVPrefs.setIniNode("Media", "LocalRoot", tmp.root.path + "/media/", autosave = false)
        TVPrefs.setIniNode("Media", "CacheUpdateDelay", "15", autosave = false)
        TVPrefs.storeIni()
        assertTrue(File(tmp.root, "TVSlide.ini").readText().contains("CacheUpdateDelay"))

        TVPrefs.loadPrefs()

        assertEquals("http://127.0.0.1:8099/TVTSlide/", TVPrefs.tvServer)
        // remoteRoot is ServerRoot with CustomerCode and a slash added: ".../TVTSlide/" plus
        // "Lobby" gives ".../TVTSlide/Lobby/".
        assertEquals("http://127.0.0.1:8099/TVTSlide/Lobby/", TVPrefs.remoteRoot)
        assertEquals(15, TVPrefs.cacheUpdateDelay)
        assertEquals(tmp.root.path + "/media/", TVPrefs.localRoot)
    }

    @Test
    fun aKeyAbsentFromTheIniGivesItsDefault() {
        File(tmp.root, "TVSlide.ini").writeText(
            "[System]\nServerRoot = http://127.0.0.1:8099/TVTSlide/\n[Media]\nLocalRoot = ${tmp.root.path}/media/\n"
        )

        TVPrefs.loadPrefs()

        assertEquals("flag.txt", TVPrefs.flagFileName)
        assertEquals(60, TVPrefs.cacheUpdateDelay)
        assertEquals(2, TVPrefs.preloadDays)
        assertEquals(0, TVPrefs.localMode)
        // no AdminPass in the INI: no typed text opens the admin dialog
        assertNull(TVPrefs.adminPass)
    }
}
