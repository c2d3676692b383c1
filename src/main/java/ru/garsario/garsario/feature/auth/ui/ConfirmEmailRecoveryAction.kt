/*
 * Turns the package-level confirm function into a no-argument callback, so a screen can pass a
 * single handler around while all recovery state stays in the Compose MutableState holders given
 * here. Each invoke forwards every captured value to confirm, in a fixed order.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.feature.auth.data.EmailRecoveryRepository
import ru.garsario.garsario.feature.auth.data.RecoveryChallenge

internal class ConfirmEmailRecoveryAction(
    private val challenge: MutableState<RecoveryChallenge?>,
    private val clock: Long,
    private val expiresAt: MutableState<Long>,
    private val code: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val owner: AccountEnd,
    private val repository: EmailRecoveryRepository,
    private val verifiedEmail: MutableState<String>,
    private val repeat: MutableState<String>,
    private val target: MutableState<String>,
    private val requestedTarget: MutableState<String>,
    private val finished: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val retryAt: MutableState<Long>,
    private val error: MutableState<String>,
    private val tick: MutableState<Long>
) : () -> Unit {
    /**
     * Arguments are passed by position. Several of them are MutableState<String>, so swapping
     * code, newPassword, repeat or target would still compile.
     */
    override fun invoke() =
        confirm(challenge, clock, expiresAt, code, newPassword, owner, repository, verifiedEmail, repeat, target, requestedTarget, finished, scope, busy, retryAt, error, tick)
}
