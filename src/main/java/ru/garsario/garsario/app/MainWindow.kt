/*
 * Composes the main desktop window and its tray icon, with visibleState deciding whether the
 * window shows. The tray, the close button and the initial startHidden value all set it.
 * showWindowRequests is a counter, and every increment restarts the effects keyed on it even when
 * visibility is unchanged. Toast notices and their click activations are collected outside Window
 * and share one ToastActivationLedger. Placement saving, visibility sync, the taskbar badge and
 * the AWT focus and state listeners live inside Window.
 */
package ru.garsario.garsario.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.app.shell.DesktopShortcuts
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.push.ToastActivation
import ru.garsario.garsario.core.push.ToastActivationLedger
import ru.garsario.garsario.showWindowRequests
import ru.garsario.garsario.ui.platform.resourcePainter

/**
 * Главное окно: [DesktopRoot] внутри, значок в трее, бейдж на панели задач, место окна между
 * запусками, показ по второму запуску, фокус и сворачивание для [ru.garsario.garsario.core.push.AppVisibility],
 * тосты и переход по ним, горячие клавиши. `startHidden` — запуск с `--minimized`.
 */
@Composable
fun ApplicationScope.MainWindow(startHidden: Boolean, requestExit: () -> Unit) {
    val graph = Xion.graph
    val prefs = remember { AppDirs.prefs("window") }
    // A stored x decides whether any saved position is used, so without it the platform places the
    // window. With x present, a missing y gives 0. A missing w or h falls back to 1200 or 800 dp.
    val state = rememberWindowState(
        placement = if (prefs.getBoolean("maximized", false)) WindowPlacement.Maximized else WindowPlacement.Floating,
        position = if (prefs.contains("x")) WindowPosition(prefs.getInt("x", 0).dp, prefs.getInt("y", 0).dp) else WindowPosition.PlatformDefault,
        size = DpSize(prefs.getInt("w", 1200).dp, prefs.getInt("h", 800).dp),
    )
    val visibleState = remember { mutableStateOf(!startHidden) }
    val tray = rememberTrayState()
    val activations = remember { ToastActivationLedger() }
    val badge = graph.appBadge().count.collectAsState()
    val icon = resourcePainter("icons/xion.png")
    // Incrementing the counter while visibleState is already true still restarts every effect
    // keyed on showWindowRequests.
    val show: () -> Unit = { visibleState.value = true; showWindowRequests.value++ }

    Tray(icon = icon, state = tray, tooltip = "HEON", onAction = show) {
        Item("Открыть HEON", onClick = show)
        Item("Выход", onClick = requestExit)
    }
    // Outside the window's content, which composes only while the window shows: a hidden window
    // (--minimized, closed to the tray) still takes show requests, toasts and toast clicks.
    LaunchedEffect(showWindowRequests.value) { restoreWindowOnCount(showWindowRequests.value, state, visibleState) }
    LaunchedEffect(tray) {
        graph.desktopNotifications().notices
            .collect(ToastNotificationCollector(activations, tray, graph.notificationOwnership()))
    }
    LaunchedEffect(state) {
        ToastActivation.requests.collect(
            UrlActivationCollector(activations, state, graph.notificationOwnership(), visibleState, graph.navRequests()),
        )
    }
    // closeToTray is read at each close. When it is on, closing only hides the window and the app
    // keeps its tray icon. When it is off, closing calls requestExit.
    Window(
        onCloseRequest = { if (graph.desktopPrefs().closeToTray.value) visibleState.value = false else requestExit() },
        state = state,
        visible = visibleState.value,
        title = "HEON",
        icon = icon,
        onPreviewKeyEvent = DesktopShortcuts::handle,
    ) {
        CompositionLocalProvider(LocalAwtWindow provides window) {
            ComposableSingletonsMainWindow.`lambda$626683850`()
        }
        LaunchedEffect(state) { persistWindowPlacement(state, prefs) }
        // Each visibility flip or show request cancels the running sync and starts a new one with
        // the latest values.
        LaunchedEffect(visibleState.value, showWindowRequests.value) {
            syncWindowState(state, this@Window, graph.visibility(), visibleState)
        }
        LaunchedEffect(badge.value) { applyTaskbarBadge(this@Window, badge) }
        // One WindowStateReporter serves as both the state listener and the window listener. Both
        // reporters go to ReporterListenerDisposer, which is this effect's dispose result for the
        // current AWT window.
        DisposableEffect(window) {
            val focus = WindowFocusReporter(graph.visibility(), this@Window)
            val states = WindowStateReporter(graph.visibility(), this@Window)
            window.addWindowFocusListener(focus)
            window.addWindowStateListener(states)
            window.addWindowListener(states)
            ReporterListenerDisposer(this@Window, focus, states)
        }
    }
}
