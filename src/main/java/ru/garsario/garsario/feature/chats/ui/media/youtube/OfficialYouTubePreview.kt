/*
 * Downloads a YouTube video's thumbnail JPEG with OkHttp and wraps it in a YouTubePreview, turning
 * the asynchronous callback into a suspending call. fetch builds the request through the
 * companion's request, enqueues it, and resumes with a preview, null for a rejected response, or
 * the thrown error.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class OfficialYouTubePreview : YouTubePreviewSource {
    private val client: OkHttpClient = OfficialYouTubeOEmbed.newBareClient()

    override suspend fun fetch(video: YouTubeVideo): YouTubePreview? =
        suspendCancellableCoroutine { continuation ->
            val request = request(video)
            val call = client.newCall(request)
            // Cancelling the waiting coroutine aborts the in-flight HTTP call, so no download
            // continues after the caller stops waiting.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    try {
                        val preview = response.use { current ->
                            val body = current.body
                            // Any non-200 status, missing body, declared length over 131,072 bytes
                            // or type other than image/jpeg yields null. An unknown length
                            // (reported as -1) passes this check.
                            if (
                                current.code != 200 ||
                                body == null ||
                                body.contentLength() > 131_072L ||
                                body.contentType()?.let { it.type == "image" && it.subtype == "jpeg" } != true
                            ) {
                                null
                            } else {
                                // Reads at most 131,073 bytes, one past the limit, so a body
                                // without a declared length is still read only to a bounded size.
                                body.byteStream().use { stream ->
                                    YouTubePreview(stream.readNBytes(131_073)).takeIf(YouTubePreview::valid)
                                }
                            }
                        }
                        // The isActive guard skips resuming a continuation that was already
                        // cancelled.
                        if (continuation.isActive) continuation.resume(preview)
                    } catch (error: Exception) {
                        if (continuation.isActive) continuation.resumeWithException(error)
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(e)
                }
            })
        }

    companion object {
        /**
         * The thumbnail URL is built from the video id.
         */
        internal fun request(video: YouTubeVideo): Request = Request.Builder()
            .url("https://i.ytimg.com/vi/${video.id}/hqdefault.jpg")
            .header("Accept", "image/jpeg")
            .get()
            .build()
    }
}
