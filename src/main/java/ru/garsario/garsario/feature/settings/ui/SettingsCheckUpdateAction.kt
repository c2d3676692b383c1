/*
 * Packages the update check as a plain () -> Unit value bound to one SettingsViewModel.
 */
package ru.garsario.garsario.feature.settings.ui

/**
 * Вызывает [SettingsViewModel.checkUpdate].
 */
private class SettingsCheckUpdateAction(
    private val viewModel: SettingsViewModel,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.checkUpdate()
    }
}
