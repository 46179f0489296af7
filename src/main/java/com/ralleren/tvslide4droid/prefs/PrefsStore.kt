/*
 * Keeps INI-style preferences in one file, held in memory as an ini4j Ini and guarded by a
 * read-write lock. Construction creates the file and its parent directories if missing, then loads
 * it. Reads return the stored text or a parsed number, falling back to a default or null. Writes
 * change only memory unless commit is true or they go through edit, commit or clear, which store
 * to the file. replaceWithRaw swaps in parsed text and rewrites the file, and reload rereads the
 * file, dropping unsaved changes.
 */
package com.ralleren.tvslide4droid.prefs

import java.io.File
import java.io.StringReader
import java.io.StringWriter
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.jvm.JvmStatic
import kotlin.text.endsWith
import kotlin.text.toFloatOrNull
import kotlin.text.toIntOrNull
import kotlin.text.toLongOrNull
import org.ini4j.Ini

class PrefsStore(private val file: File) {

    companion object {
        @JvmStatic
        fun fromFile(file: File): PrefsStore = PrefsStore(file)
        @JvmStatic
        fun fromPath(path: String, fileName: String): PrefsStore {
            // Adds a slash only when path lacks one, so "/data" and "/data/" with "a.ini" both
            // give "/data/a.ini".
            val f = if (path.endsWith("/")) File(path + fileName) else File("$path/$fileName")
            return PrefsStore(f)
        }
    }

    private val lock = ReentrantReadWriteLock()
    /**
     * Must be declared before ini, because ensureFileAndLoad creates the file and would make this
     * always true.
     */
    private val existedAtInit: Boolean = file.exists()

    private var ini: Ini = ensureFileAndLoad()

    fun existedAtInit(): Boolean = existedAtInit
    fun existsOnDisk(): Boolean = file.exists()

    /**
     * A missing file becomes an empty one so the Ini constructor has something to load.
     */
    private fun ensureFileAndLoad(): Ini {
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            file.createNewFile()
        }
        return Ini(file)
    }

    fun replaceWithRaw(rawIni: String) {
        lock.write {
            val newIni = Ini()
            // Parsing finishes before ini is replaced, so text that fails to load leaves the
            // current state untouched.
            newIni.load(StringReader(rawIni))
            // Binds the new Ini to the file so later argument-less store calls write there.
            newIni.file = file
            file.parentFile?.mkdirs()
            if (!file.exists()) file.createNewFile()
            ini = newIni
            // Overwrite file with the provided content
            ini.store(file)
        }
    }
    /**
     * Serializes the in-memory state, including uncommitted changes, not the file on disk.
     */
    fun readRaw(): String = lock.read {
        val sw = StringWriter()
        ini.store(sw)
        sw.toString()
    }

    // ---------------------------------------------------------
    // Basic reads with default
    // ---------------------------------------------------------
    fun getString(section: String, key: String, default: String): String = lock.read {
        ini.get(section)?.get(key) ?: default
    }

    /**
     * A value that doesn't parse, such as "abc", makes toIntOrNull return null, so defaultValue is
     * returned.
     */
    fun getInt(section: String, key: String, defaultValue: Int): Int =
        lock.read { getString(section, key, defaultValue.toString()).toIntOrNull() ?: defaultValue }

    fun getLong(section: String, key: String, defaultValue: Long): Long =
        lock.read { getString(section, key, defaultValue.toString()).toLongOrNull() ?: defaultValue }

    fun getFloat(section: String, key: String, defaultValue: Float): Float =
        lock.read { getString(section, key, defaultValue.toString()).toFloatOrNull() ?: defaultValue }

    // ---------------------------------------------------------
    // Nullable reads
    // ---------------------------------------------------------
    fun getStringOrNull(section: String, key: String): String? = lock.read { ini.get(section)?.get(key) }
    fun getIntOrNull(section: String, key: String): Int? = lock.read { getStringOrNull(section, key)?.toIntOrNull() }
    fun getLongOrNull(section: String, key: String): Long? = lock.read { getStringOrNull(section, key)?.toLongOrNull() }
    fun getFloatOrNull(section: String, key: String): Float? = lock.read { getStringOrNull(section, key)?.toFloatOrNull() }

    // Check existence of a key in a section
    fun contains(section: String, key: String): Boolean = lock.read { ini.get(section)?.containsKey(key) == true }

    // ---------------------------------------------------------
    // Writes (commit semantics available)
    // ---------------------------------------------------------
    @JvmOverloads
    fun putString(section: String, key: String, value: String?, commit: Boolean = false) = lock.write {
        // The section is created even when value is null, so removing a key from an absent section
        // leaves an empty section behind.
        val sec = ini.get(section) ?: ini.add(section)
        if (value == null) sec.remove(key) else sec.put(key, value)
        // Without commit the change lives only in memory until a later commit, edit, clear or
        // committed write.
        if (commit) ini.store()
    }

    @JvmOverloads
    fun putInt(section: String, key: String, value: Int?, commit: Boolean = false) =
        putString(section, key, value?.toString(), commit)

    @JvmOverloads
    fun putLong(section: String, key: String, value: Long?, commit: Boolean = false) =
        putString(section, key, value?.toString(), commit)

    @JvmOverloads
    fun putFloat(section: String, key: String, value: Float?, commit: Boolean = false) =
        putString(section, key, value?.toString(), commit)

    @JvmOverloads
    fun remove(section: String, key: String, commit: Boolean = false) = lock.write {
        // Unlike putString, an absent section is not created.
        ini.get(section)?.remove(key)
        if (commit) ini.store()
    }

    // Editor for batched changes; edit() persists once afterwards
    inner class Editor {
        /**
         * Each method forwards to the outer store; the write lock is reentrant, so calls inside
         * edit do not block.
         */
        @JvmOverloads
        fun putString(section: String, key: String, value: String?, commit: Boolean = false) = this@PrefsStore.putString(section, key, value, commit)
        @JvmOverloads
        fun putInt(section: String, key: String, value: Int?, commit: Boolean = false) = this@PrefsStore.putInt(section, key, value, commit)
        @JvmOverloads
        fun putLong(section: String, key: String, value: Long?, commit: Boolean = false) = this@PrefsStore.putLong(section, key, value, commit)
        @JvmOverloads
        fun putFloat(section: String, key: String, value: Float?, commit: Boolean = false) = this@PrefsStore.putFloat(section, key, value, commit)
        @JvmOverloads
        fun remove(section: String, key: String, commit: Boolean = false) = this@PrefsStore.remove(section, key, commit)
    }

    /**
     * The write lock is held across the whole block, so readers see none or all of the batch, and
     * the file is stored once. If block throws, store is skipped but earlier changes stay in
     * memory.
     */
    fun edit(block: Editor.() -> Unit): PrefsStore = lock.write {
        val editor = Editor()
        editor.block()
        ini.store()
        this
    }

    // SAM-friendly overload for Java callers
    fun interface EditorAction { fun accept(editor: Editor) }

    /**
     * Same batching as the lambda form, for callers passing an EditorAction.
     */
    fun edit(action: EditorAction): PrefsStore = lock.write {
        val editor = Editor()
        action.accept(editor)
        ini.store()
        this
    }

    // Utilities
    fun commit() = lock.write { ini.store() }
    /**
     * Discards uncommitted changes and recreates the file if it was deleted.
     */
    fun reload() = lock.write { ini = ensureFileAndLoad() }
    fun clear() = lock.write {
        // Removes every section and writes the now-empty content to the file.
        ini.clear()
        ini.store()
    }
}
