/*
 * Declares a Retrofit endpoint that fetches the app version record as raw JSON, with the platform
 * query defaulting to windows.
 */
package ru.garsario.garsario.core.update

import kotlinx.serialization.json.JsonObject
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface UpdateApi {
    @Headers("X-Xion-No-Auth: 1")
    @GET("app/version")
    suspend fun version(
        @Query("platform") platform: String = "windows",
    ): JsonObject
}
