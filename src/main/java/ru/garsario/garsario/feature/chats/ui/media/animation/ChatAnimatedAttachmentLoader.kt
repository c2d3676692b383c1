/*
 * Fetches the encoded bytes for an animated attachment, decodes them and plays the frames into
 * Compose state. The bytes come, in order, from the in-memory cache for this owner, a local file
 * or a file in the player cache, Coil's disk cache copied under a byte cap, and finally a network
 * prefetch that runs only when a download was requested. After a successful native decode the
 * bytes are cached. Frames are then pushed to the main thread one at a time, and each write
 * carries the caller's ticket along with generationState. After decoding, the function never
 * returns normally: it waits for cancellation and clears the frame on the way out.
 */
package ru.garsario.garsario.feature.chats.ui.media.animation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap

import coil3.PlatformContext
import coil3.SingletonImageLoader

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import okio.Buffer
import okio.buffer

import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.MediaPublication
import ru.garsario.garsario.feature.chats.ui.media.common.ChatMediaEntryPoint

// ═══════════════════════════════════════════════════════════════════════════
// Анимация вложения: кадры `ImageBitmap` сменяют друг друга с задержками,
// заданными самой анимацией.
// ═══════════════════════════════════════════════════════════════════════════

private const val CHAT_ANIMATION_CACHE = 8_388_608L

/**
 * Loads an attachment animation and plays its frames into frameState until it is cancelled.
 */
internal suspend fun loadChatAnimatedAttachment(
    attachment: Attachment,
    owner: Pair<String, AccountEnd>,
    openRequest: Int,
    media: ChatMediaEntryPoint,
    downloadState: MutableState<Boolean>,
    authRepository: AuthRepository,
    session: AccountEnd,
    noteState: MutableState<String>,
    motion: Boolean,
    foreground: Boolean,
    ticket: Int,
    generationState: MutableIntState,
    frameState: MutableState<ImageBitmap?>,
    finishedState: MutableState<Boolean>,
) {
    // Ключ кэша: URL вложения и, если файл лежит локально, его размер и
    // время изменения.
    val key = "${attachment.url}:${attachment.localPath?.let { File(it).let { f -> "${f.length()}:${f.lastModified()}" } }}"
    // A miss, including a lookup for an owner the cache is not active for, falls through to the
    // file sources.
    val bytes = encodedChatAnimations.get(owner, key) ?: run {
        val local = attachment.localPath?.let(::File)
        // url may be null, and then only a local file can supply bytes.
        val url = AppConfig.mediaUrl(attachment.url)
        // Готовый файл: локальный или уже лежащий в кэше плеера.
        val ready = local ?: url?.let { media.playerCache().cachedOrNull(it) }
        if (ready != null) {
            // read throws for a missing, empty or over-cap file, and the caller turns that into
            // its failure note.
            ChatAnimationLimits.read(ready)
        } else {
            // Иначе — дисковый кэш Coil, не больше предела.
            val diskCache = SingletonImageLoader.get(PlatformContext.INSTANCE).diskCache
            val disk = url?.let { diskCache?.openSnapshot(it) }
            // A snapshot exists only when diskCache was non-null, so the checkNotNull inside never
            // fails; it only narrows the type for the call after it.
            val fromDisk = disk?.use { snapshot ->
                checkNotNull(diskCache)
                diskCache.fileSystem.source(snapshot.data).buffer().use { source ->
                    val sink = Buffer()
                    var copied = 0L
                    while (true) {
                        // The chunk limit lets the copy go at most one byte past the cap. With a
                        // cap of 8_388_608, once 8_388_608 bytes are copied the limit is 1, so an
                        // oversized entry fails on the next check without reading the rest.
                        val limit = minOf(8_192L, CHAT_ANIMATION_CACHE + 1L - copied)
                        val read = source.read(sink, limit)
                        if (read < 0L) break
                        copied += read
                        // An oversized entry throws IllegalArgumentException here, and the
                        // enclosing use blocks close the source and the snapshot.
                        require(copied <= CHAT_ANIMATION_CACHE)
                    }
                    // Reached only when the source ended within the cap.
                    sink.readByteArray()
                }
            }
            // Из сети — только когда загрузка запрошена.
            fromDisk ?: if ((downloadState.value || openRequest > 0) && url != null) {
                // Each publish step runs inside mutateProfileSession, and a false result aborts
                // the prefetch.
                val publicationOwner = MediaPublication { publish ->
                    if (!authRepository.mutateProfileSession(session, publish)) {
                        // A failed session mutation ends the load as a cancellation, not as an
                        // error.
                        throw CancellationException("Owner changed")
                    }
                }
                // The prefetch gets the byte cap, the declared attachment size, and a liveness
                // check that turns a session-check exception into false.
                val file = media.playerCache().prefetch(
                    url,
                    CHAT_ANIMATION_CACHE,
                    attachment.size,
                    { runCatching { authRepository.checkProfileSession(session) }.isSuccess },
                    publicationOwner,
                )
                ChatAnimationLimits.read(file)
            } else {
                null
            }
        }
    }
    // With no bytes, only the note is updated and nothing is decoded.
    if (bytes == null) {
        // For example, a GIF that is neither cached nor requested for download ends here, and
        // setLoadingNote runs on the main thread with the note state.
        withContext(Dispatchers.Main, setLoadingNote(noteState))
        return
    }

    // This context is captured so the decode callback can check this coroutine's cancellation.
    val foregroundToken = currentCoroutineContext()
    // Throwing from the callback on cancellation or a failed session check stops decoding midway.
    val decoded = NativeChatAnimation.decode(bytes) {
        foregroundToken.ensureActive()
        authRepository.checkProfileSession(session)
    }
    // use closes the decoded animation when playback ends, fails or is cancelled.
    decoded.use { animation ->
        authRepository.mutateProfileSession(session) {
            // Encoded bytes are cached only after a successful decode, under the profile session
            // mutation.
            encodedChatAnimations.put(owner, key, bytes)
        }
        try {
            var frame = 0
            var completed = 0
            while (true) {
                authRepository.checkProfileSession(session)
                // Each frame is converted just before it is shown, not all of them up front.
                val next = animation.frames[frame].asComposeImageBitmap()
                withContext(Dispatchers.Main, applyDecodedFrame(ticket, next, generationState, frameState))
                // With a single frame or motion off, only the first frame is shown.
                if (animation.frames.size == 1 || !motion) break
                // delaysMs is indexed like frames; for example, with delays [100, 40] the first
                // frame stays 100 ms and the second 40 ms.
                delay(animation.info.delaysMs[frame].toLong())
                frame += 1
                // Wrapping to frame 0 counts one full loop, and playback continues only while
                // chatAnimationPlaying allows it.
                if (frame == animation.frames.size) {
                    frame = 0
                    completed += 1
                    // For example, with loops = 1 playback stops right after the first full pass,
                    // since completed = 1 is not below 1.
                    if (!chatAnimationPlaying(motion, foreground, completed, animation.loops)) break
                }
            }
            // Reached after a break: a single frame, motion turned off, or the loop limit.
            withContext(Dispatchers.Main, applyDecodedState(ticket, motion, animation, generationState, finishedState))
            // The last frame stays on screen until this coroutine is cancelled, and then the
            // finally block clears it.
            awaitCancellation()
        } finally {
            // Кадр сбрасывается и при отмене.
            withContext(NonCancellable + Dispatchers.Main, clearFrame(ticket, generationState, frameState))
        }
    }
}
