/*
 * Retrofit declarations of the auth endpoints: three POSTs with JSON bodies, and a GET of the
 * current user.
 */
package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.json.JsonObject

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Tag

import ru.garsario.garsario.core.api.RequestSessionEpoch

interface AuthApi {
    /**
     * Register, login and logout send the X-Xion-No-Auth header, and me() does not.
     */
    @Headers("X-Xion-No-Auth: 1")
    @POST("auth/register")
    suspend fun register(@Body body: JsonObject): AuthResponse

    @Headers("X-Xion-No-Auth: 1")
    @POST("auth/login")
    suspend fun login(@Body body: JsonObject): AuthResponse

    @Headers("X-Xion-No-Auth: 1")
    @POST("auth/logout")
    suspend fun logout(@Body body: JsonObject)

    /**
     * The optional session value is attached as a Retrofit request tag for interceptors to read.
     * It defaults to null.
     */
    @GET("users/me")
    suspend fun me(
        @Tag session: RequestSessionEpoch? = null,
    ): UserModel
}
