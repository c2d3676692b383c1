/*
 * Declares the Retrofit endpoints for polls. Responses stay as raw JsonObject values for callers
 * to parse, and vote, archive, unarchive and remove expect no response body.
 */
package ru.garsario.garsario.feature.voting.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface PollsApi {
    @GET("polls")
    suspend fun list(@Query("familyId") familyId: String? = null): List<JsonObject>

    @GET("polls/archived")
    suspend fun archived(): List<JsonObject>

    @GET("polls/{id}/details")
    suspend fun details(@Path("id") id: String): JsonObject

    @POST("polls")
    suspend fun create(@Body body: JsonObject): JsonObject

    @POST("polls/{id}/vote")
    suspend fun vote(@Path("id") id: String, @Body body: JsonObject)

    @POST("polls/{id}/archive")
    suspend fun archive(@Path("id") id: String)

    @POST("polls/{id}/unarchive")
    suspend fun unarchive(@Path("id") id: String)

    @DELETE("polls/{id}")
    suspend fun remove(@Path("id") id: String)
}
