/*
 * Checks that JsonDiskCache persists per-user objects and shared public values to disk. A second
 * instance on the same root reads them back. Per-user data is visible only while the user supplier
 * returns its owner, and clear removes it.
 */
package ru.garsario.garsario.core.cache

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class JsonDiskCacheTest {
    @Test
    fun `values are read back from disk for their own user only`() = runTest {
        val root = Files.createTempDirectory("cache_json").toFile()
        // The lambda reads this variable on every access, so reassigning it switches the cache's
        // user.
        var user: String? = "u1"
        val chats = listOf(buildJsonObject { put("id", "c1") })
        JsonDiskCache(root, { user }).apply {
            writeObjects("chats", chats)
            writePublic("version", JsonPrimitive(7))
        }

        // A new instance has an empty memory, so these reads come from the files.
        val cache = JsonDiskCache(root, { user })
        assertEquals(chats, cache.readObjects("chats"))
        user = "u2"
        assertNull(cache.readObjects("chats"))
        // Public values are stored apart from users and still read back under u2.
        assertEquals(JsonPrimitive(7), cache.readPublic("version"))

        cache.clear()
        user = "u1"
        // After clear, even the original user gets nothing back.
        assertNull(cache.readObjects("chats"))
    }
}
