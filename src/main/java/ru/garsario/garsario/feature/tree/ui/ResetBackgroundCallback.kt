/*
 * A no-argument callback object that passes each call to the settings view model's background
 * reset.
 */
package ru.garsario.garsario.feature.tree.ui

/** Сброс фона через [FamilySettingsViewModel.resetBackground]. */
internal class ResetBackgroundCallback(
    private val editorViewModel: FamilySettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        editorViewModel.resetBackground()
    }
}
