/*
 * Mirrors the voice player's state into a long-lived PowerShell helper process and turns the
 * helper's reported events back into player calls. start collects player snapshots and opens the
 * helper lazily. It then writes one JSON line per distinct snapshot. open starts a reader
 * coroutine that maps each output line to play, pause or stop. helper, sessionEpoch, failedKey and
 * reader are shared by the collector, the reader and close, and are touched only on
 * Dispatchers.Main.immediate, with blocking I/O moved to Dispatchers.IO.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.platform.AppDirs

/**
 * Системное управление голосовыми сообщениями ведёт отдельный процесс
 * PowerShell, который живёт, пока у плеера есть текущее сообщение.
 * Переключение сообщений не создаёт новых процессов: состояние
 * пересылается одной JSON-строкой.
 */
@Singleton
internal class WindowsVoiceSession @Inject constructor(
    private val player: VoicePlayer,
    @ApplicationScope private val scope: CoroutineScope,
) {
    /**
     * Compared by distinctUntilChanged, so repeated identical states send nothing. A change in any
     * field, including accountEpoch alone, reaches the collector again.
     */
    private data class Snapshot(
        val key: String?,
        val playing: Boolean,
        val sender: String,
        val accountEpoch: Long,
    )

    /**
     * Guards start so that a second call does not launch a second collector.
     */
    private var started = false
    private var helper: Process? = null

    // Эпоха отличает события текущей сессии helper от уже закрытой.
    private var sessionEpoch = 0L
    /**
     * Account epoch the current helper was opened for, or -1 before any helper exists.
     */
    private var helperAccountEpoch = -1L
    private var reader: Job? = null

    // Ключ сообщения, на котором helper не удалось запустить или он упал.
    // Новый ключ сообщения пробует снова.
    private var failedKey: String? = null

    fun start() {
        if (started) return
        started = true
        scope.launch(Dispatchers.Main.immediate) {
            player.state
                .map { Snapshot(it.key, it.playing, it.source?.senderName.orEmpty(), player.accountEpoch) }
                .distinctUntilChanged()
                .collect { state ->
                    // Смена аккаунта закрывает helper, даже если ключ голосового тот же.
                    if (helper != null && helperAccountEpoch != state.accountEpoch) {
                        // Clearing failedKey lets the new account retry a key that failed under
                        // the old one.
                        close()
                        failedKey = null
                    }
                    // With no current message the helper is closed and the failure memory cleared,
                    // so the same key may try again later.
                    if (state.key == null) {
                        close()
                        failedKey = null
                        return@collect
                    }
                    // Для ключа, на котором helper уже не сработал, повторно не запускаем.
                    if (failedKey == state.key) return@collect
                    try {
                        // If open throws, the catch below marks this key as failed, and no further
                        // attempt is made for it.
                        if (helper == null) open()
                        val process = helper ?: return@collect
                        withContext(Dispatchers.IO) {
                            val command = buildJsonObject {
                                put("playing", state.playing)
                                put("sender", state.sender)
                            }
                            // Each state goes as one newline-terminated JSON line, for example
                            // {"playing":true,"sender":"Anna"}, written to the helper's stdin.
                            process.outputStream.write("$command\n".toByteArray(Charsets.UTF_8))
                            process.outputStream.flush()
                        }
                    } catch (cause: CancellationException) {
                        // Cancellation is rethrown so that it is not recorded as a helper failure.
                        throw cause
                    } catch (cause: Exception) {
                        // Ошибка запоминается по ключу, чтобы не перезапускать helper на каждое обновление.
                        failedKey = state.key
                        close()
                        Log.w("XionVoice", "системное управление голосовым недоступно")
                    }
                }
        }
    }

    /**
     * Copies the bundled script into the app directory and starts PowerShell hidden, with stderr
     * discarded and stdout left for the reader. A missing resource makes requireNotNull throw,
     * which the caller records as a failure for the current key.
     */
    private suspend fun open() {
        val process = withContext(Dispatchers.IO) {
            val script = File(AppDirs.root, "tools/xion-voice-session.ps1")
            script.parentFile.mkdirs()
            val bytes = requireNotNull(javaClass.getResourceAsStream("/tools/xion-voice-session.ps1"))
                .use { it.readBytes() }
            val withBom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + bytes
            // The file is rewritten only when its bytes differ, so an up-to-date copy stays
            // untouched between launches.
            if (!script.exists() || !script.readBytes().contentEquals(withBom)) script.writeBytes(withBom)
            ProcessBuilder(
                "powershell.exe",
                "-Mta",
                "-NoProfile",
                "-NonInteractive",
                "-WindowStyle", "Hidden",
                "-ExecutionPolicy", "Bypass",
                "-File", script.absolutePath,
            )
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        }
        helper = process
        helperAccountEpoch = player.accountEpoch
        val account = helperAccountEpoch
        // The captured epoch and account let the reader tell that it belongs to a session that has
        // since been replaced.
        val epoch = ++sessionEpoch
        reader = scope.launch(Dispatchers.IO) {
            try {
                process.inputStream.bufferedReader(Charsets.UTF_8).use { lines ->
                    while (isActive) {
                        // runInterruptible lets cancellation from close interrupt the blocking
                        // readLine. A null at end of stream ends the loop.
                        val line = runInterruptible { lines.readLine() } ?: break
                        // Malformed lines and lines without an event yield null, which matches no
                        // branch below.
                        val event = runCatching {
                            Json.parseToJsonElement(line).jsonObject["event"]?.jsonPrimitive?.content
                        }.getOrNull()
                        withContext(Dispatchers.Main.immediate) {
                            // Drops events from a replaced helper, a closed session, or a session
                            // opened under another account.
                            if (
                                helper !== process ||
                                sessionEpoch != epoch ||
                                player.accountEpoch != account
                            ) return@withContext
                            when (event) {
                                "play" -> if (!player.state.value.playing) player.toggleCurrent()
                                "pause" -> player.pause()
                                "stop" -> player.stop()
                                "unavailable" -> {
                                    // The collector then skips updates for this message, while the
                                    // helper keeps running until the key changes.
                                    failedKey = player.state.value.key
                                    Log.w("XionVoice", "системное управление голосовым недоступно")
                                }
                            }
                        }
                    }
                }
            } finally {
                // Завершение reader закрывает текущую сессию; очистка выполняется и после отмены.
                withContext(NonCancellable + Dispatchers.Main.immediate) {
                    // Only the still-current session cleans up here. When close caused this
                    // shutdown, sessionEpoch was already bumped and nothing happens. A helper that
                    // exits on its own marks the current key as failed.
                    if (helper === process && sessionEpoch == epoch) {
                        // Текущий ключ больше не перезапускает helper.
                        failedKey = player.state.value.key
                        close()
                    }
                }
            }
        }
    }

    private fun close() {
        // Bumping the epoch first invalidates the running reader's pending events and its finally
        // block.
        sessionEpoch++
        val process = helper
        helper = null
        // Cancelling interrupts the reader's pending readLine.
        reader?.cancel()
        reader = null
        process?.let { closing ->
            scope.launch(Dispatchers.IO) {
                try {
                    // Asks the helper to exit with a close line, then closes its stdin.
                    closing.outputStream.write("{\"close\":true}\n".toByteArray(Charsets.UTF_8))
                    closing.outputStream.flush()
                    closing.outputStream.close()
                    // Даём helper'у две секунды на выход, затем завершаем принудительно.
                    if (!closing.waitFor(2, TimeUnit.SECONDS)) closing.destroyForcibly()
                } catch (_: Throwable) {
                    // Any failure while writing or waiting ends with a forced kill.
                    closing.destroyForcibly()
                }
            }
        }
    }

}
