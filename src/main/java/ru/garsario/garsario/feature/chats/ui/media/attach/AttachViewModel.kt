/*
 * Collects attachments from the clipboard, pickers and the camera and sends each to its own path:
 * images go to a shared photo editor session, videos to a preview queue and then a single
 * compression job, and other files to the file path. Background steps go through work(), which
 * raises the busy counter before launching. Results leave through the events channel. GIF and
 * editor work carries fences built from the cleared flag, editorRevision and a captured session
 * check, so work that finishes after its owner has changed can be dropped. onCleared fails pending
 * Sends and deletes every temp file the model owns.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.awt.image.BufferedImage
import java.io.File
import java.io.InputStream
import java.util.Collections
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.OutboxFiles
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.MediaTexts
import ru.garsario.garsario.feature.chats.ui.media.animation.PreparedLocalChatMedia
import ru.garsario.garsario.feature.chats.ui.media.editor.EditorPhoto
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoEditorSession
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoQuality
import ru.garsario.garsario.feature.chats.ui.media.prep.MediaPrepFiles
import ru.garsario.garsario.feature.chats.ui.media.prep.VideoCompressLock
import ru.garsario.garsario.feature.chats.ui.media.prep.VideoInput
import ru.garsario.garsario.feature.chats.ui.media.prep.VideoPreparer
import ru.garsario.garsario.feature.chats.ui.media.prep.WindowsVideoCompressor
import ru.garsario.garsario.feature.chats.ui.media.prep.probeVideo
import ru.garsario.garsario.ui.platform.Dropped
import ru.garsario.garsario.ui.platform.distinctAttachmentFiles
import kotlin.jvm.internal.Ref

/**
 * Screen state and attachment pipeline.
 */
class AttachViewModel private constructor(
    private val outbox: OutboxFiles,
    internal val files: MediaPrepFiles,
    private val captureGifFence: () -> (() -> Boolean),
) : ViewModel() {
    /**
     * The injected path builds the GIF fence from the auth repository.
     */
    @Inject
    internal constructor(
        outbox: OutboxFiles,
        files: MediaPrepFiles,
        auth: ru.garsario.garsario.feature.auth.data.AuthRepository,
    ) : this(
        outbox,
        files,
        {
            // Each fence call takes a snapshot of the current profile session; the returned check
            // passes only while checkProfileSession accepts that snapshot without throwing.
            val frozen = auth.captureProfileSession()
            val stillCurrent: () -> Boolean = { runCatching { auth.checkProfileSession(frozen) }.isSuccess }
            stillCurrent
        },
    )

    /**
     * With the default fence every session check passes, so only the cleared flag and
     * editorRevision can make GIF work stale.
     */
    internal constructor(outbox: OutboxFiles, cacheRoot: File, captureGifFence: () -> (() -> Boolean) = { { true } }) :
        this(outbox, MediaPrepFiles(cacheRoot), captureGifFence)

    /**
     * Shared by every VideoPreparer that startCompression creates.
     */
    private val compressor = WindowsVideoCompressor()

    /**
     * Number of work() blocks started; confirmClipboardFiles and sendVideoPreview refuse to act
     * while it is above zero.
     */
    internal val _busy = MutableStateFlow(0)
    val busy: StateFlow<Int> = _busy.asStateFlow()

    /**
     * Null while no transcode runs; startCompression sets it to 0, the preparer callback updates
     * it, and the finally block and cancelVideo reset it.
     */
    private val _videoProgress = MutableStateFlow<Int?>(null)
    val videoProgress: StateFlow<Int?> = _videoProgress.asStateFlow()

    internal val _dialog = MutableStateFlow<AttachDialog?>(null)
    val dialog: StateFlow<AttachDialog?> = _dialog.asStateFlow()

    /** An undelivered Send reports a failed disposition instead of leaving its owner pending. */
    private val _events = Channel<AttachEvent>(Channel.UNLIMITED, onUndeliveredElement = { e ->
        (e as? AttachEvent.Send)?.disposition?.invoke(false)
    })
    /**
     * receiveAsFlow hands each event to only one collector.
     */
    val events: Flow<AttachEvent> = _events.receiveAsFlow()

    /**
     * The latest compression job; its isActive state blocks a second transcode from this model.
     */
    private var videoJob: Job? = null

    /** FIFO queue of picked videos: the preview shows one, the rest wait their turn. */
    private val videoDrafts = ArrayDeque<VideoDraft>()

    /**
     * The draft on screen; offerVideo fills it before it queues anything, so the queue is only
     * used while a preview is showing.
     */
    internal var videoPreview: VideoDraft? by mutableStateOf(null)
        private set

    /**
     * Null while the editor is closed; openEditor creates it on demand.
     */
    var editor: PhotoEditorSession? by mutableStateOf(null)
        private set

    /**
     * Increases with each EditorPhoto and is the key for gifFences and gifOriginals.
     */
    internal var nextPhotoId = 1L
    /**
     * Volatile because fence lambdas read it off the main thread.
     */
    @Volatile private var cleared = false
    /**
     * Synchronized because keepGif removes entries on the IO dispatcher; onCleared iterates it
     * while holding its lock, which a synchronized set requires.
     */
    internal val gifOwned: MutableSet<File> = Collections.synchronizedSet(mutableSetOf<File>())
    /**
     * A photo id listed here counts as a GIF, and its check decides whether preparing that GIF may
     * go on.
     */
    internal val gifFences: MutableMap<Long, () -> Boolean> = mutableMapOf()
    internal val gifOriginals: MutableMap<Long, File> = mutableMapOf()
    /**
     * Raised by closeEditor, sendEditor and onCleared; work that captured an older value counts as
     * stale.
     */
    private var editorRevision = 0L
    internal var gifReservations = 0

    init {
        // Failures during cleanup are swallowed, so they never reach the screen.
        viewModelScope.launch(Dispatchers.IO) { runCatching { files.cleanupOld() } }
    }

    /**
     * Maps a pasted image's signature to the temp file written for it.
     */
    private val pastedImages = mutableMapOf<String, File>()

    /** Pasted non-image files wait for explicit confirmation before they are sent. */
    internal var clipboardFiles by mutableStateOf<List<File>>(emptyList())
        private set

    private var attachmentPhotoHd = false

    fun onClipboard(dropped: Dropped) = when (dropped) {
        is Dropped.Picture -> onPastedImage(dropped.image)
        is Dropped.Files -> {
            // Every file already held by the editor, the clipboard list, the video queue or the
            // preview; incoming files are filtered against this list.
            val existing = editor?.photos.orEmpty().map { it.source } +
                clipboardFiles + videoDrafts.map { it.file } + listOfNotNull(videoPreview?.file)
            val incoming = distinctAttachmentFiles(dropped.files, existing)
            // Images go to the editor at once; other files wait in clipboardFiles until they are
            // confirmed.
            incoming.filter { kindOf(it) == MediaRules.Kind.Image }.takeIf(List<File>::isNotEmpty)?.let(::onPhotosPicked)
            val rest = incoming.filterNot { kindOf(it) == MediaRules.Kind.Image }
            clipboardFiles = clipboardFiles + rest
        }
    }

    fun removeClipboardFile(file: File) {
        clipboardFiles = clipboardFiles.filterNot { it == file }
    }

    fun cancelClipboardFiles() { clipboardFiles = emptyList() }

    fun confirmClipboardFiles() {
        if (_busy.value > 0) return
        val files = clipboardFiles
        // The list is emptied before routing, so a repeated confirm has nothing left to send.
        clipboardFiles = emptyList()
        onFiles(files)
    }

    /** Existing files are grouped by kind and routed to the photo, video or file pipeline. */
    fun onFiles(list: List<File>) {
        val realFiles = list.filter { it.isFile }
        if (realFiles.isEmpty()) return
        val kinds = realFiles.groupBy { kindOf(it) }
        kinds[MediaRules.Kind.Image]?.let { onPhotosPicked(it) }
        // Each video is offered on its own: the first becomes the preview and the rest queue.
        kinds[MediaRules.Kind.Video]?.forEach { onVideoPicked(it) }
        (kinds[MediaRules.Kind.File].orEmpty() + kinds[MediaRules.Kind.Audio].orEmpty()).forEach { onFilePicked(it) }
    }

    /** Pasted image: deduplicated by its signature, then opened in the editor. */
    fun onPastedImage(image: BufferedImage) = work {
        val signature = withContext(Dispatchers.IO) { pastedImageSignature(image) }
        val existing = pastedImages[signature]
        // A paste of the same image that is already in the editor is ignored.
        if (existing != null && editor?.photos?.any { it.source == existing } == true) return@work
        val source = withContext(Dispatchers.IO) { writePastedImage(image) }
        // Checked again after the write has suspended: if a paste of the same image finished in
        // the meantime, the new copy is deleted.
        if (pastedImages[signature]?.let { file -> editor?.photos?.any { it.source == file } } == true) {
            source.delete(); return@work
        }
        pastedImages[signature] = source
        openEditor(listOf(EditorPhoto(nextPhotoId++, source, source.path)))
    }

    /**
     * Classifies by the mime type derived from the file name only; a name with no known mime type
     * falls through to File.
     */
    private fun kindOf(f: File) =
        when {
            MediaRules.mimeFromName(f.name).orEmpty().startsWith("image/") -> MediaRules.Kind.Image
            MediaRules.mimeFromName(f.name).orEmpty().startsWith("video/") -> MediaRules.Kind.Video
            else -> MediaRules.Kind.File
        }

    /** Photos not yet in the editor are prepared in the background. */
    fun onPhotosPicked(list: List<File>) {
        // Both the editor sources and the recorded GIF originals count as already present.
        val existing = editor?.photos.orEmpty().flatMap { listOfNotNull(it.source, gifOriginals[it.id]) }
        val pending = distinctAttachmentFiles(list, existing)
        if (pending.isEmpty()) return
        // The session is captured at pick time. ownerCurrent adds the cleared flag, and
        // stillCurrent also needs an unchanged revision: picking at revision 3 and then calling
        // closeEditor (revision 4) makes stillCurrent return false.
        val sessionCurrent = captureGifFence(); val ownerCurrent = { !cleared && sessionCurrent() }
        val revision = editorRevision; val stillCurrent = { ownerCurrent() && revision == editorRevision }
        work { preparePickedPhotos(pending, stillCurrent, ownerCurrent) }
    }

    /** Camera capture: a video goes to the preview, a photo straight into the editor. */
    fun onCaptured(file: File) {
        // Decided by the mp4 extension alone; owned=true means this model deletes the file later.
        if (file.extension.equals("mp4", ignoreCase = true)) offerVideo(file, owned = true)
        else openEditor(listOf(EditorPhoto(nextPhotoId++, file, file.path)))
    }

    internal fun openEditor(photos: List<EditorPhoto>) {
        // An open session is reused; a new one takes the current HD setting.
        val session = editor ?: PhotoEditorSession().also {
            it.hd = attachmentPhotoHd; editor = it
        }
        session.add(photos)
    }

    /** One HD toggle for the open editor and for editors opened later. */
    fun attachmentQuality(hd: Boolean) {
        attachmentPhotoHd = hd
        editor?.hd = hd
    }

    fun closeEditor() {
        // Raised even when no editor is open, so photo preparation still pending becomes stale.
        editorRevision += 1
        val session = editor ?: return; editor = null
        dropOwned(session.photos.toList())
    }

    fun sendEditor() {
        val session = editor ?: return
        // Checked before any state changes, so the editor stays open and the user can undo the
        // edits.
        if (session.photos.any { (it.id in gifFences || it.source.extension.equals("gif", true)) && !it.edits.isEmpty }) {
            snack("GIF нельзя отправить с правками фото: отмените правки, чтобы сохранить анимацию"); return
        }
        // The editor closes and the revision moves before work starts; pending picks for this
        // session are then discarded.
        editorRevision += 1
        editor = null
        val photos = session.photos.toList()
        val quality = PhotoQuality.of(session.hd)
        if (photos.isEmpty()) return
        // The fences are captured now; sending goes on only while every fence passes and the model
        // is not cleared.
        val gifChecks = photos.mapNotNull { gifFences[it.id] }
        val stillCurrent = { !cleared && gifChecks.all { it() } }
        work { sendEditorPhotos(photos, stillCurrent, quality) }
    }

    /**
     * Returns null when a GIF has edits, when rendering fails, or when the fallback rules reject
     * the source.
     */
    internal suspend fun prepareEdited(p: EditorPhoto, quality: PhotoQuality): Attachment? {
        val source = p.source
        val openSource = { source.inputStream() }
        // Owned copies do not pass their temp file name on to photoName.
        val rawName = if (p.ownedPath != null) null else source.name
        val name = MediaRules.photoName(rawName, System.currentTimeMillis())
        // A photo is treated as a GIF if a fence is registered for it, if its extension is gif, or
        // if a content check on IO says so.
        val gif = p.id in gifFences || source.extension.equals("gif", ignoreCase = true) || isGif(source)
        if (gif) {
            if (!p.edits.isEmpty) {
                snack("GIF нельзя отправить с правками фото: отмените правки, чтобы сохранить анимацию")
                return null
            }
            // The fence recorded at pick time is used; without one, a fresh session snapshot is
            // taken.
            val fence = gifFences[p.id] ?: captureGifFence()
            return keepGif(source) { !cleared && fence() }
        }
        if (p.edits.isEmpty) return preparePhoto(openSource, name, source, quality)
        var out = files.newTemp("photo", "webp")
        // Edits are rendered on the Default dispatcher; on failure the temp output is deleted and
        // null is returned.
        val rendered = withContext(Dispatchers.Default) { bakeEditedPhoto(openSource, p, out, quality) }
        if (!rendered) {
            out.delete(); return null
        }
        return keep(out, name, MediaRules.Kind.Image, "image/webp")
    }

    internal suspend fun isGif(f: File) = withContext(Dispatchers.IO) { isGifFile(f) }

    internal suspend fun keepGif(src: File, authorized: () -> Boolean): Attachment {
        val caller = currentCoroutineContext()
        // Checks both the caller's coroutine (not the IO context) and the authorization, and
        // throws a cancellation when either has ended.
        val guard = { caller.ensureActive(); if (!authorized()) throw CancellationException("GIF owner changed") }
        var prepared: PreparedLocalChatMedia? = null
        var committed = false
        try {
            withContext(Dispatchers.IO) {
                val holder = Ref.ObjectRef<PreparedLocalChatMedia?>()
                // The inner keepGif reports its prepared media through the ref even when it
                // throws, so the finally block still copies it out for cleanup.
                try { keepGif(holder, src, guard) } finally { prepared = holder.element }
            }
            // Run again after returning from IO, because the authorization may have changed while
            // the work ran.
            guard()
            committed = true
            return checkNotNull(prepared).attachment
        } catch (error: Throwable) {
            // Until the attachment is handed over, the prepared file is still ours to remove.
            if (!committed) prepared?.file?.let { it.delete(); gifOwned.remove(it) }
            throw error
        }
    }

    internal fun dropOwned(photos: List<EditorPhoto>) {
        photos.forEach {
            gifFences.remove(it.id)
            gifOriginals.remove(it.id)
        }
        // Deletion failures are ignored, but the path is always removed from gifOwned.
        photos.mapNotNull { it.ownedPath }.forEach { path -> runCatching { File(path).delete() }; gifOwned.remove(File(path)) }
    }

    override fun onCleared() {
        // Set first so that every fence built with the flag fails from here on.
        cleared = true
        editorRevision += 1
        // Cancelling the channel makes every pending and later Send fail closed.
        _events.cancel()
        synchronized(gifOwned) { gifOwned.forEach(File::delete); gifOwned.clear() }
        editor?.let { dropOwned(it.photos.toList()) }
        editor = null
        // Only files the model created are deleted; the user's own picked videos stay.
        videoDrafts.filter { it.owned }.forEach { it.file.delete() }
        videoPreview?.takeIf { it.owned }?.file?.delete()
        videoDrafts.clear(); videoPreview = null
        super.onCleared()
    }

    /** Picked video: the preview opens, we transcode only after confirmation. */
    fun onVideoPicked(file: File) = offerVideo(file, owned = false)

    private fun offerVideo(file: File, owned: Boolean) {
        // Paths that are not regular files are ignored silently.
        if (!file.isFile) return
        val draft = VideoDraft(file, owned)
        if (videoPreview == null) videoPreview = draft else videoDrafts.addLast(draft)
    }

    /** Closing the preview drops its video and shows the next one in the queue. */
    fun cancelVideoPreview() {
        // The file is deleted only when the model owns it; the next queued draft becomes the
        // preview, or null when the queue is empty.
        videoPreview?.takeIf { it.owned }?.file?.delete()
        videoPreview = videoDrafts.removeFirstOrNull()
    }

    /** The send button in the video preview; locked while other work or a video job is running. */
    fun sendVideoPreview() {
        // The next queued draft is promoted before preparation starts, so the preview moves on at
        // once.
        if (_busy.value > 0 || videoJob?.isActive == true) return
        val draft = videoPreview ?: return
        videoPreview = videoDrafts.removeFirstOrNull()
        prepareVideo(draft.file, draft.owned)
    }

    /** Hands the video and its size to the background video pipeline. */
    private fun prepareVideo(file: File, owned: Boolean) = work { prepareVideoFile(file, file.length(), owned) }

    /** Processing of any picked document — from a picker or from a paste. */
    fun onFilePicked(file: File, owned: Boolean = false, stillAuthorized: (() -> Boolean)? = null) {
        work { pickFile(stillAuthorized, file, owned) }
    }

    /** Starts the transcode for the already-shown preview; `false` when another compression is running. */
    internal fun startCompression(file: File, size: Long, owned: Boolean): Boolean {
        // Only one job per model; the shared lock below also guards against jobs from other
        // instances.
        if (videoJob?.isActive == true) {
            snack("Одно видео уже готовится — дождитесь, пожалуйста")
            return false
        }
        // Compressions run one at a time (see [VideoCompressLock]); a held lock is
        // refused upfront rather than queued.
        if (!VideoCompressLock.tryAcquire()) {
            snack("Телефон сейчас готовит другое видео — попробуйте, пожалуйста, через минуту")
            return false
        }
        _videoProgress.value = 0
        val job = viewModelScope.launch {
            try {
                // AsIs copies the original into the cache; Compressed uses the preparer's temp
                // file directly; TooHeavy shows a dialog with the byte count and emits nothing.
                when (val r = VideoPreparer(compressor, { files.newTemp("video", "mp4") }).prepare(VideoInput.Local(file), size, true) { _videoProgress.value = it }) {
                    is VideoPreparer.Result.AsIs -> keepVideo(file, file.name, false, copy = true)
                    is VideoPreparer.Result.Compressed -> keepVideo(r.file, file.name, true, copy = false)
                    is VideoPreparer.Result.TooHeavy -> {
                        _videoProgress.value = null
                        _dialog.value = AttachDialog.VideoTooHeavy(r.bytes)
                        null
                    }
                }?.let { emit(AttachEvent.Ready(listOf(it))) }
            } catch (e: CancellationException) {
                // Rethrown so that a cancellation is not reported as a read error.
                throw e
            } catch (e: Exception) {
                snack(MediaTexts.error("не удалось прочитать видео"))
            } finally {
                _videoProgress.value = null
                // The owned source is deleted in every outcome, including cancellation.
                if (owned) file.delete()
            }
        }
        // Released on any completion, whether normal, failed or cancelled, and paired with the
        // successful tryAcquire above.
        job.invokeOnCompletion { VideoCompressLock.release() }
        videoJob = job
        return true
    }

    fun cancelVideo() {
        // Progress is cleared at once instead of waiting for the job's finally block.
        videoJob?.cancel(); _videoProgress.value = null
    }

    fun dismissDialog() { _dialog.value = null }

    /**
     * Tries to re-encode the photo to webp; if that fails, a copy of the original is kept,
     * provided the original is not empty and does not exceed the fixed size limit.
     */
    private suspend fun preparePhoto(open: () -> InputStream, name: String, fallback: File?, quality: PhotoQuality = PhotoQuality.Standard): Attachment? {
        var out = files.newTemp("photo", "webp")
        val done = withContext(Dispatchers.Default) { prepareImage(open, out, quality) }
        if (done) return keep(out, name, MediaRules.Kind.Image, "image/webp")
        out.delete()
        val f = fallback ?: return null
        if (f.length() == 0L || f.length() > 24_117_248L) return null
        // A fallback without an extension gets the temp extension jpg, and its mime type comes
        // from the original name.
        return keep(withContext(Dispatchers.IO) { files.newTemp("photo", f.extension.ifBlank { "jpg" }).also { f.copyTo(it, overwrite = true) } }, f.name, MediaRules.Kind.Image, MediaRules.mimeFromName(f.name))
    }

    /** [copy] = the source is passed through as is and must go into the cache first. */
    internal suspend fun keepVideo(file: File, originalName: String, compressed: Boolean, copy: Boolean): Attachment {
        val probe = probeVideo(VideoInput.Local(file))
        // Compressed output is always mp4; a file passed through keeps the mime type derived from
        // its name.
        val mime = if (compressed) "video/mp4" else MediaRules.mimeFromName(file.name)
        val name = MediaRules.videoName(originalName, compressed, mime, System.currentTimeMillis())
        val src = if (copy) {
            // The cache copy takes its extension from the generated name, or mp4 when the name has
            // no dot.
            withContext(Dispatchers.IO) { files.copyToTemp(file, name.substringAfterLast('.', "mp4")) }
        } else {
            file
        }
        // A probed width or height that is zero or negative is stored as null.
        return keep(src, name, MediaRules.Kind.Video, mime).copy(
            durationMs = probe.durationMs,
            width = probe.displaySize.first.takeIf { it > 0 },
            height = probe.displaySize.second.takeIf { it > 0 },
        )
    }

    internal suspend fun keep(file: File, name: String, kind: MediaRules.Kind, mime: String?): Attachment =
        withContext(Dispatchers.IO) { keepAttachment(file, kind, name, mime) }

    private fun work(block: suspend () -> Unit) {
        // Raised synchronously before launch, so the busy check sees it even before the coroutine
        // runs.
        _busy.update { it + 1 }
        viewModelScope.launch { runWork(block) }
    }

    internal fun emit(e: AttachEvent) {
        // Capacity is unlimited, so failure means the channel is closed: the Send's
        // disposition is reported as failed.
        if (_events.trySend(e).isFailure) (e as? AttachEvent.Send)?.disposition?.invoke(false)
    }

    internal fun snack(text: String) { emit(AttachEvent.Snack(text)) }

    /**
     * owned marks a file the model created, which it must delete when the draft is dropped or
     * processed.
     */
    data class VideoDraft(val file: File, val owned: Boolean)
}
