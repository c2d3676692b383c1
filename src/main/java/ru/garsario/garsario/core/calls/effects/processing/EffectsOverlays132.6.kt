package ru.garsario.garsario.core.calls.effects.processing

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal class EffectsOverlays132(
    private val ink: Int,
    private val white: Int,
    private val gold: Int,
    private val red: Int,
    private val pink: Int,
    private val violet: Int,
    private val blue: Int,
    private val cyan: Int,
    private val green: Int,
    private val brown: Int,
    private val silver: Int,
    private val slate: Int,
    private val glass: Int,
) {
    /**
     * A single paint and path are reused by every shape. Each draw sets color, style and width
     * just before drawing, so no shape depends on the values the previous one left.
     */
    private val paint = OverlayPaint()
    private val scratch = OverlayPath()

    // Draws the overlay shapes onto one canvas, sharing the outer paint and scratch path.
    private inner class Art(private val canvas: OverlayCanvas) {
        // A zero stroke fills the shape; any other value strokes its outline.
        private fun configure(color: Int, stroke: Float) {
            paint.color = color
            paint.style = if (stroke == 0f) OverlayPaint.Style.FILL else OverlayPaint.Style.STROKE
            paint.strokeWidth = stroke
        }

        private fun dot(x: Float, y: Float, r: Float, color: Int, stroke: Float = 0f) {
            configure(color, stroke)
            canvas.drawCircle(x, y, r, paint)
        }

        private fun oval(x: Float, y: Float, rx: Float, ry: Float, color: Int, stroke: Float = 0f) {
            configure(color, stroke)
            canvas.drawOval(x - rx, y - ry, x + rx, y + ry, paint)
        }

        private fun box(l: Float, t: Float, r: Float, b: Float, radius: Float, color: Int, stroke: Float = 0f) {
            configure(color, stroke)
            canvas.drawRoundRect(l, t, r, b, radius, radius, paint)
        }

        private fun curve(color: Int, stroke: Float = 0f, body: OverlayPath.() -> Unit) {
            // Resetting first stops the previous shape's contours from being drawn again with this
            // shape's paint.
            scratch.reset()
            scratch.body()
            configure(color, stroke)
            canvas.drawPath(scratch, paint)
        }

        private fun poly(color: Int, vararg xy: Float) = curve(color) {
            polygon(xy)
        }

        // Takes flat x,y pairs and needs at least one pair and an even count. An odd count reads
        // one past the end.
        private fun line(color: Int, width: Float, vararg xy: Float) {
            curve(color, width) {
                moveTo(xy[0], xy[1])
                var index = 2
                while (index < xy.size) {
                    lineTo(xy[index], xy[index + 1])
                    index += 2
                }
            }
        }

        private fun arc(
            l: Float,
            t: Float,
            r: Float,
            b: Float,
            start: Float,
            sweep: Float,
            color: Int,
            width: Float,
        ) {
            configure(color, width)
            // useCenter is false, so the arc stays an open stroke rather than a pie wedge.
            canvas.drawArc(l, t, r, b, start, sweep, false, paint)
        }

        // Translate comes before rotate, so the body turns about (x, y) and draws in coordinates
        // local to that anchor.
        private fun at(x: Float, y: Float, rotation: Float = 0f, body: Art.() -> Unit) {
            val saved = canvas.save()
            try {
                canvas.translate(x, y)
                canvas.rotate(rotation)
                body()
            } finally {
                // Restoring in finally unwinds the transform even when the body throws. Nested
                // calls each return to their own saved count.
                canvas.restoreToCount(saved)
            }
        }

        private fun ear(x: Float, y: Float, w: Float, h: Float, fur: Int, inner: Int, tilt: Float) = at(x, y, tilt) {
            curve(fur) {
                moveTo(-w, h * .25f)
                quadTo(0f, -h, w, h * .25f)
                quadTo(0f, h * .42f, -w, h * .25f)
            }
            curve(inner) {
                moveTo(-w * .38f, h * .14f)
                quadTo(0f, -h * .42f, w * .38f, h * .14f)
                quadTo(0f, h * .18f, -w * .38f, h * .14f)
            }
        }

        private fun nose(x: Float, y: Float, r: Float, color: Int) {
            curve(color) {
                moveTo(x, y - r * .42f)
                quadTo(x + r * .55f, y - r * .72f, x + r, y - r * .12f)
                quadTo(x + r * .95f, y + r, x + r * .38f, y + r)
                lineTo(x + r * .12f, y + r * .66f)
                lineTo(x - r * .12f, y + r * .66f)
                lineTo(x - r * .38f, y + r)
                quadTo(x - r * .95f, y + r, x - r, y - r * .12f)
                quadTo(x - r * .55f, y - r * .72f, x, y - r * .42f)
            }
            oval(x - r * .22f, y + r * .12f, r * .23f, r * .09f, OverlayColor.argb(130, 255, 250, 240))
        }

        private fun leaf(x: Float, y: Float, size: Float, color: Int, tilt: Float) = at(x, y, tilt) {
            curve(color) {
                moveTo(0f, -size)
                quadTo(size, -size * .38f, size * .78f, size * .42f)
                quadTo(0f, size * .72f, -size * .78f, size * .42f)
                quadTo(-size, -size * .38f, 0f, -size)
            }
            line(darken(color, .5f), 3f, 0f, -size * .65f, 0f, size * .55f)
        }

        private fun feather(x: Float, y: Float, size: Float, color: Int, tilt: Float) = at(x, y, tilt) {
            curve(color) {
                moveTo(0f, -size)
                quadTo(size * .72f, -size * .45f, size * .52f, size * .24f)
                quadTo(0f, size, -size * .52f, size * .24f)
                quadTo(-size * .72f, -size * .45f, 0f, -size)
            }
            // The vein is stroked directly with drawLine, so the scratch path that still holds the
            // feather is left as it is.
            configure(darken(color, .4f), 2f)
            canvas.drawLine(0f, -size * .78f, 0f, size * .72f, paint)
        }

        // Places 2 * points vertices that alternate between r and 0.45r, starting straight up. For
        // example, points = 5 puts a vertex every 36 degrees.
        private fun star(x: Float, y: Float, r: Float, color: Int, points: Int, rotation: Float) = curve(color) {
            for (i in 0 until points * 2) {
                val radius = if (i % 2 == 0) r else r * .45f
                // Degrees to radians.
                val angle = (-90f + rotation + i * 180f / points) * PI.toFloat() / 180f
                val px = x + cos(angle) * radius
                val py = y + sin(angle) * radius
                if (i == 0) moveTo(px, py) else lineTo(px, py)
            }
            close()
        }

        // Shapes are painted in order, so each later call covers the earlier ones. An id with no
        // branch throws IllegalStateException.
        fun accessory(id: String) {
            when (id) {
                "accessory_monocle" -> {
                    dot(205f, 0f, 145f, glass)
                    // The ring is stroked over the glass fill at the same radius, so it hides the
                    // fill's edge.
                    dot(205f, 0f, 145f, gold, 22f)
                    dot(205f, 0f, 123f, brown, 5f)
                    arc(95f, -105f, 315f, 105f, 205f, 70f, white, 12f)
                    // Eleven chain links step down 37 units each, from y = 75 to y = 445. They
                    // sway up to 35 units sideways and end just above the box at y = 460.
                    repeat(11) {
                        oval(345f + sin(it * .28f) * 35f, 75f + it * 37f, 17f, 26f, gold, 7f)
                    }
                    box(280f, 460f, 385f, 500f, 12f, brown)
                }

                "accessory_vr" -> {
                    // The strap goes down first so the headset boxes cover its middle.
                    line(ink, 90f, -490f, 0f, 490f, 0f)
                    // Each nested box is inset about 50 units from the one before, which leaves
                    // silver and ink rims showing.
                    box(-400f, -185f, 400f, 180f, 90f, silver)
                    box(-350f, -145f, 350f, 140f, 70f, ink)
                    box(-295f, -95f, 295f, 95f, 50f, blue)
                    intArrayOf(-1, 1).forEach { side ->
                        box(side * 220f - 40f, -30f, side * 220f + 40f, 30f, 20f, slate)
                        dot(side * 220f, 0f, 20f, cyan)
                    }
                    line(white, 10f, -200f, -80f, 90f, -80f)
                    box(-90f, 145f, 90f, 205f, 25f, slate)
                    dot(300f, 135f, 9f, green)
                }

                "accessory_lorgnette" -> {
                    intArrayOf(-1, 1).forEach { side ->
                        oval(side * 200f, 0f, 157f, 110f, glass)
                        oval(side * 200f, 0f, 157f, 110f, gold, 15f)
                        // Three leaves sit at y = -150, -85 and -20. Their tilt flips with the
                        // side so the two groups mirror each other.
                        for (n in -1..1) leaf(side * 320f, -85f + n * 65f, 25f, gold, side * 70f)
                    }
                    curve(gold, 15f) {
                        moveTo(-200f, 0f)
                        quadTo(0f, -65f, 200f, 0f)
                    }
                    curve(brown, 24f) {
                        moveTo(-305f, 10f)
                        quadTo(-385f, 110f, -500f, 150f)
                    }
                    gem(400f, 490f, 35f, pink)
                }

                "accessory_goggles" -> {
                    line(brown, 65f, -500f, -15f, 500f, -15f)
                    intArrayOf(-1, 1).forEach { side ->
                        oval(side * 210f, 0f, 172f, 145f, brown)
                        oval(side * 210f, 0f, 149f, 125f, gold)
                        oval(side * 210f, 0f, 124f, 101f, glass)
                        oval(side * 210f, 0f, 124f, 101f, slate, 12f)
                        // Eight rivets are spaced 45 degrees apart on a 155 by 129 ellipse. That
                        // ellipse lies between the brown 172 by 145 rim and the gold 149 by 125
                        // rim.
                        repeat(8) {
                            // Degrees to radians.
                            val a = it * 45f * 0.017453292f
                            dot(side * 210f + cos(a) * 155f, sin(a) * 129f, 9f, ink)
                        }
                        arc(
                            side * 210f - 105f,
                            -80f,
                            side * 210f + 105f,
                            80f,
                            210f,
                            80f,
                            white,
                            11f,
                        )
                    }
                    box(-45f, -45f, 45f, 25f, 18f, brown)
                }

                "accessory_ski" -> {
                    line(violet, 85f, -490f, -20f, 490f, -20f)
                    curve(ink) {
                        moveTo(-440f, -20f)
                        quadTo(0f, -82f, 440f, -20f)
                    }
                    // This translucent tint (alpha 175) sits over the ink lens. The cyan rim after
                    // it is wider than both.
                    curve(OverlayColor.argb(175, 93, 138, 199)) {
                        moveTo(-405f, -34f)
                        quadTo(0f, -92f, 405f, -34f)
                    }
                    curve(cyan, 12f) {
                        moveTo(-500f, -20f)
                        quadTo(0f, -102f, 500f, -20f)
                    }
                    // Seven vents are centered from -276 to 276 in steps of 92, and each is 36
                    // units wide.
                    for (n in -3..3) {
                        box(
                            n * 92f - 18f,
                            -165f,
                            n * 92f + 18f,
                            -140f,
                            7f,
                            silver,
                        )
                    }
                }

                "accessory_bow" -> {
                    // The whole knot is turned 16 degrees about its own center.
                    at(145f, -445f, 16f) {
                        oval(-75f, 0f, 82f, 65f, red)
                        oval(75f, 0f, 82f, 65f, red)
                        box(-32f, -32f, 32f, 32f, 10f, pink)
                        oval(0f, 0f, 42f, 38f, OverlayColor.argb(70, 255, 255, 255))
                    }
                    // The second moveTo starts a separate contour, so both tails are stroked in
                    // one draw.
                    curve(red, 18f) {
                        moveTo(-35f, -425f)
                        quadTo(-95f, -270f, -125f, -100f)
                        moveTo(35f, -425f)
                        quadTo(95f, -270f, 125f, -100f)
                    }
                }

                "accessory_turban" -> {
                    curve(violet) {
                        moveTo(-175f, -135f)
                        quadTo(0f, -430f, 175f, -135f)
                        quadTo(0f, -120f, -175f, -135f)
                    }
                    repeat(4) {
                        // Pink and blue use swapped start and end x values, so each pair crosses
                        // into an X. The pairs repeat every 62 units.
                        curve(pink, 18f) { moveTo(-130f + it * 62f, -300f); lineTo(-80f + it * 62f, -50f) }
                        curve(blue, 16f) { moveTo(-80f + it * 62f, -300f); lineTo(-130f + it * 62f, -50f) }
                    }
                    // The smaller cyan gem is drawn over the larger gold one.
                    gem(0f, -355f, 85f, gold)
                    gem(0f, -355f, 48f, cyan)
                    feather(0f, -480f, 180f, white, 12f)
                }

                "accessory_beret" -> {
                    at(-35f, -455f, -14f) {
                        curve(violet) {
                            moveTo(-285f, 0f)
                            cubicTo(-320f, -175f, -175f, -270f, 0f, -270f)
                            cubicTo(190f, -270f, 335f, -175f, 305f, 0f)
                            quadTo(0f, 70f, -285f, 0f)
                        }
                        dot(0f, -205f, 55f, darken(violet, .78f))
                        configure(OverlayColor.argb(72, 255, 255, 255), 8f)
                        canvas.drawArc(-245f, -165f, 110f, -45f, 190f, 135f, false, paint)
                    }
                    leaf(265f, -370f, 60f, gold, 45f)
                }

                "accessory_fascinator" -> {
                    for (n in -3..3) {
                        // Seven lines run down to the right (dx +320) and seven run down to the
                        // left (dx -320). Together they form a translucent mesh at alpha 105.
                        line(OverlayColor.argb(105, 38, 48, 67), 6f, -170f + n * 75f, -265f, 150f + n * 75f, 120f)
                        line(OverlayColor.argb(105, 38, 48, 67), 6f, 0f + n * 75f, -265f, -320f + n * 75f, 120f)
                    }
                    at(-265f, -420f, -22f) {
                        oval(0f, 0f, 72f, 88f, brown)
                        oval(0f, 0f, 51f, 68f, darken(brown, .66f))
                        // White eyes go down first and the smaller slate pupils go over them.
                        dot(-18f, -12f, 14f, white)
                        dot(18f, -12f, 14f, white)
                        dot(-18f, -12f, 6f, slate)
                        dot(18f, -12f, 6f, slate)
                        ear(-55f, -35f, 52f, 45f, darken(brown, .48f), brown, -30f)
                        ear(55f, -35f, 52f, 45f, darken(brown, .48f), brown, 30f)
                    }
                }

                "accessory_headphones" -> {
                    curve(ink, 65f) {
                        moveTo(-400f, 75f)
                        quadTo(0f, -440f, 400f, 75f)
                    }
                    // The silver arc is drawn over the thick ink band as a highlight.
                    curve(silver, 24f) {
                        moveTo(-255f, -130f)
                        quadTo(0f, -330f, 255f, -130f)
                    }
                    intArrayOf(-1, 1).forEach { side ->
                        at(side * 465f, 70f, side * 10f) {
                            box(-48f, -72f, 48f, 110f, 42f, silver)
                            box(-24f, -50f, 24f, 88f, 28f, slate)
                            oval(0f, 108f, 58f, 38f, ink)
                        }
                    }
                    // The cord is drawn on the right side only and ends at the oval at (255, 310).
                    curve(ink, 16f) {
                        moveTo(465f, 110f)
                        quadTo(300f, 330f, 255f, 310f)
                    }
                    oval(255f, 310f, 45f, 25f, slate)
                }

                "accessory_lace" -> {
                    intArrayOf(-1, 1).forEach { side ->
                        curve(white, 12f) {
                            moveTo(side * 135f, -160f)
                            quadTo(side * 310f, -115f, side * 255f, 125f)
                        }
                        repeat(7) {
                            // Degrees to radians.
                            val a = (-140f + it * 35f) * 0.017453292f
                            val x = side * (270f + cos(a) * 135f)
                            val y = sin(a) * 130f
                            oval(x, y, 34f, 43f, white, 7f)
                            dot(x, y, 9f, gold)
                        }
                        flower(side * 375f, 160f, 63f, white, gold)
                        repeat(3) { dot(side * (355f - it * 35f), 235f + it * 35f, 11f, white) }
                    }
                    curve(gold, 8f) {
                        moveTo(-125f, 175f)
                        quadTo(0f, 245f, 125f, 175f)
                    }
                }

                "accessory_scarf" -> {
                    curve(cyan) {
                        moveTo(-260f, -210f)
                        quadTo(0f, -265f, 260f, -210f)
                        quadTo(0f, -180f, -260f, -210f)
                    }
                    poly(blue, 165f, 495f, 360f, 450f, 470f, 740f, 345f, 695f, 260f, 780f)
                    poly(cyan, 110f, 500f, 280f, 565f, 185f, 790f, 125f, 710f, 25f, 735f)
                    // it % 2 alternates the y offsets, so neighboring stripes sit at staggered
                    // heights.
                    repeat(4) { line(white, 9f, -260f + it * 150f, 455f + (it % 2) * 40f, -205f + it * 145f, 510f + (it % 2) * 25f) }
                    repeat(3) { line(gold, 11f, 275f + it * 38f, 580f, 330f + it * 38f, 710f) }
                    box(90f, 470f, 260f, 590f, 45f, blue)
                    line(cyan, 10f, 125f, 490f, 215f, 560f)
                }

                else -> error("Missing accessory recipe: $id")
            }
        }
    }
}
