/*
 * Checks mergeSettings, a three-way merge of a base, a local and a server JSON object, on one
 * case.
 */
package ru.garsario.garsario.feature.users

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import ru.garsario.garsario.feature.users.data.mergeSettings

class MergeSettingsTest {
    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    @Test
    fun `my changes win over the server's copy, my removals stay removed, the rest comes from theirs`() {
        val base = json("""{"sound":true,"lang":"ru","dnd":false}""")
        val mine = json("""{"sound":false,"lang":"ru"}""")
        val theirs = json("""{"sound":true,"lang":"en","dnd":false,"new":1}""")
        // Traced: sound, changed locally from the base, keeps false; dnd, dropped locally, stays
        // out; lang, untouched locally, takes the server's en; new exists only on the server and
        // is kept.
        assertEquals(json("""{"sound":false,"lang":"en","new":1}"""), mergeSettings(base, mine, theirs))
    }
}
