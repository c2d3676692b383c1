/*
 * Retrofit interface for the channel endpoints, implemented by Retrofit.create in ChannelsModule.
 * Every call is a suspend function that returns raw JsonObject values, which callers read with the
 * string and bool helpers. List calls page with an optional before cursor.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Каналы: каталог, подписки, посты и боты канала. */
interface ChannelsApi {

    /**
     * A null before drops the query parameter, which requests the first page. Later pages pass a
     * cursor back.
     */
    @GET("channels/mine")
    suspend fun mine(@Query("before") before: String? = null): List<JsonObject>

    /**
     * Both parameters are left out when null, so list() asks for the unfiltered first page.
     */
    @GET("channels")
    suspend fun list(
        @Query("search") search: String? = null,
        @Query("before") before: String? = null,
    ): List<JsonObject>

    @POST("channels")
    suspend fun create(@Body body: JsonObject): JsonObject

    @GET("channels/{id}")
    suspend fun detail(@Path("id") id: String): JsonObject

    @PATCH("channels/{id}")
    suspend fun settings(@Path("id") id: String, @Body body: JsonObject): JsonObject

    @DELETE("channels/{id}")
    suspend fun delete(@Path("id") id: String): JsonObject

    /**
     * subscribe and unsubscribe use the same path and differ only by POST versus DELETE.
     */
    @POST("channels/{id}/subscribe")
    suspend fun subscribe(@Path("id") id: String): JsonObject

    @DELETE("channels/{id}/subscribe")
    suspend fun unsubscribe(@Path("id") id: String): JsonObject

    @POST("channels/{id}/pin")
    suspend fun pin(@Path("id") id: String, @Body body: JsonObject): JsonObject

    @POST("channels/{id}/mute")
    suspend fun mute(@Path("id") id: String, @Body body: JsonObject): JsonObject

    @GET("channels/{id}/posts")
    suspend fun posts(@Path("id") id: String, @Query("before") before: String? = null): List<JsonObject>

    @POST("channels/{id}/posts")
    suspend fun publish(@Path("id") id: String, @Body body: JsonObject): JsonObject

    @GET("channels/{id}/bots")
    suspend fun bots(@Path("id") id: String): List<JsonObject>

    @POST("channels/{id}/bots")
    suspend fun createBot(@Path("id") id: String, @Body body: JsonObject): JsonObject

    /**
     * Both the channel id and the bot id are filled into the path.
     */
    @DELETE("channels/{id}/bots/{botId}")
    suspend fun revokeBot(@Path("id") id: String, @Path("botId") botId: String): JsonObject
}
