/*
 * Retrofit calls for runtime feature flags, the resumable upload steps (create, status, chunk,
 * complete, cancel) and diagnostics submission. Every call except diagnostics takes an optional
 * RequestSessionEpoch, which is attached as a request tag that OkHttp interceptors can read from
 * the Request.
 */
package ru.garsario.garsario.core.runtime

import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag
import ru.garsario.garsario.core.api.RequestSessionEpoch

interface RuntimeApi {
    @GET("runtime/features") suspend fun features(
        @Query("platform") platform: String, @Query("build") build: Int, @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    /**
     * The platform and build headers fall back to fixed defaults when the caller passes none.
     */
    @POST("runtime/uploads") suspend fun create(
        @Body spec: JsonObject, @Header("X-HEON-Platform") platform: String = "windows",
        @Header("X-HEON-Build") build: Int = 281, @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    @GET("runtime/uploads/{id}") suspend fun status(@Path("id") id: String, @Tag session: RequestSessionEpoch? = null): JsonObject

    /**
     * The offset travels as a query parameter next to the multipart chunk; validOffset holds the
     * rule for acceptable offsets.
     */
    @Multipart @POST("runtime/uploads/{id}/chunk") suspend fun chunk(
        @Path("id") id: String, @Query("offset") offset: Long, @Part file: MultipartBody.Part,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("runtime/uploads/{id}/complete") suspend fun complete(@Path("id") id: String, @Tag session: RequestSessionEpoch? = null): JsonObject
    @DELETE("runtime/uploads/{id}") suspend fun cancel(@Path("id") id: String, @Tag session: RequestSessionEpoch? = null): JsonObject
    /**
     * This call takes no session tag, so diagnostics requests carry none.
     */
    @POST("runtime/diagnostics") suspend fun diagnostics(@Body samples: JsonObject): JsonObject
}
