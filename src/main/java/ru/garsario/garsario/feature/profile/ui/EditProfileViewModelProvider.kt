/*
 * Adapts an untyped Provider into a view-model function; each call gets an instance and casts it.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.lifecycle.ViewModel
import javax.inject.Provider

internal class EditProfileViewModelProvider(
    private val provider: Provider<*>,
) : () -> ViewModel {
    override fun invoke(): ViewModel = provider.get() as EditProfileViewModel
}
