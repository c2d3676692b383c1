/*
 * Each call fetches a provider instance and casts it to RootViewModel.
 */
package ru.garsario.garsario.app

import androidx.lifecycle.ViewModel
import javax.inject.Provider

internal class RootViewModelInitializer(private val provider: Provider<*>) : () -> ViewModel {

    override fun invoke(): ViewModel = provider.get() as RootViewModel
}
