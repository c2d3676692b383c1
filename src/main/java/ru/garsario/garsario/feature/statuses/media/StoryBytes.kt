/*
 * Defines the reply type and the fetch contract for story media, plus a bridge that runs an OkHttp
 * Call from a coroutine. awaitStory enqueues the call and resumes the caller with the result of
 * read, or with the exception raised by the network or by read. read runs on OkHttp's callback
 * thread before the response closes, so it must consume the body itself.
 */
package ru.garsario.garsario.feature.statuses.media

import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** One reply for story media: [bytes] is empty for HEAD and for any status other than 200. */
class StoryBytes(
    val status: Int,
    val mime: String?,
    val length: Long?,
    val bytes: ByteArray,
    val partial: Boolean,
)

/** Fetches story media at a contract [path]; [head] asks for the headers only. */
interface StoryFetch {
    suspend fun fetch(path: String, head: Boolean): StoryBytes
}

/**
 * Runs the call and hands the response to [read] on OkHttp's thread; the response is closed
 * afterwards. Cancelling the coroutine cancels the call.
 */
internal suspend fun <T> Call.awaitStory(read: (Response) -> T): T = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            cont.resumeWith(Result.failure(e))
        }

        override fun onResponse(call: Call, response: Response) {
            // An exception thrown by read, including a failed check, is captured by runCatching
            // and resumed into the caller.
            cont.resumeWith(runCatching { response.use(read) })
        }
    })
}
