package ru.garsario.garsario.feature.settings.data

import kotlinx.serialization.json.JsonObject

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Only public() carries the X-Xion-No-Auth header. Replies are raw JsonObject, so callers must
 * tolerate missing or mistyped fields.
 */
interface SettingsApi {
    /** Публичный GET без авторизации. */
    @Headers("X-Xion-No-Auth: 1")
    @GET("settings/public")
    suspend fun public(): JsonObject

    /** Задать TTL историй, ч. */
    @POST("settings/status-ttl-hours")
    suspend fun setStatusTtlHours(@Body body: JsonObject): JsonObject

    /** Задать длительность показа фото в историях, сек. */
    @POST("settings/status-photo-seconds")
    suspend fun setStatusPhotoSeconds(@Body body: JsonObject): JsonObject
}
