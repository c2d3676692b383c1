/*
 * Runs one leave-group flow as a small state machine: request opens the confirmation, dismiss
 * closes it, and confirm sends the leave in scope and publishes progress through state. The
 * session epoch is read at request time and checked again before sending and after the server
 * answers, so a leave confirmed under one session is never reported as done under another. Each
 * attempt ends either completed or back in confirming with an error, which the dialog offers as a
 * retry.
 */
package ru.garsario.garsario.feature.chats.ui.info

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import ru.garsario.garsario.feature.chats.ui.chat.ChatInfo

class GroupLeaveController(
    private val chatId: String,
    private val scope: CoroutineScope,
    private val epoch: () -> Long,
    private val leave: suspend (String, Long) -> Unit,
    private val onAcknowledged: suspend (String) -> Unit,
) {
    private val mutable = MutableStateFlow(GroupLeaveState())
    val state: StateFlow<GroupLeaveState> = mutable.asStateFlow()
    /**
     * Set by request and cleared by dismiss. It is kept after a failed send, so a retry uses the
     * epoch captured by the first request.
     */
    private var confirmationEpoch: Long? = null

    fun request(info: ChatInfo) {
        // Ignored for another chat, for a chat the rules do not allow, and while a leave is in
        // flight or already done.
        if (info.chatId != chatId || !GroupLeaveRules.allowed(info) || mutable.value.pending || mutable.value.completed) return
        confirmationEpoch = epoch()
        mutable.value = GroupLeaveState(confirming = true)
    }

    fun dismiss() {
        // Dismissing cannot undo a leave that is in flight or already done.
        if (mutable.value.pending || mutable.value.completed) return
        confirmationEpoch = null
        mutable.value = GroupLeaveState()
    }

    fun confirm(info: ChatInfo) {
        val current = mutable.value
        if (!current.confirming || current.pending || current.completed || info.chatId != chatId || !GroupLeaveRules.allowed(info)) return
        val captured = confirmationEpoch ?: return
        // If the epoch changed after request, the confirmation is stale and is dropped rather than
        // sent.
        if (captured != epoch()) {
            dismiss()
            return
        }
        mutable.value = current.copy(pending = true, error = null)
        scope.launch {
            try {
                // A leave that takes over 30 seconds fails with TimeoutCancellationException,
                // which is caught below as a retryable error.
                withTimeout(30_000L) { leave(chatId, captured) }
                currentCoroutineContext().ensureActive()
                // The session epoch must still be the one captured when the leave was confirmed.
                if (epoch() != captured) throw kotlinx.coroutines.CancellationException("Group leave session changed")
                mutable.value = GroupLeaveState(completed = true)
                onAcknowledged(chatId)
            } catch (cancelled: TimeoutCancellationException) {
                // This branch must come before the general CancellationException branch, because a
                // timeout is a subclass of it. It is not rethrown, so a timeout does not cancel
                // the scope.
                mutable.value = GroupLeaveState(confirming = true, error = GroupLeaveRules.error(cancelled))
            } catch (cancelled: CancellationException) {
                // Once completed is set, a later failure in onAcknowledged leaves the completed
                // state in place.
                if (!mutable.value.completed) {
                    mutable.value = GroupLeaveState(
                        confirming = true,
                        error = "Запрос прерван. Выход не подтверждён. Повторите проверку.",
                    )
                }
                // Rethrown so that cancellation, including the epoch mismatch thrown above, still
                // ends the coroutine as cancelled.
                throw cancelled
            } catch (failure: Exception) {
                if (!mutable.value.completed) {
                    mutable.value = GroupLeaveState(confirming = true, error = GroupLeaveRules.error(failure))
                }
            }
        }
    }
}
