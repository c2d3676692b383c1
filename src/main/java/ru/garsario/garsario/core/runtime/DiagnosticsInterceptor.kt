/*
 * Times each OkHttp call whose path does not begin with /api/runtime/ and records one "http"
 * sample per call in DiagnosticBuffer, labelled from the status code or the failure.
 */
package ru.garsario.garsario.core.runtime

import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response

@Singleton
class DiagnosticsInterceptor @Inject constructor(private val buffer: DiagnosticBuffer) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        if (chain.request().url.encodedPath.startsWith("/api/runtime/")) return chain.proceed(chain.request())
        // Bind the sample to the owner/generation the call ran under; the buffer drops it
        // if enabled, owner or generation have since changed.
        val owner = buffer.currentOwner()
        val epoch = buffer.currentEpoch()
        val started = System.nanoTime(); var outcome = "ok"
        try {
            return chain.proceed(chain.request()).also {
                // The status code alone sets the label: 503 gives 5xx, 404 gives 4xx, and anything
                // lower, redirects included, gives ok.
                outcome = when { it.code >= 500 -> "5xx"; it.code >= 400 -> "4xx"; else -> "ok" }
            }
        } catch (e: IOException) {
            // An IOException counts as cancelled if the call was canceled, otherwise as network;
            // it is rethrown either way.
            outcome = if (chain.call().isCanceled()) "cancelled" else "network"
            throw e
        } finally {
            buffer.add(DiagnosticSample("http", (System.nanoTime() - started) / 1_000_000, outcome), owner, epoch)
        }
    }
}
