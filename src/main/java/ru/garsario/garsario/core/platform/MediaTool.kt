/*
 * Runs media jobs (probe, video and audio transcoding, WAV conversion, thumbnails) by starting a
 * bundled PowerShell script with a subcommand and arguments, then reading its JSON reply. The
 * script is copied from resources to disk on first use. Every public method goes through run,
 * which waits with a timeout, takes the last output line that starts with "{", and throws
 * MediaToolException unless "ok" is true. probe and video read numbers from that object; audio,
 * wav and thumb ignore it.
 */
package ru.garsario.garsario.core.platform

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.log.Log

/**
 * Медиа на машине пользователя делает PowerShell-скрипт приложения,
 * лежащий в tools рядом с данными.
 */
object MediaTool {
    private const val TAG = "XionMedia"

    /** Скрипт на диск с BOM UTF-8; переписывается, только если содержимое отличается. */
    private val script: File by lazy {
        val f = File(AppDirs.root, "tools/xion-media.ps1")
        // Creates the tools folder so that writeBytes below has a directory to write into.
        f.parentFile.mkdirs()
        val body = requireNotNull(MediaTool::class.java.getResourceAsStream("/tools/xion-media.ps1")) {
            "нет tools/xion-media.ps1"
        }.use { it.readBytes() }
        val want = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + body
        // The comparison includes the BOM, so a file that is already identical is left alone, and
        // any difference, including a missing BOM, causes a rewrite.
        if (!f.exists() || !f.readBytes().contentEquals(want))
            f.writeBytes(want)
        f
    }

    data class Probe(val durationMs: Long?, val width: Int?, val height: Int?, val video: Boolean)

    suspend fun probe(file: File): Probe {
        val j = run(arrayOf("probe", "-In", file.absolutePath))
        /**
         * Zero or negative numbers become null, so a width of 0 gives null. video is false unless
         * the field is the literal boolean true.
         */
        return Probe(
            durationMs = j.longField("durationMs")?.takeIf { it > 0 },
            width = j.intField("width")?.takeIf { it > 0 },
            height = j.intField("height")?.takeIf { it > 0 },
            video = (j["video"] as? JsonPrimitive)?.booleanOrNull == true
        )
    }

    /** Перекодирует видео; возвращает ширину и высоту результата или null. */
    suspend fun video(src: File, out: File, shortSide: Int, kbps: Int, timeoutMin: Long = 30): Pair<Int, Int>? {
        val j = run(arrayOf("video", "-In", src.absolutePath, "-Out", out.absolutePath,
            "-Height", "$shortSide", "-Kbps", "$kbps"), timeoutMin)
        // Returns null if either dimension is missing or not an int, even when the script reported
        // ok.
        val w = j.intField("width") ?: return null
        val h = j.intField("height") ?: return null
        return w to h
    }

    /** Перекодирует аудио с заданным битрейтом и частотой. */
    suspend fun audio(src: File, out: File, kbps: Int = 32, rate: Int = 24000) {
        run(arrayOf("audio", "-In", src.absolutePath, "-Out", out.absolutePath,
            "-Kbps", "$kbps", "-Rate", "$rate"))
    }

    /** Перегоняет файл в WAV. */
    suspend fun wav(src: File, out: File) {
        run(arrayOf("wav", "-In", src.absolutePath, "-Out", out.absolutePath))
    }

    /** Превью со стороной size. */
    suspend fun thumb(src: File, out: File, size: Int = 480) {
        run(arrayOf("thumb", "-In", src.absolutePath, "-Out", out.absolutePath,
            "-Size", "$size"))
    }

    /** Запускает скрипт и разбирает последнюю JSON-строку его вывода. */
    private suspend fun run(args: Array<String>, timeoutMin: Long = 5): JsonObject =
        runInterruptible(Dispatchers.IO) {
            // Reading script.absolutePath triggers the lazy copy to disk on the first call.
            val cmd = listOf(
                "powershell.exe", "-NoProfile", "-NonInteractive",
                "-ExecutionPolicy", "Bypass", "-File", script.absolutePath
            ) + args

            // Merging stderr into stdout makes the script's error text part of out, so it appears
            // in the 300-character preview below.
            val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
            try {
                // Drain all output on a separate thread while waiting, so a full pipe buffer cannot
                // stall the script and the timeout still applies.
                val buf = StringBuilder()
                val reader = Thread { runCatching { buf.append(p.inputStream.reader().readText()) } }
                    .apply { isDaemon = true; start() }
                // If the process is still running when the timeout expires, this throws and the
                // finally block kills it.
                if (!p.waitFor(timeoutMin, TimeUnit.MINUTES))
                    throw MediaToolException("перекодирование не уложилось во время")
                // Joining after exit ensures buf holds all output, since the reader ends only when
                // the stream closes.
                reader.join()
                val out = buf.toString()
                // Earlier non-JSON lines are ignored. For output "step\n{"ok":true}", only the
                // second line is parsed.
                val line = out.lineSequence().map { it.trim() }
                    .lastOrNull { it.startsWith("{") }
                    ?: throw MediaToolException("помощник не ответил: ${out.take(300)}")
                val j = xionJson.parseToJsonElement(line) as? JsonObject
                    ?: throw MediaToolException("непонятный ответ")
                // An "ok" that is missing, false or not a boolean counts as failure. The message
                // comes from "error" or falls back to a fixed text.
                if ((j["ok"] as? JsonPrimitive)?.booleanOrNull != true) {
                    val err = (j["error"] as? JsonPrimitive)?.content ?: "ошибка"
                    Log.w(TAG, "${args.first()}: $err")
                    throw MediaToolException(err)
                }
                j
            } catch (e: InterruptedException) {
                // runInterruptible turns coroutine cancellation into this interrupt, so the script
                // is killed before the exception is rethrown.
                p.destroyForcibly()
                throw e
            } finally {
                if (p.isAlive) p.destroyForcibly()
            }
        }

    /**
     * Gives null when the key is absent, the value is not a primitive, or it does not parse as the
     * number type.
     */
    private fun JsonObject.longField(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
    private fun JsonObject.intField(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
}
