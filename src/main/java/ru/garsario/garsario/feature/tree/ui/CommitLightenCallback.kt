/*
 * A no-argument callback object that passes each call to the settings view model's lighten commit.
 */
package ru.garsario.garsario.feature.tree.ui

/** Сохранить значение осветления через [FamilySettingsViewModel.commitLighten]. */
internal class CommitLightenCallback(
    private val editorViewModel: FamilySettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        editorViewModel.commitLighten()
    }
}
