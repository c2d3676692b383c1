/*
 * Derives the media client from the bare one and adds the guard twice. As an application
 * interceptor it checks the URL the caller asked for. As a network interceptor it checks every hop
 * actually sent, including redirects that OkHttp follows itself.
 */
package ru.garsario.garsario.core.api

import java.io.IOException
import okhttp3.Authenticator
import okhttp3.CookieJar
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Клиент для публичных media-запросов: без cookies, аутентификаторов и
 * заголовков авторизации; допускает только HTTPS без учётных данных в URL.
 */
object PublicMedia {
    const val CLIENT: String = "public_media"

    fun client(bare: OkHttpClient): OkHttpClient = bare.newBuilder()
        .cookieJar(CookieJar.NO_COOKIES)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .followSslRedirects(false)
        .addInterceptor(guard)
        .addNetworkInterceptor(guard)
        .build()

    private val guard = Interceptor { chain ->
        val request = chain.request()
        // A failing URL throws before proceeding, so no connection is made for it.
        if (!(request.url.isHttps &&
                request.url.username.isEmpty() &&
                request.url.password.isEmpty())
        ) {
            throw IOException("Небезопасный адрес медиа")
        }
        chain.proceed(
            request.newBuilder()
                .removeHeader("Authorization")
                .removeHeader("Cookie")
                .removeHeader("Proxy-Authorization")
                .build(),
        )
    }
}
