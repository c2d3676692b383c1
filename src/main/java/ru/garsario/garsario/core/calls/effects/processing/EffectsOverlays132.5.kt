package ru.garsario.garsario.core.calls.effects.processing

import android.graphics.LinearGradient
import android.graphics.RectF
import android.graphics.Shader
import androidx.compose.runtime.internal.StabilityInferred
import kotlin.math.cos
import kotlin.math.sin

@StabilityInferred(parameters = 0)
internal class EffectsOverlays132(
    private val white: Int, private val gold: Int, private val orange: Int,
    private val red: Int, private val pink: Int, private val violet: Int,
    private val blue: Int, private val cyan: Int, private val green: Int,
    private val forest: Int, private val brown: Int, private val silver: Int
) {
    private inner class Art(private val phase: Float) {
        // Draws the party overlay recipe named by id; unknown ids are an error.
        fun party(id: String) {
            when (id) {
                "party_disco" -> {
                    at(0f, -590f) { face(280f, gold, 255) }
                    for (s in intArrayOf(-1, 1)) {
                        line(OverlayColor.argb(130, 131, 221, 224), 15f, s * 140f, -415f, s * 495f, -80f)
                        star(s * 440f, 140f, 50f, pink, 4)
                        star(s * 340f, -230f, 34f, gold, 4)
                    }
                }
                "party_balloon" -> {
                    for (s in intArrayOf(-1, 1)) for (n in 0..1) {
                        val x = s * (400f + n * 140f)
                        // The two rows bob in opposite directions.
                        val y = -425f + n * 205f + bob * if (n == 0) 1f else -1f
                        // Kotlin's % keeps the sign of the dividend: (0 - 1) % 2 is -1, so on both
                        // sides the upper balloon (n = 0) is pink and the lower one (n = 1) is
                        // cyan.
                        val fill = if ((n + s) % 2 == 0) cyan else pink
                        oval(x, y, 85f - n * 12f, 115f - n * 10f, fill)
                        oval(x - 25f, y - 35f, 13f, 35f, white)
                        poly(gold, x, y + 110f, x - 14f, y + 133f, x + 14f, y + 133f)
                        curve(silver, 7f) {
                            moveTo(x, y + 133f); cubicTo(x + s * 25f, y + 174f, x - s * 40f, y + 226f, x + s * 5f, y + 278f)
                        }
                    }
                    bow(0f, -365f, 75f, gold)
                }
                "party_confetti" -> {
                    for (n in 0 until 30) {
                        // Even pieces go left, odd pieces right, so the two sides each get 15.
                        val s = if (n % 2 == 0) -1 else 1
                        // This is (n * 67) % 240, so x stays within 300..539 on each side; n = 3
                        // gives 300 + 201 = 501.
                        val x = s * (300f + (n * 67 % 240)).toFloat()
                        // Base y spans -540..509; the n * 0.7 offset keeps pieces from wobbling in
                        // step.
                        val y = -540f + ((n * 137) % 1050).toFloat() + sin(phase + n * 0.7f) * 12f
                        val color = when (n % 4) { 0 -> gold; 1 -> pink; 2 -> cyan; else -> violet }
                        at(x, y, n * 37f) {
                            if (n % 3 == 0) oval(0f, 0f, 28f, 15f, color) else box(-20f, -7f, 20f, 7f, 4f, color)
                        }
                    }
                    curve(gold, 15f) { moveTo(-480f, 180f); cubicTo(-180f, 300f, 180f, 245f, 470f, 355f) }
                    star(0f, -370f, 52f, pink)
                }
                "party_ribbon" -> {
                    for (s in intArrayOf(-1, 1)) {
                        curve(pink, 32f) { moveTo(s * 430f, -180f); cubicTo(s * 640f, 10f, s * 20f, 150f, s * 20f, 360f) }
                        curve(gold, 10f) { moveTo(s * 470f, -30f); cubicTo(s * 165f, 170f, s * 330f, 325f, s * 35f, 525f) }
                    }
                    at(-210f, -370f, -18f) { poly(pink, 0f, 0f, -150f, -24f, -120f, 38f); oval(-190f, -10f, 38f, 22f, pink, -35f); dot(-7f, -5f, 11f, gold) }
                }
                "party_jester" -> {
                    curve(violet) { moveTo(-405f, -300f); cubicTo(-210f, -778f, -55f, -805f, 120f, -520f); lineTo(-405f, -330f); close() }
                    curve(red) { moveTo(-65f, -405f); cubicTo(245f, -766f, 390f, -735f, 630f, -420f); lineTo(55f, -405f); close() }
                    curve(green) { moveTo(-555f, -270f); cubicTo(-140f, -585f, 90f, -564f, 480f, -320f); lineTo(-555f, -290f); close() }
                    box(-360f, -395f, 360f, -300f, 25f, gold); repeat(5) { n -> gem(-260f + n * 130f, -345f, 30f, if (n % 2 == 0) violet else red) }
                    repeat(3) { n ->
                        val x = listOf(-580f, 150f, 560f)[n]; val y = listOf(-585f, -845f, -520f)[n]
                        dot(x, y + bob * 0.4f, 40f, gold)
                        // The sweep from 0° to 180° runs clockwise from the right, drawing the
                        // lower half of the oval.
                        arc(x - 20f, y - 17f + bob * 0.4f, x + 20f, y + 23f + bob * 0.4f, 0f, 180f, brown, 7f)
                    }
                }
                "party_lanterns" -> {
                    curve(gold, 12f) { moveTo(-560f, -500f); cubicTo(-270f, -585f, 270f, -585f, 560f, -500f) }
                    // Mirrored rotation makes the two lanterns swing toward and away from each
                    // other.
                    for (s in intArrayOf(-1, 1)) at(s * 405f, -420f, s * bob * 0.5f) {
                        poly(gold, 0f, -42f, -42f, 0f, 0f, 42f, 42f, 0f); box(-28f, -34f, 28f, 34f, 8f, brown)
                        // The pink color stays on the shared paint after this draw.
                        fill.color = pink; canvas.drawOval(RectF(-24f, -30f, 24f, 30f), fill)
                        curve(orange, 8f) { moveTo(0f, -105f); quadTo(75f, 0f, 0f, 105f) }
                    }
                    flower(0f, -515f, 65f, pink, gold)
                }
                "party_fireworks" -> {
                    repeat(3) { n ->
                        val x = listOf(-400f, 360f, 0f)[n]; val y = if (n == 2) -690f else -350f
                        val color = listOf(pink, cyan, gold)[n]
                        repeat(12) { k ->
                            val a = k * 30f * 0.017453292f
                            // Spoke length pulses 135..155, and adding n puts each burst at its
                            // own point in the cycle.
                            val r = 145f + sin(phase + n) * 10f
                            line(color, 12f, x + cos(a) * 60f, y + sin(a) * 60f, x + cos(a) * r, y + sin(a) * r)
                            dot(x + cos(a) * (r + 32), y + sin(a) * (r + 32), 9f, white)
                        }
                        star(x, y, 33f, white, 4)
                    }
                    for (s in intArrayOf(-1, 1)) curve(gold, 8f) { moveTo(s * 205f, -530f); cubicTo(s * 250f, -585f, s * 580f, -585f, s * 625f, -530f) }
                }
                "party_cupcake" -> {
                    poly(gold, -265f, -355f, -310f, -590f, 310f, -590f, 265f, -355f)
                    // The stripes spread 72 apart at the top and 62 at the bottom, following the
                    // wrapper that narrows from 310 to 265 half-width.
                    for (n in -3..3) line(orange, 10f, n * 72f, -555f, n * 62f, -380f)
                    cloud(0f, -630f, 205f, pink); cloud(0f, -770f, 115f, white)
                    box(-23f, -960f, 23f, -795f, 8f, cyan); repeat(3) { n -> line(white, 9f, -20f, -925f + n * 45f, 20f, -945f + n * 45f) }
                    curve(gold) { moveTo(-18f, -960f); lineTo(20f, -960f); lineTo(20f, -950f); quadTo(70f, -1025f, 0f, -1045f); quadTo(-70f, -1025f, -20f, -950f); close() }
                    repeat(9) { n -> at(-235f + n * 57f, -615f - (n % 3) * 35f, n * 40f) { star(0f, 0f, 24f, listOf(pink, gold, cyan)[n % 3], n, 0f) } }
                }
                "party_festival" -> {
                    curve(brown, 10f) { moveTo(-555f, -340f); cubicTo(-145f, -650f, 145f, -650f, 555f, -340f) }
                    for (n in -4..4) {
                        // The parabola lifts outer flags toward the rope ends: n = 0 sits at -410,
                        // n = ±4 at -410 - 112 = -522.
                        val x = n * 120f; val y = -410f - n * n * 7f
                        // Negative n gives a negative remainder, so -3, 0 and 3 are red, 1 and 4
                        // are cyan, and -4, -2, -1 and 2 are gold.
                        val color = if (n % 3 == 0) red else if (n % 3 == 1) cyan else gold
                        poly(color, x - 48f, y, x + 48f, y - 5f, x + 10f, y + 110f); line(white, 6f, x - 25f, y + 12f, x + 10f, y + 75f)
                    }
                    for (s in intArrayOf(-1, 1)) {
                        line(brown, 8f, s * 490f, -330f, s * 490f, 170f); repeat(3) { n -> flower(s * 490f, -200f + n * 150f, 45f, if (n % 2 == 0) pink else white, gold) }
                    }
                }
                "party_carnival" -> {
                    repeat(5) { n -> feather(-315f + n * 55f, -200f - n * 12f, 320f + n * 20f, if (n % 2 == 0) forest else violet, -65f + n * 27f) }
                    for (s in intArrayOf(-1, 1)) {
                        curve(gold, 17f) { moveTo(s * 315f, -100f); cubicTo(s * 435f, -360f, s * 590f, -360f, s * 690f, -100f); cubicTo(s * 775f, 80f, s * 775f, 255f, s * 685f, 420f) }
                        // Only the middle three dots (n = 1..3) are raised by 35.
                        repeat(5) { n -> dot(s * (115f + n * 66f), -100f - if (n in 1..3) 35f else 0f, 11f, gold) }
                        gem(s * 400f, 120f, 50f, pink)
                    }
                    gem(-260f, -250f, 80f, gold)
                }
                "party_serpentine" -> {
                    for (s in intArrayOf(-1, 1)) repeat(2) { n ->
                        val x = s * (380f + n * 125f)
                        curve(if (n == 0) cyan else violet, 26f) { moveTo(x, -510f); cubicTo(x - s * 300f, -430f, x + s * 300f, -350f, x, -270f); cubicTo(x - s * 300f, -190f, x + s * 300f, -110f, x, -30f); cubicTo(x - s * 300f, 50f, x + s * 300f, 130f, x, 210f) }
                        repeat(5) { k -> line(if (n == 0) blue else pink, 10f, x, -510f + k * 200f, x + s * 31f, -490f + k * 200f) }
                    }
                    curve(gold, 20f) { moveTo(-561f, -300f); quadTo(0f, -610f, 561f, -300f) }
                }
                "party_pinwheel" -> {
                    for (s in intArrayOf(-1, 1)) at(s * 410f, -275f) {
                        line(forest, 16f, 0f, 255f, 0f, 550f)
                        // With a shader set, the paint's color contributes only its alpha, so
                        // opaque white keeps the gradient fully opaque.
                        fill.color = white; fill.shader = LinearGradient(0f, 0f, 185f, s * 165f, orange, pink, Shader.TileMode.CLAMP)
                        // Rewinding reuses one path for both blades instead of allocating a new
                        // one per draw.
                        scratch.rewind(); scratch.moveTo(0f, 0f); scratch.lineTo(185f, s * 70f); scratch.lineTo(88f, s * 255f); canvas.drawPath(scratch, fill)
                        fill.shader = LinearGradient(0f, 0f, -160f, s * 175f, cyan, blue, Shader.TileMode.CLAMP)
                        scratch.rewind(); scratch.moveTo(0f, 0f); scratch.lineTo(-160f, s * 86f); scratch.lineTo(-86f, s * 262f); canvas.drawPath(scratch, fill)
                        // The shader stays on the shared paint until cleared; without this reset
                        // the hub dots and every later fill would use the cyan-blue gradient.
                        fill.shader = null; dot(0f, 0f, 33f, gold); dot(0f, 0f, 13f, white)
                    }
                }
                else -> error("Missing party recipe: $id")
            }
        }

    }
}
