package ru.garsario.garsario.feature.calls.log

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.log.Log

@Singleton
class CallsLogRepository @Inject constructor(
    private val api: CallsLogApi,
    @ApplicationScope private val scope: CoroutineScope,
    // Необязательный (по умолчанию [JsonDiskCache.disabled]): сюда сохраняется первая страница журнала.
    private val disk: JsonDiskCache = JsonDiskCache.disabled(),
) {

    // Число непросмотренных пропущенных звонков.
    private val _missedUnseen = MutableStateFlow(0)
    val missedUnseen: StateFlow<Int> = _missedUnseen.asStateFlow()

    // Курсорная страница журнала звонков (без `before` — первая страница). `limit` — сколько записей
    // запросить (null — значение сервера по умолчанию).
    suspend fun history(before: String? = null, limit: Int? = null): CallsLogPage {
        val raw = api.history(before, limit)
        // Parsing happens before the disk write, so a response that makes fromJson throw is never
        // cached and the counter stays unchanged.
        val page = CallsLogPage.fromJson(raw)
        // Для первой страницы обновляем счётчик пропущенных (если он пришёл) и кэш на диске.
        if (before == null) {
            // A page without the field leaves the current counter as it is rather than resetting
            // it to zero.
            page.missedUnseen?.let { n -> _missedUnseen.value = n }
            // The raw JSON is stored, not the parsed page, so savedFirstPage parses it again on
            // read.
            disk.write(DISK_FIRST_PAGE, raw)
        }
        return page
    }

    /** Первая страница, сохранённая последним вызовом [history] без `before`, или `null`, если её нет
     *  или она не разбирается. */
    suspend fun savedFirstPage(): CallsLogPage? =
        disk.readObject(DISK_FIRST_PAGE)?.let { runCatching { CallsLogPage.fromJson(it) }.getOrNull() }

    // Число непросмотренных пропущенных из поля `missedUnseen`; 0, если поля нет или оно не числовое.
    suspend fun missed(): Int =
        (api.missed()["missedUnseen"] as? JsonPrimitive)?.doubleOrNull?.toInt() ?: 0

    // Обновляет счётчик пропущенных в фоне, в скоупе приложения.
    fun refreshMissed() {
        scope.launch { loadMissed() }
    }

    /** То же, что [refreshMissed], но после паузы [delayMs]. */
    fun refreshMissedLater(delayMs: Long = MISSED_REFRESH_DELAY_MS) {
        scope.launch {
            // If the scope is cancelled during the pause, the counter is not loaded.
            delay(delayMs)
            loadMissed()
        }
    }

    private suspend fun loadMissed() {
        // Любой сбой, кроме отмены, логируется и обнуляет счётчик. CancellationException пробрасывается,
        // чтобы отмена скоупа останавливала корутину.
        val n = try {
            // The value is read as a double and truncated, so 3.0 gives 3 and 2.7 gives 2.
            missed()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.i(
                TAG,
                "счётчик пропущенных не загрузился: ${e.javaClass.simpleName}",
            )
            0
        }
        // Overlapping refreshes are not ordered, so the one that finishes last sets the value.
        _missedUnseen.value = n
    }

    private companion object {
        const val TAG = "XionCallsLog"
        // Пауза по умолчанию для [refreshMissedLater].
        const val MISSED_REFRESH_DELAY_MS = 3_000L
        // Ключ кэша первой страницы (без курсора).
        const val DISK_FIRST_PAGE = "calls_history"
    }
}
