/*
 * Adapts ProfileViewModel.toggleTheme into a no-argument callback, toggling once per call.
 */
package ru.garsario.garsario.feature.profile.ui

private class ToggleThemeAction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleTheme()
}
