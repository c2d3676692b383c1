package ru.garsario.garsario.feature.settings.data

import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.di.ApplicationScope

@Singleton
class AppSettingsRepository @Inject constructor(
    private val api: SettingsApi,
    @ApplicationScope private val scope: CoroutineScope,
    private val disk: JsonDiskCache = JsonDiskCache.disabled(),
) {
    private val _state = MutableStateFlow(AppSettings())
    val state: StateFlow<AppSettings> = _state.asStateFlow()

    /** true после первого успешного GET /settings/public. После этого кэш с диска
     *  состояние не перезатирает. */
    @Volatile private var fromServer = false

    /**
     * Returns at once. Each call starts a new fetch in the application scope.
     */
    fun load() {
        scope.launch {
            // The cache is read only until the server has answered once. The flag is checked again
            // after the read because another load() may have fetched in the meantime.
            if (!fromServer) {
                (disk.readPublic(DISK_KEY) as? JsonObject)?.let { cached ->
                    if (!fromServer) _state.value = parse(cached)
                }
            }
            try {
                val res = api.public()
                // The flag is set before the state is written, so a cache read that finishes later
                // does not replace the server values.
                fromServer = true
                _state.value = parse(res)
                // The disk copy is replaced only after a successful fetch, so a failed request
                // keeps the last good snapshot.
                disk.writePublic(DISK_KEY, res)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not swallowed by the catch-all below.
                throw e
            } catch (e: Exception) {
                // нет сети / бэк недоступен: остаются текущие значения (кэш или дефолты)
            }
        }
    }

    private fun parse(res: JsonObject): AppSettings {
        // Missing or non-numeric fields fall back to 5 seconds and 24 hours.
        val s = AppSettings(
            heritageImageUrl = AppConfig.mediaUrl(res.str("heritageImageUrl")),
            statusPhotoSeconds = res.int("statusPhotoSeconds") ?: 5,
            statusTtlHours = res.int("statusTtlHours") ?: 24,
        )
        return s
    }

    /**
     * Установить URL фото наследия без рефетча. relativeOrAbsolute — относительный путь
     * с бэка или уже абсолютный; нормализуем тем же mediaUrl.
     */
    fun applyHeritage(relativeOrAbsolute: String?) {
        _state.update { it.copy(heritageImageUrl = AppConfig.mediaUrl(relativeOrAbsolute)) }
    }

    /** Длительность показа фото в историях. */
    fun applyStatusPhotoSeconds(seconds: Int) {
        // Local only: the value is neither sent to the server nor written to disk.
        _state.update { it.copy(statusPhotoSeconds = seconds) }
    }

    /** TTL историй в часах. */
    fun applyStatusTtlHours(hours: Int) {
        _state.update { it.copy(statusTtlHours = hours) }
    }

    /** Задать TTL историй (часы), применить локально из ответа. */
    suspend fun saveStatusTtlHours(hours: Int) {
        val res = api.setStatusTtlHours(buildJsonObject { put("hours", hours) })
        // The "hours" value in the reply wins, with the requested value as fallback. Request
        // errors propagate to the caller.
        _state.update { it.copy(statusTtlHours = res.int("hours") ?: hours) }
    }

    /** Задать длительность показа фото в историях (сек), применить локально из ответа. */
    suspend fun saveStatusPhotoSeconds(seconds: Int) {
        val res = api.setStatusPhotoSeconds(buildJsonObject { put("seconds", seconds) })
        _state.update { it.copy(statusPhotoSeconds = res.int("seconds") ?: seconds) }
    }

    private companion object {
        const val DISK_KEY = "settings_public"
    }

    /** Строковое значение по ключу, null если его нет или это не строка. */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Целое по ключу; дробное число отбрасывает дробную часть. */
    private fun JsonObject.int(key: String): Int? =
        (this[key] as? JsonPrimitive)?.let { it.intOrNull ?: it.content.toDoubleOrNull()?.toInt() }
}
