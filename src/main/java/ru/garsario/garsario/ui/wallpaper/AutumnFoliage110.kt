package ru.garsario.garsario.ui.wallpaper

/**
 * Builds [perLayer] leaves for each of the three depth layers.
 */
internal fun autumnFoliage110(perLayer: Int): List<AutumnLeaf110> = buildList {
    // Leaves are ordered by layer, with all depth 0 leaves first; a negative perLayer yields none.
    repeat(3) { depth ->
        repeat(perLayer.coerceAtLeast(0)) { index -> add(AutumnLeaf110(index, depth)) }
    }
}
