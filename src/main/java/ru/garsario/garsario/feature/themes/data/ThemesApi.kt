/*
 * Retrofit declaration of the themes REST endpoints: listing, creating, updating, deleting,
 * marking a default and applying a theme. Each call is a suspend function; create and update send
 * raw JSON bodies.
 */
package ru.garsario.garsario.feature.themes.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Tag
import ru.garsario.garsario.core.api.RequestSessionEpoch

interface ThemesApi {
    @GET("themes")
    suspend fun list(): List<AppThemeDto>

    @POST("themes")
    suspend fun create(@Body body: JsonObject): AppThemeDto

    @PUT("themes/{id}")
    suspend fun update(@Path("id") id: String, @Body body: JsonObject): AppThemeDto

    @DELETE("themes/{id}")
    suspend fun delete(@Path("id") id: String)

    @POST("themes/{id}/default")
    suspend fun setDefault(@Path("id") id: String)

    @POST("themes/apply/{id}")
    suspend fun apply(@Path("id") id: String, @Tag session: RequestSessionEpoch? = null)
}
