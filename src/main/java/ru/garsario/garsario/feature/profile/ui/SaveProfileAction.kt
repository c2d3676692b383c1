/*
 * Function object that calls the view model's save on every invocation.
 */
package ru.garsario.garsario.feature.profile.ui

internal class SaveProfileAction(
    private val viewModel: EditProfileViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
