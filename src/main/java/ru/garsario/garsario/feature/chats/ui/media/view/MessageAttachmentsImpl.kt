/*
 * Draws a message's attachments inside a chat bubble, plus the pieces they share: the lookup of a
 * downloaded file, video poster frames, the attachment context menu and the media grid tile.
 * MessageAttachmentsImpl splits the attachments into an album of images and videos, which Album
 * and Tile draw, and the rest, which go to the animation, voice note or file card views. A tap on
 * the album puts the attachment into state. That opens the chat gallery when a gallery host is
 * provided, or a standalone video or photo viewer otherwise. Services come from rememberChatMedia,
 * and the upload progress and download sets are collected as state, so tiles and cards recompose
 * as these change.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ContactCard
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.animation.ChatAnimatedAttachment
import ru.garsario.garsario.feature.chats.ui.media.animation.isChatAnimation
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackPopup
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackState
import ru.garsario.garsario.feature.chats.ui.media.common.quickTap
import ru.garsario.garsario.feature.chats.ui.media.common.rememberBubbleImageModel
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.ChatGalleryDialog
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryItem
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.LocalChatGalleryHost
import ru.garsario.garsario.feature.chats.ui.media.voice.VoiceNote
import ru.garsario.garsario.feature.chats.ui.media.voice.voiceListened
import ru.garsario.garsario.feature.chats.ui.media.voice.voicePlaybackKey
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.ContextMenuItem
import ru.garsario.garsario.ui.motion.FloatingContextMenu
import ru.garsario.garsario.ui.motion.Icon

/** Width of media in a bubble. */
val MEDIA_WIDTH = 280.dp

/** Thumbnails of the gallery strip; the current one is wider. */
val THUMB_W = 44.dp
val THUMB_H = 56.dp
val THUMB_CURRENT_W = 72.dp

/** The file of [att] already on this computer: its own, or the player cache's copy. */
internal fun downloadedFile(att: Attachment, cache: ChatPlayerCache): File? =
    att.localPath?.let(::File)?.takeIf { it.isFile }
        ?: AppConfig.mediaUrl(att.url)?.let { cache.cachedOrNull(it) }

/** The poster frame and duration of a video, extracted once and then cached. */
@Composable
fun rememberVideoFrame(att: Attachment): VideoFrame {
    // This cache supplies the poster frames. Everything below uses the resolved media url as the
    // key, or the raw url when mediaUrl returns null.
    val frames = rememberChatMedia().videoFrames()
    val url = AppConfig.mediaUrl(att.url)
    // It starts from what is known without any work: the server thumbnail if there is one, else a
    // cached frame, and the duration from the attachment, else from the cache. It is keyed on url
    // and thumbUrl, so a different attachment starts over.
    var frame by remember(att.url, att.thumbUrl) {
        mutableStateOf(
            VideoFrame(
                att.thumbUrl?.let(AppConfig::mediaUrl) ?: url?.let(frames::cached)?.file,
                att.durationMs ?: url?.let(frames::cached)?.durationMs,
            ),
        )
    }
    // It restarts when the url or local path changes, so a file that appears on disk later gets
    // another chance.
    LaunchedEffect(att.url, att.localPath) {
        // There is nothing to fetch when both parts are already known, for example an attachment
        // with thumbUrl and durationMs both set.
        if (frame.model != null && frame.durationMs != null) return@LaunchedEffect
        val local = att.localPath?.let(::File)?.takeIf { it.isFile }
        val key = url ?: att.url
        // A file that still exists at localPath is handed to seedVideoFrame before get runs. A
        // failure there is swallowed by runCatching, so get is still tried.
        if (local != null) runCatching { seedVideoFrame(frames, key, local) }
        // Any failure or a null result from get leaves the frame as it was.
        val got = runCatching { frames.get(key) }.getOrNull() ?: return@LaunchedEffect
        // This only fills gaps: a model or duration that is already present wins over what get
        // returned.
        frame = VideoFrame(frame.model ?: got.file, frame.durationMs ?: got.durationMs)
    }
    return frame
}

/**
 * Wraps an attachment with its menu: a secondary click opens «Открыть», «Сохранить как…» and
 * «Показать в папке» (the last one only once the file is on this computer).
 */
@Composable
fun AttachmentMenuArea(
    attachment: Attachment,
    onOpenExternally: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    val media = rememberChatMedia()
    val scope = rememberCoroutineScope()
    val snack = remember { MediaSnackState() }
    // This is the file that «Показать в папке» offers, and null hides that item. It and menuAt are
    // handed to handleAttachmentMenuPointers. Here only close writes menuAt, and it writes null.
    val shown = remember { mutableStateOf<File?>(null) }
    val menuAt = remember { mutableStateOf<Offset?>(null) }
    val density = LocalDensity.current
    // The pointer handler restarts when the attachment url changes, so it never works with the
    // previous attachment.
    Box(Modifier.pointerInput(attachment.url) { awaitPointerEventScope { handleAttachmentMenuPointers(attachment, media, shown, menuAt) } }) {
        content()
        // A non-null position means the menu is open, and close sets it back to null.
        menuAt.value?.let { at ->
            val close = { menuAt.value = null }
            // The menu opens at the pointer position, which is converted from pixels to dp with
            // the current density.
            FloatingContextMenu(
                onDismissRequest = close,
                offset = with(density) { DpOffset(at.x.toDp(), at.y.toDp()) },
            ) {
                // Each item closes the menu before it runs its action, so the menu is gone while
                // saving or opening is in progress.
                ContextMenuItem(AttachmentMenuTexts.OPEN, XionIcons.openInNew, onClick = { close(); onOpenExternally() })
                ContextMenuItem(AttachmentMenuTexts.SAVE_AS, onClick = {
                    close()
                    scope.launch { saveAttachmentAndNotify(media, attachment, snack) }
                })
                // This item exists only while shown holds a file. If showInFolder returns false,
                // the snack reports the failure.
                shown.value?.let { file ->
                    ContextMenuItem(AttachmentMenuTexts.SHOW_IN_FOLDER, onClick = {
                        close()
                        if (!ru.garsario.garsario.ui.platform.DesktopActions.showInFolder(file)) snack.show(AttachmentMenuTexts.SHOW_FAILED)
                    })
                }
            }
        }
        // The snack popup sits inside the same Box, so save and show-in-folder messages appear
        // over this attachment.
        MediaSnackPopup(snack)
    }
}

/** One tile of the media grid: the photo, or the video's poster with its length. */
@Composable
fun MediaCell(item: GalleryItem, onClick: () -> Unit) {
    val att = item.attachment
    Box(
        Modifier.aspectRatio(1f).padding(1.dp).clip(RoundedCornerShape(4.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .quickTap(if (item.isVideo) "Смотреть видео" else "Открыть фото", onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A video shows its poster frame, the play icon and, once known, its length. A photo shows
        // its bubble image model.
        if (item.isVideo) {
            val frame = rememberVideoFrame(att)
            // Before a poster is known, only the play icon and the surface background show. The
            // image appears when rememberVideoFrame fills in the model.
            frame.model?.let { AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            Icon(XionIcons.PlayCircleFill, null, Modifier.size(36.dp), Color.White)
            frame.durationMs?.let {
                Text(
                    RuFormats.voiceDuration(it),
                    Modifier.align(Alignment.BottomEnd).padding(4.dp).background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(4.dp)).padding(horizontal = 4.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        } else {
            AsyncImage(rememberBubbleImageModel(att), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/**
 * The attachments of one message in its bubble: photos and videos as an album (a tap opens the
 * gallery, or the viewer outside a chat), animations, voice notes and file or contact cards. With
 * [overlayFooter] the [footer] is drawn over the album's corner.
 */
@Composable
fun MessageAttachmentsImpl(
    message: ChatMessage,
    mine: Boolean,
    modifier: Modifier = Modifier,
    overlayFooter: Boolean = false,
    footer: (@Composable () -> Unit)? = null,
) {
    val media = rememberChatMedia()
    val scope = rememberCoroutineScope()
    val host = LocalChatGalleryHost.current
    // This maps an attachment url to its upload fraction. It is read by the album tiles and the
    // file cards.
    val uploads by media.uploadProgress().state.collectAsStateWithLifecycle()
    val downloading by media.fileOpener().downloading.collectAsStateWithLifecycle()
    // The host's id is preferred. Outside a chat, the signed-in user's id is read from the auth
    // state's current value, and it may be null.
    val myId = host?.myId ?: media.authRepository().state.value.user?.id
    // The album holds images and videos but leaves out animations, even when their kind is image
    // or video.
    val album = message.attachments.filter {
        !isChatAnimation(it) && MediaRules.kindOf(it.kind).let { k -> k == MediaRules.Kind.Image || k == MediaRules.Kind.Video }
    }
    // This is the attachment whose viewer is open, and null means none is open. A tile tap sets
    // it, and every viewer's onDismiss clears it.
    var opened by remember { mutableStateOf<Attachment?>(null) }
    val snack = remember { MediaSnackState() }
    Column(modifier.width(MEDIA_WIDTH), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (album.isNotEmpty()) Box {
            Album(album, uploads) { opened = it }
            // With overlayFooter the footer sits over the album's bottom-end corner instead of
            // below the column.
            if (overlayFooter && footer != null) Box(Modifier.align(Alignment.BottomEnd).padding(6.dp)) { footer() }
        }
        // Everything not in the album is drawn below it in message order. Membership is checked
        // with equals on Attachment.
        message.attachments.filter { it !in album }.forEach { att ->
            when {
                isChatAnimation(att) -> ChatAnimatedAttachment(att)
                MediaRules.kindOf(att.kind) == MediaRules.Kind.Audio -> {
                    // It is keyed on the message id and url, so the flag survives recomposition
                    // but starts as false for another message.
                    val reported = remember(message.id, att.url) { mutableStateOf(false) }
                    VoiceNote(
                        att,
                        playbackKey = att.voiceIdentity ?: voicePlaybackKey(message.id, att.url),
                        listened = voiceListened(mine, message.senderId, att.listenedBy, myId),
                        onPlayStarted = {
                            // Only someone else's note is marked, and only once per showing.
                            if (!mine && myId != null && !message.isLocal && !reported.value) {
                                // The flag is set before the coroutine starts, so a second play
                                // start while the call is still running is not reported again.
                                reported.value = true
                                scope.launch { markAttachmentListened(media, message, myId, reported) }
                            }
                        },
                        senderAvatar = message.senderAvatar,
                        senderName = message.senderName,
                        senderUserId = message.senderId,
                    )
                }
                else -> AttachmentMenuArea(att, onOpenExternally = { scope.launch { openAttachmentAndNotify(media.fileOpener(), att, snack) } }) {
                    // The contact card is held per url. It stays null for non-contact files and
                    // until contactPreview returns.
                    var contact by remember(att.url) { mutableStateOf<ContactCard?>(null) }
                    if (ContactCard.isContact(att)) LaunchedEffect(att.url) {
                        contact = media.fileOpener().contactPreview(att, message.id) { true }
                    }
                    // The upload ring shows only for urls present in uploads, and busy marks a url
                    // that the file opener is downloading.
                    AttachmentFileCard(
                        att = att,
                        contact = contact,
                        upload = uploads[att.url]?.let(::Upload),
                        busy = att.url in downloading,
                        open = { scope.launch { openAttachmentAndNotify(media.fileOpener(), att, snack) } },
                    )
                }
            }
        }
        // Without the overlay, the footer goes below only when every attachment is in the album.
        // For example, 3 photos and 1 file give an album size of 3 against 4 attachments, so no
        // footer is drawn here.
        if (!overlayFooter && album.isNotEmpty() && message.attachments.size == album.size) footer?.invoke()
    }
    MediaSnackPopup(snack)
    // The gallery takes priority whenever a host exists. Without one, a video opens the player,
    // and anything else opens the photo viewer.
    opened?.let { att ->
        when {
            host != null -> ChatGalleryDialog(message, att, onDismiss = { opened = null })
            MediaRules.kindOf(att.kind) == MediaRules.Kind.Video -> VideoPlayerDialog(att, onDismiss = { opened = null })
            else -> {
                val photos = album.filter { MediaRules.kindOf(it.kind) == MediaRules.Kind.Image }
                // The viewer gets only the photos. indexOf returns -1 when att is not among them,
                // and coerceAtLeast turns that into the first page.
                PhotoViewerDialog(photos, photos.indexOf(att).coerceAtLeast(0), onDismiss = { opened = null })
            }
        }
    }
}

/** Up to [MediaRules.ALBUM_TILES] tiles; the last one tells how many more there are. */
@Composable
private fun Album(items: List<Attachment>, uploads: Map<String, Float>, onOpen: (Attachment) -> Unit) {
    val shown = items.take(MediaRules.ALBUM_TILES)
    // The extra count from MediaRules.albumExtra is drawn only on the last shown tile.
    val extra = MediaRules.albumExtra(items.size)
    // A single item keeps its own shape instead of a square.
    if (shown.size == 1) {
        val att = shown.single()
        // The ratio falls back from the attachment's own width and height, to a ratio stored for
        // the url, and then to a square.
        val ratio = MediaRules.bubbleRatio(att.width, att.height) ?: PhotoRatioStore.get(att.url) ?: 1f
        Tile(att, uploads[att.url], 0, Modifier.fillMaxWidth().aspectRatio(ratio), onOpen)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Tiles go two to a row, so with an odd count the last row holds a single tile.
        shown.chunked(2).forEachIndexed { row, pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                pair.forEachIndexed { col, att ->
                    val last = row * 2 + col == shown.lastIndex
                    Tile(att, uploads[att.url], if (last) extra else 0, Modifier.weight(1f).aspectRatio(1f), onOpen)
                }
            }
        }
    }
}

/**
 * One album tile shows the picture, or the poster for a video, with a play icon for video. It adds
 * an upload ring while upload is non-null and a dimmed "+N" cover when extra is positive.
 */
@Composable
private fun Tile(att: Attachment, upload: Float?, extra: Int, modifier: Modifier, onOpen: (Attachment) -> Unit) {
    val video = MediaRules.kindOf(att.kind) == MediaRules.Kind.Video
    Box(
        modifier.clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = 0.08f))
            .quickTap(if (video) "Смотреть видео" else "Открыть фото") { onOpen(att) },
        contentAlignment = Alignment.Center,
    ) {
        // For a video, the model is the poster frame and can be null until one is found, in which
        // case no image is drawn yet.
        val model = if (video) rememberVideoFrame(att).model else rememberBubbleImageModel(att)
        model?.let { AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        if (video) Icon(XionIcons.PlayCircleFill, MediaRules.videoCaption(att.durationMs), Modifier.size(44.dp), Color.White)
        // Only a non-null upload draws the ring, filled to that fraction.
        if (upload != null) CircularProgressIndicator({ upload }, Modifier.size(40.dp), color = Color.White)
        if (extra > 0) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)), contentAlignment = Alignment.Center) {
            Text("+$extra", color = Color.White, style = MaterialTheme.typography.headlineSmall)
        }
    }
}
