/*
 * Wraps AdminApi calls, turning raw JSON into AdminStats and AdminUser and building the bodies for
 * flag changes and uploads. The helpers at the bottom read keys leniently, giving null, false or 0
 * instead of throwing.
 */
package ru.garsario.garsario.feature.admin.data

import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.garsario.garsario.core.config.AppConfig

@Singleton
class AdminRepository @Inject constructor(private val api: AdminApi) {

    suspend fun stats(): AdminStats = AdminStats.fromJson(api.stats())

    /** Пользователи, которых не удалось разобрать, пропускаются. */
    suspend fun users(q: String? = null): List<AdminUser> =
        api.users(q?.trim()?.takeIf { it.isNotEmpty() })
            .mapNotNull { runCatching { AdminUser.fromJson(it) }.getOrNull() }

    /** value = true — назначить админом, false — снять. */
    suspend fun setAdmin(id: String, value: Boolean) {
        api.setAdmin(id, buildJsonObject { put("isAdmin", value) })
    }

    /** value = true — активировать, false — деактивировать. */
    suspend fun setActive(id: String, value: Boolean) {
        api.setActive(id, buildJsonObject { put("isActive", value) })
    }

    /** Загрузка изображения heritage. Возвращает полный URL из ответа. */
    suspend fun uploadHeritage(file: File): String? {
        // The part name, filename and content type are fixed, whatever the local file holds.
        val part = MultipartBody.Part.createFormData(
            "file", "heritage.jpg", file.asRequestBody("image/jpeg".toMediaType()),
        )
        val r = api.uploadHeritage(part)
        return AppConfig.mediaUrl(r.text("url"))
    }
}

internal fun JsonObject.text(k: String): String? =
    (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

internal fun JsonObject.bool(k: String): Boolean =
    (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true

internal fun JsonObject.int(k: String): Int {
    val p = this[k] as? JsonPrimitive ?: return 0
    // Unlike text and bool, a quoted "42" also parses; 3.9 truncates to 3, and non-numbers give 0.
    return (p.longOrNull ?: p.doubleOrNull?.toLong())?.toInt() ?: 0
}
