/*
 * Shows modal Swing dialogs for opening and saving files from a coroutine, handing the work to
 * deferredModalOnEdt so it runs on the Swing thread. Each call builds a fresh chooser through
 * chooser(), which passes the created JDialog back into a local variable. Coroutine cancellation
 * and the finally block both use that variable to dispose the dialog. Open dialogs start in
 * lastDir and update it after a pick, while owner sets both the parent and the position of every
 * dialog.
 */
package ru.garsario.garsario.ui.platform

import java.awt.Component
import java.awt.Frame
import java.io.File
import java.util.Locale

import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.UIManager
import javax.swing.filechooser.FileNameExtensionFilter

import ru.garsario.garsario.core.log.Log

/**
 * Диалоги выбора и сохранения файла на `JFileChooser`, показываемые модально на EDT.
 */
object FilePicker {

    /** Окно-владелец диалогов; null — диалог без родителя. */
    @Volatile var owner: Frame? = null

    /** Последняя папка, из которой юзер реально брал файл — стартуем
     *  следующий диалог оттуда же. */
    @Volatile private var lastDir: String? = System.getProperty("user.home")?.let { File(it, "Pictures").takeIf(File::isDirectory)?.path }

    suspend fun open(title: String, kind: PickKind, multiple: Boolean): List<File> {
        // Stays null until showOpenDialog creates the dialog, so a cancel that arrives before then
        // has nothing to close.
        var dialog: JDialog? = null
        return deferredModalOnEdt(onCancel = { dialog?.dispose() }) {
            val chooser = chooser(title) { dialog = it }
            chooser.isMultiSelectionEnabled = multiple
            lastDir?.let { chooser.currentDirectory = File(it) }
            val extensions = kind.extensions
            if (extensions != null) {
                // The filter is added only when the kind supplies an extension list; with null
                // every file is shown.
                chooser.fileFilter = FileNameExtensionFilter("Фото и видео", *extensions.toTypedArray())
            }
            Log.d("FilePicker", "open dialog kind=$kind multiple=$multiple")
            try {
                val accepted = chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION
                // Cancel gives an empty list, and a single-selection approval gives one file or
                // none if nothing is selected.
                val files = if (!accepted) {
                    emptyList()
                } else if (multiple) {
                    chooser.selectedFiles.toList()
                } else {
                    listOfNotNull(chooser.selectedFile)
                }
                Log.d("FilePicker", "dialog returned count=${files.size}")
                // Only the first file's parent folder is remembered, and an empty result leaves
                // lastDir unchanged.
                files.firstOrNull()?.parent?.let { lastDir = it }
                // Фильтр в диалоге можно обойти вводом имени, поэтому проверяем ещё раз.
                files.filter { file ->
                    file.isFile && kind.extensions.let { ext ->
                        ext == null || file.extension.lowercase(Locale.ROOT) in ext
                    }
                }
            } finally {
                dialog?.dispose()
            }
        }
    }

    /**
     * Диалог «сохранить файл». Стартует в ~/Downloads с предложенным именем;
     * при перезаписи существующего файла спрашивает подтверждение. Null = отмена.
     */
    suspend fun save(title: String, suggestedName: String): File? {
        var dialog: JDialog? = null
        return deferredModalOnEdt(onCancel = { dialog?.dispose() }) {
            val chooser = chooser(title) { dialog = it }
            // The save dialog always starts in Downloads, and it neither reads nor updates
            // lastDir.
            chooser.currentDirectory = File(System.getProperty("user.home"), "Downloads")
            chooser.selectedFile = File(chooser.currentDirectory, suggestedName)
            try {
                if (chooser.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION) {
                    null
                } else {
                    // Index 0 is "Заменить", so choosing "Отмена" or closing the prompt makes
                    // takeIf return null, the same as a cancel.
                    chooser.selectedFile?.takeIf { target ->
                        !target.exists() || JOptionPane.showOptionDialog(
                            owner,
                            "Файл уже существует. Заменить его?",
                            "Сохранить файл",
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            arrayOf("Заменить", "Отмена"),
                            "Отмена",
                        ) == 0
                    }
                }
            } finally {
                dialog?.dispose()
            }
        }
    }

    /** Системный look-and-feel; [created] получает созданный диалог, чтобы его можно было закрыть при отмене. */
    private fun chooser(title: String, created: (JDialog) -> Unit): JFileChooser {
        // The look-and-feel is set globally on every call, and any failure to set it is ignored.
        runCatching { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) }
        return object : JFileChooser() {
            /**
             * Overriding createDialog hands over the dialog before the modal show blocks, which is
             * what lets the cancel path reach it.
             */
            override fun createDialog(parent: Component?): JDialog =
                super.createDialog(parent).also {
                    it.setLocationRelativeTo(FilePicker.owner)
                    created(it)
                }
        }.apply { dialogTitle = title }
    }
}
