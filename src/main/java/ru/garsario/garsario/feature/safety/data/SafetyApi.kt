/*
 * Declares the Retrofit endpoints for the safety feature: legal document metadata and terms
 * acceptance, user reports and their admin moderation, user blocking, and account deletion. Every
 * call is a suspend function that returns raw kotlinx JSON and leaves parsing to callers. The
 * exception is deleteMe, whose Response<Unit> gives callers the HTTP status without a parsed body.
 * acceptTerms and deleteMe take an optional RequestSessionEpoch as a Retrofit @Tag, which attaches
 * it to the OkHttp request for code that reads request tags and leaves the URL and body unchanged.
 */
package ru.garsario.garsario.feature.safety.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag
import ru.garsario.garsario.core.api.RequestSessionEpoch

/**
 * Paths have no leading slash, so they resolve relative to the base URL of the Retrofit instance
 * that SafetyModule uses to create this interface.
 */
interface SafetyApi {
    /** Метаданные юридических документов. */
    @GET("legal/meta")
    suspend fun legalMeta(): JsonObject

    /** Зафиксировать принятие требуемых документов. */
    @POST("users/me/accept-terms")
    suspend fun acceptTerms(
        @Body body: JsonObject,
        @Tag session: RequestSessionEpoch? = null,
    ): JsonElement

    /** Отправить жалобу. */
    @POST("reports")
    suspend fun report(@Body body: JsonObject): JsonElement

    /** Очередь жалоб по статусу (по умолчанию open). */
    @GET("admin/reports")
    suspend fun adminReports(@Query("status") status: String = "open"): JsonElement

    /** Разобрать жалобу. */
    @POST("admin/reports/{id}/resolve")
    suspend fun resolve(@Path("id") id: String, @Body body: JsonObject): JsonElement

    /** Заблокировать пользователя. */
    @POST("users/{id}/block")
    suspend fun block(@Path("id") userId: String): JsonElement

    /** Разблокировать. */
    @DELETE("users/{id}/block")
    suspend fun unblock(@Path("id") userId: String): JsonElement

    /** Мои блокировки. */
    @GET("users/me/blocks")
    suspend fun myBlocks(): JsonElement

    /** Удаление аккаунта (DELETE с телом запроса). */
    @HTTP(method = "DELETE", path = "users/me", hasBody = true)
    suspend fun deleteMe(
        @Body body: JsonObject,
        @Tag session: RequestSessionEpoch? = null,
    ): Response<Unit>
}
