/*
 * Declares the Retrofit endpoints for the formal family tree: fetching the tree, suggesting and
 * submitting change requests, and listing, approving or rejecting requests.
 */
package ru.garsario.garsario.feature.tree.formal.data

import kotlinx.serialization.json.JsonObject

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface FormalTreeApi {
    @GET("families/{familyId}/tree")
    suspend fun tree(@Path("familyId") familyId: String): JsonObject

    /**
     * A null familyId leaves the query parameter out, since Retrofit skips null query values.
     */
    @GET("tree/requests/mine")
    suspend fun mine(@Query("familyId") familyId: String?): List<JsonObject>

    @POST("families/{familyId}/tree/suggest")
    suspend fun suggest(
        @Path("familyId") familyId: String,
        @Body body: JsonObject,
    ): List<JsonObject>

    /**
     * Returns no body, so a non-2xx response only shows up as an exception thrown from the suspend
     * call.
     */
    @POST("families/{familyId}/tree/requests")
    suspend fun submit(
        @Path("familyId") familyId: String,
        @Body body: JsonObject,
    )

    @GET("families/{familyId}/tree/requests/pending")
    suspend fun pending(@Path("familyId") familyId: String): List<JsonObject>

    @POST("tree/requests/{requestId}/approve")
    suspend fun approve(@Path("requestId") requestId: String, @Body body: JsonObject)

    @POST("tree/requests/{requestId}/reject")
    suspend fun reject(@Path("requestId") requestId: String, @Body body: JsonObject)
}
