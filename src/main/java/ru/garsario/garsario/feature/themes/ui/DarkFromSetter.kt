/*
 * Function object that forwards each picked LocalTime unchanged to the view model's setDarkFrom.
 */
package ru.garsario.garsario.feature.themes.ui

import java.time.LocalTime

/** Передаёт «Тёмная с» в [ThemesViewModel.setDarkFrom]. */
private class DarkFromSetter(private val viewModel: ThemesViewModel) : (LocalTime) -> Unit {
    override fun invoke(time: LocalTime) = viewModel.setDarkFrom(time)
}
