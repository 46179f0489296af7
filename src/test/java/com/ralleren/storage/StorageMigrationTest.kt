package com.ralleren.storage

import android.os.Environment
import com.ralleren.storage.api.StorageResult
import com.ralleren.storage.api.StorageService
import com.ralleren.storage.di.storageModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The config store as the storage module builds it: an old TVSlide.ini moves into filesDir/config. */
@RunWith(RobolectricTestRunner::class)
class StorageMigrationTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun oldIniIsMovedIntoTheAppConfigFolderOnce() {
        val app = RuntimeEnvironment.getApplication()
        val koin = startKoin { androidContext(app); modules(storageModule) }.koin
        val old = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "TVSlide/TVSlide.ini")
        old.parentFile!!.mkdirs()
        old.writeText("[Server]\nServerRoot=http://127.0.0.1:8099/\n")

        val storage = koin.get<StorageService>()
        assertTrue(storage.migrateLegacyIfNeeded() is StorageResult.Ok)

        val moved = File(app.filesDir, "config/TVSlide.ini")
        assertEquals("[Server]\nServerRoot=http://127.0.0.1:8099/\n", moved.readText())
        assertTrue(File(app.filesDir, "config/.migrated").exists())
        assertFalse("the old file is set aside", old.exists())
        assertEquals(moved.readText(), (storage.readConfig() as StorageResult.Ok).value)

        // a config that is there already is never overwritten by a later old file
        old.writeText("[Server]\nServerRoot=http://other/\n")
        storage.migrateLegacyIfNeeded()
        assertEquals("[Server]\nServerRoot=http://127.0.0.1:8099/\n", moved.readText())
    }
}
