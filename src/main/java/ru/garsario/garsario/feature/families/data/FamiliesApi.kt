/*
 * Declares the Retrofit endpoints the families feature calls for browsing, creating, joining and
 * moderating families. Reads return raw JsonObject values, which Family.fromJson can turn into
 * Family objects. Calls declared without a return type discard the response body. Because these
 * are suspend functions, a failing HTTP status reaches the caller as an exception.
 */
package ru.garsario.garsario.feature.families.data

import kotlinx.serialization.json.JsonObject

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

import ru.garsario.garsario.core.api.RequestSessionEpoch

/** Семьи: поиск/просмотр, создание, join, заявки. */
interface FamiliesApi {
    /**
     * The optional RequestSessionEpoch goes into the OkHttp request as a tag, not into the URL or
     * body, so interceptors or calling code can read it. This is the only tagged call in this
     * interface.
     */
    @GET("families/mine")
    suspend fun mine(@Tag expectedSession: RequestSessionEpoch? = null): List<JsonObject>

    @GET("families/search")
    suspend fun search(@Query("q") q: String): List<JsonObject>

    @GET("families/{id}")
    suspend fun getOne(@Path("id") id: String): JsonObject

    @POST("families")
    suspend fun create(@Body body: JsonObject): JsonObject

    /**
     * The file travels as the single multipart part.
     */
    @Multipart
    @POST("families/{id}/avatar")
    suspend fun uploadAvatar(@Path("id") id: String, @Part file: MultipartBody.Part)

    @POST("families/{id}/join")
    suspend fun join(@Path("id") id: String, @Body body: JsonObject)

    // Модерация заявок на вступление в семью.
    @GET("families/{id}/requests")
    suspend fun requests(@Path("id") id: String): List<JsonObject>

    @POST("families/memberships/{mid}/approve")
    suspend fun approveMembership(@Path("mid") membershipId: String)

    @POST("families/memberships/{mid}/reject")
    suspend fun rejectMembership(@Path("mid") membershipId: String)

    // Модерация самих семей: одобрение/отклонение ожидающих.
    @GET("families/pending")
    suspend fun pending(): List<JsonObject>

    @POST("families/{id}/approve-family")
    suspend fun approveFamily(@Path("id") id: String)

    @POST("families/{id}/reject-family")
    suspend fun rejectFamily(@Path("id") id: String)
}
