/*
 * Fetches one chat message over HTTP for the push target code. The constructor validates a base
 * URL that must end at /api/. get() builds chats/{chat}/messages/{message} below that base and
 * sends a bearer token with caching disabled. A 200 reply is read up to a size limit and parsed as
 * a JSON object; any other code returns only the code. close() releases the client's pooled
 * connections and threads.
 */
package ru.garsario.garsario.core.push

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlinx.serialization.json.JsonObject

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import ru.garsario.garsario.core.api.xionJson

internal class TargetHttp(prefix: String) : TargetTransport, AutoCloseable {
    private val base = (prefix.trimEnd('/') + "/").toHttpUrl()
    init {
        // The base must be exactly the /api/ root, with no credentials embedded in the URL.
        require(base.encodedPath == "/api/" && base.username.isEmpty() && base.password.isEmpty())
        require(base.query == null && base.fragment == null)
        // Plain HTTP is only allowed for loopback hosts.
        require(base.isHttps || base.host in setOf("localhost", "127.0.0.1", "::1"))
    }
    /**
     * The 5-second limit covers the whole call. Redirects are not followed, so a 3xx comes back as
     * its code with no body.
     */
    private val http = OkHttpClient.Builder().callTimeout(5, TimeUnit.SECONDS)
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).build()
    /**
     * Moves the blocking execute() off the caller's thread.
     */
    override suspend fun get(chat: String, message: String, bearer: String): TargetReply =
        withContext(Dispatchers.IO) {
            // Both ids become single path segments; "." or ".." would otherwise change the
            // resolved path.
            require(targetHint(chat) != null && targetHint(message) != null)
            // addPathSegment percent-encodes each id and adds it as a single segment below the
            // base.
            val url = base.newBuilder().addPathSegment("chats").addPathSegment(chat)
                .addPathSegment("messages").addPathSegment(message).build()
            // use() closes the response on every path, including when the size check throws.
            http.newCall(Request.Builder().url(url).header("Authorization", "Bearer $bearer")
                .header("Cache-Control", "no-store").get().build()).execute().use { response ->
                if (response.code != 200) return@use TargetReply(response.code, null)
                // Read one byte past the limit to detect oversized bodies.
                val bytes = response.body.byteStream().readNBytes(1_048_577).also {
                    // Throws if the body exceeds 1,048,576 bytes (1 MiB) instead of parsing a
                    // truncated body.
                    require(it.size <= 1_048_576)
                }
                // JSON that is not an object still returns code 200, with a null body.
                TargetReply(200, xionJson.parseToJsonElement(bytes.toString(Charsets.UTF_8)) as? JsonObject)
            }
        }
    /**
     * Drops pooled connections and stops the dispatcher's threads; calls made after this are not
     * expected to run.
     */
    override fun close() = Unit.also {
        // evictAll closes idle pooled connections. shutdown lets already queued calls finish but
        // accepts no new ones.
        http.connectionPool.evictAll(); http.dispatcher.executorService.shutdown()
    }
}
