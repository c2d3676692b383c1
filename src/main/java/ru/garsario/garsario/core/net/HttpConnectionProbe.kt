/*
 * Checks whether the server can be reached by sending one GET through a stripped-down copy of an
 * injected OkHttp client, then turns the status code or the failure into a ProbeResult. The copy
 * from newBuilder shares the source client's connection pool and dispatcher, but it adds tight
 * timeouts and fixed identifying headers. Each check suspends until OkHttp's asynchronous callback
 * resumes it, and cancelling the check cancels the HTTP call.
 */
package ru.garsario.garsario.core.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Authenticator
import okhttp3.Callback
import okhttp3.Call
import okhttp3.CookieJar
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Singleton scope means that, under injection, one probe and its derived client serve every
 * caller.
 */
@Singleton
class HttpConnectionProbe(client: OkHttpClient, private val url: String) : ConnectionProbe {
    /**
     * The injected path probes a fixed version endpoint through the "bare" client.
     */
    @Inject constructor(@Named("bare") bare: OkHttpClient) : this(bare, "https://app-host.example/api/app/version")

    /**
     * A 3 s bound on the whole call, with no retries, cookies, cache, auth or inherited
     * interceptors, so the result reflects only the raw server round trip.
     */
    private val client = client.newBuilder()
        .callTimeout(3, TimeUnit.SECONDS)
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .cookieJar(CookieJar.NO_COOKIES)
        .cache(null)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .eventListener(EventListener.NONE)
        .apply { interceptors().clear(); networkInterceptors().clear() }
        .addInterceptor { it.proceed(it.request().newBuilder()
            .header("User-Agent", "HEON-Windows/1.12.0 (281; native)")
            .header("X-HEON-Channel", "windows")
            .header("X-HEON-Platform", "windows")
            .header("X-HEON-Build", "281").build()) }
        .build()

    /**
     * Each check builds a new request for the same url, and with caching disabled every result
     * reflects a live round trip.
     */
    override suspend fun check(): ProbeResult = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(Request.Builder().url(url).get().build())
        // Cancelling the waiting coroutine also cancels the in-flight HTTP call.
        continuation.invokeOnCancellation { call.cancel() }
        // enqueue runs the call on OkHttp dispatcher threads, so the callbacks below resume the
        // coroutine from a thread other than the caller's.
        call.enqueue(object : Callback {
            // Any I/O failure, including a timeout, counts as Unreachable.
            override fun onFailure(call: Call, e: IOException) = continuation.resume(ProbeResult.Unreachable)
            override fun onResponse(call: Call, response: Response) {
                // Redirects are not followed, so 3xx (and 1xx) responses land in the else branch
                // as Unreachable.
                val result = when (response.code) {
                    in 200..299 -> ProbeResult.Reachable
                    in 400..499 -> ProbeResult.ClientError
                    in 500..599 -> ProbeResult.ServiceUnavailable
                    else -> ProbeResult.Unreachable
                }
                // Closing frees the connection; a close error is ignored because the status code
                // has already been read.
                try { response.close() } catch (_: IOException) {}
                // OkHttp calls exactly one of onFailure or onResponse per call, so the
                // continuation is resumed only once.
                continuation.resume(result)
            }
        })
    }
}
