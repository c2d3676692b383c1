/*
 * Defines an immutable set of named colours for a light or dark app theme and converts it to and
 * from a JSON object. toJson writes each colour as an eight-digit ARGB hex string, and fromJson
 * reads them back through parseHex. When fromJson finds a core colour missing or unreadable, it
 * takes that colour from lightDefault or darkDefault, chosen by the "mode" key; a missing optional
 * colour stays null. Every palette built by fromJson passes through upgradeLegacyEmerald, so an
 * old light emerald background stored in JSON is replaced with the current default when it is
 * loaded.
 */
package ru.garsario.garsario.core.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Палитра приложения: id, название, режим (светлый/тёмный) и набор цветов.
 *
 * [family] — «семейство» темы; null — тема без семейства.
 */
@Immutable
data class AppPalette(
    val id: String,
    val name: String,
    val isDark: Boolean,
    val primary: Color,
    val secondary: Color,
    val background: Color,
    val surface: Color,
    val card: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color,
    val danger: Color,
    val family: String? = null,
    /**
     * Опциональные цвета: в JSON-темах их может не быть, тогда значение — null.
     */
    val tick: Color? = null,
    val tickRead: Color? = null,
    val unread: Color? = null,
    val pinned: Color? = null,
    /** Цвет фона аватарки. */
    val avatarBackground: Color? = null,
    /** Цвет инициалов в аватарке. */
    val avatarForeground: Color? = null,
) {
    /**
     * Для светлой темы «emerald» со старым вшитым фоном подменяет фон (и карточку, если она
     * тоже старая) значениями из [lightDefault]. В остальных случаях возвращает этот же экземпляр.
     */
    fun upgradeLegacyEmerald(): AppPalette {
        if (isDark) return this
        if (family != "emerald" && id != "emerald") return this
        // The colour comparison is exact, so a palette whose background differs even slightly from
        // the old value is returned unchanged.
        if (background != Color(0xFFEFEAE2)) return this
        // The card is replaced only when it still equals the old value; any other card colour is
        // kept.
        return copy(
            background = AppPalette.lightDefault.background,
            card = if (card == Color(0xFFF7F5F3)) AppPalette.lightDefault.card else card,
        )
    }

    /**
     * The keys written here are the same ones fromJson reads: textPrimary is stored under "text"
     * and isDark under "mode", so renaming a key on one side breaks the round trip.
     */
    fun toJson(): JsonObject = JsonObject(
        buildMap {
            put("id", JsonPrimitive(id))
            put("name", JsonPrimitive(name))
            // fromJson treats any value other than exactly "dark" as light.
            put("mode", JsonPrimitive(if (isDark) "dark" else "light"))
            put("primary", JsonPrimitive(hex(primary)))
            put("secondary", JsonPrimitive(hex(secondary)))
            put("background", JsonPrimitive(hex(background)))
            put("surface", JsonPrimitive(hex(surface)))
            put("card", JsonPrimitive(hex(card)))
            put("text", JsonPrimitive(hex(textPrimary)))
            put("textSecondary", JsonPrimitive(hex(textSecondary)))
            put("accent", JsonPrimitive(hex(accent)))
            put("danger", JsonPrimitive(hex(danger)))
            // Семейство пишется только если задано.
            if (family != null) put("family", JsonPrimitive(family))
            // Опциональные поля — только хекс, только если задан. Чтение в fromJson
            // терпимо к их отсутствию.
            if (tick != null) put("tick", JsonPrimitive(hex(tick)))
            if (tickRead != null) put("tickRead", JsonPrimitive(hex(tickRead)))
            if (unread != null) put("unread", JsonPrimitive(hex(unread)))
            if (pinned != null) put("pinned", JsonPrimitive(hex(pinned)))
            if (avatarBackground != null) put("avatarBackground", JsonPrimitive(hex(avatarBackground)))
            if (avatarForeground != null) put("avatarForeground", JsonPrimitive(hex(avatarForeground)))
        },
    )

    companion object {
        // Светлый «Изумруд» — базовая светлая палитра.
        val lightDefault = AppPalette(
            id = "emerald",
            name = "Изумруд",
            isDark = false,
            primary = Color(0xFF5FC596),
            secondary = Color(0xFFC8F0E6),
            background = Color(0xFFF8FCFA),
            surface = Color(0xFFFFFFFF),
            card = Color(0xFFFFFEFFFE),
            textPrimary = Color(0xFF111B21),
            textSecondary = Color(0xFF54656F),
            accent = Color(0xFF00A884),
            danger = Color(0xFFD93A52),
            family = "emerald",
        )

        // Тёмная «Изумрудная ночь» — базовая тёмная палитра того же семейства.
        val darkDefault = AppPalette(
            id = "emerald_dark",
            name = "Изумрудная ночь",
            isDark = true,
            primary = Color(0xFF005C4B),
            secondary = Color(0xFF1F4E45),
            background = Color(0xFF0B141A),
            surface = Color(0xFF111B21),
            card = Color(0xFF202C33),
            textPrimary = Color(0xFFE9EDEF),
            textSecondary = Color(0xFF8696A0),
            accent = Color(0xFF00A884),
            danger = Color(0xFFF15C6D),
            family = "emerald",
        )

        // A missing or malformed core colour falls back to the default palette of the same mode,
        // so the result always has all core colours set.
        fun fromJson(j: JsonObject): AppPalette {
            // string() accepts only JSON strings, so "Dark", a boolean or an absent key all give a
            // light palette.
            val dark = string(j, "mode") == "dark"
            val base = if (dark) darkDefault else lightDefault
            return AppPalette(
                id = raw(j, "id") ?: "custom",
                name = raw(j, "name") ?: "Тема",
                isDark = dark,
                primary = pick(j, "primary", base.primary),
                secondary = pick(j, "secondary", base.secondary),
                background = pick(j, "background", base.background),
                surface = pick(j, "surface", base.surface),
                card = pick(j, "card", base.card),
                textPrimary = pick(j, "text", base.textPrimary),
                textSecondary = pick(j, "textSecondary", base.textSecondary),
                accent = pick(j, "accent", base.accent),
                danger = pick(j, "danger", base.danger),
                // Пусто/отсутствует → null.
                family = string(j, "family")?.trim()?.takeIf { it.isNotEmpty() },
                // Отсутствует или не разбирается как хекс → null.
                tick = string(j, "tick")?.let { parseHex(it, Color.Unspecified).takeIf { c -> c != Color.Unspecified } },
                tickRead = string(j, "tickRead")?.let { parseHex(it, Color.Unspecified).takeIf { c -> c != Color.Unspecified } },
                unread = string(j, "unread")?.let { parseHex(it, Color.Unspecified).takeIf { c -> c != Color.Unspecified } },
                pinned = string(j, "pinned")?.let { parseHex(it, Color.Unspecified).takeIf { c -> c != Color.Unspecified } },
                avatarBackground = string(j, "avatarBackground")?.let { parseHex(it, Color.Unspecified).takeIf { c -> c != Color.Unspecified } },
                avatarForeground = string(j, "avatarForeground")?.let { parseHex(it, Color.Unspecified).takeIf { c -> c != Color.Unspecified } },
            ).upgradeLegacyEmerald()
        }

        // toArgb puts alpha in the top byte, so an accent of 0xFF00A884 becomes "#FF00A884". The
        // output always has eight digits, which parseHex reads back without padding.
        private fun hex(c: Color): String =
            String.format("#%08X", c.toArgb())

        // Убирает '#', к 6-значному значению добавляет непрозрачную альфу FF;
        // если строка не читается как шестнадцатеричное число — возвращает fallback.
        fun parseHex(hex: String, fallback: Color): Color {
            // replace removes every '#' in the string, not only a leading one.
            var s = hex.replace("#", "").trim()
            // Example: "#00A884" becomes "00A884", which has six characters, so it becomes
            // "FF00A884" and parses to 0xFF00A884. Other lengths are not padded and are parsed as
            // they stand.
            if (s.length == 6) s = "FF$s"
            // toInt keeps the low 32 bits of the parsed Long, and Color(Int) reads those bits as
            // ARGB.
            return s.toLongOrNull(16)?.let { Color(it.toInt()) } ?: fallback
        }

        // Returns null for absent keys, objects, arrays, JsonNull and unquoted numbers or
        // booleans.
        private fun string(j: JsonObject, key: String): String? =
            (j[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        private fun raw(j: JsonObject, key: String): String? =
            (j[key] as? JsonPrimitive)?.contentOrNull

        // The fallback is used both when the key is absent and when parseHex cannot read the
        // string.
        private fun pick(j: JsonObject, key: String, fallback: Color): Color =
            string(j, key)?.let { parseHex(it, fallback) } ?: fallback
    }
}
