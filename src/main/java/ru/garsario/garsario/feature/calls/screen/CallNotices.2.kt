package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.app.di.xionViewModel

/** Сколько держится баннер. */
private const val NOTICE_MS = 6000L

/** Поднятие над краем экрана, пока под баннером нет контролов звонка. */
val NOTICE_GAP = 8.dp

/** Отступ над контролами звонка, пока их высота ещё не измерена. */
val CALL_CONTROLS_FALLBACK = 258.dp

@Composable
fun CallNoticesHost(
    modifier: Modifier = Modifier,
    vm: CallNoticesViewModel = xionViewModel(),
) {
    val notice by vm.notices.current.collectAsStateWithLifecycle()
    val summary by vm.summary.collectAsStateWithLifecycle()

    // Remembered so the snackbar queue survives recomposition.
    val host = remember { SnackbarHostState() }

    // Хост зарегистрирован, пока эта композиция жива.
    androidx.compose.runtime.DisposableEffect(vm) {
        // Keyed on vm, so a new view model detaches the old one and attaches itself.
        vm.notices.attachHost()
        onDispose { vm.notices.detachHost() }
    }

    // Каждый нотис показывается не дольше NOTICE_MS, после чего снимается.
    androidx.compose.runtime.LaunchedEffect(notice?.id) {
        val n = notice ?: return@LaunchedEffect
        // Indefinite duration means only this timeout or the user hides the banner; on timeout,
        // cancelling showSnackbar removes it.
        kotlinx.coroutines.withTimeoutOrNull(NOTICE_MS) {
            host.showSnackbar(message = n.text, duration = SnackbarDuration.Indefinite)
        }
        // Reached after the timeout or after the snackbar is hidden. If notice?.id changes first,
        // this coroutine is cancelled and this line is skipped for the old notice.
        vm.notices.dismiss(n.id)
    }

    // Над открытым экраном звонка баннер поднимается над его контролами.
    val clearance by vm.notices.clearance.collectAsStateWithLifecycle()
    // Both must hold; otherwise the banner sits NOTICE_GAP above the safe-drawing edge.
    val overCallControls = summary.active && summary.screenOpen

    // The bottom padding is added on top of the safeDrawing inset.
    Box(
        modifier = modifier
            .fillMaxSize()
            // Не заезжать под системные панели.
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(bottom = noticeBottomPadding(overCallControls, clearance?.second)),
        contentAlignment = Alignment.BottomCenter,
    ) { SnackbarHost(host) }
}

/**
 * Нижний отступ баннера: у края экрана, если под ним нет контролов звонка, иначе над ними;
 * пока их высота не измерена, берётся [CALL_CONTROLS_FALLBACK].
 */
internal fun noticeBottomPadding(overCallControls: Boolean, callClearance: Dp?): Dp =
    if (!overCallControls) NOTICE_GAP else callClearance ?: CALL_CONTROLS_FALLBACK

/**
 * Отступ до верхней кромки контролов звонка: [bottomInset] и [stack] с зазором [NOTICE_GAP]
 * снизу и сверху; неположительный [stack] не учитывается.
 */
internal fun callNoticeClearance(bottomInset: Dp, stack: Dp): Dp =
    bottomInset + NOTICE_GAP + (if (stack > 0.dp) stack else 0.dp) + NOTICE_GAP
