/*
 * Checks a version endpoint, keeps the result in a state flow and walks the user through offer,
 * download and install prompts, sending one-off error texts through a separate message flow. The
 * start method's background loop and manual calls both go through checkAndPrompt, which calls
 * fetch; fetch records the latest Windows build in the shared state. Accepting an offer starts a
 * single download job that calls fetchFile to resume into a ".part" file, then calls install,
 * which starts a PowerShell script and halts the process. Cancelling or any failure puts the Offer
 * prompt back, built from the last recorded version.
 */
package ru.garsario.garsario.core.update

import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.platform.AppDirs

private const val TAG = "XionUpdate"

/**
 * Проверка версии приложения и обновление: скачанный MSI ставится
 * сценарием PowerShell, после чего приложение закрывается.
 */
@Singleton
class UpdateService @Inject constructor(
    private val api: UpdateApi,
    @Named("bare") private val http: OkHttpClient,
    @ApplicationScope private val scope: CoroutineScope,
) {
    /**
     * Shared state read by the UI: available/latest come from fetch, while prompt moves from Offer
     * to Downloading to Installing, or falls back to Offer or null.
     */
    private val _state = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /**
     * tryEmit can hand up to four messages to slow collectors without suspending; past that it
     * returns false and the message is lost.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    private var started = false
    /**
     * Holds the running download so a second accept is ignored and cancelDownload has something to
     * cancel.
     */
    private var download: Job? = null

    /** Фоновой цикл: первая проверка через 5 с после старта, затем раз в 6 часов. */
    fun start() {
        // Guards against starting a second polling loop on repeated calls.
        if (started) return
        started = true
        scope.launch {
            delay(5_000)
            while (isActive) {
                checkAndPrompt(silent = true)
                // 6 × 60 × 60 × 1000 = 21,600,000 ms between checks.
                delay(6 * 60 * 60 * 1000L)
            }
        }
    }

    /** Разовая проверка; при новой версии предлагает обновление, если ничего не показано. */
    suspend fun checkAndPrompt(silent: Boolean = true): UpdateCheckResult {
        val info = fetch() ?: return UpdateCheckResult.Failed
        // A version counts as new only against the fixed build code 281, the same value fetch uses
        // for the available flag.
        if (!info.isNewerThan(281)) return UpdateCheckResult.UpToDate
        // An existing prompt is left alone, so a periodic check cannot replace a running
        // Downloading or Installing state.
        if (_state.value.prompt == null) {
            _state.update { it.copy(prompt = UpdatePrompt.Offer(info)) }
        }
        return UpdateCheckResult.Offered
    }

    fun dismissOffer() {
        // Only an Offer is cleared; Downloading and Installing prompts stay.
        _state.update {
            // Обязательное обновление баннером не закрыть.
            if (it.prompt is UpdatePrompt.Offer && it.latest?.mandatory != true) {
                it.copy(prompt = null)
            } else it
        }
    }

    /** Качаем MSI в кэш, потом ставим. */
    fun acceptOffer(info: AppVersionInfo) {
        val url = info.url ?: return
        if (download?.isActive == true) return
        // Progress shows right away, before the background job starts.
        _state.update { it.copy(prompt = UpdatePrompt.Downloading(0.0)) }
        download = scope.launch {
            val target = File(AppDirs.cacheDir, "update/XION-${info.versionCode}.msi")
            // Any exception in the download becomes false, which sends the flow back to Offer with
            // a message.
            val ok = withContext(Dispatchers.IO) { runCatching { fetchFile(url, target) }.getOrDefault(false) }
            if (!ok) {
                _state.update { it.copy(prompt = UpdatePrompt.Offer(info)) }
                _messages.tryEmit("Не удалось скачать обновление. Проверьте интернет и попробуйте ещё раз.")
                return@launch
            }
            _state.update { it.copy(prompt = UpdatePrompt.Installing) }
            install(target)
        }
    }

    fun cancelDownload() {
        download?.cancel()
        download = null
        // With no recorded version, the prompt becomes null and no offer is shown.
        _state.update { s -> s.copy(prompt = s.latest?.let { UpdatePrompt.Offer(it) }) }
    }

    private suspend fun fetch(): AppVersionInfo? = try {
        val json = api.version()
        val platform = (json["platform"] as? JsonPrimitive)?.content
        val info = AppVersionInfo.fromJson(json)
        // Берём только сборку для Windows: по платформе из ответа или по расширению файла.
        val ours = platform == "windows" || info.url?.endsWith(".msi", ignoreCase = true) == true
        if (!ours) {
            // Clearing latest here means later fallbacks in cancelDownload and install end with no
            // prompt.
            _state.update { it.copy(available = false, latest = null) }
            null
        } else {
            _state.update { it.copy(available = info.isNewerThan(281), latest = info) }
            info
        }
    } catch (e: Exception) {
        Log.w(TAG, "проверка обновления: ${e.javaClass.simpleName}")
        null
    }

    /**
     * Скачиваем MSI с возобновлением: пишем в `<target>.part`, при обрыве
     * шлём `Range: bytes=<сколько есть>` и дописываем ответ 206 — большой файл
     * не приходится качать заново с нуля. При 200 (сервер не понял Range)
     * файл перезаписывается. До 5 попыток с растущей паузой — потом провал.
     */
    private suspend fun fetchFile(url: String, target: File): Boolean {
        target.parentFile?.mkdirs()
        val part = File(target.path + ".part")
        val client = http.newBuilder().readTimeout(Duration.ofSeconds(60)).build()
        repeat(5) { attempt ->
            val have = if (part.exists()) part.length() else 0L
            val req = Request.Builder().url(url)
                .apply { if (have > 0) header("Range", "bytes=$have-") }
                .build()
            val done = runCatching {
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use false
                    val append = resp.code == 206
                    val body = resp.body
                    // For a 206 resume the body length covers only the rest of the file, so the
                    // bytes already on disk are added. For example, with have = 1000 and 9000
                    // bytes sent, total = 10000 and progress starts at 0.1. An unknown length
                    // gives -1, and progress updates are skipped.
                    val total = body.contentLength().let { if (it > 0) it + if (append) have else 0L else -1L }
                    var got = if (append) have else 0L
                    // A 206 response is appended to the part file; a 200 response truncates it and
                    // the file is written again from the start.
                    FileOutputStream(part, append).use { out ->
                        val buf = ByteArray(64 * 1024)
                        body.byteStream().use { input ->
                            while (true) {
                                val n = input.read(buf)
                                // A cancelled download stops here, before it writes the block or
                                // the progress.
                                currentCoroutineContext().ensureActive()
                                if (n < 0) break
                                out.write(buf, 0, n)
                                got += n
                                if (total > 0) _state.update {
                                    it.copy(prompt = UpdatePrompt.Downloading(got.toDouble() / total))
                                }
                            }
                        }
                    }
                    true
                }
            }.getOrDefault(false)
            if (done) {
                // Removes any file already at the final path before the finished part is renamed
                // onto it; the rename result decides success.
                target.delete()
                return part.renameTo(target)
            }
            // The pauses after failed tries grow: 3, 6, 9, 12 and 15 seconds.
            delay(3_000L * (attempt + 1))
        }
        return false
    }

    /**
     * Передаём путь к MSI и свой PID сценарию PowerShell, который поставит
     * и откроет новую версию, и сразу завершаемся.
     */
    internal fun install(msi: File) {
        // The script gets this process's PID along with the MSI path.
        val pid = ProcessHandle.current().pid()
        val script = windowsMsiCommand(msi.absolutePath, pid)
        try {
            ProcessBuilder("powershell.exe", "-NoProfile", "-WindowStyle", "Hidden", "-Command", script).start()
            Log.i(TAG, "установка ${msi.name}: выходим, сценарий поставит и откроет новую версию")
            // halt ends the JVM at once without running shutdown hooks, once the script process
            // has started.
            Runtime.getRuntime().halt(0)
        } catch (e: Throwable) {
            // If PowerShell cannot be started, the Offer for the last known version comes back.
            _state.update { it.copy(prompt = it.latest?.let { u -> UpdatePrompt.Offer(u) }) }
            _messages.tryEmit("Не удалось запустить установку обновления")
        }
    }
}
