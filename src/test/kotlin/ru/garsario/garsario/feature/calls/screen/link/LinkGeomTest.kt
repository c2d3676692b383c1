/*
 * Checks that LinkGeom centres its dots on the strip's maximum height MAX_H. A single dot's
 * centre, its half-height, and the midpoint of two dots all land on MAX_H / 2, using integer
 * halves.
 */
package ru.garsario.garsario.feature.calls.screen.link

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import ru.garsario.garsario.feature.calls.screen.link.LinkStripSize.MAX_H

/** Job: the header's link strip — its dots sit centred on the 56-high canvas. */
class LinkGeomTest {
    @Test
    fun `one peer or a short column of two is centred on the canvas`() {
        val one = LinkGeom(1)
        assertEquals(MAX_H / 2, one.height / 2)
        assertEquals(MAX_H / 2, one.centerOf(0))
        val two = LinkGeom(2)
        assertEquals(MAX_H / 2, (two.centerOf(0) + two.centerOf(1)) / 2)
    }
}
