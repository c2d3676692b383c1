package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.json.JsonObject

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

/** Привязка устройства: запросы без авторизации. */
interface DeviceLinkApi {

    /** Создать link-сессию. */
    @Headers("X-Xion-No-Auth: 1")
    @POST("auth/link/start")
    suspend fun start(): JsonObject

    /** Ожидание подтверждения link-сессии [linkId]. */
    @Headers("X-Xion-No-Auth: 1")
    @GET("auth/link/{linkId}/wait")
    suspend fun wait(@Path("linkId") linkId: String): JsonObject
}
