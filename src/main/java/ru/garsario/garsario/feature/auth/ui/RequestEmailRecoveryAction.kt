/*
 * Turns the package-level request function into a no-argument callback over the shared recovery
 * state holders, the repository and the coroutine scope. The binding flag and the clock are plain
 * values fixed when the action is built. Every other argument is a MutableState, so request works
 * on the live screen state.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.feature.auth.data.EmailRecoveryRepository
import ru.garsario.garsario.feature.auth.data.RecoveryChallenge

internal class RequestEmailRecoveryAction(
    private val binding: Boolean,
    private val challenge: MutableState<RecoveryChallenge?>,
    private val target: MutableState<String>,
    private val requestedTarget: MutableState<String>,
    private val clock: Long,
    private val resendAt: MutableState<Long>,
    private val currentPassword: MutableState<String>,
    private val owner: AccountEnd,
    private val repository: EmailRecoveryRepository,
    private val expiresAt: MutableState<Long>,
    private val code: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val retryAt: MutableState<Long>,
    private val error: MutableState<String>,
    private val tick: MutableState<Long>
) : () -> Unit {
    /**
     * The order must match request's parameters. Swapping target and requestedTarget, both
     * MutableState<String>, would still compile.
     */
    override fun invoke() =
        request(binding, challenge, target, requestedTarget, clock, resendAt, currentPassword, owner, repository, expiresAt, code, scope, busy, retryAt, error, tick)
}
