package ru.garsario.garsario.feature.chats.ui.media.view

import java.io.File

// Seeds the video frame cache for [key] from a local file.
internal suspend fun seedVideoFrame(
    frames: RemoteVideoFrames,
    key: String,
    file: File,
) {
    // Exceptions from seed are not caught here and reach the caller.
    frames.seed(key, file)
}
