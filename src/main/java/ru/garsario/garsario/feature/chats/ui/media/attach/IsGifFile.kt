package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File
import java.io.FileInputStream

import ru.garsario.garsario.feature.chats.ui.media.MediaRules

// Читаем первые байты файла и проверяем по ним сигнатуру GIF.
internal suspend fun isGifFile(file: File): Boolean =
    runCatching {
        FileInputStream(file).use { s ->
            val header = ByteArray(6)
            val read = s.read(header)
            // At least four bytes must be read; any open or read error yields false.
            read >= 4 && MediaRules.isGif(header)
        }
    }.getOrDefault(false)
