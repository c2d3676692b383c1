/*
 * Builds an AuthViewModel by getting an instance from an untyped provider and casting it.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.lifecycle.ViewModel
import javax.inject.Provider

class AuthViewModelFactory(private val provider: Provider<*>) : () -> ViewModel {
    override fun invoke(): ViewModel = provider.get() as AuthViewModel
}
