/*
 * Turns the package-level load function into a no-argument callback bound to the repository, the
 * owner and the shared UI state holders.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.feature.auth.data.EmailRecoveryRepository

internal class LoadEmailRecoveryAction(
    private val repository: EmailRecoveryRepository,
    private val owner: AccountEnd,
    private val verifiedEmail: MutableState<String>,
    private val available: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val clock: Long,
    private val retryAt: MutableState<Long>,
    private val error: MutableState<String>,
    private val tick: MutableState<Long>
) : () -> Unit {
    override fun invoke() = load(repository, owner, verifiedEmail, available, scope, busy, clock, retryAt, error, tick)
}
