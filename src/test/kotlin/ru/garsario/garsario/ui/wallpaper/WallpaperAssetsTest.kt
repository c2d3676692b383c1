/*
 * Loads the autumn and chat wallpaper pictures through the program's own loaders and checks that
 * each expected one is there, counting the pictures where the loader returns a list.
 */
package ru.garsario.garsario.ui.wallpaper

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The wallpapers' pictures, as the program's own loaders read them from the resources. */
class WallpaperAssetsTest {
    @Test
    fun `the autumn wallpaper finds its landscape, leaves, flights and perched bird, and the chat wallpaper its two layers`() {
        // the loader drops a missing picture quietly, so a lost resource shows only as a short list
        val autumn = loadAutumnAssets()
        assertNotNull(autumn.landscape)
        assertEquals(12, autumn.leaves.size)
        assertEquals(3, autumn.flights.size)
        assertNotNull(autumn.perched)
        val theme = loadThemeAssets()
        // A width above zero shows that each layer decoded into a real image.
        assertTrue(theme.mountains.width > 0 && theme.doodles.width > 0)
    }
}
