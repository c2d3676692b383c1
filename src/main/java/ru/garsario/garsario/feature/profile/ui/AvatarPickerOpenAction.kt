/*
 * Wraps an AvatarPicker as a no-argument function that opens the picker on each call.
 */
package ru.garsario.garsario.feature.profile.ui

private class AvatarPickerOpenAction(private val picker: AvatarPicker) : () -> Unit {
    override fun invoke() = picker.open()
}
