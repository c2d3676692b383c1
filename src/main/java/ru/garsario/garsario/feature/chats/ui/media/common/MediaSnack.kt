package ru.garsario.garsario.feature.chats.ui.media.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import ru.garsario.garsario.ui.motion.TextButton

/** A snackbar-style message with an optional action. */
internal data class MediaSnack(
    val id: Long,
    val text: String,
    val actionLabel: String?,
    val onAction: (() -> Unit)?,
)

/**
 * Overlay-snackbar для [MediaSnackState]: показывает текущий [MediaSnack] в попапе над якорем
 * по центру и сам скрывает его по таймеру (8 с при наличии действия, иначе 4 с).
 */
@Composable
fun MediaSnackPopup(state: MediaSnackState) {
    // With no snack, nothing is composed and no timer runs.
    val snack = state.current ?: return
    // Жизненный цикл по id: каждый новый show() — свежий id → таймер стартует заново. Множественный
    // запуск за сессию просто перезапускает цикл — безвредно.
    LaunchedEffect(snack.id) {
        delay(if (snack.onAction != null) 8_000 else 4_000)
        // The check keeps an expired timer from clearing a newer snack shown meanwhile.
        if (state.current?.id == snack.id) state.dismiss()
    }
    val density = LocalDensity.current
    // For example, 8 dp at density 2.0 gives 16 px.
    val marginPx = with(density) { 8.dp.roundToPx() }
    // Recreated only when the pixel margin changes.
    val positioner = remember(marginPx) { AboveAnchorCentered(marginPx) }
    Popup(
        popupPositionProvider = positioner,
        onDismissRequest = state::dismiss,
        properties = PopupProperties(focusable = false, dismissOnClickOutside = false),
    ) {
        // Snackbar — Material3-поверхность (containerColor/тени по теме), не ручной Surface.
        // liveRegion — скринридер AT объявляет новый снек как polite-лайв. maxWidth ограничен,
        // чтоб широкий снек не растягивался на весь экран.
        Snackbar(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .semantics { liveRegion = LiveRegionMode.Polite },
            action = snack.actionLabel?.let { label ->
                {
                    // Dismiss runs first so that a show() called from the action isn't wiped right
                    // after.
                    TextButton(
                        onClick = {
                            state.dismiss()
                            snack.onAction?.invoke()
                        },
                    ) { Text(label) }
                }
            },
        ) { Text(snack.text) }
    }
}
