/*
 * Renders one lazy-list row: takes the user at the index, builds two remembered toggle callbacks
 * and passes them to UserRow. Taking a right away writes a PendingAction into the shared state so
 * it can be confirmed, while restoring a right calls the view model directly.
 */
package ru.garsario.garsario.feature.admin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.garsario.garsario.feature.admin.data.AdminUser

internal class AdminItemsContent(
    private val items: List<AdminUser>,
    private val vmInlined: AdminViewModel,
    private val pendingDelegateInlined: MutableState<PendingAction?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val user = items[index]
        // Removing admin rights asks for confirmation first; granting them does not.
        val onToggleAdmin: () -> Unit = remember(user, vmInlined) {
                    {
                        if (user.isAdmin) {
                            pendingDelegateInlined.value = PendingAction(user, PendingAction.Kind.RemoveAdmin)
                        } else {
                            vmInlined.toggleAdmin(user)
                        }
                    }
                }
        // Blocking an active user asks for confirmation first; unblocking does not.
        val onToggleActive: () -> Unit = remember(user, vmInlined) {
                    {
                        if (user.isActive) {
                            pendingDelegateInlined.value = PendingAction(user, PendingAction.Kind.Block)
                        } else {
                            vmInlined.toggleActive(user)
                        }
                    }
                }
        UserRow(user, onToggleAdmin, onToggleActive)
    }
}
