/*
 * Declares Retrofit suspend endpoints for a chat screen: a user's presence, creating an
 * announcement, and listing, pinning and unpinning a chat's messages. Bodies and replies are raw
 * JSON objects that callers build and parse themselves.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.serialization.json.JsonObject

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** Presence, announcements and pins. */
interface ChatScreenApi {
    @GET("users/{id}/presence")
    suspend fun presence(@Path("id") userId: String): kotlinx.serialization.json.JsonObject

    @POST("announcements")
    suspend fun createAnnouncement(@Body body: JsonObject)

    @GET("chats/{chatId}/pins")
    suspend fun pins(@Path("chatId") chatId: String): List<kotlinx.serialization.json.JsonObject>

    /**
     * Pinning sends a JSON body, while unpin below sends none; both return the server's reply
     * unparsed.
     */
    @POST("chats/{chatId}/messages/{id}/pin")
    suspend fun pin(
        @Path("chatId") chatId: String,
        @Path("id") id: String,
        @Body body: JsonObject,
    ): kotlinx.serialization.json.JsonObject

    @DELETE("chats/{chatId}/messages/{id}/pin")
    suspend fun unpin(
        @Path("chatId") chatId: String,
        @Path("id") id: String,
    ): kotlinx.serialization.json.JsonObject
}
