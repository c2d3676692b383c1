package ru.garsario.garsario.feature.calls.screen.invite

import kotlinx.serialization.json.JsonObject
import retrofit2.http.GET
import retrofit2.http.Query

/** Список последних звонков — из него берём «недавние». Read-only. */
interface InviteHistoryApi {

    /**
     * The limit is sent as a query parameter, and the body comes back as raw JSON.
     */
    @GET("calls/history")
    suspend fun history(@Query("limit") limit: Int): JsonObject
}
