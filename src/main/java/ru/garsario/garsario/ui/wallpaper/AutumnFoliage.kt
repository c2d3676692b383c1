package ru.garsario.garsario.ui.wallpaper

/**
 * Builds [perLayer] leaves for each of the three depth layers.
 */
internal fun autumnFoliage(perLayer: Int): List<AutumnLeaf> = buildList {
    // Leaves are ordered by layer, with all depth 0 leaves first; a negative perLayer yields none.
    repeat(3) { depth ->
        repeat(perLayer.coerceAtLeast(0)) { index -> add(AutumnLeaf(index, depth)) }
    }
}
