/*
 * Turns request into a no-argument callback for the resend button. It takes the same fields as
 * RequestEmailRecoveryAction and forwards them unchanged to the same request function, so a resend
 * runs exactly like a fresh request with the current state.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.feature.auth.data.EmailRecoveryRepository
import ru.garsario.garsario.feature.auth.data.RecoveryChallenge

internal class ResendEmailRecoveryAction(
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
     * Several arguments share the type MutableState<String>, so swapping target, requestedTarget,
     * currentPassword or code here would still compile.
     */
    override fun invoke() =
        request(binding, challenge, target, requestedTarget, clock, resendAt, currentPassword, owner, repository, expiresAt, code, scope, busy, retryAt, error, tick)
}
