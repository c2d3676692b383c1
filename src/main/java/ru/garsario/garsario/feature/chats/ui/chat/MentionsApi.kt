/*
 * Retrofit call that fetches a chat's member list as raw JSON, tagging the request with the epoch
 * of the session that issued it.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.serialization.json.JsonObject

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Tag

import ru.garsario.garsario.core.api.RequestSessionEpoch

internal interface MentionsApi {
    @GET("chats/{chatId}/members")
    suspend fun members(@Path("chatId") chat: String, @Tag owner: RequestSessionEpoch): JsonObject
}
