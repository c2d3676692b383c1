/*
 * Declares the chat and message HTTP endpoints as Retrofit suspend functions, which
 * Retrofit.create turns into working calls. Requests and responses are raw kotlinx JsonObject
 * values, so callers build the bodies and read the fields themselves. Most calls take an optional
 * RequestSessionEpoch, which Retrofit stores as an OkHttp request tag where interceptors can read
 * it; a null argument attaches no tag. Paths have no leading slash, so they resolve relative to
 * the base URL's path.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag
import ru.garsario.garsario.core.api.RequestSessionEpoch

/**
 * Because the functions suspend, a non-2xx status throws HttpException instead of returning. The
 * Unit-returning calls, such as markRead, pin, mute and delete, discard the response body.
 */
interface ChatsApi {
    @GET("chats")
    suspend fun myChats(@Tag session: RequestSessionEpoch? = null): List<JsonObject>

    /**
     * Null query arguments are left out of the URL, so search("x") sends only q. This call and the
     * others without a session parameter get no RequestSessionEpoch tag from Retrofit.
     */
    @GET("chats/search")
    suspend fun search(
        @Query("q") q: String,
        @Query("chatId") chatId: String? = null,
        @Query("before") before: String? = null,
        @Query("limit") limit: Int? = null,
    ): JsonObject

    @POST("chats/direct")
    suspend fun createDirect(
        @Body body: JsonObject,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("chats/group")
    suspend fun createGroup(
        @Body body: JsonObject,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("chats/private")
    suspend fun createPrivate(
        @Body body: JsonObject,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("chats/subgroup")
    suspend fun createSubgroup(
        @Body body: JsonObject,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    /**
     * chatId is URL-encoded into its path segment, so a value containing a slash stays a single
     * segment.
     */
    @POST("chats/{chatId}/members")
    suspend fun addMembers(
        @Path("chatId") chatId: String,
        @Body body: JsonObject,
    ): JsonObject

    /**
     * Any of before and after may be sent alone, together or not at all, since each is dropped
     * when null; their string values pass through unchanged.
     */
    @GET("chats/{chatId}/messages")
    suspend fun messages(
        @Path("chatId") chatId: String,
        @Query("before") before: String? = null,
        @Query("after") after: String? = null,
        @Tag session: RequestSessionEpoch? = null,
    ): List<JsonObject>

    @POST("chats/{chatId}/messages")
    suspend fun send(
        @Path("chatId") chatId: String,
        @Body body: JsonObject,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("chats/{chatId}/read")
    suspend fun markRead(
        @Path("chatId") chatId: String,
        @Tag session: RequestSessionEpoch? = null,
    )

    @POST("chats/{chatId}/pin")
    suspend fun pin(
        @Path("chatId") chatId: String,
        @Body body: JsonObject,
        @Tag session: RequestSessionEpoch? = null,
    )

    @POST("chats/{chatId}/mute")
    suspend fun mute(
        @Path("chatId") chatId: String,
        @Body body: JsonObject,
        @Tag session: RequestSessionEpoch? = null,
    )

    @POST("chats/{chatId}/archive")
    suspend fun archive(
        @Path("chatId") chatId: String,
        @Body body: JsonObject,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("chats/{chatId}/unread")
    suspend fun markUnread(
        @Path("chatId") chatId: String,
        @Body body: JsonObject,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("chats/{chatId}/clear")
    suspend fun clearChat(
        @Path("chatId") chatId: String,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("chats/{chatId}/hide")
    suspend fun hideChat(
        @Path("chatId") chatId: String,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    /**
     * block and unblock share one path and differ only in method: POST here and DELETE below, each
     * returning the server's JSON.
     */
    @POST("users/{userId}/block")
    suspend fun block(
        @Path("userId") userId: String,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    @DELETE("users/{userId}/block")
    suspend fun unblock(
        @Path("userId") userId: String,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    /**
     * Reads the block list from a fixed path with no user id and no session tag.
     */
    @GET("users/me/blocks")
    suspend fun blocks(): List<JsonObject>

    @DELETE("chats/{chatId}/messages/{id}")
    suspend fun delete(
        @Path("chatId") chatId: String,
        @Path("id") id: String,
        @Tag session: RequestSessionEpoch? = null,
    )

    @PATCH("chats/{chatId}/messages/{id}")
    suspend fun edit(
        @Path("chatId") chatId: String,
        @Path("id") id: String,
        @Body body: JsonObject,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("chats/{chatId}/messages/{id}/listened")
    suspend fun listened(
        @Path("chatId") chatId: String,
        @Path("id") id: String,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("chats/{chatId}/messages/{id}/react")
    suspend fun react(
        @Path("chatId") chatId: String,
        @Path("id") id: String,
        @Body body: JsonObject,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    @GET("chats/{chatId}/read-state")
    suspend fun readState(@Path("chatId") chatId: String): JsonObject

    /**
     * delivered targets one chat through its path, while deliveredReceipt posts to a fixed path
     * with all identifying data in the body.
     */
    @POST("chats/{chatId}/delivered")
    suspend fun delivered(
        @Path("chatId") chatId: String,
        @Body body: JsonObject,
    ): JsonObject

    @POST("chats/delivered-receipt")
    suspend fun deliveredReceipt(@Body body: JsonObject): JsonObject

    @GET("chats/{chatId}/messages/{id}/info")
    suspend fun messageInfo(
        @Path("chatId") chatId: String,
        @Path("id") id: String,
    ): JsonObject

    @Multipart
    @POST("chats/upload")
    suspend fun upload(
        @Part file: MultipartBody.Part,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject
}
