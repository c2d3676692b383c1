package ru.garsario.garsario.core.calls.effects.processing

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

internal class EffectsOverlays132 {
    private val ink = OverlayColor.argb(215, 18, 20, 36)
    private val white = OverlayColor.argb(225, 245, 248, 255)
    private val gold = OverlayColor.argb(230, 255, 208, 100)
    private val orange = OverlayColor.argb(225, 255, 150, 62)
    private val red = OverlayColor.argb(225, 206, 58, 72)
    private val pink = OverlayColor.argb(225, 255, 124, 176)
    private val violet = OverlayColor.argb(220, 158, 88, 230)
    private val blue = OverlayColor.argb(220, 64, 132, 230)
    private val cyan = OverlayColor.argb(220, 74, 222, 230)
    private val green = OverlayColor.argb(220, 106, 196, 106)
    private val forest = OverlayColor.argb(220, 62, 134, 78)
    private val brown = OverlayColor.argb(230, 122, 82, 48)
    private val sand = OverlayColor.argb(225, 238, 210, 138)
    private val silver = OverlayColor.argb(225, 202, 214, 228)
    private val slate = OverlayColor.argb(220, 82, 94, 122)

    private inner class Art(
        private val overlay: OverlayBitmap,
        private val paint: Paint,
        private val face: FaceQuad,
        private val phase: Float,
        private val unit: Float
    ) {

        // Draws the fantasy overlay recipe named by id; an unknown id is an error.
        fun fantasy(id: String) {
            when (id) {
                "fantasy_sun_oracle" -> {
                    for (index in 0 until 13) {
                        // The factor is pi/180, converting degrees to radians. The 13 rays run
                        // from 195° to 375° in 15° steps, a half turn centred on 285°.
                        val a = (195f + index * 15f) * 0.017453292f
                        // Indices 0 and 12 are both even, so the fan starts and ends on a long
                        // ray.
                        val radius = if (index % 2 == 0) 625f else 550f
                        // Each ray is a thin triangle: two base corners at radius 430, 0.035 rad
                        // (about 2°) either side of the tip, with everything shifted 50 up.
                        poly(
                            gold,
                            cos(a - 0.035f) * 430f, sin(a - 0.035f) * 430f - 50f,
                            cos(a) * radius, sin(a) * radius - 50f,
                            cos(a + 0.035f) * 430f, sin(a + 0.035f) * 430f - 50f
                        )
                    }
                    arc(-440f, -490f, 440f, 390f, 195f, 150f, orange, 35f)
                    dot(0f, -465f, 93f, gold)
                    dot(0f, -465f, 62f, orange)
                    star(0f, -465f, 50f, white, 8)
                    // sign mirrors each stroke across x = 0; the same loop is used for every
                    // left/right pair below.
                    for (sign in intArrayOf(-1, 1)) {
                        for (index in 0 until 3) {
                            line(gold, 12f, sign * (290f + index * 45f), 140f, sign * (300f + index * 50f), 195f + index * 14f)
                        }
                    }
                }

                "fantasy_moon_guardian" -> {
                    crescent(0f, -520f, 180f, gold, -18f)
                    // The moon's curves, stars and pendants are all mirrored by sign.
                    for (sign in intArrayOf(-1, 1)) {
                        curve(silver, 11f) { p ->
                            p.moveTo(sign * 455f, -245f)
                            p.cubicTo(sign * 555f, -165f, sign * 540f, 10f, sign * 420f, 105f)
                        }
                        star(sign * 345f, -275f, 48f, white, 4)
                        line(gold, 7f, sign * 420f, -180f, sign * 420f, 100f)
                        crescent(sign * 420f, 150f, 43f, gold, sign * 20f)
                        dot(sign * 290f, 170f, 12f, white)
                        dot(sign * 335f, 205f, 8f, gold)
                    }
                }

                "fantasy_ice_crown" -> {
                    for (index in -3..3) {
                        val x = index * 105f
                        // The tallest spike is in the middle: 285 + 3 * 75 = 510 at index 0,
                        // falling to 285 at index ±3.
                        val height = 285f + (3 - abs(index)) * 75f
                        // Kotlin keeps the sign of the dividend, so -2 % 2 is 0 and -3 % 2 is -1;
                        // even and odd indices alternate colours on both sides of zero. The same
                        // holds wherever an index from -2..2 picks a colour below.
                        poly(if (index % 2 == 0) cyan else silver, x - 65f, -315f, x - 48f, -450f, x, -400f - height, x + 48f, -450f, x + 65f, -315f)
                        line(white, 9f, x, -340f, x, -370f - height)
                        poly(OverlayColor.argb(110, 93, 138, 199), x, -370f - height, x + 48f, -450f, x + 65f, -315f, x, -365f)
                    }
                    curve(blue, 24f) { p ->
                        p.moveTo(-545f, 340f)
                        p.cubicTo(-425f, 420f, -275f, 435f, 0f, 380f)
                        p.cubicTo(275f, 435f, 425f, 420f, 545f, 340f)
                        p.moveTo(-455f, 300f)
                        p.cubicTo(-300f, 385f, 300f, 385f, 455f, 300f)
                    }
                    // The y offset grows with the square of the index, so the centre gem sits at
                    // -350 and the outer ones at -310.
                    for (index in -2..2) gem(index * 140f, -350f + index * index * 10f, 25f, white)
                }

                "fantasy_cloud_dreamer" -> {
                    // Here the square is subtracted: the centre cloud sits at -410 and the outer
                    // ones at -458.
                    for (index in -2..2) cloud(index * 165f, -410f - index * index * 12f, 95f, if (index % 2 == 0) white else silver)
                    for (sign in intArrayOf(-1, 1)) {
                        val anchorX = sign * 385f
                        line(silver, 7f, anchorX, -310f, anchorX, 120f + bob)
                        star(anchorX, 155f + bob, 67f, gold)
                        // This pendant moves by -bob while the star on the other string moves by
                        // +bob, so the two hang out of step.
                        line(silver, 6f, sign * 485f, -290f, sign * 485f, -55f - bob)
                        crescent(sign * 485f, -10f - bob, 52f, violet, sign * 20f)
                    }
                    crescent(-35f, -555f, 70f, gold, -30f)
                }

                "fantasy_unicorn" -> {
                    // The ears mirror each other in position and tilt.
                    ear(-330f, -345f, 110f, 235f, white, pink, -25f)
                    ear(330f, -345f, 110f, 235f, white, pink, 25f)
                    poly(white, -90f, -355f, 0f, -950f, 90f, -355f)
                    repeat(5) { index ->
                        line(gold, 14f, -15f - index * 14f, -835f + index * 95f, 28f + index * 11f, -790f + index * 95f)
                    }
                    repeat(5) { index ->
                        val x = -330f + index * 160f
                        val color = if (index % 2 == 0) pink else violet
                        // Odd ovals sit 35 lower than even ones, giving a zigzag along the mane.
                        oval(x, -350f + (index % 2) * 35f, 105f, 90f, color)
                        curve(white, 9f) { p ->
                            p.moveTo(x - 72f, -385f)
                            p.cubics(
                                x - 120f, -285f,
                                x + 112f, -215f,
                                x + 72f, -385f,
                                x + 45f, -315f,
                                x - 45f, -315f
                            )
                        }
                    }
                    star(-385f, 160f, 45f, cyan, 4)
                    star(365f, 210f, 55f, gold, 4)
                }

                "fantasy_comet" -> {
                    // The three trail strokes narrow from 64 to 28 to 9 and all end at the star
                    // centre (425, -485). Drawing the widest first keeps the narrower ones visible
                    // on top.
                    curve(blue, 64f) { p ->
                        p.moveTo(-520f, 260f)
                        p.cubicTo(-250f, -40f, 120f, -330f, 425f, -485f)
                    }
                    curve(cyan, 28f) { p ->
                        p.moveTo(-430f, 170f)
                        p.cubicTo(-190f, -80f, 140f, -320f, 425f, -485f)
                    }
                    curve(white, 9f) { p ->
                        p.moveTo(-330f, 80f)
                        p.cubicTo(-130f, -120f, 160f, -320f, 425f, -485f)
                    }
                    // The rotation swings up to ±8 around -90.
                    star(425f, -485f, 120f, gold, 5, sin(phase) * 8f - 90f)
                    for (index in 0 until 5) {
                        // The trail stars rise 80 and grow 3 in radius per step, from 15 to 27.
                        star(-450f + index * 90f, -180f - index * 80f, 15f + index * 3f, white, 4)
                    }
                    // The cyan star and the gold dot move by opposite amounts of bob.
                    star(-390f, 200f + bob, 48f, cyan, 4)
                    dot(340f, 150f - bob, 20f, gold)
                }

                "fantasy_dragon" -> {
                    for (sign in intArrayOf(-1, 1)) {
                        curve(sand) { p ->
                            p.moveTo(sign * 215f, 45f)
                            p.cubicTo(sign * 370f, 175f, sign * 455f, 360f, sign * 415f, 610f)
                            p.cubicTo(sign * 375f, 460f, sign * 275f, 310f, sign * 160f, 195f)
                            p.close()
                        }
                        poly(forest, sign * 365f, -220f, sign * 630f, -400f, sign * 555f, -135f, sign * 640f, -55f, sign * 400f, 60f)
                        for (index in 0 until 3) gem(sign * (320f + index * 50f), 90f + index * 60f, 35f, green)
                        line(green, 10f, sign * 395f, -190f, sign * 555f, -300f, sign * 485f, -110f)
                    }
                    // The scales step by 10 per place from the centre: -350 in the middle, -370 at
                    // the ends.
                    for (index in -2..2) gem(index * 85f, -350f - abs(index) * 10f, 50f, if (index % 2 == 0) forest else green)
                    nose(0f, 165f, 80f, forest)
                    dot(-35f, 185f, 11f, gold)
                    dot(35f, 185f, 11f, gold)
                }

                "fantasy_crystal_horns" -> {
                    for (sign in intArrayOf(-1, 1)) {
                        poly(violet, sign * 265f, -290f, sign * 420f, -390f, sign * 500f, -710f, sign * 350f, -565f, sign * 300f, -795f, sign * 220f, -515f)
                        // The cyan facet reuses vertices of the violet horn and is drawn after it,
                        // so it shows as an inner face.
                        poly(cyan, sign * 265f, -290f, sign * 300f, -515f, sign * 300f, -795f, sign * 350f, -565f, sign * 420f, -390f)
                        line(white, 10f, sign * 265f, -330f, sign * 335f, -555f, sign * 445f, -650f)
                        // The gems shrink 28, 24, 20 as they move outward and down.
                        for (index in 0 until 3) gem(sign * (340f + index * 50f), 80f + index * 60f, 28f - index * 4f, if (index % 2 == 0) violet else cyan)
                    }
                    curve(silver, 15f) { p ->
                        p.moveTo(-325f, 95f)
                        p.cubicTo(-255f, 210f, -100f, 215f, 0f, 180f)
                        p.cubicTo(100f, 215f, 255f, 210f, 325f, 95f)
                    }
                }

                "fantasy_gargoyle" -> {
                    for (sign in intArrayOf(-1, 1)) {
                        curve(slate) { p ->
                            p.moveTo(sign * 245f, -120f)
                            p.lineTo(sign * 305f, -240f)
                            p.lineTo(sign * 455f, -255f)
                            p.lineTo(sign * 555f, -285f)
                            p.lineTo(sign * 500f, -205f)
                            p.lineTo(sign * 520f, -115f)
                            p.lineTo(sign * 390f, -85f)
                            p.close()
                        }
                        line(silver, 10f, sign * 305f, -240f, sign * 555f, -285f, sign * 520f, -115f)
                        curve(silver) { p ->
                            p.moveTo(sign * 300f, 105f)
                            p.lineTo(sign * 365f, 55f)
                            p.lineTo(sign * 445f, 125f)
                            p.lineTo(sign * 410f, 205f)
                            p.lineTo(sign * 315f, 210f)
                            p.lineTo(sign * 255f, 150f)
                            p.close()
                        }
                        poly(slate, sign * 325f, 115f, sign * 440f, 180f, sign * 320f, 335f, sign * 240f, 235f)
                        line(silver, 9f, sign * 325f, 130f, sign * 345f, 220f, sign * 320f, 310f)
                    }
                    gem(0f, -330f, 55f, blue)
                }

                "fantasy_phoenix" -> {
                    for (sign in intArrayOf(-1, 1)) {
                        for (index in 0 until 5) {
                            feather(
                                sign * (230f + index * 50f),
                                -180f - index * 40f,
                                220f + index * 18f,
                                if (index % 2 == 0) red else orange,
                                sign * (30f + index * 15f)
                            )
                            feather(
                                sign * (310f + index * 25f),
                                85f + index * 40f,
                                90f,
                                if (index % 2 == 0) gold else red,
                                sign * (60f - index * 12f)
                            )
                        }
                    }
                    curve(gold) { p ->
                        p.moveTo(0f, -320f)
                        p.cubicTo(135f, -225f, 205f, -70f, 205f, 110f)
                        p.cubicTo(150f, 35f, 70f, 120f, 0f, 175f)
                        p.cubicTo(-70f, 120f, -150f, 35f, -205f, 110f)
                        p.cubicTo(-205f, -70f, -135f, -225f, 0f, -320f)
                    }
                    gem(0f, -355f, 45f, red)
                }

                "fantasy_rune_keeper" -> {
                    curve(gold, 22f) { p ->
                        p.moveTo(0f, -320f)
                        p.lineTo(290f, -170f)
                        p.lineTo(230f, 175f)
                        p.lineTo(0f, 290f)
                        p.lineTo(-230f, 175f)
                        p.lineTo(-290f, -170f)
                        p.close()
                    }
                    gem(0f, -345f, 105f, violet)
                    for (sign in intArrayOf(-1, 1)) {
                        gem(sign * 215f, -305f, 58f, cyan)
                        gem(sign * 380f, -210f, 43f, pink)
                        line(gold, 9f, sign * 440f, -170f, sign * 465f, 165f)
                        gem(sign * 465f, 215f, 58f, violet)
                        line(gold, 8f, sign * 280f, 135f, sign * 340f, 165f, sign * 280f, 220f, sign * 340f, 250f)
                        dot(sign * 280f, 135f, 11f, white)
                        dot(sign * 340f, 250f, 11f, white)
                    }
                }

                "fantasy_storm_mage" -> {
                    curve(violet) { p ->
                        p.moveTo(-445f, -325f)
                        p.lineTo(-310f, -480f)
                        p.lineTo(310f, -480f)
                        p.lineTo(445f, -325f)
                        p.cubicTo(520f, -225f, 525f, 95f, 450f, 270f)
                        p.cubicTo(190f, 395f, -190f, 395f, -450f, 270f)
                        p.cubicTo(-525f, 95f, -520f, -225f, -445f, -325f)
                    }
                    // The dark oval is drawn after the violet hat body so it lies over the brim.
                    oval(0f, -350f, 465f, 80f, ink)
                    poly(gold, 10f, -760f, -110f, -565f, -15f, -565f, -70f, -405f, 135f, -630f, 30f, -615f)
                    cloud(-410f, -170f, 105f, slate)
                    cloud(425f, -110f, 100f, silver)
                    // Only the last vertex carries bob, so each bolt's tip moves while its top
                    // stays fixed.
                    line(cyan, 12f, -440f, -65f, -475f, 20f, -420f, 20f, -460f, 115f + bob)
                    line(gold, 10f, 430f, -10f, 395f, 65f, 455f, 60f, 420f, 160f + bob)
                }

                "fantasy_clockwork" -> {
                    gear(-370f, -240f, 135f, brown, sin(phase) * 8f)
                    // Both gears take the same angle with opposite signs, so they turn against
                    // each other by up to ±8.
                    gear(340f, -300f, 165f, gold, -sin(phase) * 8f)
                    curve(slate, 22f) { p ->
                        p.moveTo(-560f, 270f)
                        p.cubicTo(-500f, -25f, -325f, -230f, -75f, -235f)
                        p.cubicTo(245f, -239f, 420f, -150f, 560f, 270f)
                    }
                    // Five boxes 60 wide on a 90 step cover x from -210 to 210.
                    for (index in -2..2) box(index * 90f - 30f, -450f, index * 90f + 30f, -390f, 10f, brown)
                    // The white face and the hands below share the gold gear's centre at (340,
                    // -300), so the gear reads as a clock.
                    dot(340f, -300f, 62f, white)
                    line(ink, 10f, 340f, -340f, 340f, -300f, 375f, -275f)
                    // Each step moves 17 right and 57 down, the gold dot and its brown stroke
                    // keeping the same offset.
                    repeat(4) { index ->
                        dot(-390f + index * 17f, 50f + index * 57f, 14f, gold)
                        line(brown, 8f, -390f + index * 17f, 65f + index * 57f, -373f + index * 17f, 90f + index * 57f)
                    }
                    gem(-320f, 305f, 44f, cyan)
                }

                "fantasy_mermaid" -> {
                    // Points inside this block are relative to (0, -365); the crown spans y from
                    // -475 to -325 in overlay terms.
                    at(0f, -365f) {
                        poly(gold, -180f, 40f, -120f, -60f, -60f, 10f, 0f, -110f, 60f, 10f, 120f, -60f, 180f, 40f)
                        for (index in -2..2) dot(index * 75f, -15f, 14f, cyan)
                    }
                    for (sign in intArrayOf(-1, 1)) {
                        // The y offset grows with the square of the index: -315 at the first
                        // pearl, -171 at the seventh, so each string curves down toward the sides.
                        for (index in 0 until 7) dot(sign * (80f + index * 53f), -315f + index * index * 4f, 15f, white)
                        curve(forest, 14f) { p ->
                            p.moveTo(sign * 390f, 330f)
                            p.cubicTo(sign * 450f, 200f, sign * 370f, 90f, sign * 430f, -40f)
                        }
                        for (index in 0 until 3) {
                            // % and * share precedence and group left to right, so this is (index
                            // % 2) * 12: odd leaves shift 12 outward.
                            leaf(sign * (415f + index % 2 * 12f), 200f - index * 95f, 48f, green, sign * (if (index % 2 == 0) 45f else -45f))
                        }
                        star(sign * 350f, 240f, 58f, gold)
                    }
                }

                "fantasy_mushroom" -> {
                    curve(red) { p ->
                        p.moveTo(-455f, -355f)
                        p.cubicTo(-520f, -170f, -500f, 35f, -405f, 175f)
                        p.cubicTo(-315f, 300f, 325f, 300f, 405f, 175f)
                        p.cubicTo(500f, 35f, 520f, -170f, 455f, -355f)
                    }
                    oval(0f, -335f, 555f, 72f, sand)
                    // The strokes fan inward: tops spread from -440 to 430, bottoms only from -200
                    // to 190.
                    repeat(7) { index -> line(brown, 7f, -440f + index * 145f, -330f, -200f + index * 65f, -300f) }
                    oval(-250f, -510f, 70f, 50f, white)
                    oval(30f, -675f, 100f, 65f, white)
                    oval(315f, -480f, 80f, 55f, white)
                    flower(-430f, 190f, 44f, white, gold)
                    leaf(-445f, 275f, 55f, forest, -35f)
                    dot(400f, 210f, 45f, red)
                    dot(385f, 200f, 13f, white)
                }

                "fantasy_forest_spirit" -> {
                    for (sign in intArrayOf(-1, 1)) {
                        curve(forest, 26f) { p ->
                            p.moveTo(sign * 95f, 325f)
                            p.cubicTo(sign * 185f, 110f, sign * 240f, -170f, sign * 380f, -330f)
                        }
                        for (index in 0 until 5) {
                            // Leaves climb by 105 and move 18 inward per step, their tilt turning
                            // from 45 to -35 and mirrored by sign.
                            leaf(sign * (360f - index * 18f), -210f - index * 105f, 78f, if (index % 2 == 0) green else forest, sign * (45f - index * 20f))
                        }
                        leaf(sign * 440f, 70f, 90f, gold, sign * 60f)
                        flower(sign * 380f, -320f, 40f, white, gold)
                        dot(sign * 315f, 160f, 15f, gold)
                        dot(sign * 350f, 200f, 11f, gold)
                    }
                    gem(0f, -330f, 65f, forest)
                }

                else -> error("Missing fantasy recipe: $id")
            }
        }

    }

}
