/*
 * Adapts an untyped Provider into a ViewModel factory, casting each get() result to
 * InviteViewModel; any other type throws ClassCastException.
 */
package ru.garsario.garsario.feature.calls.screen.invite

import androidx.lifecycle.ViewModel
import javax.inject.Provider

internal class InviteViewModelProvider(
    private val provider: Provider<*>
) : () -> ViewModel {
    override fun invoke(): ViewModel = provider.get() as InviteViewModel
}
