package com.ralleren.storage

import android.os.Environment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The config store as the application joins it: an old TVSlide.ini moves into filesDir/config once. */
@RunWith(RobolectricTestRunner::class)
class StorageMigrationTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun oldIniIsMovedIntoTheAppConfigFolderOnce() {
        val app = RuntimeEnvironment.getApplication()
        val moved = File(app.filesDir, "config/TVSlide.ini")
        // the application's start found nothing to migrate and left an empty config
        assertEquals("", moved.readText())
        moved.delete()
        val old = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "TVSlide/TVSlide.ini")
        old.parentFile!!.mkdirs()
        old.writeText("[System]\nServerRoot=http://127.0.0.1:8099/\n")

        assertTrue(LegacyStorageBridge.migrateLegacyIfNeeded())

        assertEquals("[System]\nServerRoot=http://127.0.0.1:8099/\n", moved.readText())
        assertTrue(File(app.filesDir, "config/.migrated").exists())
        assertFalse("the old file is set aside", old.exists())
        assertEquals(moved.readText(), LegacyStorageBridge.readConfig())

        // a config that is there already is never overwritten by a later old file
        old.writeText("[System]\nServerRoot=http://other/\n")
        LegacyStorageBridge.migrateLegacyIfNeeded()
        assertEquals("[System]\nServerRoot=http://127.0.0.1:8099/\n", moved.readText())
    }
}
