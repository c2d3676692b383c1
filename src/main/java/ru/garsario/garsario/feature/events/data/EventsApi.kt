/*
 * Declares the Retrofit endpoints for events. They send and return raw JsonObject values, which
 * callers such as EventDetails.fromJson turn into models.
 */
package ru.garsario.garsario.feature.events.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface EventsApi {

    /**
     * A null familyId leaves out the query parameter entirely.
     */
    @GET("events")
    suspend fun list(@Query("familyId") familyId: String? = null): List<JsonObject>

    @GET("events/archived")
    suspend fun archived(): List<JsonObject>

    @GET("events/{id}/details")
    suspend fun details(@Path("id") id: String): JsonObject

    @POST("events")
    suspend fun create(@Body body: JsonObject): JsonObject

    /**
     * These calls return nothing, so only a non-error HTTP response signals success.
     */
    @POST("events/{id}/rsvp")
    suspend fun rsvp(@Path("id") id: String, @Body body: JsonObject)

    @POST("events/{id}/archive")
    suspend fun archive(@Path("id") id: String)

    @POST("events/{id}/unarchive")
    suspend fun unarchive(@Path("id") id: String)

    @DELETE("events/{id}")
    suspend fun remove(@Path("id") id: String)
}
