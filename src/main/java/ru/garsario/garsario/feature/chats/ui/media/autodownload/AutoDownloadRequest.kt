/*
 * Holds the values for one automatic media download, with an optional declared byte size.
 */
package ru.garsario.garsario.feature.chats.ui.media.autodownload

import ru.garsario.garsario.feature.chats.data.MediaPublication

/**
 * Data-class equality compares the current lambda by reference, so copies must share it.
 */
data class AutoDownloadRequest(
    val ownerKey: String,
    val url: String,
    val kind: AutoMediaKind,
    val declaredBytes: Long?,
    val current: () -> Boolean,
    val publication: MediaPublication,
)
