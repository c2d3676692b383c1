/*
 * Checks that LocalSettings persists through a Preferences DataStore file. A new instance on the
 * same file reads what an earlier one wrote. clearUserScoped drops the per-account values and
 * keeps the text scale.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath

class LocalSettingsTest {
    private val file = Files.createTempDirectory("settings").resolve("xion_settings.preferences_pb").toFile()

    private fun open(job: Job): LocalSettings {
        val scope = CoroutineScope(Dispatchers.IO + job)
        return LocalSettings(scope, PreferenceDataStoreFactory.createWithPath(scope = scope) { file.toOkioPath() })
    }

    @Test
    fun `settings survive reopening the store and account keys go with the account`() = runBlocking {
        withTimeout(20_000) {
            val first = Job()
            open(first).apply {
                setTextScale(1.2)
                markStatusSeen("u1", "s1") { true }
                markStatusSeen("u2", "s2") { true }
                // The false check keeps s3 out, and marking for u2 replaced the set held for u1.
                markStatusSeen("u2", "s3") { false }
                setLastPaletteJson("{}")
            }
            // Each store has its own job; cancelling and joining it shuts this DataStore down
            // before another opens the same file, since DataStore allows one active instance per
            // file.
            first.cancelAndJoin()

            val second = Job()
            val settings = open(second)
            // Values load asynchronously, so each read waits for the first non-default emission;
            // the 1.2 written earlier reads back as 1.15.
            assertEquals(1.15, settings.textScale.first { it != LocalSettings.TEXT_SCALE_DEFAULT })
            assertEquals("u2" to setOf("s2"), settings.statusesSeenState.first { it.first != null })
            assertEquals("{}", settings.lastPaletteJson.first { it != null })

            settings.clearUserScoped()
            assertNull(settings.lastPaletteJson.first { it == null })
            assertEquals(null to emptySet(), settings.statusesSeenState.first { it.first == null })
            assertEquals(1.15, settings.textScale.value)
            second.cancelAndJoin()
        }
    }
}
