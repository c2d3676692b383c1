package ru.garsario.garsario.core.api

import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Ставит `Authorization: Bearer <access>` на запрос. Токен берётся
 * из [TokenStorage]; если токена ещё нет — шлёт без заголовка.
 * Запросы с заголовком [NO_AUTH_HEADER_NAME] уходят без токена.
 */
@Singleton
class AuthHeaderInterceptor @Inject constructor(
    private val tokens: TokenStorage,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header(NO_AUTH_HEADER_NAME) != null) {
            // The marker is removed so it never reaches the server.
            return chain.proceed(
                request.newBuilder().removeHeader(NO_AUTH_HEADER_NAME).build()
            )
        }

        // One snapshot, so the epoch check and the attached token agree.
        val captured = tokens.snapshot()
        val expectedEpoch = request.tag(RequestSessionEpoch::class.java)
        // Запрос, привязанный к другой сессии, не отправляем.
        if (expectedEpoch != null &&
            (captured.epoch != expectedEpoch.value || captured.access == null)
        ) {
            // An IOException, not an HttpException, so ApiErrors.message reports it with the
            // network fallback.
            throw IOException("stale_request_owner")
        }
        // Requests not bound to a session go out without a token.
        val access = captured.access ?: return chain.proceed(request)

        val authorized = request.newBuilder()
            .header("Authorization", "Bearer $access")
            .tag(TokenSnapshot::class.java, captured)
            .build()
        return chain.proceed(authorized)
    }
}
