/*
 * Maps a grid index to the key computed for that tile.
 */
package ru.garsario.garsario.feature.calls.effects

private class ItemKeyAt(
    private val key: (EffectTile) -> Any,
    private val tiles: List<EffectTile>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(tiles[index])
}
