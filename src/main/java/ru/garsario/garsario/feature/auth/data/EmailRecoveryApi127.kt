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
interface EmailRecoveryApi127 {
    @GET("auth/recovery/capabilities")
    @Headers("X-Xion-No-Auth: 1")
    suspend fun capabilities(): RecoveryCapabilities127

    @GET("auth/recovery/email")
    suspend fun email(@Tag owner: RequestSessionEpoch): RecoveryEmail127

    @POST("auth/recovery/email/request")
    suspend fun requestEmail(
        @Body body: RecoveryEmailRequest127,
        @Tag owner: RequestSessionEpoch,
    ): RecoveryChallenge127

    @POST("auth/recovery/email/confirm")
    suspend fun confirmEmail(
        @Body body: RecoveryCode127,
        @Tag owner: RequestSessionEpoch,
    ): RecoveryEmailConfirmed127

    @POST("auth/recovery/password/request")
    @Headers("X-Xion-No-Auth: 1")
    suspend fun requestPassword(
        @Body body: RecoveryIdentifier127,
    ): RecoveryChallenge127

    @POST("auth/recovery/password/confirm")
    @Headers("X-Xion-No-Auth: 1")
    suspend fun confirmPassword(
        @Body body: RecoveryPassword127,
    ): RecoveryOk127
}
