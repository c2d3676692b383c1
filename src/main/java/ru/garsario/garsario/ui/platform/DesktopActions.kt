package ru.garsario.garsario.ui.platform

import java.awt.Desktop
import java.io.File
import java.net.URI
import ru.garsario.garsario.core.log.Log

/**
 * Действия с системой для desktop/JVM: открыть файл во внешней программе, показать файл
 * в проводнике (с выделением), открыть ссылку в браузере, написать на почту.
 * Без NPE: любая ошибка ловится и возвращается через Boolean.
 */
object DesktopActions {

    private const val TAG = "XionDesktop"

    /** Открыть [url] в браузере по умолчанию. Без схемы добавляем https://. */
    fun openUrl(url: String): Boolean {
        return runCatching {
            val u = if (Regex("""^[a-zA-Z][a-zA-Z0-9+.-]*:""").containsMatchIn(url)) url else "https://$url"
            val scheme = Regex("""^[a-zA-Z][a-zA-Z0-9+.-]*:""").find(u)!!.value
            val fixed = scheme.lowercase() + u.substring(scheme.length)
            // Через AWT, без прямого вызова шелла.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(fixed))
            } else {
                // Фоллбек (только Windows):
                ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", fixed).start()
            }
            // Errors from URI parsing, browse or process start all become false; the log gets only
            // the exception class, never the URL.
            true
        }.onFailure { Log.w(TAG, "ссылка не открылась: ${it.javaClass.simpleName}") }.isSuccess
    }

    /** Открыть файл во внешней программе (по умолчанию связанной с расширением). */
    fun openFile(file: File): Boolean = runCatching {
        // Throws without desktop support or for a missing file, which the caller sees as false.
        Desktop.getDesktop().open(file)
        true
    }.onFailure { Log.w(TAG, "файл не открылся: ${it.javaClass.simpleName}") }
        .getOrDefault(false)

    /** Показать файл в системном проводнике с выделением. */
    fun showInFolder(file: File): Boolean = runCatching {
        // Windows: explorer.exe /select,<path>.
        ProcessBuilder("explorer.exe", "/select,", file.absolutePath).start()
        // true means explorer.exe started, not that the file was found.
        true
    }.getOrDefault(false)

    /** Написать на почту: `mailto:`. */
    fun mail(address: String): Boolean = openUrl("mailto:$address")
}
