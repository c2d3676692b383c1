/*
 * Wraps an untyped Provider as a function returning SubgroupsViewModel; the cast throws
 * ClassCastException if the provider returns another type.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups

import javax.inject.Provider

class SubgroupsViewModelProvider(
    private val provider: Provider<*>
) : () -> SubgroupsViewModel {
    override fun invoke(): SubgroupsViewModel = provider.get() as SubgroupsViewModel
}
