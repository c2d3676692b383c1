/*
 * Wraps the themes API and keeps the last fetched theme list in a disk cache under one key. list
 * fetches and caches, saved reads the cache back without a network call, and restoreUserTheme uses
 * list to pick a theme and pass it to ThemeController.
 */
package ru.garsario.garsario.feature.themes.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.feature.auth.data.UserModel

private const val DISK_KEY = "themes_list"

/**
 * Темы. Список кешируется на диске; ошибка записи в кеш не мешает
 * вернуть полученный список.
 */
@Singleton
class ThemeRepository @Inject constructor(
    private val api: ThemesApi,
    private val themes: ThemeController,
    private val disk: JsonDiskCache,
) {

    suspend fun list(): List<AppThemeDto> {
        val remote = api.list()
        // Any failure while encoding or writing the cache is swallowed, so the fetched list is
        // still returned. Errors from api.list itself are not caught and reach the caller.
        runCatching {
            disk.write(DISK_KEY, xionJson.encodeToJsonElement(ListSerializer(AppThemeDto.serializer()), remote))
        }
        return remote
    }

    suspend fun saved(): List<AppThemeDto>? =
        disk.read(DISK_KEY)?.let {
            // A cache entry that fails to decode gives null, the same result as no entry at all.
            runCatching { xionJson.decodeFromJsonElement(ListSerializer(AppThemeDto.serializer()), it) }.getOrNull()
        }

    suspend fun apply(themeId: String, session: RequestSessionEpoch? = null): Unit =
        api.apply(themeId, session)

    suspend fun create(
        name: String,
        palette: JsonObject,
        isDefault: Boolean = false,
    ): AppThemeDto = api.create(
        buildJsonObject {
            put("name", name)
            put("palette", palette)
            put("isDefault", isDefault)
        },
    )

    suspend fun setDefault(id: String): Unit = api.setDefault(id)

    suspend fun update(id: String, name: String, palette: JsonObject): AppThemeDto =
        api.update(id, buildJsonObject { put("name", name); put("palette", palette) })

    suspend fun delete(id: String): Unit = api.delete(id)

    /**
     * Спрашиваем список, мэтчим по themeId, иначе по isDefault,
     * иначе берём первую тему.
     */
    suspend fun restoreUserTheme(user: UserModel?) {
        // Any exception from the fetch ends the restore quietly and leaves the current theme
        // unchanged.
        val tpls = try { list() } catch (_: Exception) { return }
        if (tpls.isEmpty()) return
        // For example, with [A, B(isDefault)] and a user themeId matching neither, B is picked; if
        // neither is default, A is picked.
        val target = tpls.firstOrNull { it.id == user?.themeId }
            ?: tpls.firstOrNull { it.isDefault }
            ?: tpls.first()
        // If no group is found, neither the pair nor the light/dark mode is changed.
        val group = ThemePairs.groupOf(tpls, target.id) ?: return
        themes.setPair(ThemePairs.pairFor(group, tpls))
        // Фиксируем режим подсказки светлый/тёмный по выбранной теме.
        themes.suggestModeFromTheme(target.isDark)
    }
}
