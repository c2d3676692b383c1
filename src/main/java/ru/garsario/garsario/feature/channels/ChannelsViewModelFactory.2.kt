/*
 * Supplies a ChannelsViewModel from an untyped provider; the cast throws if the provider yields
 * anything else.
 */
package ru.garsario.garsario.feature.channels

import androidx.lifecycle.ViewModel

import javax.inject.Provider

class ChannelsViewModelFactory(private val provider: Provider<*>) : () -> ViewModel {
    override fun invoke(): ViewModel {
		return provider.get() as ru.garsario.garsario.feature.channels.ChannelsViewModel
    }
}
