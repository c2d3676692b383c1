/*
 * Declares the Retrofit suspend endpoints for stories under statuses/stories: a paged feed,
 * listing by author, multipart upload, creation, likes, views, comments, deletion and two server
 * reads. Responses come back as raw kotlinx JsonObject values, so callers parse the fields
 * themselves. Upload and create are separate calls. Some calls take an optional
 * RequestSessionEpoch as an OkHttp request tag, which interceptors can read but which is never
 * sent to the server.
 */
package ru.garsario.garsario.feature.statuses.data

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

interface StatusesApi {

    /**
     * Retrofit leaves out a null cursor, so null asks for the first page; scope is "contacts"
     * unless the caller passes another value.
     */
    @GET("statuses/stories")
    suspend fun feed(
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
        @Query("scope") scope: String = "contacts",
    ): JsonObject

    /**
     * Without arguments this sends no cursor and limit=30.
     */
    @GET("statuses/stories/by/{authorId}")
    suspend fun byAuthor(
        @Path("authorId") authorId: String,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 30,
    ): JsonObject

    @Multipart
    @POST("statuses/stories/upload")
    suspend fun upload(
        @Part file: MultipartBody.Part,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("statuses/stories")
    suspend fun create(
        @Body body: JsonObject,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("statuses/stories/{id}/like")
    suspend fun like(@Path("id") id: String): JsonObject

    /**
     * The Unit return means the response body is discarded.
     */
    @POST("statuses/stories/{id}/view")
    suspend fun view(@Path("id") id: String)

    /**
     * Expects a top-level JSON array, one object per comment.
     */
    @GET("statuses/stories/{id}/comments")
    suspend fun comments(@Path("id") id: String): List<JsonObject>

    @POST("statuses/stories/{id}/comments")
    suspend fun addComment(@Path("id") id: String, @Body body: JsonObject): JsonObject

    @DELETE("statuses/stories/comments/{commentId}")
    suspend fun removeComment(@Path("commentId") commentId: String)

    @DELETE("statuses/stories/{id}")
    suspend fun remove(@Path("id") id: String)

    /** Reads the server's Story capabilities. */
    @GET("statuses/stories/capabilities")
    suspend fun capabilities(
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    /** Reads the server's Story contact source. */
    @GET("statuses/stories/contacts/source")
    suspend fun contactSource(
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject
}
