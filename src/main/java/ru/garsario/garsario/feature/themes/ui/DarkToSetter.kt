/*
 * Function object forwarding each picked LocalTime unchanged to the view model's setDarkTo.
 */
package ru.garsario.garsario.feature.themes.ui

import java.time.LocalTime

/** Передаёт «Тёмная до» в [ThemesViewModel.setDarkTo]. */
private class DarkToSetter(private val viewModel: ThemesViewModel) : (LocalTime) -> Unit {
    override fun invoke(time: LocalTime) = viewModel.setDarkTo(time)
}
