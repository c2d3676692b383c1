package ru.garsario.garsario.feature.chats.ui.info

import java.io.File
import java.time.Instant

import ru.garsario.garsario.core.platform.AppDirs

/**
 * Записывает текст экспорта чата в файл: очищает cache/chat_export и создаёт файл с именем из ChatInfoRules.exportFileName.
 */
class ExportFileWriter(
    private val s: ChatInfoUiState,
    private val now: Instant?,
    private val viewModel: ChatInfoViewModel,
    private val text: String,
) {
    suspend operator fun invoke(): File {
        // Clearing first keeps only the newest export; listFiles() is null before the directory
        // exists, so nothing is deleted.
        val dir = File(AppDirs.cacheDir, "chat_export").apply { listFiles()?.forEach { it.delete() }; mkdirs() }
        // now must be non-null here, otherwise this throws.
        val file = File(dir, ChatInfoRules.exportFileName(s.info.title, now!!, viewModel.gw.zone()))
        file.writeText(text)
        return file
    }
}
