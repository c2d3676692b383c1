package ru.garsario.garsario.app

import kotlinx.coroutines.delay
import ru.garsario.garsario.ui.platform.video.JavaFx

// Waits a few seconds after startup before bringing up the JavaFX runtime.
internal suspend fun startJavaFxAfterDelay() {
    // The delay suspends only the calling coroutine for 4000 ms; no thread is blocked.
    delay(4000L)
    JavaFx.ensureStarted()
}
