/*
 * Retrofit GET of calls/missed returning the raw JSON object; fetchMissed reads its missedUnseen
 * field from it.
 */
package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.serialization.json.JsonObject

import retrofit2.http.GET
import retrofit2.http.Tag

import ru.garsario.garsario.core.api.RequestSessionEpoch

interface MissedCallsApi {
    @GET("calls/missed")
    suspend fun missed(@Tag expectedSession: RequestSessionEpoch? = null): JsonObject
}
