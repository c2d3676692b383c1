package ru.garsario.garsario.app

import androidx.compose.ui.window.DefaultWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import java.awt.Window
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.core.log.Log

// Обработчик сбоев окна: отмечает сбой в диагностике, пишет его в лог с расходом
// памяти, а при LinkageError у установленной программы пробует её перезапустить.
object XionWindowErrors : WindowExceptionHandlerFactory {

    /**
     * Each window gets its own handler, so the default handler it falls back to is built for that
     * same window.
     */
    override fun exceptionHandler(window: Window): WindowExceptionHandler =
        WindowExceptionHandler { t ->
            // Под try: диагностика не должна обрушить то, что обрушается и без неё.
            runCatching { Xion.graph.runtimeDiagnostics().windowCrash() }

            val rt = Runtime.getRuntime()
            // Heap in use, in MB: shr 20 divides by 1048576, so 157286400 bytes becomes 150.
            val usedMb = (rt.totalMemory() - rt.freeMemory()) shr 20

            Log.e("Xion", "сбой в окне (память $usedMb из ${rt.maxMemory() shr 20} МБ)", t)

            // Только ошибка линковки у запущенной программы. Всё остальное отдаём
            // принятому у Compose обработчику как есть.
            if (t is LinkageError && restartInstalled()) return@WindowExceptionHandler

            // This is reached for any error that is not a LinkageError, and for a LinkageError
            // when no restart was started.
            DefaultWindowExceptionHandlerFactory.exceptionHandler(window).onException(t)
        }

    // Перезапускает программу, если она запущена из XION.exe; false — если перезапуск
    // невозможен или не удался.
    private fun restartInstalled(): Boolean {
        // If the JVM cannot report its executable, there is nothing to relaunch, so it returns
        // false.
        val command = ProcessHandle.current().info().command().orElse(null) ?: return false
        if (!command.endsWith("XION.exe", ignoreCase = true)) return false
        return runCatching {
            ProcessBuilder(
                "powershell.exe", "-NoProfile", "-WindowStyle", "Hidden", "-Command",
                // Запуск через две секунды, из скрытого PowerShell; кавычки в пути удваиваются.
                "Start-Sleep -Seconds 2; Start-Process -FilePath '${command.replace("'", "''")}'",
            ).start()
            Log.i("Xion", "файлы программы обновились под работающим HEON — перезапуск")
            // halt skips shutdown hooks. The PowerShell child keeps running and starts the new
            // copy after this process has exited.
            Runtime.getRuntime().halt(0)
            true
        }.getOrElse { false }
    }
}
