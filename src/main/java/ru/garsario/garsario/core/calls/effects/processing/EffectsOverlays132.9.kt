package ru.garsario.garsario.core.calls.effects.processing

import kotlin.math.sin

@Suppress(
    "MagicNumber",
    "LongMethod",
    "LongParameterList",
    "TooManyFunctions",
    "CyclomaticComplexMethod",
    "NestedBlockDepth",
)
class EffectsOverlays132(
    private val white: Int,
    private val gold: Int,
    private val orange: Int,
    private val red: Int,
    private val pink: Int,
    private val violet: Int,
    private val blue: Int,
    private val cyan: Int,
    private val sand: Int,
    private val silver: Int,
    private val slate: Int,
) {

    private val scratch = OverlayPath()

    private inner class Art(
        private val c: OverlayCanvas,
        private val phase: Float,
    ) {

        private fun fantasyPath14(path: OverlayPath) {
            path.moveTo(-490f, -225f)
            path.cubicTo(-360f, -625f, 110f, -705f, 425f, -490f)
        }

        private fun fantasyPath15(path: OverlayPath) {
            path.moveTo(-460f, -250f)
            path.cubicTo(-260f, -610f, 160f, -640f, 400f, -470f)
        }

        private fun fantasyPath16(path: OverlayPath) {
            path.moveTo(-440f, -190f)
            path.quadTo(0f, -520f, 440f, -190f)
        }

        // side scales every x, so 1 and -1 give the shape and its mirror across the vertical axis.
        private fun fantasyPath17(side: Int, path: OverlayPath) {
            path.moveTo(220f * side, -350f)
            path.cubicTo(
                420f * side, -430f,
                270f * side, -660f,
                460f * side, -735f,
            )
            path.cubicTo(
                350f * side, -480f,
                560f * side, -430f,
                350f * side, -285f,
            )
            path.close()
        }

        // Every third piece is a star, the rest are strips.
        private fun partyConfetti(n: Int, color: Int, art: Art) {
            if (n % 3 == 0) {
                art.star(0f, 0f, 27f, color, 4)
            } else {
                art.box(-13f, -30f, 13f, 30f, 5f, color)
            }
        }

        private fun partyPath1(path: OverlayPath) {
            path.moveTo(-310f, -325f)
            path.quadTo(0f, -420f, 310f, -325f)
        }

        private fun partyPath2(side: Int, path: OverlayPath) {
            path.moveTo(395f * side, -155f)
            path.quadTo(485f * side, 25f, 400f * side, 160f)
        }

        private fun partyPath3(side: Int, path: OverlayPath) {
            path.moveTo(45f * side, 0f)
            path.cubicTo(
                75f * side, -180f,
                395f * side, -185f,
                450f * side, 15f,
            )
            path.quadTo(420f * side, 200f, 245f * side, 150f)
        }

        private fun partyPath4(path: OverlayPath) {
            path.moveTo(-340f, -335f)
            path.cubicTo(-500f, -630f, -525f, -730f, -580f, -585f)
            path.cubicTo(-450f, -1050f, -170f, -760f, -100f, -390f)
            path.close()
        }

        private fun partyPath5(path: OverlayPath) {
            path.moveTo(-170f, -355f)
            path.quadTo(-210f, -1020f, 150f, -845f)
            path.quadTo(-20f, -850f, 140f, -355f)
            path.close()
        }

        private fun partyPath6(path: OverlayPath) {
            path.moveTo(80f, -360f)
            path.cubicTo(220f, -820f, 520f, -860f, 560f, -520f)
            path.quadTo(400f, -680f, 340f, -335f)
            path.close()
        }

        // A ball tiled with squares, clipped to its circle, with a pulsing sparkle.
        private fun partyMirrorBall(art: Art) {
            art.line(slate, 10f, 0f, -275f, 0f, -190f)
            val saved = art.c.save()
            try {
                // One path is shared by every Art of this object, so it is emptied before each
                // reuse. Otherwise the circle would be added to old contours.
                scratch.reset()
                scratch.addCircle(0f, 0f, 185f)
                art.c.clipPath(scratch)
                art.dot(0f, 0f, 185f, silver)
                for (row in -3..3) {
                    for (col in -3..3) {
                        // floorMod keeps the index in 0..3 when row + col is negative. With %, row
                        // -3 and col -2 would give -1, and every negative sum would fall to
                        // violet. The colours repeat along diagonals every four tiles.
                        val color = when (Math.floorMod(row + col, 4)) {
                            0 -> blue
                            1 -> cyan
                            2 -> white
                            else -> violet
                        }
                        // Tiles are 50 wide on a 55 pitch, which leaves 5-unit gaps. The 7x7 grid
                        // spans -190..190, just past the 185 radius, so the clip trims the edge
                        // tiles.
                        art.box(
                            col * 55f - 25f, row * 55f - 25f,
                            col * 55f + 25f, row * 55f + 25f,
                            2f, color,
                        )
                    }
                }
            } finally {
                // Restoring in finally drops the circle clip even if drawing throws, so the
                // outline and sparkle below are drawn unclipped.
                art.c.restoreToCount(saved)
            }
            art.dot(0f, 0f, 185f, slate, 10f)
            // The sparkle radius swings between 40 and 50 as the phase advances.
            art.star(-75f, -80f, 45f + sin(art.phase) * 5f, white, 4)
        }

        private fun partyPath8(x: Float, y: Float, side: Int, path: OverlayPath) {
            path.moveTo(x, y + 130f)
            path.cubicTo(x + side * 70, 100f, x - side * 85, 150f, side * 415f, 390f)
        }

        private fun partyPath9(side: Int, path: OverlayPath) {
            path.moveTo(300f * side, -350f)
            path.cubicTo(
                530f * side, -230f,
                320f * side, 120f,
                535f * side, 285f,
            )
        }

        private fun partyPath10(side: Int, path: OverlayPath) {
            // This is the curve of partyPath9 moved 20 units outward.
            path.moveTo(320f * side, -350f)
            path.cubicTo(
                550f * side, -230f,
                340f * side, 120f,
                555f * side, 285f,
            )
        }

        private fun partyRay(art: Art) {
            art.poly(red, -25f, -40f, -45f, -115f, 0f, -145f, 45f, -115f, 25f, -40f)
        }

        private fun partyBurst(art: Art) {
            art.poly(violet, -80f, 40f, -145f, 285f, -40f, 240f, 0f, 300f, 50f, 50f)
            art.poly(pink, 10f, 50f, 105f, 280f, 145f, 210f, 205f, 230f, 100f, 10f)
            for (n in 0 until 12) {
                // Twelve rays at 30° steps fill the full 360°.
                art.at(0f, 0f, n * 30f) { partyRay(this) }
            }
            art.dot(0f, 0f, 70f, gold)
            art.star(0f, 0f, 48f, white)
        }

        private fun partyPath12(path: OverlayPath) {
            path.moveTo(-530f, -650f)
            path.quadTo(0f, -445f, 530f, -650f)
        }

        private fun partyLantern(art: Art) {
            art.line(gold, 8f, 0f, -180f, 0f, -110f)
            art.oval(0f, 0f, 105f, 130f, red)
            for (n in -1..1) {
                // Rib widths are 32, 57 and 82 inside the 105-wide body, with height 125 under the
                // body's 130.
                art.oval(0f, 0f, 32f + n * 25f + 25f, 125f, orange, 7f)
            }
            art.box(-65f, -135f, 65f, -105f, 7f, gold)
            art.box(-65f, 105f, 65f, 135f, 7f, gold)
            for (n in -2..2) {
                // Strands spread from 12 units apart at the top to 16 at the bottom, so the tassel
                // fans out.
                art.line(gold, 9f, n * 12f, 130f, n * 16f, 220f)
            }
        }

        private fun partyPath14(path: OverlayPath) {
            path.moveTo(0f, -970f)
            // Only the tip moves, by half of bob, so the base at y -970 stays put.
            path.cubicTo(-70f, -1000f, -25f, -1050f, 0f, -1080f + bob * 0.5f)
            path.cubicTo(60f, -1025f, 50f, -995f, 0f, -970f)
            path.close()
        }

        private fun partyBead(n: Int, art: Art) {
            art.box(-6f, -17f, 6f, 17f, 3f, if (n % 2 == 0) violet else cyan)
        }

        private fun partyPinwheelBlade(n: Int, art: Art) {
            val color = when (n) {
                0 -> pink
                1 -> cyan
                2 -> gold
                else -> violet
            }
            art.poly(color, 0f, 0f, -175f, -40f, -145f, -180f, 0f, -150f)
            // Alpha 100 of 255 lays a light tint over the outer half of the blade.
            art.poly(OverlayColor.argb(100, 255, 250, 240), 0f, 0f, -145f, -180f, 0f, -150f)
        }

        private fun partyPinwheelHead(art: Art) {
            for (n in 0 until 4) {
                // The four blades sit 90° apart, and n also picks each blade's colour.
                art.at(0f, 0f, n * 90f) { partyPinwheelBlade(n, this) }
            }
            art.dot(0f, 0f, 24f, white)
        }

        private fun partyPinwheel(side: Int, art: Art) {
            // side leans the stick toward its own side and sets the spin direction of the head
            // below.
            art.line(sand, 14f, 0f, 0f, side * 30f, 520f)
            // The phase is in radians; the rotation is given in degrees.
            art.at(0f, 0f, side * art.phase / 0.017453292f) { partyPinwheelHead(this) }
        }

        private fun partyPath17(x: Float, side: Int, path: OverlayPath) {
            path.moveTo(x, -600f)
            // Each segment drops 200 units and starts where the last one ended, so the ends fall
            // at -400, -200, 0, 200 and 400, each plus bob.
            for (j in 0 until 5) {
                path.cubicTo(
                    x + side * 95, -560f + j * 200,
                    x - side * 95, -450f + j * 200,
                    x, -400f + j * 200 + bob,
                )
            }
        }

        private fun partyPath18(path: OverlayPath) {
            path.moveTo(-330f, -355f)
            path.cubicTo(-150f, -520f, 180f, -260f, 330f, -430f)
        }

        private fun partyPath19(path: OverlayPath) {
            path.moveTo(-570f, -560f)
            path.quadTo(0f, -270f, 570f, -560f)
        }

        private fun accessoryPath0(path: OverlayPath) {
            path.moveTo(-40f, -5f)
            path.quadTo(0f, -65f, 40f, -5f)
        }

        private fun accessoryPath1(path: OverlayPath) {
            path.moveTo(350f, 25f)
            path.quadTo(465f, 160f, 390f, 370f)
            path.quadTo(350f, 450f, 400f, 490f)
        }

        private fun accessoryPath2(path: OverlayPath) {
            path.moveTo(-440f, -140f)
            path.quadTo(0f, -245f, 440f, -140f)
            path.lineTo(420f, 125f)
            path.quadTo(205f, 225f, 55f, 75f)
            path.quadTo(0f, 20f, -55f, 75f)
            path.quadTo(-205f, 225f, -420f, 125f)
            path.close()
        }

        private fun accessoryPath3(path: OverlayPath) {
            path.moveTo(-405f, -110f)
            path.quadTo(0f, -195f, 405f, -110f)
            path.lineTo(385f, 100f)
            path.quadTo(210f, 175f, 65f, 40f)
            path.quadTo(0f, -10f, -65f, 40f)
            path.quadTo(-210f, 175f, -385f, 100f)
            path.close()
        }

        private fun accessoryPath4(path: OverlayPath) {
            path.moveTo(-330f, 55f)
            path.lineTo(-220f, -95f)
            path.lineTo(-100f, -125f)
            // This moveTo starts a second, unconnected stroke.
            path.moveTo(50f, 0f)
            path.lineTo(180f, -140f)
        }

        private fun accessoryPath5(path: OverlayPath) {
            path.moveTo(-470f, 25f)
            path.cubicTo(-570f, -680f, 570f, -680f, 470f, 25f)
        }

        private fun accessoryPath6(path: OverlayPath) {
            path.moveTo(-470f, -145f)
            path.cubicTo(-470f, -560f, 470f, -560f, 470f, -145f)
        }
    }
}
