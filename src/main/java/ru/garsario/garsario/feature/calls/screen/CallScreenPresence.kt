package ru.garsario.garsario.feature.calls.screen

import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.core.calls.engine.CallEngine

/**
 * Counts open call screens; [CallEngine.setScreenOpen] stays true while at least one is open.
 */
@Singleton
class CallScreenPresence @Inject constructor(
    private val engine: CallEngine,
) {
    private var open = 0

    fun opened() {
        open++
        engine.setScreenOpen(true)
    }

    fun closed() {
        // An extra closed() leaves the count at zero, not negative, so the engine gets false.
        if (open > 0) open--
        engine.setScreenOpen(open > 0)
    }
}
