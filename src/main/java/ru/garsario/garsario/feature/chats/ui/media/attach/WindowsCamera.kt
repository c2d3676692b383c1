/*
 * Runs a PowerShell camera helper as a child process and talks to it through its standard input
 * and output. open writes the bundled script into a fresh temp directory, starts it and returns
 * the device names from its first JSON reply. command sends one allowed line and returns a file
 * from the reply only if that file sits directly in the temp directory. retain copies such a file
 * into the cache directory. close kills the process and cleans up on a daemon thread, and command
 * throws until open has set the writer.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.platform.AppDirs

// Typed access to the Windows camera subprocess.
internal class WindowsCamera : AutoCloseable {
    /**
     * Each instance creates its own temp directory under the cache directory when it is
     * constructed, and command and retain reject files outside it.
     */
    private val directory = Files.createTempDirectory(AppDirs.cacheDir.toPath(), "camera_").toFile()
    private val lock = Mutex()
    private var process: Process? = null
    private var output: BufferedReader? = null
    private var input: BufferedWriter? = null
    @Volatile
    private var closed = false
    private val lifecycleLock = Any()

    suspend fun open(): List<String> = runInterruptible(Dispatchers.IO) {
        val script = File(directory, "camera.ps1")
        // The script is written with a UTF-8 byte order mark in front.
        script.writeBytes(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + requireNotNull(WindowsCamera::class.java.getResourceAsStream("/tools/xion-camera.ps1")).use { it.readBytes() })
        val started = ProcessBuilder(
            "powershell.exe", "-NoProfile", "-STA", "-ExecutionPolicy", "Bypass",
            "-File", script.absolutePath, "-Directory", directory.absolutePath,
        ).redirectErrorStream(true).start()
        // Checking closed under the same lock that close uses means a close that ran while the
        // process was starting kills the new process here instead of leaving it running.
        synchronized(lifecycleLock) {
            if (closed) {
                started.destroyForcibly()
                throw IOException("Камера закрыта")
            }
            process = started
            output = started.inputStream.bufferedReader()
            input = started.outputStream.bufferedWriter()
        }
        ((readResponse()["devices"] as? JsonArray) ?: emptyList()).mapNotNull { (it as? JsonPrimitive)?.content }
    }

    suspend fun command(command: String): File? = lock.withLock {
        runInterruptible(Dispatchers.IO) {
            // Only the four fixed words, or "switch" followed by digits such as "switch 2", pass
            // this check; anything else throws before anything is written.
            require(command in setOf("frame", "photo", "record", "stop") || Regex("""switch [0-9]+""").matches(command))
            val writer = input ?: throw IOException("Камера закрыта")
            writer.write(command)
            writer.newLine()
            writer.flush()
            (readResponse()["file"] as? JsonPrimitive)?.content?.let { path ->
                File(path).canonicalFile.also {
                    // A path whose canonical parent is not the temp directory, such as a nested or
                    // outside file, throws, and so does a path that is not an existing file.
                    if (it.parentFile != directory.canonicalFile || !it.isFile) {
                        throw IOException("Неверный файл камеры")
                    }
                }
            }
        }
    }

    fun retain(file: File): File {
        require(file.canonicalFile.parentFile == directory.canonicalFile)
        // The copy gets a random name that keeps the extension, so it survives the directory
        // deletion in close.
        return file.copyTo(File(AppDirs.cacheDir, "accepted_camera_${UUID.randomUUID()}.${file.extension}"))
    }

    private fun readResponse(): JsonObject {
        while (true) {
            // If the stream ends, for example because the process exited, this throws instead of
            // looping forever.
            val line = output?.readLine() ?: throw IOException("Камера не ответила")
            // Standard error is merged into this stream, so lines that are not JSON objects are
            // skipped.
            if (!line.startsWith("{")) continue
            val response = xionJson.parseToJsonElement(line) as? JsonObject ?: continue
            if ((response["ok"] as? JsonPrimitive)?.booleanOrNull != true) {
                throw IOException("Камера недоступна. Проверьте подключение и разрешения камеры и микрофона в параметрах Windows.")
            }
            return response
        }
    }

    override fun close() {
        val running: Process?
        synchronized(lifecycleLock) {
            if (closed) return
            closed = true
            running = process?.also { it.destroyForcibly() }
        }
        // The process gets up to two seconds to exit before its streams are closed and its
        // directory is deleted, and none of this blocks the caller.
        Thread({
            runCatching { running?.waitFor(2, TimeUnit.SECONDS) }
            runCatching {
                input?.close()
                output?.close()
            }
            runCatching { directory.deleteRecursively() }
        }, "HEON-camera-cleanup").apply { isDaemon = true }.start()
    }
}
