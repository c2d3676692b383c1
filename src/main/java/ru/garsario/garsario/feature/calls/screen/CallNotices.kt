package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.unit.Dp
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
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
