/*
 * Both variants expose their media through the shared file property.
 */
package ru.garsario.garsario.feature.statuses.ui

import java.io.File

/** Присоединённое медиа, ждущее публикации. */
sealed interface PendingPublish {
    val file: File
    data class Photo(override val file: File) : PendingPublish
    /**
     * Only Video carries a byte size; durationMs is nullable, so the duration may be unknown.
     */
    data class Video(override val file: File, val sizeBytes: Long, val durationMs: Long?) : PendingPublish
}
