/*
 * Streams an HTTP response body into a file and accepts it only when the whole resource arrived. A
 * failing code, a partial 206 range, a size above maxBytes, or a byte count that disagrees with
 * any known size all throw IOException. The caller's current() check runs before every read, so an
 * outdated download stops with CancellationException. Once streaming has started, every failure
 * deletes part before rethrowing.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.min

import okhttp3.Response

internal fun writeCompleteMedia(
    response: Response,
    part: File,
    expectedSize: Long? = null,
    maxBytes: Long = Long.MAX_VALUE,
    current: () -> Boolean = { true },
) {
    // This check and the size checks below run before the try block, so an early rejection leaves
    // any existing file at part untouched.
    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
    // A 206 counts as complete only when it covers the whole resource, e.g. "bytes 0-999/1000";
    // any other range throws.
    val partial = if (response.code == 206) {
        val matched = Regex("""bytes 0-(\d+)/(\d+)""")
            .matchEntire(response.header("Content-Range").orEmpty())
            ?: throw IOException("Неполный диапазон медиа")
        val end = matched.groupValues[1].toLongOrNull() ?: throw IOException("Некорректный диапазон")
        val total = matched.groupValues[2].toLongOrNull() ?: throw IOException("Некорректный размер")
        // For "bytes 0-499/1000", end 499 differs from total − 1 = 999, so the range is rejected.
        if (total <= 0L || end != total - 1L) throw IOException("Неполный диапазон медиа")
        total
    } else null
    // contentLength() returns -1 when the length is unknown; that becomes null and is skipped by
    // the checks below.
    val body = response.body.contentLength().takeIf { it >= 0L }
    // Every size known in advance must fit within maxBytes, so an oversized download fails before
    // the file is opened.
    if (maxBytes <= 0L || listOfNotNull(body, partial, expectedSize).any { it < 0L || it > maxBytes }) {
        throw IOException("Превышен предел загрузки медиа")
    }
    try {
        val written = response.body.byteStream().use { input ->
            part.outputStream().use { output ->
                val buffer = ByteArray(16384)
                var total = 0L
                while (true) {
                    // The check runs before each read, so a stale request stops mid-stream.
                    if (!current()) throw CancellationException("Obsolete media request")
                    // Read at most one byte past the limit so an oversized body is detected
                    val limit = min(buffer.size.toLong(), maxBytes - total + if (maxBytes == Long.MAX_VALUE) 0 else 1).coerceAtLeast(1L).toInt()
                    val read = input.read(buffer, 0, limit)
                    if (read < 0) break
                    // With maxBytes 100 and 95 written, up to 6 bytes are read; getting more than
                    // 5 means the body is too large.
                    if (read > maxBytes - total) throw IOException("Превышен предел загрузки медиа")
                    output.write(buffer, 0, read)
                    total += read
                }
                total
            }
        }
        // Each known size must equal the bytes written. A Content-Length of 1000 with 900 bytes
        // received fails, and an empty body always fails.
        if (written <= 0L || listOfNotNull(body, partial, expectedSize).any { it != written }) {
            throw IOException("Медиа загружено не полностью")
        }
    } catch (failure: Throwable) {
        // Any failure, including cancellation, removes the partial file before rethrowing.
        part.delete()
        // Rethrowing the same Throwable keeps its type, so a CancellationException still reaches
        // the caller as a cancellation.
        throw failure
    }
}
