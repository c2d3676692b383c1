package ru.garsario.garsario.feature.themes.data

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.ThemePair

/**
 * Группирует плоский список тем в «семьи» ([ThemeGroup]): светлая и
 * тёмная версии одной темы объединяются в одну группу.
 *
 * Семья берётся из поля `family` палитры темы, а если его нет — по имени
 * темы из [KNOWN].
 */
object ThemePairs {

    /** Семья по имени темы для тем без явного `family` в палитре. */
    private val KNOWN: Map<String, String> = mapOf(
        "Лаванда" to "lavender",
        "Ночная лаванда" to "lavender",
        "Мятная свежесть" to "mint",
        "Ночная мята" to "mint",
        "Персик" to "peach",
        "Персиковый вечер" to "peach",
        "Алания" to "alania",
        "Ночная Алания" to "alania",
        "Изумруд" to "emerald",
        "Изумрудная ночь" to "emerald",
        "Небо" to "sky",
        "Ночное небо" to "sky",
        "Графит" to "graphite",
        "Ночной графит" to "graphite",
        "Бирюза" to "turquoise",
        "Ночная бирюза" to "turquoise",
        "Закат" to "sunset",
        "Сумерки" to "sunset",
    )

    /** @return связочный ключ семьи или null, если у темы нет связки. */
    fun familyOf(t: AppThemeDto): String? =
        (t.palette["family"] as? JsonPrimitive)?.contentOrNull?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: KNOWN[t.name]

    /**
     * Ключ группы темы: семья, либо «id:<id>» для темы без семьи.
     */
    fun keyOf(t: AppThemeDto): String = familyOf(t) ?: "id:${t.id}"

    /**
     * Сворачивает плоский список тем в группы по связке.
     * Порядок — по первому вхождению семьи.
     * В одной семье не больше одной светлой и одной тёмной версии:
     * дубль или тема без семьи выходят своей «непарной» строкой —
     * никакая тема не теряется молча.
     */
    fun groups(list: List<AppThemeDto>): List<ThemeGroup> {
        // LinkedHashMap keeps keys in insertion order, and putting to an existing key keeps its
        // place, so a family completed later stays at the row of its first theme.
        val byKey = LinkedHashMap<String, ThemeGroup>()
        for (theme in list) {
            val key = keyOf(theme)
            val existing = byKey[key]
            // Without a family, the key from keyOf is already "id:<id>", so such a theme never
            // merges into a family group.
            if (familyOf(theme) == null) {
                // непарная — всегда своя строка, своим ключом
                byKey["id:${theme.id}"] = ThemeGroup(
                    key = "id:${theme.id}",
                    light = theme.takeIf { !it.isDark },
                    dark = theme.takeIf { it.isDark },
                )
                continue
            }
            if (existing == null) {
                byKey[key] = ThemeGroup(
                    key = key,
                    light = theme.takeIf { !it.isDark },
                    dark = theme.takeIf { it.isDark },
                )
            } else {
                // Example: light "Лаванда", dark "Ночная лаванда", then another light theme with
                // family "lavender" give two rows: "lavender" with both versions, then "id:<its
                // id>" with only light.
                when {
                    // Each slot of a family is filled once, and the first theme of that mode in
                    // list order keeps it.
                    theme.isDark && existing.dark == null -> byKey[key] = existing.copy(dark = theme)
                    !theme.isDark && existing.light == null -> byKey[key] = existing.copy(light = theme)
                    else -> {
                        // семья занята (дубль mode либо третья версия):
                        // выходит отдельной строкой своим уникальным ключом
                        val solo = "id:${theme.id}"
                        // The solo row is added after its family's row, in the order the theme
                        // appears in the list.
                        byKey[solo] = ThemeGroup(
                            key = solo,
                            light = theme.takeIf { !it.isDark },
                            dark = theme.takeIf { it.isDark },
                        )
                    }
                }
            }
        }
        return byKey.values.toList()
    }

    /** Группа, в которой живёт заданная тема (по любой из её версий). */
    fun groupOf(list: List<AppThemeDto>, themeId: String?): ThemeGroup? =
        groups(list).firstOrNull { it.light?.id == themeId || it.dark?.id == themeId }

    /**
     * Пара «светлая + тёмная» палитр группы. Недостающую версию подбирают из
     * всего списка через [ThemeSelector.pickForMode], а если и там её нет —
     * берут палитру по умолчанию.
     */
    fun pairFor(group: ThemeGroup, list: List<AppThemeDto>): ThemePair = ThemePair(
        key = group.key,
        light = group.light?.let(AppThemeDto::toPalette)
            ?: ThemeSelector.pickForMode(list, dark = false)?.toPalette()
            ?: AppPalette.lightDefault,
        dark = group.dark?.let(AppThemeDto::toPalette)
            ?: ThemeSelector.pickForMode(list, dark = true)?.toPalette()
            ?: AppPalette.darkDefault,
    )
}
