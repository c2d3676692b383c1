/*
 * Returns the preview unchanged when it reports itself valid, otherwise returns null.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

internal fun YouTubeCardCache.validPreview(candidate: YouTubePreview): YouTubePreview? =
        candidate.takeIf { it.valid() }
