/*
 * Declares the Retrofit endpoints for admin statistics, user search, the admin and active flags,
 * and the heritage image upload. Responses stay as raw JsonObject, so callers read the fields
 * themselves.
 */
package ru.garsario.garsario.feature.admin.data

import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Административное API. Ответы грузим в [JsonObject] и поля читаем «снисходительно».
 */
interface AdminApi {
    @GET("admin/stats")
    suspend fun stats(): JsonObject

    @GET("admin/users")
    suspend fun users(@Query("q") q: String?): List<JsonObject>

    @POST("admin/users/{id}/admin")
    suspend fun setAdmin(@Path("id") id: String, @Body body: JsonObject)

    @POST("admin/users/{id}/active")
    suspend fun setActive(@Path("id") id: String, @Body body: JsonObject)

    @Multipart
    @POST("settings/heritage")
    suspend fun uploadHeritage(@Part file: MultipartBody.Part): JsonObject
}
