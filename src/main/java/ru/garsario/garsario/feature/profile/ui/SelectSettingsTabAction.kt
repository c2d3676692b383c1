/*
 * Adapts ProfileViewModel.selectSettingsTab into a no-argument callback, for example a click
 * handler.
 */
package ru.garsario.garsario.feature.profile.ui

private class SelectSettingsTabAction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() = viewModel.selectSettingsTab()
}
