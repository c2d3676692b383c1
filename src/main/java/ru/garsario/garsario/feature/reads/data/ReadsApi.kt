package ru.garsario.garsario.feature.reads.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** Read marks kept by the server: unread counters of the family sections and batch chat reads. */
interface ReadsApi {
    /** Unread counters by section key, e.g. `{"events": 2, "announcements": 0, "voting": 1}`. */
    @GET("reads")
    suspend fun unread(): JsonObject

    @POST("reads/{section}/seen")
    suspend fun markSeen(@Path("section") section: String): JsonObject

    /** Marks every chat of `{"chatIds": [...]}` read. */
    @POST("reads/chats")
    suspend fun markChatsRead(@Body body: JsonObject): JsonObject

    /** Marks the chat read only while its newest message is still `{"seq": n}`. */
    @POST("reads/chats/{chatId}")
    suspend fun markChatReadAt(@Path("chatId") chatId: String, @Body body: JsonObject): JsonObject
}
