package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

// Projects each AuthState into the small Account snapshot and passes it downstream.
internal class AccountMapCollector(
    private val downstream: FlowCollector<Account>,
) : FlowCollector<AuthState> {
    /**
     * A missing user gives a null id and isAdmin false, never null.
     */
    override suspend fun emit(value: AuthState) =
        downstream.emit(Account(value.user?.id, value.user?.isAdmin == true))
}
