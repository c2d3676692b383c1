/*
 * Declares Retrofit suspend endpoints, relative to the base URL, for the current user's profile,
 * settings, credentials, avatar and sessions, and for finding other users. Every call returning
 * UserModel accepts an optional RequestSessionEpoch sent as a request tag for OkHttp interceptors;
 * the others return raw JSON or nothing.
 */
package ru.garsario.garsario.feature.users.data

import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.feature.auth.data.UserModel

interface UsersApi {
    /**
     * A null session, the default, adds no tag to the request.
     */
    @GET("users/me")
    suspend fun me(@Tag session: RequestSessionEpoch? = null): UserModel

    @PATCH("users/me")
    suspend fun updateProfile(@Body body: JsonObject, @Tag session: RequestSessionEpoch? = null): UserModel

    @PATCH("users/me/settings")
    suspend fun updateSettings(@Body body: JsonObject, @Tag session: RequestSessionEpoch? = null): UserModel

    @POST("users/me/password")
    suspend fun changePassword(@Body body: JsonObject)

    @POST("users/me/login")
    suspend fun changeLogin(@Body body: JsonObject, @Tag session: RequestSessionEpoch? = null): UserModel

    @Multipart
    @POST("users/me/avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part, @Tag session: RequestSessionEpoch? = null): UserModel

    // Активные сессии.
    @GET("users/me/sessions")
    suspend fun sessions(): List<JsonObject>

    @DELETE("users/me/sessions")
    suspend fun revokeAllSessions()

    // Найти друзей по телефонной книге.
    @POST("users/match-contacts")
    suspend fun matchContacts(@Body body: JsonObject): List<JsonObject>

    @GET("users/search")
    suspend fun search(@Query("q") q: String): List<JsonObject>

    @GET("users/{id}")
    suspend fun publicProfile(@Path("id") id: String): JsonObject
}
