package ru.garsario.garsario.core.calls.effects.processing

import kotlin.math.cos
import kotlin.math.sin

// Part 7 of 10 of the EffectsOverlays132 class. The other parts assign the colour properties and
// declare, among others, these Art members used here:
//   private val bob: Float
//   private fun dot(x: Float, y: Float, r: Float, color: Int, stroke: Float = 0f)
//   private fun oval(x: Float, y: Float, rx: Float, ry: Float, color: Int, stroke: Float = 0f)
//   private fun curve(color: Int, stroke: Float = 0f, body: OverlayPath.() -> Unit)
//   private fun poly(color: Int, vararg xy: Float)
//   private fun line(color: Int, width: Float, vararg xy: Float)
//   private fun at(x: Float, y: Float, rotation: Float = 0f, body: Art.() -> Unit)
//   private fun feather(x: Float, y: Float, size: Float, color: Int, tilt: Float)
//   private fun star(x: Float, y: Float, r: Float, color: Int, points: Int = 5, rotation: Float = -90f)
//   private fun bowLambda0(color: Int, r: Float, art: Art)
//   private fun crescentLambda0(color: Int, r: Float, art: Art)
//   private fun gearLambda0(r: Float, color: Int, overlays: EffectsOverlays132, art: Art)
class EffectsOverlays132 {
    private val ink: Int
    private val white: Int
    private val gold: Int
    private val orange: Int
    private val blue: Int
    private val cyan: Int
    private val forest: Int
    private val brown: Int
    private val glass: Int

    private inner class Art {

        private fun gem(x: Float, y: Float, r: Float, color: Int) {
            poly(
                color,
                x, y - r,
                x + r * 0.65f, y - r * 0.35f,
                x + r * 0.55f, y + r * 0.55f,
                x, y + r,
                x - r * 0.55f, y + r * 0.55f,
                x - r * 0.65f, y - r * 0.35f,
            )
            // The translucent highlight (alpha 135) covers only the upper facets. It must follow
            // the base fill so it tints the fill instead of being hidden by it.
            poly(
                OverlayColor.argb(135, 255, 250, 240),
                x, y - r,
                x - r * 0.65f, y - r * 0.35f,
                x, y + r * 0.1f,
                x + r * 0.65f, y - r * 0.35f,
            )
            // The glint is drawn last so it sits on top of both fills. It runs from 0.9r above the
            // centre down to the centre.
            line(white, 5f, x, y - r * 0.9f, x, y)
        }

        private fun flower(x: Float, y: Float, r: Float, color: Int, center: Int) {
            for (n in 0 until 6) {
                // Petal angle in radians (60 degrees apart)
                val a = n * 60f * 0.017453292f
                // Neighbouring petal centres are 0.6r apart, because the chord at 60 degrees
                // equals the radius. The petal diameter is 0.86r, so petals overlap and leave no
                // gap. Each petal reaches from 0.17r to 1.03r out from the centre.
                oval(x + cos(a) * r * 0.6f, y + sin(a) * r * 0.6f, r * 0.43f, r * 0.43f, color)
            }
            // The centre dot is drawn after the petals so its 0.32r radius hides their inner ends
            // at 0.17r.
            dot(x, y, r * 0.32f, center)
        }

        private fun bow(x: Float, y: Float, r: Float, color: Int) {
            at(x, y) { bowLambda0(color, r, this) }
        }

        private fun crescent(x: Float, y: Float, r: Float, color: Int, tilt: Float) {
            at(x, y, tilt) { crescentLambda0(color, r, this) }
        }

        private fun cloud(x: Float, y: Float, r: Float, color: Int) {
            // The three same-colour shapes overlap into one silhouette, so their drawing order
            // doesn't change the result.
            oval(x, y + r * 0.2f, r * 1.5f, r * 0.65f, color)
            dot(x - r * 0.65f, y - r * 0.15f, r * 0.7f, color)
            dot(x + r * 0.25f, y - r * 0.4f, r * 0.95f, color)
        }

        private fun gear(x: Float, y: Float, r: Float, color: Int, rotation: Float) {
            // Inside the at body `this` is the Art receiver, so the outer instance is bound here
            // and passed to gearLambda0 along with that receiver.
            val overlays = this@EffectsOverlays132
            at(x, y, rotation) { gearLambda0(r, color, overlays, this) }
        }

        // Path and drawing bodies used by animal() and profession().

        private fun animalLambda0(s: Int, path: OverlayPath) {
            // The sign of s picks the side. A negative s mirrors this path across x = 0, so one
            // body draws both halves.
            path.moveTo(s * 80f, -150f)
            path.quadTo(s * 220f, -255f, s * 355f, -175f)
        }

        private fun animalLambda1(path: OverlayPath) {
            path.moveTo(0f, 230f)
            path.lineTo(0f, 275f)
            path.quadTo(-40f, 315f, -95f, 285f)
            // Moving back to (0, 275) makes the second branch start where the stem ends, so the
            // two arms mirror each other.
            path.moveTo(0f, 275f)
            path.quadTo(40f, 315f, 95f, 285f)
        }

        private fun animalLambda2Curve(path: OverlayPath) {
            path.moveTo(-75f, -110f)
            path.cubicTo(-155f, 15f, -75f, 195f, 0f, 225f)
            path.cubicTo(125f, 115f, 145f, -35f, 75f, -110f)
            // close() joins the end back to (-75, -110) so the outline encloses a region. Paths
            // without close() stay open strokes.
            path.close()
        }

        private fun animalLambda2(n: Int, overlays: EffectsOverlays132, art: Art) {
            // Even n gives brown, any other n gives orange. A negative odd n has n % 2 == -1, so
            // it also gets orange.
            art.curve(if (n % 2 == 0) overlays.brown else overlays.orange) { animalLambda2Curve(this) }
            art.line(overlays.gold, 10f, -15f, -65f, 15f, 120f)
        }

        private fun animalLambda3(s: Int, path: OverlayPath) {
            path.moveTo(s * 90f, -140f)
            path.quadTo(s * 205f, -190f, s * 305f, -125f)
        }

        private fun animalLambda4(path: OverlayPath) {
            path.moveTo(0f, 225f)
            path.lineTo(0f, 300f)
            path.quadTo(45f, 340f, 95f, 300f)
        }

        private fun animalLambda5(s: Int, path: OverlayPath) {
            path.moveTo(s * 100f, -110f)
            path.quadTo(s * 205f, -155f, s * 310f, -100f)
        }

        private fun animalLambda6(s: Int, path: OverlayPath) {
            path.moveTo(s * 205f, -355f)
            path.quadTo(s * 300f, -540f, s * 255f, -865f)
            path.moveTo(s * 280f, -620f)
            path.lineTo(s * 420f, -760f)
            path.lineTo(s * 430f, -885f)
            path.moveTo(s * 275f, -715f)
            path.lineTo(s * 135f, -825f)
        }

        private fun animalLambda7(s: Int, path: OverlayPath) {
            path.moveTo(s * 250f, -490f)
            path.quadTo(s * 430f, -590f, s * 520f, -600f)
        }

        private fun animalLambda8(s: Int, path: OverlayPath) {
            path.moveTo(s * 30f, 15f)
            path.quadTo(s * 210f, -220f, s * 475f, -100f)
            path.quadTo(s * 440f, 180f, s * 130f, 125f)
            path.close()
        }

        private fun animalLambda9(s: Int, path: OverlayPath) {
            path.moveTo(s * 70f, -90f)
            path.quadTo(s * 240f, -145f, s * 365f, -65f)
        }

        private fun animalLambda10(path: OverlayPath) {
            path.moveTo(-65f, 75f)
            path.quadTo(80f, 35f, 105f, 205f)
            path.quadTo(70f, 295f, 10f, 270f)
            path.quadTo(50f, 180f, -65f, 175f)
            path.close()
        }

        private fun animalLambda11(path: OverlayPath) {
            path.moveTo(-465f, 80f)
            path.cubicTo(-520f, -650f, 520f, -650f, 465f, 80f)
            path.lineTo(355f, 50f)
            path.cubicTo(270f, -320f, 115f, -300f, 0f, -125f)
            path.cubicTo(-115f, -300f, -270f, -320f, -355f, 50f)
            path.close()
        }

        private fun animalLambda12(path: OverlayPath) {
            path.moveTo(-220f, 250f)
            path.quadTo(0f, 410f, 220f, 250f)
        }

        private fun animalLambda13(s: Int, y: Float, art: Art, path: OverlayPath) {
            path.moveTo(s * 370f, 30f)
            // Only the end point follows bob, so the tip sways while the start stays fixed.
            path.quadTo(s * 490f, y, s * 620f, y - 70f + art.bob)
        }

        private fun animalLambda14(path: OverlayPath) {
            path.moveTo(-75f, 240f)
            path.quadTo(0f, 285f, 75f, 240f)
        }

        private fun animalLambda15(s: Int, n: Int, art: Art, path: OverlayPath) {
            // Each step of n moves the start 115 units out, e.g. s * 120 for n = 0 and s * 235 for
            // n = 1. A negative s mirrors the curve across x = 0.
            path.moveTo(s * (120f + n * 115), -300f)
            path.cubicTo(
                s * (270f + n * 90), -170f,
                s * (570f + n * 30), 170f + n * 80 + art.bob,
                s * (370f + n * 55), 250f + n * 65,
            )
        }

        private fun animalLambda16(path: OverlayPath) {
            path.moveTo(-455f, 60f)
            path.cubicTo(-420f, -460f, 420f, -460f, 455f, 60f)
        }

        private fun animalLambda17(s: Int, n: Int, path: OverlayPath) {
            // Each step of n shifts the whole stroke 35 units along x, scaled by s.
            path.moveTo(s * (350f + n * 35), 95f)
            path.quadTo(s * (320f + n * 35), 180f, s * (345f + n * 35), 250f)
        }

        private fun animalLambda18(overlays: EffectsOverlays132, art: Art) {
            art.oval(0f, 0f, 265f, 75f, OverlayColor.argb(100, 131, 221, 224))
            art.oval(0f, 0f, 265f, 75f, overlays.cyan, 12f)
            art.line(overlays.white, 7f, -210f, 0f, 205f, 0f)
            // j runs from -2 to 2, giving five spokes. Each spoke leans outward: for j = 2 it
            // starts at x = 140 on the axis and ends at x = 170, 55 units above.
            for (j in -2 until 3) {
                art.line(overlays.cyan, 6f, j * 70f, 0f, j * 85f, -55f)
            }
        }

        private fun animalLambda19(overlays: EffectsOverlays132, art: Art) {
            art.feather(0f, -130f, 260f, overlays.forest, 0f)
            // The ovals shrink and rise in turn, so later fills sit inside earlier ones: gold,
            // then blue, then the ink dot.
            art.oval(0f, -290f, 55f, 82f, overlays.gold)
            art.oval(0f, -300f, 32f, 53f, overlays.blue)
            art.dot(0f, -310f, 19f, overlays.ink)
        }

        private fun animalLambda20(path: OverlayPath) {
            path.moveTo(-340f, -280f)
            path.quadTo(0f, -415f, 340f, -280f)
        }

        private fun animalLambda21(s: Int, art: Art, path: OverlayPath) {
            path.moveTo(s * 225f, -300f)
            path.quadTo(s * 330f, -510f, s * 295f, -675f + art.bob)
        }

        private fun animalLambda22Curve(path: OverlayPath) {
            path.moveTo(10f, 15f)
            path.cubicTo(-65f, 35f, -65f, -70f, 5f, -70f)
            path.cubicTo(115f, -70f, 105f, 95f, -15f, 95f)
        }

        private fun animalLambda22(overlays: EffectsOverlays132, art: Art) {
            art.dot(0f, 0f, 130f, overlays.orange)
            art.curve(overlays.brown, 14f) { animalLambda22Curve(this) }
        }

        private fun animalLambda23(path: OverlayPath) {
            path.moveTo(-110f, 245f)
            path.quadTo(0f, 290f, 110f, 245f)
        }

        private fun professionLambda0(n: Int, path: OverlayPath) {
            path.moveTo(n * 95f, -600f)
            path.quadTo(n * 105f, -500f, n * 80f, -435f)
        }

        private fun professionLambda1(path: OverlayPath) {
            path.moveTo(-385f, -350f)
            path.cubicTo(-440f, -850f, 440f, -850f, 385f, -350f)
            path.close()
        }

        private fun professionLambda2(path: OverlayPath) {
            path.moveTo(0f, -390f)
            path.cubicTo(-95f, -450f, -20f, -480f, 0f, -520f)
            path.cubicTo(0f, -460f, 100f, -455f, 0f, -390f)
            path.close()
        }

        private fun professionLambda3(path: OverlayPath) {
            path.moveTo(-425f, -245f)
            path.lineTo(-430f, 100f)
            path.moveTo(425f, -245f)
            path.lineTo(430f, 100f)
        }

        private fun professionLambda4(path: OverlayPath) {
            path.moveTo(-365f, -345f)
            path.lineTo(-430f, -615f)
            path.quadTo(0f, -835f, 430f, -615f)
            path.lineTo(365f, -345f)
            path.close()
        }

        private fun professionLambda5(path: OverlayPath) {
            path.moveTo(-305f, -325f)
            path.quadTo(0f, -195f, 305f, -325f)
            path.quadTo(0f, -425f, -305f, -325f)
            path.close()
        }

        private fun professionLambda6(path: OverlayPath) {
            path.moveTo(-370f, -340f)
            path.quadTo(-365f, -760f, 10f, -700f)
            path.quadTo(380f, -760f, 370f, -340f)
            path.close()
        }

        private fun professionLambda7(overlays: EffectsOverlays132, art: Art) {
            art.dot(0f, 0f, 95f, overlays.glass)
            // A ring of the same radius as the fill is stroked over it. The handle starts at y =
            // 100, just past the 95 radius.
            art.dot(0f, 0f, 95f, overlays.gold, 18f)
            art.line(overlays.brown, 30f, 0f, 100f, 0f, 270f)
        }

        private fun professionLambda8(path: OverlayPath) {
            path.moveTo(-380f, -340f)
            path.cubicTo(-395f, -795f, 395f, -795f, 380f, -340f)
            path.close()
        }
    }
}
