package ru.garsario.garsario.core.calls.effects.processing

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.math.cos
import kotlin.math.sin

@StabilityInferred(parameters = 0)
class EffectsOverlays132 {
    companion object {
        val ids: Set<String>
    }

    private val ink: Int
    private val white: Int
    private val gold: Int
    private val red: Int
    private val pink: Int
    private val violet: Int
    private val brown: Int
    private val sand: Int
    private val silver: Int
    private val slate: Int

    private inner class Art {

        /** Dark plate with a violet face and five silver slots. */
        private fun slottedPlate(art: Art) {
            art.box(-75f, -160f, 75f, 160f, 55f, ink)
            // Face is inset 25 on every side of the ink plate, leaving a dark rim.
            art.box(-50f, -130f, 50f, 130f, 35f, violet)
            // n runs −2..2, giving five slots at y = −70, −35, 0, 35, 70, inside the violet face's
            // ±130.
            for (n in -2 until 3) {
                art.line(silver, 8f, -20f, n * 35f, 20f, n * 35f)
            }
        }

        private fun strapCurve(p: OverlayPath) {
            p.moveTo(485f, 190f)
            p.quadTo(530f, 300f, 280f, 310f)
        }

        private fun ribbonStreamers(p: OverlayPath) {
            p.moveTo(-65f, -15f)
            p.quadTo(-170f, -75f, -240f, -10f)
            p.moveTo(65f, 15f)
            p.quadTo(170f, 75f, 240f, 10f)
        }

        /** Two ribbon tails under a bow, with streamers to both sides. */
        private fun ribbonBow(art: Art) {
            art.poly(red, -40f, 35f, -120f, 250f, -10f, 205f, 30f, 265f, 65f, 45f)
            art.poly(pink, 25f, 40f, 150f, 235f, 175f, 165f, 250f, 175f, 90f, 0f)
            art.bow(0f, 0f, 175f, pink)
            art.curve(red, 10f) { ribbonStreamers(this) }
        }

        private fun headbandArc(p: OverlayPath) {
            p.moveTo(-365f, -275f)
            p.quadTo(-20f, -465f, 365f, -280f)
        }

        private fun capCrown(p: OverlayPath) {
            p.moveTo(-355f, 70f)
            p.cubicTo(-590f, -220f, 385f, -290f, 440f, -50f)
            p.quadTo(390f, 85f, 220f, 100f)
            p.close()
        }

        private fun capStem(p: OverlayPath) {
            p.moveTo(10f, -155f)
            p.quadTo(40f, -215f, 15f, -245f)
        }

        private fun capStripe(p: OverlayPath) {
            p.moveTo(-310f, -50f)
            p.quadTo(-100f, -160f, 180f, -120f)
        }

        /** Filled crown on a brown band, with a stem and a pink stripe. */
        private fun cap(art: Art) {
            art.curve(red) { capCrown(this) }
            art.box(-320f, 55f, 320f, 125f, 25f, brown)
            art.curve(brown, 18f) { capStem(this) }
            art.curve(pink, 12f) { capStripe(this) }
        }

        private fun hoodShape(p: OverlayPath) {
            p.moveTo(-400f, -300f)
            p.cubicTo(-620f, -825f, 620f, -825f, 400f, -300f)
            p.quadTo(0f, -480f, -400f, -300f)
            p.close()
        }

        private fun leftStrand(n: Int, p: OverlayPath) {
            // Each strand n shifts the start 12 inward and 55 up; n = 1 starts at (−378, −405).
            p.moveTo(-390f + n * 12, -350f - n * 55)
            p.quadTo(-80f, -475f - n * 100, 300f, -655f + n * 35)
        }

        private fun rightStrand(n: Int, p: OverlayPath) {
            p.moveTo(390f - n * 12, -350f - n * 55)
            p.quadTo(170f, -470f - n * 85, -95f, -690f + n * 20)
        }

        /** Brimmed hat with three fanned feathers and a flower. */
        private fun plumedHat(art: Art) {
            art.oval(0f, 0f, 225f, 62f, ink)
            art.oval(0f, -55f, 135f, 80f, violet)
            // Feathers fan out: n = 0, 1, 2 sit at x = 0, 40, 80, shrink 225 → 185 → 145, and tilt
            // −45°, −15°, 15°.
            for (n in 0 until 3) {
                art.feather(n * 40f, -80f, 225f - n * 40, pink, -45f + n * 30)
            }
            art.flower(75f, -40f, 70f, gold, white)
        }

        /** Side sweep mirrored by [s] (1 or -1). */
        private fun sideSweep(s: Int, p: OverlayPath) {
            // s = −1 reflects the sweep across x = 0; y is unchanged.
            p.moveTo(s * 105f, -80f)
            p.cubicTo(s * 250f, -230f, s * 470f, -90f, s * 365f, 125f)
        }

        private fun smallArch(p: OverlayPath) {
            p.moveTo(-80f, -80f)
            p.quadTo(0f, -140f, 80f, -80f)
        }

        private fun collarBand(p: OverlayPath) {
            p.moveTo(-440f, 365f)
            p.quadTo(0f, 630f, 440f, 365f)
            p.lineTo(325f, 535f)
            p.quadTo(0f, 715f, -325f, 535f)
            p.close()
        }

        /** Closed outline through the (x, y) pairs in [pts]. */
        private fun polyOutline(pts: FloatArray, p: OverlayPath) {
            p.moveTo(pts[0], pts[1])
            var i = 2
            // pts must hold at least one (x, y) pair and an even count of values; an odd length
            // reads pts[i + 1] past the end.
            while (i < pts.size) {
                p.lineTo(pts[i], pts[i + 1])
                i += 2
            }
            p.close()
        }

        /** Open polyline through the (x, y) pairs in [pts]. */
        private fun lineStrokePath(pts: FloatArray, p: OverlayPath) {
            p.moveTo(pts[0], pts[1])
            var i = 2
            // Same even-length rule as polyOutline; the path is left open, so no closing edge is
            // drawn.
            while (i < pts.size) {
                p.lineTo(pts[i], pts[i + 1])
                i += 2
            }
        }

        private fun earOuter(w: Float, h: Float, p: OverlayPath) {
            p.moveTo(-w, 45f)
            // Base spans −w..w at y = 45 and the tip reaches (0, −h); control points at 1.15·w
            // bulge the sides outward.
            p.quadTo(-w * 1.15f, -h * 0.45f, 0f, -h)
            p.quadTo(w * 1.15f, -h * 0.45f, w, 45f)
            p.close()
        }

        private fun earInner(w: Float, h: Float, p: OverlayPath) {
            p.moveTo(-w * 0.55f, 0f)
            // Inner ear stays within the outer one: base ±0.55·w at y = 0, tip at 0.75·h.
            p.quadTo(-w * 0.6f, -h * 0.4f, 0f, -h * 0.75f)
            p.quadTo(w * 0.6f, -h * 0.4f, w * 0.55f, 0f)
            p.close()
        }

        private fun earPair(fur: Int, inner: Int, w: Float, h: Float, art: Art) {
            art.curve(fur) { earOuter(w, h, this) }
            art.curve(inner) { earInner(w, h, this) }
        }

        private fun noseShape(cx: Float, w: Float, cy: Float, p: OverlayPath) {
            p.moveTo(cx - w, cy)
            // Flat-ish top edge at cy; the two lower curves meet at the tip (cx, cy + w).
            p.quadTo(cx, cy - w * 0.5f, cx + w, cy)
            p.quadTo(cx + w * 0.7f, cy + w * 0.6f, cx, cy + w)
            p.quadTo(cx - w * 0.7f, cy + w * 0.6f, cx - w, cy)
            p.close()
        }

        /** Leaf blade with a midrib. */
        private fun leafBlade(color: Int, size: Float, art: Art) {
            art.curve(color) { leafShape(size, this) }
            // Midrib runs from 0.4·size to −0.7·size, inside the blade's 0.5·w to −w span.
            art.line(OverlayColor.argb(110, 255, 250, 240), 7f, 0f, size * 0.4f, 0f, -size * 0.7f)
        }

        private fun leafShape(w: Float, p: OverlayPath) {
            p.moveTo(0f, w * 0.5f)
            p.cubicTo(-w, -w * 0.15f, -w * 0.45f, -w, 0f, -w)
            p.cubicTo(w * 0.65f, -w * 0.4f, w * 0.65f, w * 0.15f, 0f, w * 0.5f)
            p.close()
        }

        /** Tapered feather blade + quill + barbules. */
        private fun featherBlade(color: Int, size: Float, art: Art) {
            art.curve(color) { featherShape(size, this) }
            art.line(gold, 7f, 0f, size * 0.6f, 0f, -size * 0.8f)
            // Four barbules 0.22·size apart along the quill, each slanting 0.18·size right and
            // 0.15·size up.
            for (n in 0 until 4) {
                art.line(
                    OverlayColor.argb(120, 255, 250, 240),
                    5f,
                    0f,
                    -n * size * 0.22f,
                    size * 0.18f,
                    -n * size * 0.22f - size * 0.15f,
                )
            }
        }

        private fun featherShape(w: Float, p: OverlayPath) {
            p.moveTo(0f, w * 0.5f)
            p.cubicTo(-w * 0.8f, -w * 0.25f, -w * 0.25f, -w * 0.9f, 0f, -w)
            p.cubicTo(w * 0.5f, -w * 0.5f, w * 0.6f, 0f, 0f, w * 0.5f)
            p.close()
        }

        /** Star with [points] tips; inner corners sit at 43% of [r]. [rotation] is in degrees. */
        private fun starShape(points: Int, rotation: Float, r: Float, x: Float, y: Float, p: OverlayPath) {
            val count = points * 2
            for (n in 0 until count) {
                // Angle step is 180/points degrees, half the tip spacing, so tips and inner
                // corners alternate; 0.017453292 is π/180 to convert to radians. With points = 5:
                // ten vertices 36° apart, tips at rotation + 0°, 72°, 144°…
                val a = (rotation + n * 180f / points) * 0.017453292f
                // Even vertices are tips at r, odd ones inner corners at 0.43·r.
                val radius = if (n % 2 == 0) r else r * 0.43f
                val xx = x + cos(a) * radius
                val yy = y + sin(a) * radius
                if (n == 0) {
                    p.moveTo(xx, yy)
                } else {
                    p.lineTo(xx, yy)
                }
            }
            p.close()
        }

        /** Two-loop bow tied on a centre knot. */
        private fun bowKnot(color: Int, r: Float, art: Art) {
            art.curve(color) { bowShape(r, this) }
            art.line(OverlayColor.argb(110, 255, 250, 240), 8f, -r * 1.1f, -r * 0.25f, -r * 0.3f, 0f, r * 1.1f, r * 0.25f)
            // Knot box is centred on the origin, where both loops meet.
            art.box(-r * 0.3f, -r * 0.35f, r * 0.3f, r * 0.35f, r * 0.15f, color)
        }

        private fun bowShape(size: Float, p: OverlayPath) {
            // Every curve returns to (0, 0), making two loops that reach x = ±1.65·size.
            p.moveTo(0f, 0f)
            p.quadTo(-size * 1.7f, -size * 1.25f, -size * 1.65f, 0f)
            p.quadTo(-size * 1.7f, size * 1.25f, 0f, 0f)
            p.quadTo(size * 1.7f, size * 1.25f, size * 1.65f, 0f)
            p.quadTo(size * 1.7f, -size * 1.25f, 0f, 0f)
            p.close()
        }

        private fun crescentShape(r: Float, p: OverlayPath) {
            p.moveTo(r * 0.35f, -r * 0.95f)
            p.cubicTo(-r * 0.95f, -r * 1.2f, -r * 1.2f, r * 0.85f, r * 0.3f, r)
            p.cubicTo(-r * 0.35f, r * 0.4f, -r * 0.45f, -r * 0.4f, r * 0.35f, -r * 0.95f)
            p.close()
        }

        private fun crescentFill(color: Int, r: Float, art: Art) {
            art.curve(color) { crescentShape(r, this) }
        }

        private fun gearTooth(r: Float, color: Int, art: Art) {
            art.box(-r * 0.17f, -r * 1.13f, r * 0.17f, -r * 0.7f, 8f, color)
        }

        /** Ten teeth around stacked discs. */
        private fun gearBody(r: Float, color: Int, art: Art) {
            // Ten teeth at 36° steps close the full 360° turn.
            for (n in 0 until 10) {
                art.at(0f, 0f, n * 36f) { gearTooth(r, color, this) }
            }
            // Discs go from largest (0.9·r) to smallest (0.12·r), so each one lies inside the one
            // before it.
            art.dot(0f, 0f, r * 0.9f, color)
            art.dot(0f, 0f, r * 0.6f, slate)
            art.dot(0f, 0f, r * 0.32f, sand)
            art.dot(0f, 0f, r * 0.12f, ink)
        }
    }
}
