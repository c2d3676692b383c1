/*
 * Last stage of an account-id flow: each collected value becomes one accountChanged call on
 * appStartup's notification ownership component.
 */
package ru.garsario.garsario.app

import kotlinx.coroutines.flow.FlowCollector

internal class NotificationOwnerCollector(
    private val appStartup: AppStartup,
) : FlowCollector<String?> {
    /**
     * Forwards every value, including null, with no filtering or deduplication here.
     */
    override suspend fun emit(value: String?) {
        appStartup.notificationOwnership.accountChanged(value)
    }
}
