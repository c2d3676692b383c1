package ru.garsario.garsario.feature.safety.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.safety.data.ReportReason
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.safety.data.SafetyResult

/**
 * VM for reporting content and optionally blocking its author.
 *
 * [hidden] exposes the keys of reported content from [ReportedContent], so the UI can hide
 * what was just reported right away.
 */
class ReportViewModel @Inject constructor(
    private val safety: SafetyRepository,
    reported: ReportedContent,
    private val auth: AuthRepository,
) : ViewModel() {

    /** Keys of reported content — feed this into the UI's exclude-mask. */
    val hidden: StateFlow<Set<String>> = reported.keys

    private val _step = MutableStateFlow<ReportStep>(ReportStep.Idle)
    val step = _step.asStateFlow()

    /**
     * Each message goes to one collector only once.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    /** One-shot notices ("blocked", errors) for the UI to show. */
    val messages = _messages.receiveAsFlow()

    val myId: String? get() = auth.state.value.user?.id

    fun start(target: ReportTarget) {
        _step.value = ReportStep.Choosing(target)
    }

    fun dismiss() {
        val s = _step.value
        if (s is ReportStep.Choosing && s.sending) return // can't abort a send in flight
        if (s is ReportStep.Done && s.blocking) return
        _step.value = ReportStep.Idle
    }

    /** Submit with the chosen reason + comment. On success move to [ReportStep.Done]. */
    fun submit(reason: ReportReason, comment: String) {
        val choosing = _step.value as? ReportStep.Choosing ?: return
        if (choosing.sending) return
        // sending is set before the coroutine starts, so a second tap returns at the check above
        // instead of sending twice.
        _step.value = choosing.copy(sending = true, error = null)
        viewModelScope.launch {
            when (val r = safety.report(choosing.target, reason, comment)) {
                is SafetyResult.Ok -> {
                    val target = choosing.target
                    // Blocking is offered only for a known author who is not the current user, and
                    // only when the server supports it. When signed out, myId is null, so any
                    // known author qualifies.
                    val offerBlock = target.authorId != null && target.authorId != myId && safety.canBlock()
                    _step.value = ReportStep.Done(target, offerBlock)
                }
                // Failures keep the Choosing step with sending cleared, so the user can retry the
                // same reason.
                SafetyResult.NotSupported ->
                    _step.value = choosing.copy(sending = false, error = "Жалобы заработают после обновления сервера. Попробуйте позже.")
                is SafetyResult.Failed ->
                    _step.value = choosing.copy(sending = false, error = "Не отправилось: ${r.message}")
            }
        }
    }

    /** Blocks the reported author, posts a notice, then closes. */
    fun block() {
        val done = _step.value as? ReportStep.Done ?: return
        val authorId = done.target.authorId ?: return
        if (done.blocking) return
        // blocking is set before launch so repeat taps and dismiss() are ignored until the call
        // finishes.
        _step.value = done.copy(blocking = true)
        viewModelScope.launch {
            // A null or blank author name falls back to a generic label.
            val name = done.target.authorName?.ifBlank { null } ?: "Пользователь"
            when (val r = safety.block(authorId)) {
                is SafetyResult.Ok -> _messages.send("$name заблокирован(а): сообщения и звонки от него(неё) не придут")
                SafetyResult.NotSupported -> _messages.send("Блокировка появится после обновления сервера")
                is SafetyResult.Failed -> _messages.send("Не удалось заблокировать: ${r.message}")
            }
            // Returns to Idle after every outcome, including failure, so the notice sent above is
            // the only trace of the result.
            _step.update { ReportStep.Idle }
        }
    }
}
