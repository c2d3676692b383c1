package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File

// Копируем выбранный файл во временный; расширение берём из имени.
internal suspend fun AttachViewModel.copyPickedToTemp(
    file: File,
    name: String,
): File {
    // Лимит размера копии: 23 МиБ.
    val ext = name.substringAfterLast('.', "bin")
    // A name without a dot gets the extension "bin".
    return files.copyToTemp(file, ext, 24_117_248L)
}
