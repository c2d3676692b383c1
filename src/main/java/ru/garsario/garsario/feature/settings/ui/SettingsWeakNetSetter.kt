/*
 * Boolean callback bound to one view model, forwarding each toggle to setWeakNet.
 */
package ru.garsario.garsario.feature.settings.ui

private class SettingsWeakNetSetter(
    private val viewModel: SettingsViewModel,
) : ((Boolean) -> Unit) {
    override fun invoke(enabled: Boolean) {
        viewModel.setWeakNet(enabled)
    }
}
