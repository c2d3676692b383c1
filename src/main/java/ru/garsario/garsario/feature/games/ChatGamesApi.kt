/*
 * Retrofit interface for the games in a chat: list them, create one, fetch one, or post a named
 * action to one. Bodies and replies are untyped JsonObject, so callers parse them. Each call
 * attaches a RequestSessionEpoch as a request tag that interceptors can read but that is not sent.
 */
package ru.garsario.garsario.feature.games

import kotlinx.serialization.json.JsonObject

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Tag

import ru.garsario.garsario.core.api.RequestSessionEpoch

interface ChatGamesApi {
    @GET("chats/{chatId}/games")
    suspend fun list(
        @Path("chatId") chatId: String,
        @Tag owner: RequestSessionEpoch
    ): JsonObject

    @POST("chats/{chatId}/games")
    suspend fun create(
        @Path("chatId") chatId: String,
        @Body body: JsonObject,
        @Tag owner: RequestSessionEpoch
    ): JsonObject

    @GET("chats/{chatId}/games/{gameId}")
    suspend fun get(
        @Path("chatId") chatId: String,
        @Path("gameId") gameId: String,
        @Tag owner: RequestSessionEpoch
    ): JsonObject

    /**
     * The action string becomes the last URL segment. For example, "move" posts to
     * chats/{chatId}/games/{gameId}/move.
     */
    @POST("chats/{chatId}/games/{gameId}/{action}")
    suspend fun action(
        @Path("chatId") chatId: String,
        @Path("gameId") gameId: String,
        @Path("action") action: String,
        @Body body: JsonObject,
        @Tag owner: RequestSessionEpoch
    ): JsonObject
}
