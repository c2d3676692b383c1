/*
 * Checks that KeyValuePrefs writes strings, longs, booleans, string sets and floats to its JSON
 * file and applies removals on commit. A separate instance then reads the final state back from
 * the same file.
 */
package ru.garsario.garsario.core.platform

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class KeyValuePrefsTest {
    @Test
    fun `committed values are read back from the file by a fresh instance`() {
        val dir = Files.createTempDirectory("prefs").toFile()
        val prefs = KeyValuePrefs.of(File(dir, "window.json"))
        // The chained editor stages every value and writes them all in one commit, which returns
        // true on success.
        assertTrue(prefs.edit().putString("name", "heon").putLong("at", 1_700_000_000_000L)
            .putBoolean("maximized", true).putStringSet("ids", setOf("a", "b")).putString("gone", "x").commit())
        // putFloat writes without an editor and reports success the same way.
        assertTrue(prefs.putFloat("list_width", 320.5f))
        assertTrue(prefs.edit().remove("gone").commit())

        // A different path to the same file is a different cache entry, so this reads the disk.
        val reread = KeyValuePrefs.of(File(dir, "./window.json"))
        assertEquals("heon", reread.getString("name", null))
        assertEquals(1_700_000_000_000L, reread.getLong("at", 0L))
        assertTrue(reread.getBoolean("maximized", false))
        assertEquals(setOf("a", "b"), reread.getStringSet("ids", null))
        assertEquals(320.5f, reread.getFloat("list_width", 0f))
        // The key removed by the second commit is gone from the file, not only from the first
        // instance.
        assertFalse(reread.contains("gone"))
    }
}
