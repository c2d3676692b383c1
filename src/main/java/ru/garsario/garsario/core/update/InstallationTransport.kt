/*
 * Posts an installation metadata snapshot to app/installation-metadata under a fixed /api/ base
 * and turns the outcome into an InstallationResponse. report receives the snapshot, the bearer and
 * the identity check as lambdas, so each is evaluated only when that step is reached. It runs the
 * blocking OkHttp call on Dispatchers.IO. A 200 counts as ACCEPTED only when the acknowledgement
 * echoes the sent sequence and passes every shape check; other statuses map to INVALIDATE,
 * AUTH_WAIT, SUSPEND or RETRY. close releases the client's pooled connections and dispatcher
 * threads.
 */
package ru.garsario.garsario.core.update

import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * baseURL is checked at construction, so an unacceptable base throws IllegalArgumentException from
 * the constructor. Because enabled defaults to false, report returns DISABLED until a real flag is
 * passed.
 */
class InstallationTransport(
    private val baseURL: HttpUrl,
    private val enabled: () -> Boolean = { false },
) : AutoCloseable {
    // Only HTTPS is accepted, except for loopback hosts, which may use plain HTTP.
    init { require(baseURL.isHttps || baseURL.host in setOf("localhost", "127.0.0.1", "::1")) }
    // The base must be exactly "/api/" with no credentials, query or fragment, so resolving a
    // relative path always stays under /api/.
    init { require(baseURL.encodedPath == "/api/" && baseURL.username.isEmpty() && baseURL.password.isEmpty() && baseURL.query == null && baseURL.fragment == null) }
    // Each call gets a 5 s total budget and no retries. Redirects are not followed, so a 3xx
    // response falls through to RETRY.
    private val http = OkHttpClient.Builder().callTimeout(5, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).build()

    // The enabled flag and current identity are rechecked after every slow step. A change at any
    // point yields STALE, not a send or an accept.
    suspend fun report(snapshot: () -> InstallationSnapshot, capturedBearer: () -> String, identityIsCurrent: () -> Boolean): InstallationResponse = withContext(Dispatchers.IO) {
        // DISABLED is returned only here, before any work; if the flag is switched off later, the
        // result is STALE instead.
        if (!enabled()) return@withContext InstallationResponse(InstallationResult.DISABLED)
        if (!identityIsCurrent()) return@withContext InstallationResponse(InstallationResult.STALE)
        try {
            val report = snapshot()
            val body = report.body().toString()
            // The limit counts UTF-8 bytes, so a Cyrillic letter counts as two. The same string
            // that is measured is the one posted. An oversize body throws here and ends in the
            // catch as RETRY or STALE before any request is made.
            require(body.toByteArray(Charsets.UTF_8).size <= 8_192)
            // The bearer is fetched only after the body passes the size check. A blank bearer also
            // fails its require and lands in the catch.
            val bearer = capturedBearer()
            require(bearer.isNotBlank())
            if (!enabled() || !identityIsCurrent()) return@withContext InstallationResponse(InstallationResult.STALE)
            // Resolving against the /api/ base gives /api/app/installation-metadata.
            val endpoint = baseURL.resolve("app/installation-metadata") ?: error("endpoint")
            val request = Request.Builder().url(endpoint).header("Authorization", "Bearer $bearer").post(body.toRequestBody("application/json".toMediaType())).build()
            // use closes the response on every path, including the early STALE return inside it.
            http.newCall(request).execute().use { response ->
                if (!enabled() || !identityIsCurrent()) return@withContext InstallationResponse(InstallationResult.STALE)
                when (response.code) {
                    200 -> {
                        // Reading 8193 bytes at most bounds memory while still detecting a body
                        // over the 8192 limit.
                        val bytes = response.body.byteStream().readNBytes(8_193)
                        require(bytes.size <= 8_192)
                        // A body that is not valid JSON, or is JSON but not an object, throws here
                        // and is handled by the catch.
                        val ack = Json.parseToJsonElement(bytes.decodeToString()) as JsonObject
                        // The ack must contain exactly these five keys, no more and no fewer.
                        require(ack.keys == setOf("ok", "schemaVersion", "acceptedSequence", "metadataReportedAt", "freshUntil"))
                        // JsonPrimitive equality compares both the content and whether the value
                        // was quoted. So the string "true", or a version written as 1.0 or "1",
                        // fails this check.
                        require(ack["ok"] == JsonPrimitive(true) && ack["schemaVersion"] == JsonPrimitive(1))
                        // The server must echo the sequence carried by the snapshot that was sent,
                        // which ties the ack to this request.
                        require(ack["acceptedSequence"] == JsonPrimitive(report.sequence))
                        // The value must be a quoted string that Instant.parse accepts; a missing
                        // key, a bare number or an unparseable text throws.
                        fun instant(key: String): Instant {
                            val value = ack[key] as? JsonPrimitive ?: error("ack")
                            require(value.isString)
                            return Instant.parse(value.content)
                        }
                        // freshUntil must be exactly 24 h (86 400 s) after metadataReportedAt.
                        require(instant("freshUntil") == instant("metadataReportedAt").plusSeconds(86_400))
                        // This last check, made after parsing, keeps an ack from being returned
                        // when the flag or the identity changed while the body was being read.
                        if (!enabled() || !identityIsCurrent()) return@withContext InstallationResponse(InstallationResult.STALE)
                        // The two timestamps are parsed again here, and the ack stores the
                        // sequence that was sent, which matches the echoed one.
                        InstallationResponse(InstallationResult.ACCEPTED, ack = InstallationAck(report.sequence, instant("metadataReportedAt"), instant("freshUntil")))
                    }
                    400, 409 -> InstallationResponse(InstallationResult.INVALIDATE)
                    401, 403 -> InstallationResponse(InstallationResult.AUTH_WAIT)
                    404, 405, 422 -> InstallationResponse(InstallationResult.SUSPEND)
                    // Retry-After may be delta seconds ("120" gives 120) or an RFC 1123 date,
                    // which becomes seconds from now, floored at 0. Anything unparseable gives
                    // null.
                    429 -> InstallationResponse(InstallationResult.RETRY, response.header("Retry-After")?.let { header -> header.toLongOrNull()?.takeIf { it >= 0 } ?: runCatching { (ZonedDateTime.parse(header, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() - Instant.now().epochSecond).coerceAtLeast(0) }.getOrNull() })
                    else -> InstallationResponse(InstallationResult.RETRY)
                }
            }
        } catch (ex: CancellationException) {
            // Rethrown so coroutine cancellation is never reported as RETRY.
            throw ex
        } catch (_: Exception) {
            // Any failed require or parse, and any I/O error, lands here.
            InstallationResponse(if (identityIsCurrent()) InstallationResult.RETRY else InstallationResult.STALE)
        }
    }

    // evictAll closes idle pooled connections, and shutdown stops the dispatcher's executor from
    // taking new tasks.
    override fun close() {
        http.connectionPool.evictAll()
        http.dispatcher.executorService.shutdown()
    }
}
