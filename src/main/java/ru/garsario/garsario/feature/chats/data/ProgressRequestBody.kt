/*
 * Counts bytes as they pass from a buffer into the real sink and reports each running total. The
 * total is the delegate's length, which is -1 by OkHttp convention when unknown.
 */
package ru.garsario.garsario.feature.chats.data

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/** Wraps [delegate] and reports the bytes written so far against its length. */
class ProgressRequestBody(
    private val delegate: RequestBody,
    private val onProgress: (sent: Long, total: Long) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        // Local to each writeTo call, so a repeated write counts from zero again.
        var sent = 0L
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                sent += byteCount
                onProgress(sent, total)
            }
        }.buffer()
        delegate.writeTo(counting)
        // Flushing pushes the last buffered bytes through the counting sink, so the final report
        // reaches the full length.
        counting.flush()
    }
}
