/*
 * Hands a just-uploaded file to local caches under a URL key. adopt drops missing or empty files,
 * then sends audio and video to the player cache, video also to the frame cache, and images to
 * Coil's disk cache.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import coil3.SingletonImageLoader
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.MediaPublication
import ru.garsario.garsario.feature.chats.data.SentMediaCache
import ru.garsario.garsario.feature.chats.ui.media.view.RemoteVideoFrames

@Singleton
class ChatSentMediaCache @Inject constructor(
    private val player: ChatPlayerCache,
    private val frames: RemoteVideoFrames,
) : SentMediaCache {
    override suspend fun adopt(file: File, uploaded: Attachment, publication: MediaPublication) {
        // publish runs first, even when the file is then skipped.
        publication.publish {}
        if (!file.exists() || file.length() == 0L) return
        // Audio with a localPath is keyed by that path's file URI, not the server URL.
        val url = if (uploaded.kind == "audio" && uploaded.localPath != null) {
            File(checkNotNull(uploaded.localPath)).toURI().toString()
        } else {
            // Otherwise a null mediaUrl result ends adopt without caching.
            AppConfig.mediaUrl(uploaded.url) ?: return
        }
        when (uploaded.kind) {
            "audio" -> player.adopt(file, url, publication)
            "video" -> {
                player.adopt(file, url, publication)
                frames.seed(url, file, publication)
            }
            "image" -> putImage(file, url, publication)
        }
    }

    private fun putImage(file: File, url: String, publication: MediaPublication) {
        val cache = SingletonImageLoader.get(coil3.PlatformContext.INSTANCE).diskCache ?: return
        publishPreparedImage(cache, file, url, publication)
    }
}
