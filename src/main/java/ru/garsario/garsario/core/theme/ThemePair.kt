package ru.garsario.garsario.core.theme

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Пара палитр одного семейства — одна на светлый, другая на тёмный режим. */
data class ThemePair(
    val key: String,
    val light: AppPalette,
    val dark: AppPalette,
) {
    fun pick(dark: Boolean): AppPalette = if (dark) this.dark else light

    /** Принадлежит ли [themeId] этой паре (хотя бы одному режиму). */
    fun contains(themeId: String?): Boolean =
        themeId != null && (light.id == themeId || dark.id == themeId)

    /**
     * Field names must stay in step with fromJson, which reads the same three keys.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("key", key)
        put("light", light.toJson())
        put("dark", dark.toJson())
    }

    companion object {
        val Default: ThemePair = ThemePair(
            key = "emerald",
            light = AppPalette.lightDefault,
            dark = AppPalette.darkDefault,
        )

        /** Ключ семейства палитры. */
        fun keyOf(p: AppPalette): String = p.family ?: "id:${p.id}"

        /** Собрать пару из одной палитры: недостающий режим берётся из дефолтных палитр. */
        fun single(p: AppPalette): ThemePair =
            if (p.isDark) ThemePair(keyOf(p), AppPalette.lightDefault, p)
            else ThemePair(keyOf(p), p, AppPalette.darkDefault)

        /**
         * Returns null unless both light and dark parse as palettes, so a partial pair is never
         * built.
         */
        fun fromJson(j: JsonObject): ThemePair? {
            val light = AppPalette.fromJson(j["light"] as? JsonObject ?: return null) ?: return null
            val dark = AppPalette.fromJson(j["dark"] as? JsonObject ?: return null) ?: return null
            // A missing, JSON-null or non-primitive key is derived from the light palette through
            // keyOf.
            val key = (j["key"] as? JsonPrimitive)?.contentOrNull ?: keyOf(light)
            return ThemePair(key, light, dark)
        }
    }
}
