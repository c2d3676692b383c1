package ru.garsario.garsario.core.calls.effects.processing

import kotlin.math.cos
import kotlin.math.sin

class EffectsOverlays132 {
    private val ink: Int
    private val white: Int
    private val gold: Int
    private val orange: Int
    private val red: Int
    private val pink: Int
    private val violet: Int
    private val blue: Int
    private val cyan: Int
    private val green: Int
    private val forest: Int
    private val brown: Int
    private val sand: Int
    private val silver: Int
    private val slate: Int

    private inner class Art {
        // Draws the recipe for the given animal id; mirrored parts are drawn once per side (-1 left, 1 right).
        fun animal(id: String) {
            // An id with no recipe, including an empty string, throws IllegalStateException
            // through error(), so every id passed in needs a branch here.
            when (id) {
                "animal_raccoon" -> {
                    ear(-320f, -320f, 120f, 210f, slate, white, -20f)
                    ear(320f, -320f, 120f, 210f, slate, white, 20f)

                    // Every x coordinate is multiplied by side, so the right copy mirrors the
                    // left. Rotation arguments are multiplied by side too, so tilts also mirror.
                    listOf(-1, 1).forEach { side ->
                        curve(OverlayColor.argb(175, 38, 48, 67)) {
                            moveTo(side * 85f, 35f)
                            quadTo(side * 210f, -115f, side * 335f, 35f)
                        }
                        oval(side * 205f, 0f, 115f, 68f, white, 13f)
                        poly(silver, side * 80f, 160f, side * 260f, 210f, side * 100f, 320f, 0f, 235f)
                    }

                    nose(0f, 165f, 63f, ink)
                }

                "animal_eagle" -> {
                    // Feathers step 45 out and 12 down from x = 230. Their tilt grows from side *
                    // 65 to side * 97, and white and silver alternate by i parity.
                    listOf(-1, 1).forEach { side ->
                        repeat(5) { i ->
                            feather(
                                side * (230f + i * 45), -170f + i * 12, 145f,
                                if (i % 2 == 0) white else silver,
                                side * (65f + i * 8)
                            )
                        }
                        curve(brown, 24f) {
                            moveTo(side * 200f, -200f)
                            quadTo(side * 350f, -260f, side * 480f, -130f)
                        }
                    }

                    curve(gold) {
                        moveTo(-60f, 60f)
                        quadTo(40f, 60f, 50f, 170f)
                    }
                    line(brown, 12f, -30f, 130f, 50f, 155f)
                }

                "animal_koala" -> {
                    listOf(-1, 1).forEach { side ->
                        repeat(7) { i ->
                            val angle = i * 0.9f
                            // This angle is in radians with no degree conversion, so seven steps
                            // reach only 6 * 0.9 = 5.4 rad, about 309 degrees, and the puff ring
                            // does not fully close.
                            val x = side * 415f + cos(angle) * 68
                            val y = -275f + sin(angle) * 95
                            dot(x, y, 103f, silver)
                        }
                        // The pink inner ear is centred 15 below the puff ring's centre at y =
                        // -275.
                        oval(side * 415f, -260f, 97f, 125f, pink)
                        curve(slate, 18f) {
                            moveTo(side * 300f, 70f)
                            quadTo(side * 380f, 145f, side * 460f, 70f)
                        }
                    }

                    oval(0f, 155f, 105f, 170f, ink)
                    oval(-25f, 95f, 22f, 48f, slate)
                }

                "animal_moose" -> {
                    listOf(-1, 1).forEach { side ->
                        poly(
                            brown,
                            side * 190f, -360f,
                            side * 210f, -600f,
                            side * 350f, -805f,
                            side * 355f, -650f,
                            side * 470f, -820f,
                            side * 465f, -625f,
                            side * 610f, -715f,
                            side * 555f, -500f,
                            side * 420f, -435f,
                            side * 300f, -450f
                        )
                        curve(sand, 12f) {
                            moveTo(side * 250f, -520f)
                            quadTo(side * 380f, -600f, side * 500f, -560f)
                        }
                        oval(side * 350f, -270f, 125f, 65f, sand)
                    }

                    oval(0f, 235f, 195f, 170f, sand)
                    oval(-100f, 230f, 27f, 45f, brown)
                    oval(100f, 230f, 27f, 45f, brown)
                }

                "animal_shark" -> {
                    poly(slate, -155f, -350f, -45f, -850f, 190f, -380f)
                    curve(silver, 38f) {
                        moveTo(-425f, -100f)
                        quadTo(-100f, 15f, 230f, -100f)
                    }

                    listOf(-1, 1).forEach { side ->
                        repeat(3) { i ->
                            curve(slate, 13f) {
                                moveTo(side * (120f + i * 42), 70f + i * 72)
                                lineTo(side * (330f + i * 42), 170f + i * 72)
                            }
                        }

                        // Teeth are 66 apart. The last one spans x from 368 to 413 on each side.
                        repeat(4) { i ->
                            poly(white, side * (170f + i * 66f), -230f, side * (215f + i * 66f), -205f, side * (170f + i * 66f), -130f)
                        }
                    }
                }

                "animal_snail" -> {
                    listOf(-1, 1).forEach { side ->
                        curve(green, 36f) {
                            moveTo(side * 60f, 245f)
                            // Only the tip takes bob, so the stalk base at y = 245 stays fixed
                            // while the tip moves.
                            quadTo(side * 180f, -200f, side * 295f, -675f + bob)
                        }
                        // The eye dots add the same bob as the stalk tip so they stay on it. The
                        // highlight sits 10 units toward centre on the left eye only and 15 units
                        // up, because its x is side * 285.
                        dot(side * 295f, -675f + bob, 72f, sand)
                        dot(side * 295f, -675f + bob, 35f, ink)
                        dot(side * 285f, -690f + bob, 10f, white)
                    }

                    // Shell.
                    at(370f, 245f) {
                        oval(0f, 0f, 155f, 130f, brown)
                    }
                    curve(forest, 14f) {
                        moveTo(170f, 245f)
                        quadTo(270f, 145f, 370f, 245f)
                    }
                }

                "animal_tiger" -> {
                    listOf(-1, 1).forEach { side ->
                        oval(side * 345f, -370f, 135f, 150f, orange)
                        // The ink oval shares the orange oval's centre with smaller radii, so it
                        // lands inside it as the inner ear.
                        oval(side * 345f, -370f, 78f, 90f, ink)
                        oval(side * 175f, 210f, 140f, 105f, white)

                        // For i = 0 the stripe points are (425, 25), (275, 65) and (440, 65). Each
                        // later stripe moves down and its inner tip moves 25 toward the edge.
                        repeat(3) { i ->
                            poly(
                                ink,
                                side * 425f, 25f + i * 80f,
                                side * (275f - i * 25f), 65f + i * 70f,
                                side * 440f, 65f + i * 80f
                            )
                        }

                        // The whisker dots zigzag between y = 200 and 230 through i % 2.
                        repeat(3) { i -> dot(side * (120f + i * 40f), 200f + (i % 2) * 30f, 9f, brown) }
                    }

                    poly(ink, -55f, -320f, 0f, -200f, 55f, -320f, 20f, -295f, 0f, -255f, -20f, -295f)
                    nose(0f, 165f, 65f, red)
                    line(ink, 14f, 0f, 210f, 0f, 280f)
                }

                "animal_dragonfly" -> {
                    listOf(-1, 1).forEach { side ->
                        repeat(2) { i ->
                            at(side * 295f, -150f + i * 190, side * (i * 35f + 25f)) {
                                oval(0f, 0f, 145f, 65f, cyan)
                            }
                        }
                    }

                    // There are six body segments from y = -300 to 150, 90 apart. The width
                    // shrinks by 2 per step, from 28 to 18, and the colour alternates forest and
                    // green.
                    repeat(6) { i -> oval(0f, -300f + i * 90f, 28f - i * 2, 54f, if (i % 2 == 0) forest else green) }
                    dot(-30f, -350f, 26f, gold)
                    dot(30f, -350f, 26f, gold)
                }

                "animal_octopus" -> {
                    listOf(-1, 1).forEach { side ->
                        repeat(3) { i ->
                            curve(if (i % 2 == 0) violet else pink, 49f) {
                                moveTo(side * (85f + i * 55), 55f + i * 65)
                                // Only the control point takes bob, so each tentacle's ends stay
                                // put while its middle bends.
                                quadTo(side * (240f + i * 55), 190f + i * 65 + bob, side * (390f + i * 55), 55f + i * 65)
                            }

                            repeat(3) { j -> dot(side * (380f + i * 55 + j * 22), 210f + i * 65 - j * 26, 12f, white) }
                        }
                    }

                    oval(0f, -425f, 245f, 205f, violet)
                    oval(-70f, -490f, 38f, 68f, pink)
                }

                "animal_owl" -> {
                    listOf(-1, 1).forEach { side ->
                        feather(side * 370f, -335f, 220f, silver, side * 38f)
                        oval(side * 205f, 0f, 195f, 175f, white, 54f)
                        oval(side * 205f, 0f, 164f, 145f, brown, 13f)

                        // The feather tufts step 43 in x and 24 in y, and their tilt grows by 12
                        // per step.
                        repeat(4) { i ->
                            feather(side * (270f + i * 43f), 185f + i * 24f, 45f, slate, side * (10f + i * 12f))
                        }
                    }

                    poly(gold, -55f, 100f, 0f, 225f, 55f, 100f, 0f, 70f)
                }

                "animal_peacock" -> {
                    // Seven feathers run from x = -285 to 285. Rotation is -i * 16, so the outer
                    // feathers tilt ±48 degrees in opposite directions.
                    for (i in -3..3) {
                        at(i * 95f, -340f, -i * 16f) {
                            oval(0f, 0f, 45f, 155f, cyan)
                        }
                    }

                    curve(blue, 22f) {
                        moveTo(-255f, 22f)
                        quadTo(0f, -40f, 255f, 22f)
                    }
                    gem(0f, -300f, 46f, cyan)
                }

                "animal_penguin" -> {
                    curve(ink) {
                        moveTo(-200f, 300f)
                        quadTo(0f, 150f, 200f, 300f)
                    }
                    poly(orange, -120f, 140f, 0f, 235f, 120f, 140f, 0f, 90f)
                    bow(0f, 425f, 110f, red)
                }

                "animal_axolotl" -> {
                    listOf(-1, 1).forEach { side ->
                        repeat(3) { i ->
                            val y = -190f + i * 180f
                            curve(pink, 48f) {
                                moveTo(side * 95f, y)
                                // Only the control point takes bob here as well, so the stalk ends
                                // stay fixed.
                                quadTo(side * 200f, y - 32f + bob, side * 305f, y)
                            }
                            // The three gill spikes start at x = 500, 535 and 570 on each side and
                            // rise 63 from y - 25 to y - 88.
                            repeat(3) { j -> line(red, 13f, side * (500f + j * 35), y - 25f, side * (515f + j * 35), y - 88f) }
                        }
                    }

                    oval(-300f, 180f, 70f, 45f, OverlayColor.argb(150, 243, 156, 181))
                    oval(300f, 180f, 70f, 45f, OverlayColor.argb(150, 243, 156, 181))
                    curve(red, 14f) {
                        moveTo(-80f, 285f)
                        quadTo(0f, 320f, 80f, 285f)
                    }
                }

                "animal_bear" -> {
                    listOf(-1, 1).forEach { side ->
                        dot(side * 325f, -400f, 160f, brown)
                        dot(side * 325f, -400f, 91f, sand)
                        curve(brown, 25f) {
                            moveTo(side * 150f, -520f)
                            quadTo(side * 325f, -590f, side * 500f, -520f)
                        }
                    }

                    oval(0f, 245f, 210f, 155f, sand)
                    oval(0f, 165f, 100f, 65f, ink)
                    curve(brown, 15f) {
                        moveTo(-120f, 390f)
                        quadTo(0f, 350f, 120f, 390f)
                    }
                }

                "animal_deer" -> {
                    listOf(-1, 1).forEach { side ->
                        curve(brown, 38f) {
                            moveTo(side * 120f, -95f)
                            quadTo(side * 225f, -210f, side * 330f, -95f)
                        }
                        leaf(side * 340f, -300f, 135f, sand, side * 55f)
                        // The spots step 52 in x and zigzag 45 in y through i % 2.
                        repeat(3) { i -> dot(side * (280f + i * 52), 140f + (i % 2) * 45f, 17f, white) }
                    }

                    nose(0f, 190f, 56f, brown)
                }

                "animal_frog" -> {
                    listOf(-1, 1).forEach { side ->
                        dot(side * 280f, -330f, 155f, green)
                        dot(side * 280f, -350f, 95f, white)
                        oval(side * 280f, -350f, 23f, 65f, ink)
                        oval(side * 350f, 170f, 80f, 46f, gold)
                    }

                    curve(forest, 16f) {
                        moveTo(-95f, 240f)
                        quadTo(0f, 290f, 95f, 240f)
                    }
                    dot(-60f, 135f, 12f, forest)
                    dot(60f, 135f, 12f, forest)
                }

                "animal_lion" -> {
                    // Mane tufts placed around the head.
                    repeat(16) { i ->
                        val angle = (i * 22.5f - 90f) * 0.017453292f
                        // The angle steps by 22.5 degrees and is converted to radians with the
                        // pi/180 factor. With i = 0 it is -90 degrees, so the first tuft sits at
                        // (0, -435 + 65) = (0, -370), and 16 steps close the full 360 degrees. The
                        // ring is 445 wide, 435 tall and centred at y = 65.
                        val cx = cos(angle) * 445f
                        val cy = sin(angle) * 435f + 65f
                        // Here the rotation is given in degrees, i * 22.5, and not in the radians
                        // used for cx and cy, so each tuft turns with its place on the ring.
                        at(cx, cy, i * 22.5f) {
                            // Even and odd tufts alternate between brown and orange, and the 16
                            // tufts give eight of each.
                            oval(0f, 0f, 78f, 66f, if (i % 2 == 0) brown else orange)
                        }
                    }

                    oval(-345f, -270f, 100f, 105f, sand)
                    oval(345f, -270f, 100f, 105f, sand)
                    oval(-95f, 220f, 110f, 95f, sand)
                    oval(95f, 220f, 110f, 95f, sand)
                    nose(0f, 150f, 75f, brown)
                }

                "animal_wolf" -> {
                    ear(-330f, -350f, 135f, 300f, slate, silver, -14f)
                    ear(330f, -350f, 135f, 300f, slate, silver, 14f)

                    listOf(-1, 1).forEach { side ->
                        poly(
                            silver,
                            side * 170f, 115f,
                            side * 420f, 65f,
                            side * 390f, 165f,
                            side * 480f, 205f,
                            side * 220f, 280f,
                            side * 90f, 215f
                        )

                        curve(slate, 20f) {
                            moveTo(side * 150f, 145f)
                            quadTo(side * 330f, 100f, side * 510f, 145f)
                        }
                    }

                    nose(0f, 180f, 70f, ink)
                    curve(ink, 12f) {
                        moveTo(-120f, 255f)
                        quadTo(0f, 300f, 120f, 255f)
                    }
                }

                else -> error("Missing animal recipe: $id")
            }
        }
    }
}
