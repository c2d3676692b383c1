/*
 * Holds a family's tree display preferences and converts them to and from a JSON object. fromJson
 * reads the three known keys, falling back to 99 and 0.3 when a value is absent, and passes those
 * three names to kinExtras to build extra. toJson writes the known keys first and then appends the
 * extras, so other keys carried in extra are written back on save.
 */
package ru.garsario.garsario.feature.tree.family

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class FamilyPrefs(
    /** колен вперёд от тебя: 0–5 или 99 = все (см. [KOLEN_OPTIONS]). */
    val visibilityKolen: Int = 99,
    val bgUrl: String? = null,
    /** как белят фон дерева (0…[MAX_LIGHTEN]). */
    val bgLighten: Double = 0.3,
    /** любые невыскобленные ключи — переживают любое сохранение (preserve). */
    val extra: JsonObject = KinPerson.EMPTY,
) {
    fun toJson(): JsonObject {
        // explicit, then extras preserved underneath known keys
        val out = LinkedHashMap<String, JsonElement>()
        out["visibilityKolen"] = JsonPrimitive(visibilityKolen)
        // A null bgUrl omits the key entirely rather than writing a JSON null.
        bgUrl?.let { out["bgUrl"] = JsonPrimitive(it) }
        out["bgLighten"] = JsonPrimitive(bgLighten)
        // Known keys win: if extra also holds "bgLighten", the field value is kept and the extra
        // entry is dropped.
        extra.forEach { (k, v) -> if (k !in out) out[k] = v }
        return JsonObject(out)
    }

    companion object {
        const val MAX_LIGHTEN = 0.85
        val KOLEN_OPTIONS = listOf(0, 1, 2, 3, 4, 5, 99)

        fun fromJson(j: JsonObject): FamilyPrefs {
            val vk = j.kinInt("visibilityKolen") ?: 99
            val bgUrl = j.kinStringOrNull("bgUrl")
            val lighten = j.kinDouble("bgLighten") ?: 0.3
            return FamilyPrefs(
                visibilityKolen = vk,
                bgUrl = bgUrl,
                bgLighten = lighten,
                extra = j.kinExtras(setOf("visibilityKolen", "bgUrl", "bgLighten")),
            )
        }
    }
}
