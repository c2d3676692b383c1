@file:JvmName("ThemePairsKt")

package ru.garsario.garsario.feature.themes.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.garsario.garsario.core.theme.AppPalette

/** Тема тёмная, если в её палитре `mode` равен "dark". */
val AppThemeDto.isDark: Boolean
    get() = (palette["mode"] as? JsonPrimitive)?.contentOrNull == "dark"

/**
 * Палитра темы: к полям палитры добавляются id и название темы.
 * Если семья в палитре не задана, она берётся из [ThemePairs.familyOf].
 */
fun AppThemeDto.toPalette(): AppPalette =
    AppPalette.fromJson(
        JsonObject(
            palette + mapOf(
                "id" to JsonPrimitive(id),
                "name" to JsonPrimitive(name),
            )
        )
    ).let { parsed -> if (parsed.family == null) parsed.copy(family = ThemePairs.familyOf(this)) else parsed }
