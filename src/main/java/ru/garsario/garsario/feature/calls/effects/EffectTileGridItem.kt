package ru.garsario.garsario.feature.calls.effects

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import ru.garsario.garsario.core.calls.effects.CallEffectsSettings

@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
private class EffectTileGridItem(
    private val tiles: List<EffectTile>,
    private val selectedId: String,
    private val settings: CallEffectsSettings,
    private val showingBackgrounds: MutableState<Boolean>,
    private val pinnedId: State<String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        with(scope) {
            val tile = tiles[index]
            // isPinned holds only in background mode, and the "none" id is never marked pinned.
            EffectCard(
                tile = tile,
                showBackgrounds = showingBackgrounds.value,
                isSelected = tile.id == selectedId,
                isPinned =
                    showingBackgrounds.value && tile.id == pinnedId.value &&
                        pinnedId.value != "none",
                onPick =
                    remember(settings, tile) {
                        {
                            if (showingBackgrounds.value) {
                                settings.selectBackground(tile.id)
                            } else {
                                settings.selectEffect(tile.id)
                            }
                        }
                    },
            )
        }
    }
}
