/*
 * Retrofit endpoints for announcements, exchanged as raw JSON objects that callers parse
 * themselves.
 */
package ru.garsario.garsario.feature.announcements.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AnnouncementsApi {
    /**
     * Retrofit drops the familyId parameter when it is null.
     */
    @GET("announcements")
    suspend fun list(@Query("familyId") familyId: String? = null): List<JsonObject>

    @POST("announcements")
    suspend fun create(@Body body: JsonObject): JsonObject
}
