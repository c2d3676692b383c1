/*
 * Declares the Retrofit endpoints for email-based recovery: reading capabilities, reading,
 * requesting and confirming the recovery email, and requesting and confirming a password reset.
 * The paths are relative, so they resolve against the Retrofit instance's base URL.
 */
package ru.garsario.garsario.feature.auth.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Tag
import ru.garsario.garsario.core.api.RequestSessionEpoch

/**
 * Endpoints with X-Xion-No-Auth can be called without a session. The rest take a
 * RequestSessionEpoch, which Retrofit attaches as a request tag keyed by its type.
 */
interface EmailRecoveryApi {
    @GET("auth/recovery/capabilities")
    @Headers("X-Xion-No-Auth: 1")
    suspend fun capabilities(): RecoveryCapabilities

    @GET("auth/recovery/email")
    suspend fun email(@Tag owner: RequestSessionEpoch): RecoveryEmail

    /**
     * requestEmail returns a RecoveryChallenge, and confirmEmail then sends a RecoveryCode. The
     * password pair follows the same request-then-confirm order without a session.
     */
    @POST("auth/recovery/email/request")
    suspend fun requestEmail(
        @Body body: RecoveryEmailRequest,
        @Tag owner: RequestSessionEpoch,
    ): RecoveryChallenge

    @POST("auth/recovery/email/confirm")
    suspend fun confirmEmail(
        @Body body: RecoveryCode,
        @Tag owner: RequestSessionEpoch,
    ): RecoveryEmailConfirmed

    @POST("auth/recovery/password/request")
    @Headers("X-Xion-No-Auth: 1")
    suspend fun requestPassword(
        @Body body: RecoveryIdentifier,
    ): RecoveryChallenge

    @POST("auth/recovery/password/confirm")
    @Headers("X-Xion-No-Auth: 1")
    suspend fun confirmPassword(
        @Body body: RecoveryPassword,
    ): RecoveryOk
}
