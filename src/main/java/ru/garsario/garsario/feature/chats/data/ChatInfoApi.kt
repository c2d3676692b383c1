/*
 * Declares suspend Retrofit calls for chat details: a chat's member list, the chats shared with
 * another user, and a multipart upload of a group chat's avatar.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface ChatInfoApi {
    /**
     * The chatId or userId argument is URL-encoded and put into the braces of the relative path.
     */
    @GET("chats/{chatId}/members") suspend fun members(@Path("chatId") chatId: String): JsonObject?
    @GET("chats/common/{userId}") suspend fun common(@Path("userId") userId: String): List<JsonObject>
    // Uploads a new avatar image for a group chat.
    @Multipart @POST("chats/{chatId}/avatar")
    suspend fun uploadGroupAvatar(
        @Path("chatId") chatId: String,
        @Part file: MultipartBody.Part,
    ): JsonObject
}
