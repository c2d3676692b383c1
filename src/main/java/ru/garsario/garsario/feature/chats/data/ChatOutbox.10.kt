package ru.garsario.garsario.feature.chats.data

import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Singleton
import kotlin.random.Random
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import retrofit2.HttpException
import ru.garsario.garsario.core.platform.Mime
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Singleton
class ChatOutbox : SessionHooks {

    /** How a single send attempt ended. */
    private sealed interface Outcome {
        /** Accepted by the server. */
        data object Sent : Outcome
        /** The source file can no longer be read. */
        data object LostFile : Outcome
        /** Server definitively rejected the draft (4xx except 408/429). */
        data class Refused(val note: String) : Outcome
        /** Transport / transient — same draft may be retried with the same id. */
        data object NetworkFailed : Outcome
    }

    /** The account and session epoch a send belongs to. */
    private data class SendingSession(val owner: String, val epoch: Long)

    /**
     * A one-shot text send: [commit] runs the admission once; a second call fails.
     */
    class TextAdmission internal constructor(
        val clientId: String,
        private val admit: suspend () -> String?,
    ) {
        private val started = AtomicBoolean(false)

        suspend fun commit(): String? {
            // compareAndSet lets only the first caller run admit, even when calls race; every
            // later call throws IllegalStateException.
            check(started.compareAndSet(false, true)) { "Text intent already submitted" }
            return admit()
        }
    }

    companion object {
        /** Human note for a server-definitive 4xx, and only then: 408/429 and
         *  all non-4xx errors count as transient and give `null`. */
        fun serverRefused(e: Throwable): String? {
            // Errors that are not HTTP errors, such as IO failures, give null and count as
            // transient.
            val code = (e as? HttpException)?.code() ?: return null
            return when (code) {
                // This branch must stay above the 400..499 range, because `when` takes the first
                // match.
                408, 429 -> null // timeouts / throttling — look the same as transport
                in 400..499 -> when (code) {
                    401 -> "Сессия истекла. Войдите снова, затем повторите отправку."
                    403 -> "Отправить не удалось: нет доступа к этому чату."
                    413 -> "Файл слишком большой для отправки. Выберите, пожалуйста, файл поменьше."
                    else -> "Отправить не удалось — сообщение не приняли. Попробуйте отправить заново."
                }
                else -> null
            }
        }

        /** The JSON body for sending a message; empty fields are left out. */
        fun sendBody(
            text: String?,
            attachments: List<Attachment>,
            replyToId: String?,
            forwardedFrom: String?,
            clientId: String?,
        ): JsonObject = buildJsonObject {
            // Null and empty text are both left out. The same rule applies to clientId.
            if (!text.isNullOrEmpty()) put("text", text)
            if (attachments.isNotEmpty()) put("attachments", JsonArray(attachments.map { it.toJson() }))
            // Only null is left out here, so an empty replyToId or forwardedFrom is still sent.
            replyToId?.let { put("replyToId", it) }
            forwardedFrom?.let { put("forwardedFrom", it) }
            if (!clientId.isNullOrEmpty()) put("clientId", clientId)
        }

        /** Local id: `local_<time>_<random>`. The time part mixes milliseconds with
         *  a slice of the nanosecond clock; the random part keeps ids made in the
         *  same instant apart. */
        fun newLocalId(): String {
            // Milliseconds are scaled by 1000 and the microsecond slice of the nano clock fills
            // the last three digits (0..999). For example, 1_000 ms and nanoTime 5_678_000 give
            // 1_000_678.
            val timeId = System.currentTimeMillis() * 1_000 + ((System.nanoTime() / 1_000) % 1_000)
            // The random suffix lies in 0 until 2^32.
            return "local_${timeId}_${Random.nextLong(1L shl 32)}"
        }

        /** The message attachment for an uploaded blob. Server dimensions are used
         *  only when both are in range; otherwise the local ones are kept. Sizes and
         *  durations that are not positive are ignored. */
        fun uploadedAttachment(a: Attachment, d: JsonObject): Attachment {
            // Values outside 1..100_000, or missing ones, become null.
            val width = long_(d, "width")
                ?.takeIf { it in 1..100_000 }?.toInt()
            val height = long_(d, "height")
                ?.takeIf { it in 1..100_000 }?.toInt()
            // Width and height are taken as a pair, so a server width is never mixed with a local
            // height.
            val (finalWidth, finalHeight) = if (width != null && height != null) width to height else a.width to a.height
            return Attachment(
                kind       = a.kind,
                url        = str(d, "url").orEmpty(),
                name       = a.name ?: str(d, "name"),
                size       = long_(d, "size")?.takeIf { it > 0 } ?: a.size?.takeIf { it > 0 },
                mime       = str(d, "mime") ?: a.mime,
                durationMs = a.durationMs ?: long_(d, "durationMs")?.takeIf { it > 0 },
                waveform   = a.waveform,
                width      = finalWidth,
                height     = finalHeight,
                thumbUrl   = str(d, "thumbUrl")?.takeIf { it.isNotBlank() },
                contactName = a.contactName,
                contactPhones = a.contactPhones,
                voiceIdentity110 = a.voiceIdentity110,
            )
        }

        /** Best-effort MIME guess from a file name's extension. */
        private fun guessMime(name: String): String =
            Mime.fromExtension(name.substringAfterLast('.', "").lowercase())
    }

}
