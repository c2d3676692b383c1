package ru.garsario.garsario.feature.themes.ui

import ru.garsario.garsario.feature.themes.data.ThemeGroup

/** Колбэк выбора пары из плитки, привязанный к конкретной группе. */
internal class ChooseThemeAction(
    private val viewModel: ThemesViewModel,
    private val group: ThemeGroup,
) : () -> Unit {
    /**
     * The group is fixed at construction, so each tile needs its own instance.
     */
    override fun invoke() = viewModel.choose(group)
}
