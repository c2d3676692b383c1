package ru.garsario.garsario.feature.themes.ui

import ru.garsario.garsario.core.theme.ThemeMode

/** Передаёт выбранный режим темы в [ThemesViewModel.setMode]. */
private class ThemeModeSetter(private val viewModel: ThemesViewModel) : (ThemeMode) -> Unit {
    /**
     * Forwards the mode unchanged to the view model, adding no checks here.
     */
    override fun invoke(mode: ThemeMode) = viewModel.setMode(mode)
}
