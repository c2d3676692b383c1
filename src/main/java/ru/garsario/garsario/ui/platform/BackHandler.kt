package ru.garsario.garsario.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

val LocalBackDispatcher = staticCompositionLocalOf { BackDispatcher() }

/**
 * По аналогии с androidx.activity.compose.BackHandler регистрирует [onBack] на время
 * жизни композиции, пока [enabled] = true. Стек "lastOrNull" поверх BackDispatcher даёт вложенность.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val dispatcher = LocalBackDispatcher.current
    // Registered lambdas read the latest enabled and onBack without re-registering, so the entry
    // keeps its place in the stack.
    val currentEnabled by rememberUpdatedState(enabled)
    val currentOnBack by rememberUpdatedState(onBack)
    // Keyed only on the dispatcher: a new dispatcher removes the old entry and registers on top.
    DisposableEffect(dispatcher) {
        val token = dispatcher.add({ currentEnabled }, { currentOnBack() })
        onDispose { dispatcher.remove(token) }
    }
}
