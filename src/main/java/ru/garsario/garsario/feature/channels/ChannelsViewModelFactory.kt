/*
 * Wraps an untyped provider as a no-argument ChannelsViewModel factory.
 */
package ru.garsario.garsario.feature.channels

import javax.inject.Provider

internal class ChannelsViewModelFactory(
    private val provider: Provider<*>,
) : () -> ChannelsViewModel {
    /**
     * The cast throws if the provider returns another type.
     */
    override fun invoke(): ChannelsViewModel = provider.get() as ChannelsViewModel
}
