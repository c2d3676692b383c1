package ru.garsario.garsario.app

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.io.readLines
import kotlin.io.use
import ru.garsario.garsario.core.log.Log

/**
 * Один экземпляр HEON на машину. Второй запуск не создаёт второе окно,
 * а сигналит уже живому — тот показывает своё и получает файлы и ссылки,
 * которые пользователь передал второму запуску.
 *
 * Порт — привязанный слушатель на loopback. Если bind удался, мы и есть
 * единственный экземпляр; если занято — пингуем соседа коротким
 * сообщением и выходим, когда сигнал дошёл.
 */
object SingleInstance {

    /** ServerSocket живёт всё время жизни процесса. */
    private var server: ServerSocket? = null

    /**
     * Возвращает `true`, если приложение должно стартовать: это первый
     * экземпляр или сигнал уже запущенному не удалось отправить.
     * `false` — уже запущен и сигнал получил, текущий процесс выходит.
     */
    fun acquire(
        onShowRequest: () -> Unit,
        onFiles: (List<File>) -> Unit = {},
        forward: List<File> = emptyList(),
        onLink: (String) -> Unit = {},
        links: List<String> = emptyList(),
    ): Boolean {
        // Success of this bind is the only test for being the first instance. Any bind failure,
        // not just a busy port, leads to signalling.
        val socket = try {
            ServerSocket().apply {
                // The bind must fail while another process holds the port, because that failure is
                // what detects a running instance.
                reuseAddress = false
                bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
            }
        } catch (e: Exception) {
            // Порт уже занят → пингуем соседа и отдаём ему файлы и ссылки,
            // с которыми был этот запуск. Если сигнал не дошёл — стартуем сами.
            return !signalRunning(forward, links)
        }
        server = socket
        // accept-loop в демон-треде — без него SHOW и файлы не приходят
        // никак, работает только первый экземпляр.
        thread(name = "xion-single-instance", isDaemon = true) {
            // Runs until the server socket closes. runCatching keeps one failing client from
            // ending the loop.
            while (!socket.isClosed) {
                runCatching {
                    socket.accept().use { client ->
                        val lines = client.getInputStream().bufferedReader().readLines()
                        val files = lines.filter { it.startsWith(FILE_PREFIX) }
                            .map { File(it.removePrefix(FILE_PREFIX)) }
                        // Files are handed over before the show request is handled.
                        if (files.isNotEmpty()) onFiles(files)
                        lines.filter { it.startsWith(LINK_PREFIX) }
                            .forEach { onLink(it.removePrefix(LINK_PREFIX)) }
                        // Only a message whose first line is SHOW raises the window. Lines
                        // carrying links or files alone do not.
                        if (lines.firstOrNull() == ACTION_SHOW) onShowRequest()
                    }
                }
            }
        }
        return true
    }

    /** `true`, если сообщение уже запущенному экземпляру отправлено. */
    private fun signalRunning(files: List<File>, links: List<String>): Boolean {
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1_000)
                // Wire format: SHOW first, then one "LINK " or "FILE " line each. Example:
                // "SHOW\nFILE C:\\a.txt\n".
                val msg = buildString {
                    append(ACTION_SHOW).append('\n')
                    links.forEach { append(LINK_PREFIX).append(it).append('\n') }
                    files.forEach { append(FILE_PREFIX).append(it.absolutePath).append('\n') }
                }
                s.getOutputStream().write(msg.toByteArray())
                s.getOutputStream().flush()
            }
            // Logged only after the whole message has been written and flushed.
            Log.i("XionInstance", "HEON уже запущен — показываем его окно")
            true
        } catch (e: Exception) {
            false
        }
    }

    private const val ACTION_SHOW = "SHOW"
    private const val LINK_PREFIX = "LINK "
    private const val FILE_PREFIX = "FILE "

    /**
     * XION_PORT перекрывает; иначе порт зависит от того, задан ли
     * XION_HOME, а дефолтный запуск не затронут.
     */
    private val port = System.getenv("XION_PORT")?.toIntOrNull()
        ?: if (System.getenv("XION_HOME").isNullOrBlank()) PORT else PORT + 1

    private const val PORT = 47631
}
