package ru.garsario.garsario.feature.chats.data

import java.io.File

/** Adopts a locally sent file for its uploaded attachment and publication. */
interface SentMediaCache {
    suspend fun adopt(file: File, uploaded: Attachment, publication: MediaPublication)
}
