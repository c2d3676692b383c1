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
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.core.push.DesktopNotifications

/**
 * The singleton pipe for call toasts: call surfaces post here and an attached
 * host renders [current].
 *
 * [show] is safe from any thread (StateFlow write). While no host is attached it
 * falls back to a [DesktopNotifications] post instead of dropping the text.
 *
 * Attach/detach is counted, not flagged: with two hosts alive at once, the first
 * detach must not close the channel for the surviving one.
 */
@Singleton
class CallNotices(
    private val fallback: (String) -> Unit,
) {
    /**
     * Injected form: the fallback posts the text as a desktop notification under a fixed title.
     */
    @Inject
    constructor(notifications: DesktopNotifications) : this(
        { text -> notifications.post("Звонок", text) },
    )

    private val _current = MutableStateFlow<CallNotice?>(null)
    val current: StateFlow<CallNotice?> = _current.asStateFlow()

    private val _clearance = MutableStateFlow<Pair<Any, Dp>?>(null)
    val clearance: StateFlow<Pair<Any, Dp>?> = _clearance.asStateFlow()

    private val hosts = AtomicInteger(0)
    private val seq = AtomicLong(0)

    /** Sets [owner]'s clearance; a null [value] clears it only if [owner] still holds it. */
    fun setClearance(owner: Any, value: Dp?) {
        // update retries atomically. A null from an owner that has been replaced leaves the newer
        // owner's value, because ownership is compared by identity.
        _clearance.update { cur ->
            if (value != null) owner to value else if (cur?.first === owner) null else cur
        }
    }

    fun show(text: String) {
        // <= 0 also covers a count pushed below zero by an unmatched detachHost.
        if (hosts.get() <= 0) {
            fallback(text) // no live host: OS notice instead of a silent drop
            return
        }
        // Ids start at 1 and always increase. Two notices with the same text therefore never
        // compare equal, and the StateFlow emits both.
        _current.value = CallNotice(seq.incrementAndGet(), text)
    }

    /** A notice host entered composition. */
    internal fun attachHost() {
        hosts.incrementAndGet()
    }

    /**
     * A notice host left composition. Only decrements its own count — another
     * attached host keeps the channel open.
     */
    internal fun detachHost() {
        hosts.decrementAndGet()
    }

    /** Retires the current notice only if it is still the one with [id]. */
    internal fun dismiss(id: Long) {
        // Compare-and-clear: a late dismiss from an older toast cannot retire the newer one
        // showing now.
        _current.update { if (it?.id == id) null else it }
    }
}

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
