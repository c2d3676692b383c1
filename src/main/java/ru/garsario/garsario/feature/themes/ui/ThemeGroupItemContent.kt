/*
 * Renders one cell of the theme pair grid: it reads the item at the index as a ThemeGroup and
 * draws a PairTile, marked selected when its key matches the current pair state.
 */
package ru.garsario.garsario.feature.themes.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.garsario.garsario.feature.themes.data.ThemeGroup

/** [items(content = …)] для списка пар: отдаёт готовую плитку пары. */
private class ThemeGroupItemContent(
    private val items: List<Any?>,
    private val listState: ThemesViewModel.ListState,
    private val viewModel: ThemesViewModel,
    private val pairDelegate: State<ThemeGroup>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val g = items[index] as ThemeGroup
        // Requires listState to be Loaded, or the cast throws; remember keeps one
        // ChooseThemeAction per view model and group across recompositions.
        PairTile(
            g,
            (listState as ThemesViewModel.ListState.Loaded).themes,
            g.key == pairDelegate.value.key,
            remember(viewModel, g) { ChooseThemeAction(viewModel, g) },
        )
    }
}
