/*
 * Shows a small desktop window with the active call's status while the full call screen is closed,
 * and lets the user return to the call, mute, or hang up. CallMiniWindow collects the engine's
 * state flow and emits nothing unless the call is active and the screen is not open. Inside the
 * window, a clock that ticks once per second feeds CallTexts.statusLine, and the hold flags switch
 * the background and the status text. MiniButton draws each round control, and every click is
 * routed to an engine method.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import java.time.Instant
import kotlinx.coroutines.delay
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.showWindowRequests
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.platform.resourcePainter

/**
 * Отдельный компактный borderless-OS-window со статусом активного звонка. Показывается, когда
 * звонок активен ([CallEngineState.active]), а полное окно звонка не открыто
 * ([CallEngineState.screenOpen] == false). Row с иконкой (`phoneInTalk` / `videocam`),
 * названием комнаты, статусом / "На удержании", кнопками "Микрофон" и красной "Завершить".
 * Окно перетаскивается целиком ([WindowDraggableArea] на всю поверхность), кнопки встроены
 * в перетаскиваемую область. Таймер — через локальный `produceState`, тикающий раз в секунду.
 */
@Composable
fun CallMiniWindow(engine: CallEngine) {
    val callState by engine.state.collectAsState()
    // Returning before Window is composed removes the window from composition. The OS window
    // therefore disappears as soon as the call ends or screenOpen becomes true, and values
    // remembered below this point are dropped with it.
    if (!callState.active || callState.screenOpen) return

    // Компактная плашка 320x72 в правом верхнем углу экрана.
    val windowState = rememberWindowState(
        size = DpSize(320.dp, 72.dp),
        position = WindowPosition.Aligned(Alignment.TopEnd),
    )
    // This painter is used only as the window's icon.
    val icon = resourcePainter("icons/xion.png")

    // A close request opens the full call screen instead of ending the call. focusable = false
    // keeps this always-on-top strip from taking keyboard focus from other windows.
    Window(
        onCloseRequest = { engine.openCallScreen() },
        state = windowState,
        title = "HEON — звонок",
        icon = icon,
        alwaysOnTop = true,
        undecorated = true,
        resizable = false,
        focusable = false,
    ) {
        // Despite its name, this holds the click lambda, not a Modifier. It is remembered per
        // engine so that clickable receives the same instance on every recomposition.
        val onClickModifier = remember(engine) {
            {
                // Incrementing the counter gives each click a new value, even when the previous
                // request has not changed anything else. It runs before openCallScreen.
                showWindowRequests.value += 1
                engine.openCallScreen()
            }
        }
        // Текущее время для таймера, обновляется раз в секунду, пока окно в композиции.
        val now by produceState(Instant.now()) {
            // The loop ends only when produceState's coroutine is cancelled as the window leaves
            // composition; delay is the cancellation point. Each new Instant recomposes this
            // content and passes the fresh time to statusLine.
            while (true) {
                delay(1000)
                value = Instant.now()
            }
        }
        // The call counts as held when either side has put it on hold.
        val held = callState.onHold || callState.heldByPeer
        val statusText = CallTexts.statusLine(callState, now)

        MaterialTheme(colorScheme = darkColorScheme()) {
            // Вся поверхность — перетаскиваемая область окна; кнопки внутри обрабатывают нажатия сами.
            WindowDraggableArea {
                // The row is both clickable and inside the draggable area. A click returns to the
                // call, while a press that moves drags the window.
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(if (held) CallColors.holdBanner else CallColors.background)
                        .clickable(
                            role = Role.Button,
                            onClickLabel = "Вернуться к звонку",
                            onClick = onClickModifier,
                        )
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = if (callState.isVideo) XionIcons.videocam else XionIcons.phoneInTalk,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = CallColors.speaking,
                    )
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the texts the leftover width: 320 − 24 padding − 24 icon −
                    // 10 − 40 − 8 − 40 leaves 174dp, and longer text is ellipsized.
                    Column(modifier = Modifier.weight(1f)) {
                        // A null roomTitle falls back to the generic label.
                        Text(
                            text = callState.roomTitle ?: "Звонок",
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // While held, the hold label replaces the status text, but the colour
                        // still follows statusText.error.
                        Text(
                            text = if (held) "На удержании" else statusText.text,
                            color = if (statusText.error) CallColors.hangUp else Color.White.copy(alpha = 0.7f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // When muted, the button inverts to a white background with a dark icon. The
                    // label describes the action a click will perform, not the current state.
                    MiniButton(
                        icon = if (callState.muted) XionIcons.micOff else XionIcons.mic,
                        label = if (callState.muted) "Включить микрофон" else "Выключить микрофон",
                        background = if (callState.muted) Color.White else CallColors.panel,
                        tint = if (callState.muted) CallColors.controlIconOnWhite else Color.White,
                        onClick = remember(engine) { engine::toggleMute },
                    )
                    Spacer(Modifier.width(8.dp))
                    // engine::leave is remembered per engine like the mute handler, so the
                    // reference stays stable across recompositions.
                    MiniButton(
                        icon = XionIcons.callEnd,
                        label = "Завершить",
                        background = CallColors.hangUp,
                        tint = Color.White,
                        onClick = remember(engine) { engine::leave },
                    )
                }
            }
        }
    }
}

/**
 * Маленькая круглая кнопка мини-плашки: 40dp Box, CircleShape, иконка 20dp.
 */
@Composable
private fun MiniButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    background: Color,
    tint: Color,
    onClick: () -> Unit,
) {
    // clip comes before background so that both the fill and the click ripple stay inside the
    // circle. The 40dp target surrounds a 20dp icon.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(background)
            .clickable(role = Role.Button, onClickLabel = label, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon's description repeats the click label, so screen readers announce the action.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(20.dp),
            tint = tint,
        )
    }
}
