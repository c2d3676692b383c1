/*
 * Pairs a user with a change awaiting confirmation: removing admin rights or blocking.
 */
package ru.garsario.garsario.feature.admin.ui

import ru.garsario.garsario.feature.admin.data.AdminUser

/** Действие над пользователем, ожидающее подтверждения. */
internal data class PendingAction(val user: AdminUser, val kind: Kind) {
    enum class Kind { RemoveAdmin, Block }
}
