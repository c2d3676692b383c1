package ru.garsario.garsario.feature.chats.ui.media.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.compose.LocalPlatformContext
import java.io.File
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.chats.data.Attachment

/** The listened-voice colour. */
val LocalVoiceListenedColor: ProvidableCompositionLocal<Color> = staticCompositionLocalOf { Color(0xFF0B63CE) }

/**
 * The cast throws ClassCastException on first composition if the graph doesn't implement
 * ChatMediaEntryPoint.
 */
@Composable
internal fun rememberChatMedia(): ChatMediaEntryPoint = remember { Xion.graph } as ChatMediaEntryPoint

/** A playable URL for an attachment — the local file if there is one, else the server URL. */
internal fun Attachment.playbackUri(): String? = localPath?.let { File(it).toURI().toString() } ?: AppConfig.mediaUrl(url)

/** Coil model for a photo — the local file if there is one, else the server URL. */
internal fun Attachment.imageModel(): Any? = localPath?.let { File(it) } ?: AppConfig.mediaUrl(url)

/**
 * Resolve a photo's bubble model once per url/thumbnail pair and keep it stable across recompositions.
 * Uses the local file if there is one; otherwise the full image once it's in the disk cache, else the
 * thumbnail (or the full URL when there is no thumbnail).
 */
@Composable
internal fun rememberBubbleImageModel(att: Attachment): Any? {
    val ctx = LocalPlatformContext.current
    // Keyed only on url and thumbUrl, so a later localPath or a newly cached full image is picked
    // up only when a key changes.
    return remember(att.url, att.thumbUrl) {
        when {
            att.localPath != null -> File(att.localPath)
            else -> {
                val main = AppConfig.mediaUrl(att.url)
                val thumb = AppConfig.mediaUrl(att.thumbUrl)
                when {
                    // Null if both URLs resolve to null.
                    thumb == null -> main
                    main == null -> thumb
                    isOnDisk(ctx, main) -> main
                    else -> thumb
                }
            }
        }
    }
}

/** Whether [url] has an entry in Coil's disk cache. */
internal fun isOnDisk(
    ctx: PlatformContext,
    url: String,
): Boolean =
    try {
        // use closes the snapshot after the check. A missing disk cache counts as not cached.
        SingletonImageLoader.get(ctx).diskCache?.openSnapshot(url)?.use { true } ?: false
    } catch (_: Exception) {
        // Any cache error counts as not cached, so the caller shows the thumbnail.
        false
    }
