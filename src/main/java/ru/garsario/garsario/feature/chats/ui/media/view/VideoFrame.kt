package ru.garsario.garsario.feature.chats.ui.media.view

/**
 * Image model for a video frame, paired with the video's duration in ms.
 */
class VideoFrame(val model: Any?, val durationMs: Long?)
