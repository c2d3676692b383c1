/*
 * Clears the voice account on the main thread for every emitted user id, null included, then
 * clears UiPerformance account data.
 */
package ru.garsario.garsario.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.log.UiPerformance

internal class ClearAccountCollector(
    private val startup: AppStartup,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Очистка аккаунта голоса выполняется на Main, затем очищается UiPerformance.
        withContext(Dispatchers.Main.immediate) {
            startup.voice.clearAccount()
        }
        // Runs only after withContext returns, so the voice account is already cleared, on the
        // caller's own dispatcher.
        UiPerformance.clearAccount()
    }
}
