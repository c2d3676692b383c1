package ru.garsario.garsario.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class VoicePauseCollector(
    private val startup: AppStartup,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Пауза голоса выполняется на Main.immediate; если уже на Main — синхронно.
        withContext(Dispatchers.Main.immediate) {
            // Only true pauses the voice; false is ignored rather than resuming it.
            if (value) startup.voice.pause()
        }
    }
}
