/*
 * Writes level-tagged log lines to the console and appends them to a UTF-8 file, keeping one
 * previous file as a backup. init opens the file writer; before that call, or if opening fails,
 * lines reach only stdout or stderr. One lock serializes init and every write, so lines from
 * different threads do not interleave in either output.
 */
package ru.garsario.garsario.core.log

import java.io.File
import java.io.FileWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.text.Charsets

object Log {
    fun v(tag: String, msg: String, tr: Throwable? = null): Int = write('V', tag, msg, tr)
    fun d(tag: String, msg: String, tr: Throwable? = null): Int = write('D', tag, msg, tr)
    fun i(tag: String, msg: String, tr: Throwable? = null): Int = write('I', tag, msg, tr)
    fun w(tag: String, msg: String, tr: Throwable? = null): Int = write('W', tag, msg, tr)
    fun w(tag: String, tr: Throwable): Int = write('W', tag, "", tr)
    fun e(tag: String, msg: String, tr: Throwable? = null): Int = write('E', tag, msg, tr)

    private val stamp: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS")
    private var writer: FileWriter? = null
    private val lock = Any()

    fun init(dir: File) = synchronized(lock) {
        try {
            dir.mkdirs()
            val f = File(dir, "xion.log")
            // Each init rotates the files: the current log replaces the old backup, and the writer
            // then starts a new file under the main name.
            if (f.exists()) {
                val old = File(dir, "xion.1.log")
                old.delete()
                f.renameTo(old)
            }
            writer = FileWriter(f, Charsets.UTF_8, true)
        } catch (e: Throwable) {
        }
    }

    private fun write(level: Char, tag: String, msg: String, tr: Throwable?): Int {
        val ts = LocalDateTime.now().format(stamp)
        val line = buildString {
            append(ts).append(' ').append(level).append('/').append(tag).append(": ").append(msg)
            if (tr != null) {
                append('\n').append(tr.stackTraceToString())
            }
        }
        synchronized(lock) {
            // Warnings and errors go to stderr, and all other levels go to stdout.
            if (level == 'E' || level == 'W') {
                System.err.println(line)
            } else {
                println(line)
            }
            try {
                writer?.apply {
                    write(line)
                    write("\n")
                    // Flushing after every line keeps the file current, and write errors are
                    // caught so logging itself does not throw.
                    flush()
                }
            } catch (e: Throwable) {
            }
        }
        // Every level returns 0 whatever happened.
        return 0
    }
}
