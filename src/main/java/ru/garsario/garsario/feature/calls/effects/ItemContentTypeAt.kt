/*
 * Maps a grid index to the content type of the tile at that position.
 */
package ru.garsario.garsario.feature.calls.effects

private class ItemContentTypeAt(
    private val contentType: (EffectTile) -> Any?,
    private val tiles: List<EffectTile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(tiles[index])
}
