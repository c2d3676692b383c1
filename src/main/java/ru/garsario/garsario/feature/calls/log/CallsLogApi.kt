package ru.garsario.garsario.feature.calls.log

import kotlinx.serialization.json.JsonObject
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * API «Звонков».
 *
 * GET /calls/history — постранично: [before] — курсор, [limit] — необязателен.
 * GET /calls/missed — одним вызовом, без параметров.
 */
interface CallsLogApi {
    /**
     * Retrofit omits null query parameters, so calling history() with defaults sends neither
     * before nor limit.
     */
    @GET("calls/history")
    suspend fun history(
        @Query("before") before: String? = null,
        @Query("limit") limit: Int? = null,
    ): JsonObject

    @GET("calls/missed")
    suspend fun missed(): JsonObject
}
