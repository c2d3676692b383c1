/*
 * Adapts an injected Provider into a no-argument ViewModel factory function; each invocation asks
 * the provider for an instance.
 */
package ru.garsario.garsario.feature.people

import androidx.lifecycle.ViewModel
import javax.inject.Provider

/** Создаёт [PeopleViewModel] через переданный [Provider]. */
class PeopleViewModelProvider(
    private val provider: Provider<PeopleViewModel>,
) : () -> ViewModel {
    override fun invoke(): ViewModel = provider.get() as PeopleViewModel
}
