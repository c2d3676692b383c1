package ru.garsario.garsario.feature.events.common

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Общий контракт загрузки раздела:
 *  - reload(pull=false): loading=true только если пусто; кэш уже показан (restore) → грузим молча
 *    (loading=false), обновляем в фоне.
 *  - reload(pull=true): refreshing=true; loading — только если данных ещё нет.
 *  - есть данные → скрываем ошибку, pull-ошибка дублируется через [onPullError];
 *    нет данных → ошибка во весь экран [State.error].
 *  - Job-гард: повторный вызов во время загрузки не запускает новую (при pull лишь выставляет refreshing).
 *
 * Специфику (что загрузить и что восстановить из кэша) передают VM'ы колбэками [fetch]/[restore];
 * [hasData] — признак "UI уже что-то показал".
 */
class SectionLoad(
    private val scope: CoroutineScope,
    private val hasData: () -> Boolean,
    private val onPullError: suspend (String) -> Unit,
    private val fetch: suspend () -> Unit,
    /** Восстановить UI из дискового кеша до сети (по умолчанию — ничего). */
    private val restore: suspend () -> Unit = {},
) {
    data class State(
        val loading: Boolean = false,
        val refreshing: Boolean = false,
        val error: String? = null,
    )

    // A screen that already holds data at construction starts without a spinner.
    private val _state = MutableStateFlow(State(loading = !hasData()))
    val state: StateFlow<State> = _state.asStateFlow()

    private var job: Job? = null

    fun reload(pull: Boolean = false) {
        // Only one load runs at a time. A pull during it just shows the refresh indicator, and the
        // running job clears it when it ends.
        if (job?.isActive == true) {
            if (pull) _state.update { it.copy(refreshing = true) }
            return
        }
        job = scope.launch {
            // Мгновенный paint из локального кеша ДО сети — только если ещё ничего не показали.
            // Ошибки восстановления игнорируются.
            if (!hasData()) {
                try {
                    restore()
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the scope stops the job rather than counting as a
                    // failed load.
                    throw e
                } catch (_: Exception) {
                }
            }
            // Read after restore, so data restored from the cache counts as shown and suppresses
            // loading and the full-screen error.
            val had = hasData()
            _state.value = State(loading = !had, refreshing = pull)
            try {
                fetch()
                _state.value = State()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val msg = e.humanError()
                // With data on screen there is no full-screen error; only a pull reports it
                // through onPullError.
                _state.value = State(error = if (had) null else msg)
                if (had && pull) onPullError(msg)
            }
        }
    }
}
