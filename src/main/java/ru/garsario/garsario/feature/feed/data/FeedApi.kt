/*
 * Retrofit interface for feed, post and comment endpoints. Each suspend method is one HTTP call,
 * and bodies travel as raw JsonObject for callers to parse. Posts and comments are addressed by
 * path ids. A reaction is set by POST and removed by DELETE on the same react path, for posts and
 * for comments alike.
 */
package ru.garsario.garsario.feature.feed.data

import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag
import ru.garsario.garsario.core.api.RequestSessionEpoch

/** Лента: посты, комментарии, реакции и загрузка медиа. */
interface FeedApi {
    /**
     * Retrofit leaves out null query values. With no arguments the request carries neither
     * familyId nor before.
     */
    @GET("feed")
    suspend fun feed(
        @Query("familyId") familyId: String? = null,
        @Query("before") before: String? = null,
    ): List<JsonObject>

    @POST("posts")
    suspend fun createPost(@Body body: JsonObject): JsonObject

    /**
     * The Unit return means no response value is handed back to the caller.
     */
    @DELETE("posts/{postId}")
    suspend fun deletePost(@Path("postId") postId: String)

    @GET("posts/{postId}/comments")
    suspend fun comments(
        @Path("postId") postId: String,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): List<JsonObject>

    @GET("posts/{postId}")
    suspend fun post(@Path("postId") postId: String): JsonObject

    @POST("posts/{postId}/comments")
    suspend fun comment(@Path("postId") postId: String, @Body body: JsonObject): JsonObject

    @POST("posts/{postId}/react")
    suspend fun react(@Path("postId") postId: String, @Body body: JsonObject): JsonObject

    /** Снятие реакции без тела запроса. */
    @DELETE("posts/{postId}/react")
    suspend fun unreact(@Path("postId") postId: String): JsonObject

    /**
     * Comment reactions need both the post id and the comment id in the path.
     */
    @POST("posts/{postId}/comments/{commentId}/react")
    suspend fun reactComment(
        @Path("postId") postId: String,
        @Path("commentId") commentId: String,
        @Body body: JsonObject,
    ): JsonObject

    @DELETE("posts/{postId}/comments/{commentId}/react")
    suspend fun unreactComment(
        @Path("postId") postId: String,
        @Path("commentId") commentId: String,
    ): JsonObject

    @DELETE("posts/{postId}/comments/{commentId}")
    suspend fun deleteComment(
        @Path("postId") postId: String,
        @Path("commentId") commentId: String,
    ): JsonObject

    /** Медиа ленты загружается через эндпоинт чатов. */
    @Multipart
    @POST("chats/upload")
    suspend fun upload(@Part file: MultipartBody.Part): JsonObject
}
