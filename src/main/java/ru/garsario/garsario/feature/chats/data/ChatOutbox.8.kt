package ru.garsario.garsario.feature.chats.data

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.runtime.ResumableUploader
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Singleton
class ChatOutbox @Inject constructor(
    private val api: ChatsApi,
    internal val chatList: ChatListRepository,
    private val progress: UploadProgress,
    private val resumable: ResumableUploader,
) : SessionHooks {

    // Клиентские id пересылок по ключу операции (владелец/эпоха/чат/сообщение).
    private val forwardIds = ConcurrentHashMap<String, String>()

    /**
     * Кэширует отправленные медиафайлы (image/video/audio) под серверным
     * url вложения. Списки сопоставляются попарно; при разной длине
     * ничего не делается.
     */
    private suspend fun adoptSent(
        local: List<Attachment>,
        uploaded: List<Attachment>,
        session: SendingSession,
    ) {
        if (local.size != uploaded.size) return
        for ((l, s) in local.zip(uploaded)) {
            val localPath = l.localPath ?: continue
            // Entries still local or without a server url have no key to cache under.
            if (s.isLocal || s.url.isEmpty()) continue
            val kind = s.kind
            if (kind != "image" && kind != "video" && kind != "audio") continue
            try {
                withContext(Dispatchers.IO) {
                    GalleryCache.adoptSentCache(
                        sourcePath = localPath,
                        serverUrl = s.url,
                        kind = kind,
                        name = s.name ?: l.name,
                        requestContext = session,
                    )
                }
            } catch (e: CancellationException) {
                // Coroutine cancellation must propagate and not be treated as a cache failure.
                throw e
            } catch (e: Exception) {
                // Для аудио сбой кэширования — ошибка отправки;
                // для остальных видов — только предупреждение в лог.
                if (kind == "audio") throw e
                Log.w("XionOutbox", "кэш отправленного: ${e.javaClass.simpleName}")
            }
        }
    }

    // ── Загрузка вложений (с диска) ───────────────────────────────────────

    /**
     * Заливает файл через [ResumableUploader]; multipart-загрузка идёт через
     * [ChatsApi.upload]. Прогресс отправки передаётся в [UploadProgress].
     */
    private suspend fun upload(
        resolvedPath: String,
        att: Attachment,
        session: SendingSession,
    ): Attachment {
        guard(session)
        val file = File(resolvedPath)
        val name = att.name ?: file.name
        val mime = att.mime ?: guessMime(file.name)

        // MIME задаётся явно в делегате тела запроса.
        val delegate = file.asRequestBody(mime?.toMediaTypeOrNull())
        // Прогресс отправки тела вложения.
        val body = ProgressRequestBody(delegate) { sent, total ->
            uploadProgress(session, att, sent, total)
        }
        val part = MultipartBody.Part.createFormData("file", name, body)

        val json = try {
            resumable.upload(
                file = file,
                name = name,
                mime = mime ?: "application/octet-stream",
                onProgress = { sent, total -> uploadProgress(session, att, sent, total) },
                uploadMultipart = { guard(session); api.upload(part, RequestSessionEpoch(session.epoch)) },
            ).also { guard(session) }
        } catch (e: Exception) {
            // При ошибке сбрасываем прогресс вложения.
            mutateSession(session) { progress.clear(att.url) }
            throw e
        }
        return uploadedAttachment(att, json)
    }

    // ── Пересланное ───────────────────────────────────────────────────────

    /**
     * Пересылка — обычная отправка с forwardedFrom; вложения исходного
     * сообщения передаются как есть. Клиентский id один и тот же для
     * повторов одной и той же пересылки.
     */
    suspend fun forward(targetChatId: String, source: ChatMessage): ChatMessage {
        val session = sendingSession()
        requireWritable(targetChatId)
        guard(session)
        // id кэшируется по ключу операции: повторная пересылка того же
        // сообщения в тот же чат получает тот же id. Владелец и эпоха
        // сессии входят в ключ, чтобы id не переходил между сессиями.
        val operationKey =
            session.owner + "|" + session.epoch + "|" + targetChatId + "|" + source.id
        // getOrPut on a ConcurrentMap goes through putIfAbsent, so concurrent callers all get the
        // one stored id.
        val clientId = forwardIds.getOrPut(operationKey) {
            "fwd_" + (System.nanoTime() / 1000) + "_" + Random.nextLong(2L shl 31)
        }
        val body = sendBody(
            source.text,
            source.attachments,
            null,
            source.forwardedFrom ?: source.senderName,
            clientId,
        )
        val msg = ChatMessage.fromJson(api.send(targetChatId, body, RequestSessionEpoch(session.epoch)))
        mutateSession(session) {
            // Two-argument remove drops the entry only while it still maps to this clientId. If
            // send throws, this line is never reached, so a retry reuses the same id.
            forwardIds.remove(operationKey, clientId)
            chatList.requestRefresh()
        }
        return msg
    }

}
