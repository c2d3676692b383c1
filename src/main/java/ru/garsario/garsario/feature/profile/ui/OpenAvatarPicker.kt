/*
 * Function object that shows the avatar picker on every invocation.
 */
package ru.garsario.garsario.feature.profile.ui

internal class OpenAvatarPicker(
    private val picker: AvatarPicker,
) : () -> Unit {
    override fun invoke() {
        picker.open()
    }
}
