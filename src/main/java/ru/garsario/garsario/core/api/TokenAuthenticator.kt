/*
 * Answers OkHttp 401 challenges. It passes the snapshot the request was sent with to
 * TokenRefresher, then retries the request with the returned Bearer token. Returning null stops
 * retrying and hands the 401 to the caller.
 */
package ru.garsario.garsario.core.api

import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

@Singleton
class TokenAuthenticator @Inject constructor(
    private val refresher: TokenRefresher,
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        val request = response.request
        if (request.header("Authorization") == null) return null
        // 401 на сам запрос refresh не приводит к новому обновлению токена.
        if (request.url.encodedPath.endsWith("/auth/refresh")) return null
        // Уже одна попытка refresh для этого запроса — повторной не будет.
        var prior: Response? = response.priorResponse
        // Any earlier 401 in the chain means one refresh retry has already happened, so this
        // request is not retried again.
        while (prior != null) {
            if (prior.code == 401) return null
            prior = prior.priorResponse
        }
        // Without a TokenSnapshot tag there is no record of which tokens failed, so no refresh is
        // attempted.
        val sent = request.tag(TokenSnapshot::class.java) ?: return null
        val fresh = refresher.refreshAfter401(sent) ?: return null
        return request.newBuilder()
            .header("Authorization", "Bearer $fresh")
            .build()
    }
}
