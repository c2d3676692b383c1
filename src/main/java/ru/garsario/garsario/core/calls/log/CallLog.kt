package ru.garsario.garsario.core.calls.log

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.di.IoDispatcher
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.platform.AppDirs

/**
 * Журнал звонка.
 *
 * [add]/[log] — неблокирующий вызов: строка с таймштампом `HH:mm:ss.SSS` сразу уходит
 * в [echo], а в файл — одной пачкой после паузы [FLUSH_DELAY_MS].
 *
 * Файл [FILE_NAME] обнуляется, если при открытии он больше [MAX_BYTES]; [tail] читает
 * последние строки файла, [path] отдаёт путь к нему.
 */
@Singleton
class CallLog(
    private val directories: () -> List<File?>,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val now: () -> LocalTime,
    private val echo: (String) -> Unit,
) {

    @Inject
    constructor(
        @ApplicationScope scope: CoroutineScope,
        @IoDispatcher io: CoroutineDispatcher,
    ) : this(
        directories = {
            // logs/ + filesDir. Первый доступный — туда и пишем.
            val logs = runCatching { AppDirs.logsDir.also { it.mkdirs() } }.getOrNull()
            listOf(logs, AppDirs.filesDir)
        },
        scope = scope,
        io = io,
        now = { LocalTime.now() },
        echo = { line -> Log.i(TAG, line) },
    )

    // Очередь строк до записи в файл: синхронно, без suspend — зовётся из любого потока.
    private val bufferLock = Any()
    private val buffer = mutableListOf<String>()
    private val flushScheduled = AtomicBoolean(false)

    // Сериализует файловый I/O: запись и чтение хвоста не пересекаются.
    private val fileMutex = Mutex()
    private var file: File? = null

    fun add(line: String) {
        val stamped = "${now().format(TIME_FORMAT)} $line"
        echo(stamped)
        // The line is queued before the flag check, so whichever flush the flag lets run will see
        // it.
        synchronized(bufferLock) { buffer += stamped }
        if (flushScheduled.compareAndSet(false, true)) {
            scope.launch(io) {
                delay(FLUSH_DELAY_MS) // дребезг: пачка строк → одна запись
                flush()
            }
        }
    }

    /** Пишет строку вида `tag: message`. */
    fun log(tag: String, message: String) = add("$tag: $message")

    /** Сбрасывает накопленные строки в файл одной записью. */
    suspend fun flush() {
        // Reset before the buffer is read, so an add() that arrives during this flush schedules
        // its own flush and its line is not left waiting.
        flushScheduled.set(false)
        withContext(io) {
            fileMutex.withLock {
                val pending = synchronized(bufferLock) { buffer.isEmpty() }
                if (pending) return@withLock
                val target = prepareLocked()
                if (target == null) {
                    // Файл недоступен: не копим бесконечно — сверх [MAX_PENDING_LINES] буфер сбрасывается.
                    synchronized(bufferLock) {
                        // While no directory is available, up to 500 lines stay queued for the
                        // next flush; past that limit the whole queue is dropped.
                        if (buffer.size <= MAX_PENDING_LINES) return@withLock
                        buffer.clear()
                    }
                } else {
                    // Снимок и очистка под одним bufferLock, чтобы не потерять строку
                    // из параллельного add().
                    val chunk = synchronized(bufferLock) {
                        val text = buffer.joinToString("\n")
                        buffer.clear()
                        text
                    }
                    try {
                        // The buffer is already cleared at this point, so a chunk whose write
                        // fails is lost.
                        append(target, "$chunk\n")
                    } catch (_: Exception) { /* ошибки записи журнала глушатся */ }
                }
            }
        }
    }

    /** Путь к файлу журнала или null, если ни один каталог недоступен. */
    suspend fun path(): String? = withContext(io) {
        fileMutex.withLock { prepareLocked()?.absolutePath }
    }

    /** Последние [maxLines] строк. Пусто, если файла нет или чтение не удалось. */
    suspend fun tail(maxLines: Int): String = withContext(io) {
        fileMutex.withLock {
            val target = prepareLocked() ?: return@withContext ""
            try {
                readTail(target, maxLines)
            } catch (_: Exception) {
                ""
            }
        }
    }

    /** Кэширует путь; при превышении [MAX_BYTES] обнуляет файл. */
    private fun prepareLocked(): File? {
        // A cached file skips the size check, so truncation happens at most once per instance and
        // the file can grow past MAX_BYTES afterwards.
        file?.let { return it }
        return try {
            val dir = directories().firstOrNull { it != null } ?: return null
            val f = File(dir, FILE_NAME)
            if (f.exists() && f.length() > MAX_BYTES) f.writeText("")
            file = f
            f
        } catch (_: Exception) {
            null
        }
    }

    /** Дописывает текст в конец файла и синхронизирует его с диском. */
    private fun append(f: File, text: String) {
        FileOutputStream(f, true).use { out ->
            out.write(text.toByteArray(Charsets.UTF_8))
            out.flush()
            try {
                out.fd.sync()
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        const val TAG = "CallLog"
        const val FILE_NAME = "calls.log"
        /**
         * 512 KiB, that is 524288 bytes.
         */
        const val MAX_BYTES = 512 * 1024L
        const val FLUSH_DELAY_MS = 400L
        const val MAX_PENDING_LINES = 500
        val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

        /**
         * Хвост в [maxLines] строк читается «с конца» блоками ([TAIL_BLOCK]), а не всем
         * файлом сразу. Границы байтовые — позиция может встать посреди UTF-8
         * последовательности, поэтому декод идёт одним куском ПОСЛЕ склейки.
         */
        internal fun readTail(file: File, maxLines: Int): String {
            if (!file.exists()) return ""
            RandomAccessFile(file, "r").use { raf ->
                var pos = raf.length()
                // Собираем блоки с конца, пока не наберётся с запасом на обрезание первой строки.
                var newlines = 0
                val blocks = ArrayDeque<ByteArray>()
                // The loop stops once more than maxLines newlines have been read, so the first
                // line can be dropped as possibly partial and enough lines still remain.
                while (pos > 0 && newlines <= maxLines) {
                    // Example: a 150 KiB file is read as 64 KiB at offset 86 KiB, then 64 KiB at
                    // 22 KiB, then 22 KiB at 0.
                    val n = minOf(TAIL_BLOCK.toLong(), pos).toInt()
                    pos -= n
                    val block = ByteArray(n)
                    raf.seek(pos)
                    raf.readFully(block)
                    newlines += block.count { it == NEWLINE }
                    blocks.addFirst(block)
                }
                val bytes = ByteArray(blocks.sumOf { it.size })
                var at = 0
                for (b in blocks) {
                    b.copyInto(bytes, at)
                    at += b.size
                }
                // Начали не с начала файла → отрезаем частичную первую строку.
                val start = if (pos > 0) bytes.indexOf(NEWLINE) + 1 else 0
                val text = String(bytes, start, bytes.size - start, Charsets.UTF_8)
                val lines = text.split('\n')
                // Example: 10 lines with maxLines 3 keep indices 7 to 9.
                val from = if (lines.size > maxLines) lines.size - maxLines else 0
                return lines.subList(from, lines.size).joinToString("\n").trim()
            }
        }

        private const val TAIL_BLOCK = 64 * 1024
        private const val NEWLINE: Byte = '\n'.code.toByte()
    }
}
