package ru.garsario.garsario.feature.chats.ui.media.youtube

/**
 * Returns the same candidate if valid, else null.
 */
internal fun YouTubeCardCache113.validPreview(candidate: YouTubePreview113): YouTubePreview113? =
        candidate.takeIf { it.valid() }
