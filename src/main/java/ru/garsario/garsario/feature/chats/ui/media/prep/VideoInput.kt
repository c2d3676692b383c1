package ru.garsario.garsario.feature.chats.ui.media.prep

import java.io.File

/**
 * Источник для подготовки видео.
 */
sealed interface VideoInput {

    /** Файл на диске. */
    data class Local(val file: File) : VideoInput
}
