/*
 * Renders animated overlay art for five id families (animal_, job_, fantasy_, party_ and
 * accessory_) in a face-anchored frame. draw rejects unknown ids, skips faces with unusable
 * geometry and turns the timestamp into a phase on a six-second loop. It then applies translate,
 * rotate and scale inside a save/restore pair and hands a fresh Art to the recipe for the id's
 * prefix. Art's recipes are sequences of primitive and composite shapes whose order decides what
 * lies on top, and the only motion comes from phase, through bob or direct sin(phase) terms. All
 * shapes draw through this class's single OverlayPaint and single scratch path, which every
 * primitive rewrites before use.
 */
package ru.garsario.garsario.core.calls.effects.processing

import java.awt.Color
import java.awt.GradientPaint
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * One instance holds a single paint and a single path that every Art it creates shares, so all
 * overlays drawn through it reuse the same mutable drawing objects.
 */
class EffectsOverlays {
    /**
     * Besides the three fields configure sets, only two recipes write to this paint. The pinwheel
     * sets and then clears its shader, and the lanterns set its colour directly.
     */
    private val paint = OverlayPaint()
    /**
     * curve, poly and line rebuild this path from reset on every call, and partyMirrorBall resets
     * it before adding its clip circle.
     */
    private val scratch = OverlayPath()
    /**
     * Hex literals above 0x7FFFFFFF are Long in Kotlin, so toInt() is needed. It keeps the low 32
     * bits, the same packed colour that darken later splits with shifts.
     */
    private val ink = 0xFF263043.toInt()
    private val white = 0xFFFFFAF0.toInt()
    private val gold = 0xFFF6C65B.toInt()
    private val orange = 0xFFED904A.toInt()
    private val red = 0xFFD95F60.toInt()
    private val pink = 0xFFF39CB5.toInt()
    private val violet = 0xFF9980CE.toInt()
    private val blue = 0xFF5D8AC7.toInt()
    private val cyan = 0xFF83DDE0.toInt()
    private val green = 0xFF86BF99.toInt()
    private val forest = 0xFF397D70.toInt()
    private val brown = 0xFF8C614F.toInt()
    private val sand = 0xFFD9B58C.toInt()
    private val silver = 0xFFCDD9DE.toInt()
    private val slate = 0xFF718391.toInt()
    /**
     * Low-alpha lens tint. Each user draws an opaque rim over it with the same geometry, as in the
     * monocle, lorgnette, goggles and scientist recipes.
     */
    private val glass = OverlayColor.argb(38, 130, 214, 228)
    /**
     * Unknown ids throw IllegalArgumentException before the face is checked.
     */
    fun draw(canvas: OverlayCanvas, id: String, face: FacePose, timestampNs: Long = 0L) { require(id in ids) { "Unknown overlay132: $id" }
        // Skip faces with non-finite coordinates or no positive width
        if (!face.x.isFinite() || !face.y.isFinite() || !face.roll.isFinite() || !face.width.isFinite() || face.width <= 0f) return
        // floorMod keeps the phase in [0, 2π) even for negative timestamps; e.g. 1.5 s into the 6
        // s period gives π/2.
        val phase = (Math.floorMod(timestampNs, PERIOD_NS).toDouble() / PERIOD_NS * PI * 2).toFloat()
        // Order matters: translate, rotate, then scale, so the art is drawn in units where 1000
        // equals the face width, centred on the face. Width 250 gives scale 0.25. restoreToCount
        // in finally undoes these transforms even if drawing throws.
        val saved = canvas.save(); try { canvas.translate(face.x, face.y); canvas.rotate(face.roll); canvas.scale(face.width / 1000f, face.width / 1000f); val art = Art(canvas, phase); when { id.startsWith("animal_") -> art.animal(id); id.startsWith("job_") -> art.profession(id); id.startsWith("fantasy_") -> art.fantasy(id); id.startsWith("party_") -> art.party(id); id.startsWith("accessory_") -> art.accessory(id) } } finally { canvas.restoreToCount(saved) }
    }
    /**
     * Swings between -9 and +9 art units, one full cycle per period.
     */
    private inner class Art(val c: OverlayCanvas, val phase: Float) {
        /**
         * canvas and fill are getters for c and the outer paint, so recipe code may use either
         * name and still reach the same objects.
         */
        private val canvas get() = c
        private val fill get() = paint
        /**
         * bob is recomputed on every read, but phase is fixed for the life of one Art, so all
         * shapes in a single draw see the same value. At phase π/2, bob is 9 and a point written
         * as -675 + bob sits at -666.
         */
        private val bob get() = sin(phase) * 9f

        // Draws the recipe for the given animal id; mirrored parts are drawn once per side (-1 left, 1 right).
        fun animal(id: String) {
            // An id with no recipe, including an empty string, throws IllegalStateException
            // through error(), so every id passed in needs a branch here.
            when (id) {
                "animal_raccoon" -> {
                    // Each ear turns about its own anchor at (±320, -320), so the opposite tilts
                    // of -20 and 20 mirror the ears without moving their bases.
                    ear(-320f, -320f, 120f, 210f, slate, white, -20f)
                    ear(320f, -320f, 120f, 210f, slate, white, 20f)

                    // Every x coordinate is multiplied by side, so the right copy mirrors the
                    // left. Rotation arguments are multiplied by side too, so tilts also mirror.
                    listOf(-1, 1).forEach { side ->
                        curve(OverlayColor.argb(175, 38, 48, 67)) {
                            // This mask band is filled, because curve gets no stroke argument. Its
                            // x values carry side, so the right copy is the left one reflected.
                            moveTo(side * 85f, 35f)
                            quadTo(side * 210f, -115f, side * 335f, 35f)
                        }
                        // Eye rings are 13-wide white outlines on ovals with radii 115 by 68,
                        // centred on (±205, 0) inside the band.
                        oval(side * 205f, 0f, 115f, 68f, white, 13f)
                        // The silver cheek shape has four points. The last one, (0, 235), has no
                        // side factor, so both cheeks meet at the centre line.
                        poly(silver, side * 80f, 160f, side * 260f, 210f, side * 100f, 320f, 0f, 235f)
                    }

                    // For a nose with r 63 centred at (0, 165), the top starts at y 165 - 0.42·63
                    // ≈ 138.5 and the lower edge reaches 165 + 63 = 228.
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
                        // The brown brow stroke is drawn in the same side pass after its five
                        // feathers, so it lies on top of them. It runs from x ±200 out to ±480.
                        curve(brown, 24f) {
                            moveTo(side * 200f, -200f)
                            quadTo(side * 350f, -260f, side * 480f, -130f)
                        }
                    }

                    // With no stroke, the beak curve is filled. Its end at (50, 170) lies 110
                    // below its start at y 60.
                    curve(gold) {
                        moveTo(-60f, 60f)
                        quadTo(40f, 60f, 50f, 170f)
                    }
                    // One 12-wide brown stroke from (-30, 130) to (50, 155). line takes the width
                    // first and then x,y pairs.
                    line(brown, 12f, -30f, 130f, 50f, 155f)
                }

                "animal_koala" -> {
                    // For each side, seven silver dots of radius 103 sit on an ellipse 68 wide and
                    // 95 tall around (±415, -275).
                    listOf(-1, 1).forEach { side ->
                        repeat(7) { i ->
                            val angle = i * 0.9f
                            // This angle is in radians with no degree conversion, so seven steps
                            // reach only 6 * 0.9 = 5.4 rad, about 309 degrees, and the puff ring
                            // does not fully close.
                            val x = side * 415f + cos(angle) * 68
                            val y = -275f + sin(angle) * 95
                            // Each dot is larger than the ellipse it sits on, so neighbouring dots
                            // overlap into one solid mass.
                            dot(x, y, 103f, silver)
                        }
                        // The pink inner ear is centred 15 below the puff ring's centre at y =
                        // -275.
                        oval(side * 415f, -260f, 97f, 125f, pink)
                        // Slate brow stroke, 18 wide, from x ±300 to ±460 at y 70, bent down
                        // through the control point at y 145.
                        curve(slate, 18f) {
                            moveTo(side * 300f, 70f)
                            quadTo(side * 380f, 145f, side * 460f, 70f)
                        }
                    }

                    // The ink nose oval is 210 wide and 340 tall, centred at (0, 155), and spans y
                    // -15 to 325. The slate oval drawn next sits inside its upper left.
                    oval(0f, 155f, 105f, 170f, ink)
                    oval(-25f, 95f, 22f, 48f, slate)
                }

                "animal_moose" -> {
                    // Each antler is a single filled ten-point outline. It climbs from (±190,
                    // -360) to peaks at y -805, -820 and -715 and reaches out to x ±610.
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
                        // A 12-wide sand stroke drawn over the antler after its fill, from x ±250
                        // to ±500.
                        curve(sand, 12f) {
                            moveTo(side * 250f, -520f)
                            quadTo(side * 380f, -600f, side * 500f, -560f)
                        }
                        // Sand ovals at (±350, -270), 250 wide and 130 tall, just below the antler
                        // base.
                        oval(side * 350f, -270f, 125f, 65f, sand)
                    }

                    // The muzzle is a sand oval 390 wide and 340 tall at (0, 235). The brown ovals
                    // at x ±100 come after it, so they sit on top.
                    oval(0f, 235f, 195f, 170f, sand)
                    oval(-100f, 230f, 27f, 45f, brown)
                    oval(100f, 230f, 27f, 45f, brown)
                }

                "animal_shark" -> {
                    // One slate triangle whose tip at (-45, -850) leans left. It is drawn first,
                    // so every later shape covers it.
                    poly(slate, -155f, -350f, -45f, -850f, 190f, -380f)
                    // A 38-wide silver stroke from x -425 to 230, off-centre to the left, bowing
                    // down through the control point at y 15.
                    curve(silver, 38f) {
                        moveTo(-425f, -100f)
                        quadTo(-100f, 15f, 230f, -100f)
                    }

                    // Per side, this draws three strokes and then four white triangles, all
                    // mirrored by side.
                    listOf(-1, 1).forEach { side ->
                        repeat(3) { i ->
                            curve(slate, 13f) {
                                // Each stroke is a straight segment 210 across and 100 down.
                                // Successive strokes shift 42 outward and 72 lower.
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
                    // Per side, this draws a green stalk 36 wide from its base at (±60, 245) to an
                    // eye at (±295, -675 + bob).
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
                        // The sand dot of radius 72, ink dot of radius 35 and white dot of radius
                        // 10 are drawn largest first, so each stays visible.
                        dot(side * 295f, -675f + bob, 35f, ink)
                        dot(side * 285f, -690f + bob, 10f, white)
                    }

                    // Shell.
                    at(370f, 245f) {
                        // Inside at, (0, 0) is (370, 245), so this brown oval is centred there
                        // with radii 155 and 130.
                        oval(0f, 0f, 155f, 130f, brown)
                    }
                    // A 14-wide forest stroke from (170, 245) to the oval centre at (370, 245),
                    // arched up through the control at y 145.
                    curve(forest, 14f) {
                        moveTo(170f, 245f)
                        quadTo(270f, 145f, 370f, 245f)
                    }
                }

                "animal_tiger" -> {
                    // Per side, this draws an orange oval with an ink one inside it, a white oval,
                    // three ink stripes and three brown dots.
                    listOf(-1, 1).forEach { side ->
                        oval(side * 345f, -370f, 135f, 150f, orange)
                        // The ink oval shares the orange oval's centre with smaller radii, so it
                        // lands inside it as the inner ear.
                        oval(side * 345f, -370f, 78f, 90f, ink)
                        // White ovals at (±175, 210), 280 wide and 210 tall. Their inner edges
                        // stop at x ±35, short of the centre line.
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

                    // A six-point ink outline whose outer point reaches (0, -200) and whose inner
                    // notch sits at (0, -255).
                    poly(ink, -55f, -320f, 0f, -200f, 55f, -320f, 20f, -295f, 0f, -255f, -20f, -295f)
                    // The red nose spans x -65 to 65, so it is drawn after the white ovals to lie
                    // over their inner edges.
                    nose(0f, 165f, 65f, red)
                    // A 14-wide ink stroke from (0, 210) down to (0, 280). The first float after
                    // the colour is the width, then come the x,y pairs.
                    line(ink, 14f, 0f, 210f, 0f, 280f)
                }

                "animal_dragonfly" -> {
                    // Each side gets two cyan ovals: the upper at y -150, tilted side·25, and the
                    // lower at y 40, tilted side·60.
                    listOf(-1, 1).forEach { side ->
                        repeat(2) { i ->
                            at(side * 295f, -150f + i * 190, side * (i * 35f + 25f)) {
                                // at has already moved the origin to the anchor, so the oval is
                                // centred at (0, 0) and its rotation turns about that point.
                                oval(0f, 0f, 145f, 65f, cyan)
                            }
                        }
                    }

                    // There are six body segments from y = -300 to 150, 90 apart. The width
                    // shrinks by 2 per step, from 28 to 18, and the colour alternates forest and
                    // green.
                    repeat(6) { i -> oval(0f, -300f + i * 90f, 28f - i * 2, 54f, if (i % 2 == 0) forest else green) }
                    // Gold dots at (±30, -350), just above the first segment centred at y -300.
                    dot(-30f, -350f, 26f, gold)
                    dot(30f, -350f, 26f, gold)
                }

                "animal_octopus" -> {
                    // Per side, three strokes 49 wide shift 55 outward and 65 down per step,
                    // coloured violet, pink and violet by i.
                    listOf(-1, 1).forEach { side ->
                        repeat(3) { i ->
                            curve(if (i % 2 == 0) violet else pink, 49f) {
                                // Stroke i starts at (side·(85 + 55i), 55 + 65i) and ends 305
                                // further out at the same y.
                                moveTo(side * (85f + i * 55), 55f + i * 65)
                                // Only the control point takes bob, so each tentacle's ends stay
                                // put while its middle bends.
                                quadTo(side * (240f + i * 55), 190f + i * 65 + bob, side * (390f + i * 55), 55f + i * 65)
                            }

                            // Three white dots per stroke start at (side·(380 + 55i), 210 + 65i)
                            // and step 22 out and 26 up each time.
                            repeat(3) { j -> dot(side * (380f + i * 55 + j * 22), 210f + i * 65 - j * 26, 12f, white) }
                        }
                    }

                    // A violet oval 490 wide and 410 tall at (0, -425). The pink oval drawn next
                    // lies on its upper left.
                    oval(0f, -425f, 245f, 205f, violet)
                    oval(-70f, -490f, 38f, 68f, pink)
                }

                "animal_owl" -> {
                    // Per side, this draws one silver feather, a thick white ring, a thin brown
                    // ring inside it and four slate feathers.
                    listOf(-1, 1).forEach { side ->
                        feather(side * 370f, -335f, 220f, silver, side * 38f)
                        // The white ring is stroked 54 wide on radii 195 by 175. The brown ring
                        // after it uses smaller radii, 164 by 145, and stroke 13.
                        oval(side * 205f, 0f, 195f, 175f, white, 54f)
                        oval(side * 205f, 0f, 164f, 145f, brown, 13f)

                        // The feather tufts step 43 in x and 24 in y, and their tilt grows by 12
                        // per step.
                        repeat(4) { i ->
                            feather(side * (270f + i * 43f), 185f + i * 24f, 45f, slate, side * (10f + i * 12f))
                        }
                    }

                    // A gold four-point diamond on x = 0, from y 70 down to 225, with side points
                    // at (±55, 100).
                    poly(gold, -55f, 100f, 0f, 225f, 55f, 100f, 0f, 70f)
                }

                "animal_peacock" -> {
                    // Seven feathers run from x = -285 to 285. Rotation is -i * 16, so the outer
                    // feathers tilt ±48 degrees in opposite directions.
                    for (i in -3..3) {
                        // Inside at, each cyan oval is centred on its anchor (i·95, -340), so the
                        // rotation turns it in place.
                        at(i * 95f, -340f, -i * 16f) {
                            oval(0f, 0f, 45f, 155f, cyan)
                        }
                    }

                    // A 22-wide blue stroke from x -255 to 255 at y 22, bowed up through the
                    // control at y -40.
                    curve(blue, 22f) {
                        moveTo(-255f, 22f)
                        quadTo(0f, -40f, 255f, 22f)
                    }
                    // The gem at (0, -300) lies on the middle cyan oval, 40 below that oval's
                    // centre at -340.
                    gem(0f, -300f, 46f, cyan)
                }

                "animal_penguin" -> {
                    // A filled ink curve from (-200, 300) to (200, 300) with its control at (0,
                    // 150).
                    curve(ink) {
                        moveTo(-200f, 300f)
                        quadTo(0f, 150f, 200f, 300f)
                    }
                    // An orange diamond with its lower point at (0, 235) and its upper point at
                    // (0, 90).
                    poly(orange, -120f, 140f, 0f, 235f, 120f, 140f, 0f, 90f)
                    // bow moves the origin to (0, 425) and draws a knot of size 110 there.
                    bow(0f, 425f, 110f, red)
                }

                "animal_axolotl" -> {
                    // Per side, three pink stalks sit at y -190, -10 and 170, each with three red
                    // spikes.
                    listOf(-1, 1).forEach { side ->
                        repeat(3) { i ->
                            val y = -190f + i * 180f
                            // Each stalk runs 210 across, from x ±95 to ±305 at the same y, and
                            // lifts 32 up through its control.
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

                    // Translucent pink ovals at alpha 150, placed at (±300, 180).
                    oval(-300f, 180f, 70f, 45f, OverlayColor.argb(150, 243, 156, 181))
                    oval(300f, 180f, 70f, 45f, OverlayColor.argb(150, 243, 156, 181))
                    // A 14-wide red stroke from (-80, 285) to (80, 285), bent down through the
                    // control at y 320.
                    curve(red, 14f) {
                        moveTo(-80f, 285f)
                        quadTo(0f, 320f, 80f, 285f)
                    }
                }

                "animal_bear" -> {
                    // Per side, a brown dot of radius 160 and a sand dot of radius 91 share one
                    // centre, followed by a brown stroke.
                    listOf(-1, 1).forEach { side ->
                        dot(side * 325f, -400f, 160f, brown)
                        // The centre is the same and the radius smaller, so a brown ring 69 wide
                        // stays around the sand dot.
                        dot(side * 325f, -400f, 91f, sand)
                        // This stroke spans x ±150 to ±500 at y -520 and rises through the control
                        // at -590.
                        curve(brown, 25f) {
                            moveTo(side * 150f, -520f)
                            quadTo(side * 325f, -590f, side * 500f, -520f)
                        }
                    }

                    // A sand oval 420 wide at (0, 245). The ink oval at (0, 165) and the brown
                    // stroke follow and sit on top.
                    oval(0f, 245f, 210f, 155f, sand)
                    oval(0f, 165f, 100f, 65f, ink)
                    curve(brown, 15f) {
                        moveTo(-120f, 390f)
                        quadTo(0f, 350f, 120f, 390f)
                    }
                }

                "animal_deer" -> {
                    // Per side, this draws a brown stroke 38 wide, a sand leaf and three white
                    // dots.
                    listOf(-1, 1).forEach { side ->
                        curve(brown, 38f) {
                            moveTo(side * 120f, -95f)
                            quadTo(side * 225f, -210f, side * 330f, -95f)
                        }
                        // leaf turns about (±340, -300), so the tilt of side·55 mirrors the two
                        // leaves.
                        leaf(side * 340f, -300f, 135f, sand, side * 55f)
                        // The spots step 52 in x and zigzag 45 in y through i % 2.
                        repeat(3) { i -> dot(side * (280f + i * 52), 140f + (i % 2) * 45f, 17f, white) }
                    }

                    // A brown nose with r 56 at (0, 190).
                    nose(0f, 190f, 56f, brown)
                }

                "animal_frog" -> {
                    // Per side: a green dot of radius 155 at y -330, a white dot of radius 95
                    // raised to -350, then an ink oval 46 wide and 130 tall on the white.
                    listOf(-1, 1).forEach { side ->
                        dot(side * 280f, -330f, 155f, green)
                        dot(side * 280f, -350f, 95f, white)
                        oval(side * 280f, -350f, 23f, 65f, ink)
                        // Gold ovals at (±350, 170), drawn after the eye stack.
                        oval(side * 350f, 170f, 80f, 46f, gold)
                    }

                    // A 16-wide forest stroke from x -95 to 95 at y 240, bent down through the
                    // control at y 290.
                    curve(forest, 16f) {
                        moveTo(-95f, 240f)
                        quadTo(0f, 290f, 95f, 240f)
                    }
                    // Forest dots at (±60, 135).
                    dot(-60f, 135f, 12f, forest)
                    dot(60f, 135f, 12f, forest)
                }

                "animal_lion" -> {
                    // Mane tufts placed around the head.
                    repeat(16) { i ->
                        val angle = (i * 22.5f - 90f) * DEG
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

                    // The sand ovals follow the tuft loop, so they sit on top of any tufts they
                    // overlap.
                    oval(-345f, -270f, 100f, 105f, sand)
                    oval(345f, -270f, 100f, 105f, sand)
                    // The two lower sand ovals overlap at the centre, because their centres at ±95
                    // are closer together than their 110 half-width.
                    oval(-95f, 220f, 110f, 95f, sand)
                    oval(95f, 220f, 110f, 95f, sand)
                    // A brown nose with r 75 at (0, 150), drawn last so it covers the sand ovals.
                    nose(0f, 150f, 75f, brown)
                }

                "animal_wolf" -> {
                    // The ears are 135 wide and 300 tall with tilts of -14 and 14, each turned
                    // about (±330, -350).
                    ear(-330f, -350f, 135f, 300f, slate, silver, -14f)
                    ear(330f, -350f, 135f, 300f, slate, silver, 14f)

                    // Per side, this draws a six-point silver shape and a slate stroke.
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

                        // A 20-wide slate stroke from x ±150 to ±510 at y 145, drawn after the
                        // silver shape so it lies over it.
                        curve(slate, 20f) {
                            moveTo(side * 150f, 145f)
                            quadTo(side * 330f, 100f, side * 510f, 145f)
                        }
                    }

                    // An ink nose with r 70 at (0, 180), followed by a 12-wide ink stroke from x
                    // -120 to 120 at y 255.
                    nose(0f, 180f, 70f, ink)
                    curve(ink, 12f) {
                        moveTo(-120f, 255f)
                        quadTo(0f, 300f, 120f, 255f)
                    }
                }

                else -> error("Missing animal recipe: $id")
            }
        }

        // Paints the overlay shapes for the given job id.
        fun profession(id: String) = when (id) {
            "job_builder" -> {
                curve(gold) { M(-455f, -300f); L(-455f, -375f); C(-395f, -455f,-295f,-460f,-238f,-397f) }
                // An orange box 930 wide and 100 tall with corner radius 30, drawn after the gold
                // curve so it covers the area the two share.
                box(-465f, -390f, 465f, -290f, 30f, orange)
                // A white box 90 wide, rising from y -375 to -735.
                box(-45f, -735f, 45f, -375f, 20f, white)
                for (sign in intArrayOf(-1, 1)) curve(orange, 22f) { M(sign*175f, -350f); C(sign*245f,-405f,sign*325f,-395f,sign*382f,-335f) }
                // A gold box 270 wide, from y -470 to -395, across which the five brown ticks
                // below are spaced.
                box(-135f, -470f, 135f, -395f, 10f, gold)
                // The five ticks fall at x −84, −42, 0, 42, 84, centred in the 270-wide box above.
                repeat(5) { line(brown, 8f, (-84f + 42f * it), -448f, (-84f + 42f * it), -415f) }
            }
            "job_mechanic" -> {
                curve(blue) { M(-395f, -205f); Q(0f,-275f,395f,-205f) }
                // A slate box 700 wide, from y -405 to -300.
                box(-350f, -405f, 350f, -300f, 24f, slate)
                curve(blue) { M(-260f, -300f); C(-280f,-390f,-235f,-438f,-160f,-430f) }
                // Five silver strokes 100 apart, from x -200 to 200, each leaning 20 to the right
                // over its 150 height.
                repeat(5) { line(silver, 7f, (-200f + 100f * it), -580f, (-200f + 100f * it + 20f), -430f) }
                // The silver stroke inside at is drawn in a frame moved to (-450, 160) and turned
                // by -25.
                at(-450f, 160f, -25f) { curve(silver, 30f) { M(-218f, -18f); Q(-112f,-68f,0f,-58f); Q(112f,-48f,218f,18f) } }
                // Two translucent dark strokes at alpha 135, 25 and 17 wide, on the right side.
                line(OverlayColor.argb(135,38,48,67), 25f, 255f, 150f, 350f, 180f); line(OverlayColor.argb(135,38,48,67), 17f, 250f, 205f, 310f, 225f)
            }
            "job_pilot" -> {
                curve(blue) { M(-410f, -160f); L(410f, -160f); C(482f,-170f,532f,-220f,545f,-315f); L(610f,-420f); L(545f,-450f); L(420f,-360f); L(0f,-415f); L(-420f,-360f); L(-545f,-450f); L(-610f,-420f); L(-545f,-315f); C(-532f,-220f,-482f,-170f,-410f,-160f); Z() }
                // An ink box 740 wide and 125 tall, from y -440 to -315.
                box(-370f, -440f, 370f, -315f, 32f, ink)
                curve(ink) { M(-105f, -425f); L(105f, -425f); L(85f,-380f); L(0f,-355f); L(-85f,-380f); Z() }
                // On each side, three shapes step down 24 and narrow by 28. The first spans
                // 35..180, the last 35..124.
                for (sign in intArrayOf(-1, 1)) repeat(3) { poly(gold, sign*35f, -520f+24*it, sign*(180f-28*it),-560f+24*it, sign*(165f-28*it),-530f+24*it, sign*35f,-495f+24*it) }
                // A gold gem of size 37 at (0, -505), between the two rows of gold shapes.
                gem(0f, -505f, 37f, gold)
                // One 18-wide ink stroke through three points: (-440, 10), (-470, 185) and (-300,
                // 240).
                line(ink, 18f, -440f, 10f, -470f, 185f, -300f, 240f)
                // A slate dot of radius 25 at (-275, 242), near the last point of that stroke.
                dot(-275f, 242f, 25f, slate)
            }
            "job_diver" -> {
                // A brown ring stroked 64 wide on radii 475 by 510, then a gold ring 27 wide on
                // radii 425 by 460, 50 inside it.
                oval(0f,0f,475f,510f,brown,64f); oval(0f,0f,425f,460f,gold,27f)
                // The factor 0.017453292 is π/180, so it*36 runs 0°, 36° … 324° in radians. The
                // ten studs then sit evenly on the 475 by 510 ring drawn above, e.g. it=1 gives
                // (cos 36°·475, sin 36°·510).
                repeat(10) { val a = it*36f*DEG; dot(cos(a)*475f, sin(a)*510f, 23f, sand); line(brown,7f,cos(a)*475f-10f,sin(a)*510f, cos(a)*475f+10f,sin(a)*510f) }
                // A gold box 280 wide, from y -600 to -465.
                box(-140f, -600f, 140f, -465f, 30f, gold)
                // The side boxes are centred on x ±510, 110 wide and 195 tall, each with a brown
                // vertical stroke down its middle.
                for (sign in intArrayOf(-1, 1)) { box(sign*510f-55f, -85f, sign*510f+55f, 110f, 25f, gold); line(brown,16f,sign*510f,-40f,sign*510f,70f) }
                // A 27-wide green stroke from (-260, 45) to (250, 70).
                curve(green,27f){ M(-260f,45f); Q(0f,-50f,250f,70f) }
                // Each bubble's y is offset by bob, so the three rise and fall together. They sit
                // at x −560, −585, −610 and y −150, −285, −420, with sizes 20, 30, 40.
                repeat(3) { dot(-560f-25f*it, -150f-135f*it - bob, 20f+10f*it, cyan, 8f) }
            }
            "job_explorer" -> {
                curve(sand) { M(-560f,60f); L(-560f,-355f); C(-480f,-420f,480f,-420f,560f,-355f); L(560f,60f) }
                // A sand oval 1020 wide and 200 tall at y -350, then a brown 12-wide stroke.
                oval(0f,-350f,510f,100f,sand); curve(brown,12f){M(0f,-330f);L(0f,-445f);L(250f,-400f);L(0f,-360f)}
                // The dots sit at ±185, ±227, ±269.
                for (sign in intArrayOf(-1, 1)) repeat(3) { dot(sign*(185f+42*it), -460f, 11f, brown) }
                curve(brown,12f){M(-320f,260f);L(-255f,180f);L(265f,180f)}
                // Inside at, the brown stroke and the closed shape are placed relative to (365,
                // 260).
                at(365f, 260f) { line(brown,11f,0f,0f,0f,150f); curve(brown) { M(55f,0f);L(0f,-65f);L(-55f,0f);Z() } }
            }
            "job_painter" -> {
                // Each at call sets its own anchor and tilt, so any one of these groups can be
                // moved or turned by changing only that call.
                at(-25f,-440f,-12f){line(brown,22f,0f,60f,0f,275f); poly(gold,-78f,35f,78f,35f,58f,112f,-58f,112f)}
                // A stroke of 3 outlines the 28-radius slate circle, and the silver dot inside it
                // is filled.
                at(-420f,260f,-25f){dot(0f,0f,28f,slate,3f);dot(17f,-5f,7f,silver)}
                // A cyan stroke 300 long with a small cyan box at its far end, all turned by 25
                // about (450, 20).
                at(450f,20f,25f){line(cyan,15f,0f,0f,0f,300f); box(-20f,290f,35f,355f,10f,cyan)}
            }
            "job_chef" -> {
                // A white box from y -650 to -325 with corner radius 75, then three white ovals at
                // x -200, 0 and 200 whose tops reach y -850.
                box(-300f,-650f,300f,-325f,75f,white); for(i in -1..1) oval(i*200f,-680f,160f,170f,white)
                // The scallop centres are x = −310, −186, −62, 62, 186, with the first on the
                // band's left edge.
                box(-310f,-410f,310f,-300f,24f,silver); for(n in -2..2) curve(silver,12f){val x=-62f+124f*n; M(x,-300f);C(x-60f,-245f,x+60f,-245f,x,-300f)}
                // A red bow at (0, 445) with size 100.
                bow(0f,445f,100f,red)
            }
            "job_firefighter" -> {
                curve(red){M(-430f,-240f); C(-500f,-350f,-455f,-555f,-245f,-640f); C(-270f,-480f,-345f,-430f,-430f,-430f); Q(-515f,-340f,-430f,-240f); Z()}
                // The draw order is gold band, gold upright box, then the ink shape, so the
                // five-point ink shape covers the upright's lower end.
                box(-480f,-395f,480f,-285f,38f,gold); box(-55f,-710f,55f,-395f,25f,gold); poly(ink,-110f,-540f,110f,-540f,95f,-395f,0f,-350f,-95f,-395f)
                curve(orange){M(120f,-310f); C(205f,-375f,190f,-520f,120f,-630f); C(85f,-535f,135f,-485f,100f,-410f); C(185f,-455f,172f,-548f,120f,-610f); C(88f,-492f,120f,-445f,118f,-375f); Z()}
                curve(gold,18f){M(255f,-155f); C(292f,-220f,272f,-313f,210f,-365f)}
                // A slate arc 19 wide, from 12 to 168 degrees, on the box x -405..405, y
                // -185..370.
                arc(-405f,-185f,405f,370f,12f,156f,slate,19f)
            }
            "job_doctor" -> {
                // A white band, then nested dots on (-155, -330): silver r 125, slate r 95, an
                // off-centre white r 63 and an ink centre r 17.
                box(-420f,-350f,420f,-285f,20f,white); dot(-155f,-330f,125f,silver); dot(-155f,-330f,95f,slate); dot(-175f,-350f,63f,white); dot(-155f,-330f,17f,ink)
                for(s in intArrayOf(-1,1)) curve(blue,20f){M(s*305f,-250f); C(s*215f,-265f,s*260f,-350f,s*165f,-350f); C(s*330f,-350f,s*350f,-190f,s*285f,-110f)}
                // A silver dot r 63 with a slate dot r 40 at (95, 460), then two short silver
                // strokes at x ±420, from y 120 up to 65.
                dot(95f,460f,63f,silver); dot(95f,460f,40f,slate); line(silver,16f,-420f,120f,-415f,65f); line(silver,16f,420f,120f,415f,65f)
            }
            "job_detective" -> {
                curve(brown){M(-280f,0f); C(-305f,-95f,-255f,-175f,-165f,-190f); L(205f,-205f); C(290f,-218f,335f,-175f,303f,-95f); C(276f,-25f,210f,10f,135f,0f); Z()}
                // Each stripe's top end uses a 90 step and its bottom end a 95 step, so the seven
                // fan from ±270 out to ±285.
                oval(0f,-335f,455f,65f,sand); for(i in -3..3) line(sand,10f,i*90f,-620f,i*95f,-390f)
                // Three sand bands, each 25 wider on both sides and 75 higher than the last,
                // rising from y -440 to -590.
                for(i in 0..2) line(sand,9f,-260f-25f*i,-440f-75f*i,260f+25f*i,-440f-75f*i)
                // Brown ovals at (±360, -260), 164 wide and 210 tall.
                oval(-360f,-260f,82f,105f,brown); oval(360f,-260f,82f,105f,brown)
                // Inside at, the origin is (400, 180), turned -22. It holds a brown handle, a gold
                // ring stroked 5 and a cyan circle stroked 8, both on (155, -4).
                at(400f,180f,-22f){line(brown,27f,0f,70f,125f,0f); oval(155f,-4f,65f,34f,gold,5f); dot(155f,-4f,22f,cyan,8f)}
            }
            "job_scientist" -> {
                // Per side, four white triangles spread outward, and their tips climb from -515 to
                // -560.
                for(s in intArrayOf(-1,1)) { repeat(4){poly(white,s*(210f+55f*it),-290f,s*(285f+65f*it),-515f-15f*it,s*(310f+45f*it),-255f)}
                    // The same rectangle is drawn twice, glass then cyan with an extra 22f
                    // argument. Change both coordinate sets together.
                    box(s*205f-160f,-115f,s*205f+160f,120f,55f,glass); box(s*205f-160f,-115f,s*205f+160f,120f,55f,cyan,22f)}
                // A 20-wide slate stroke from x -45 to 45 joins the two lens boxes.
                line(slate,20f,-45f,-10f,45f,-10f)
                // Inside at(0, -555), this draws a 27-wide ink stroke 215 long with a gold
                // trapezoid at its end.
                at(0f,-555f){line(ink,27f,0f,0f,0f,215f); poly(gold,-50f,215f,50f,215f,18f,405f,-18f,405f)}
            }
            "job_conductor" -> {
                // Two ink shapes mirrored across x = 0, drawn before the white shape and the ink
                // bow.
                poly(ink,-420f,405f,-220f,345f,0f,580f,-270f,615f); poly(ink,420f,405f,220f,345f,0f,580f,270f,615f)
                poly(white,-185f,360f,0f,420f,185f,360f,75f,540f,-75f,540f); bow(0f,405f,90f,ink)
                // The third argument of at follows bob at 0.6 of its value, e.g. bob 10 gives −12
                // instead of −18.
                at(470f,95f,-18f+bob*.6f){line(ink,32f,0f,0f,0f,175f); line(ink,38f,0f,24f,210f,0f); line(ink,38f,0f,48f,120f,-56f)}
                // A 9-wide gold stroke from (-270, 520) to (270, 520), drawn last.
                curve(gold,9f){M(-270f,520f); C(-145f,575f,130f,575f,270f,520f)}
            }
            "job_beekeeper" -> {
                // The grid has 11 columns at x −375..375 and 9 rows at y −290..310, both every 75.
                // They stay inside the tinted box at −450..450, −355..380.
                box(-450f,-355f,450f,380f,75f,OverlayColor.argb(20,246,198,91)); repeat(11){line(OverlayColor.argb(65,38,48,67),6f,(-375f+it*75f),-300f,(-375f+it*75f),350f)}; repeat(9){line(OverlayColor.argb(65,38,48,67),6f,-420f,(-290f+it*75f),420f,(-290f+it*75f))}
                // A sand curve, then a gold oval 1090 wide at y -365 and a narrower sand oval, 760
                // wide, at -390 over it.
                curve(sand){M(-450f,100f); Q(0f,42f,450f,100f)}; oval(0f,-365f,545f,85f,gold); oval(0f,-390f,380f,38f,sand)
                // A 20-wide white stroke from (-85, -238) to (240, -245).
                curve(white,20f){M(-85f,-238f); Q(68f,-475f,240f,-245f)}
                // This group's y follows bob one to one, unlike the conductor's 0.6 factor.
                at(510f,-520f+bob,-12f){line(brown,27f,0f,75f,110f,0f); line(ink,30f,0f,0f,95f,-155f); line(ink,30f,0f,0f,-25f,-190f)}
            }
            "job_gardener" -> {
                // Each of the five arcs is inset 45 horizontally and 12 vertically from the last,
                // giving nested rings.
                curve(sand){M(-490f,60f); L(-490f,-355f); C(-435f,-415f,435f,-415f,490f,-355f); L(490f,60f)}; oval(0f,-365f,570f,105f,sand); repeat(5){arc(-520f+45f*it,-445f+12f*it,520f-45f*it,-285f-12f*it,0f,360f,brown,5f)}
                // A forest box 580 wide, then a flower of size 58 at (-220, -470) on top of it.
                box(-290f,-480f,290f,-405f,15f,forest); flower(-220f,-470f,58f,white,gold)
                // Two leaves with opposite tilts of 35 and -35, and a forest stroke 12 wide
                // between them.
                leaf(330f,170f,80f,green,35f); leaf(370f,120f,80f,forest,-35f); curve(forest,12f){M(350f,180f); Q(300f,70f,400f,-30f)}
            }
            else -> error("Missing profession recipe: $id")
        }

        // Draws the fantasy overlay recipe named by id; an unknown id is an error.
        fun fantasy(id: String) {
            when (id) {
                "fantasy_sun_oracle" -> {
                    // Thirteen rays. The loop index chooses both the angle and the ray length.
                    for (index in 0 until 13) {
                        // The factor is pi/180, converting degrees to radians. The 13 rays run
                        // from 195° to 375° in 15° steps, a half turn centred on 285°.
                        val a = (195f + index * 15f) * DEG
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
                    // The arc box x -440..440, y -490..390 is centred on (0, -50), the same centre
                    // the rays are shifted to. The arc spans 195° to 345° of that ring.
                    arc(-440f, -490f, 440f, 390f, 195f, 150f, orange, 35f)
                    // At (0, -465) this draws a gold dot r 93, an orange dot r 62, then an
                    // eight-point white star r 50 on top.
                    dot(0f, -465f, 93f, gold)
                    dot(0f, -465f, 62f, orange)
                    star(0f, -465f, 50f, white, 8)
                    // sign mirrors each stroke across x = 0; the same loop is used for every
                    // left/right pair below.
                    for (sign in intArrayOf(-1, 1)) {
                        for (index in 0 until 3) {
                            // Three gold strokes per side, 12 wide, each starting at y 140. Each
                            // step starts 45 further out, ends 50 further out and ends 14 lower.
                            line(gold, 12f, sign * (290f + index * 45f), 140f, sign * (300f + index * 50f), 195f + index * 14f)
                        }
                    }
                }

                "fantasy_moon_guardian" -> {
                    // A gold crescent of size 180 at (0, -520), tilted -18.
                    crescent(0f, -520f, 180f, gold, -18f)
                    // The moon's curves, stars and pendants are all mirrored by sign.
                    for (sign in intArrayOf(-1, 1)) {
                        // An 11-wide silver curve from (±455, -245) round to (±420, 105).
                        curve(silver, 11f) {
                            moveTo(sign * 455f, -245f)
                            cubicTo(sign * 555f, -165f, sign * 540f, 10f, sign * 420f, 105f)
                        }
                        star(sign * 345f, -275f, 48f, white, 4)
                        // A 7-wide gold stroke on x ±420, from y -180 to 100. The crescent below
                        // it is centred at y 150.
                        line(gold, 7f, sign * 420f, -180f, sign * 420f, 100f)
                        crescent(sign * 420f, 150f, 43f, gold, sign * 20f)
                        // Small white and gold dots at (±290, 170) and (±335, 205).
                        dot(sign * 290f, 170f, 12f, white)
                        dot(sign * 335f, 205f, 8f, gold)
                    }
                }

                "fantasy_ice_crown" -> {
                    // Seven spikes, 105 apart, from x -315 to 315.
                    for (index in -3..3) {
                        val x = index * 105f
                        // The tallest spike is in the middle: 285 + 3 * 75 = 510 at index 0,
                        // falling to 285 at index ±3.
                        val height = 285f + (3 - abs(index)) * 75f
                        // Kotlin keeps the sign of the dividend, so -2 % 2 is 0 and -3 % 2 is -1;
                        // even and odd indices alternate colours on both sides of zero. The same
                        // holds wherever an index from -2..2 picks a colour below.
                        poly(if (index % 2 == 0) cyan else silver, x - 65f, -315f, x - 48f, -450f, x, -400f - height, x + 48f, -450f, x + 65f, -315f)
                        // The white stroke ends at -370 - height, 30 below the spike tip at -400 -
                        // height.
                        line(white, 9f, x, -340f, x, -370f - height)
                        // Translucent blue shading at alpha 110 over the right half of each spike;
                        // it shares the spike's tip and right corners.
                        poly(OverlayColor.argb(110, 93, 138, 199), x, -370f - height, x + 48f, -450f, x + 65f, -315f, x, -365f)
                    }
                    // The second moveTo starts a separate contour, so the outer band and the inner
                    // arc are stroked together, 24 wide, in one draw.
                    curve(blue, 24f) {
                        moveTo(-545f, 340f)
                        cubicTo(-425f, 420f, -275f, 435f, 0f, 380f)
                        cubicTo(275f, 435f, 425f, 420f, 545f, 340f)
                        moveTo(-455f, 300f)
                        cubicTo(-300f, 385f, 300f, 385f, 455f, 300f)
                    }
                    // The y offset grows with the square of the index, so the centre gem sits at
                    // -350 and the outer ones at -310.
                    for (index in -2..2) gem(index * 140f, -350f + index * index * 10f, 25f, white)
                }

                "fantasy_cloud_dreamer" -> {
                    // Here the square is subtracted: the centre cloud sits at -410 and the outer
                    // ones at -458.
                    for (index in -2..2) cloud(index * 165f, -410f - index * index * 12f, 95f, if (index % 2 == 0) white else silver)
                    // Per side, this draws a gold star hanging on a silver stroke at x ±385 and a
                    // violet crescent on a stroke at x ±485.
                    for (sign in intArrayOf(-1, 1)) {
                        val anchorX = sign * 385f
                        // The string end at 120 + bob stays 35 above the star centre at 155 + bob,
                        // since both move by the same bob.
                        line(silver, 7f, anchorX, -310f, anchorX, 120f + bob)
                        star(anchorX, 155f + bob, 67f, gold)
                        // This pendant moves by -bob while the star on the other string moves by
                        // +bob, so the two hang out of step.
                        line(silver, 6f, sign * 485f, -290f, sign * 485f, -55f - bob)
                        // A violet crescent of size 52, with tilt side·20 mirrored between the
                        // sides.
                        crescent(sign * 485f, -10f - bob, 52f, violet, sign * 20f)
                    }
                    // A gold crescent of size 70 at (-35, -555), tilted -30.
                    crescent(-35f, -555f, 70f, gold, -30f)
                }

                "fantasy_unicorn" -> {
                    // The ears mirror each other in position and tilt.
                    ear(-330f, -345f, 110f, 235f, white, pink, -25f)
                    ear(330f, -345f, 110f, 235f, white, pink, 25f)
                    // A white triangle from a 180-wide base at y -355 up to its tip at (0, -950),
                    // drawn after the ears.
                    poly(white, -90f, -355f, 0f, -950f, 90f, -355f)
                    // Five gold strokes, 95 apart, down the triangle, each slanting down from left
                    // to right. The left end moves 14 left and the right end 11 right per step,
                    // following the widening shape.
                    repeat(5) { index ->
                        line(gold, 14f, -15f - index * 14f, -835f + index * 95f, 28f + index * 11f, -790f + index * 95f)
                    }
                    // Five ovals, 160 apart, from x -330 to 310, each with a white stroke loop
                    // drawn on it.
                    repeat(5) { index ->
                        val x = -330f + index * 160f
                        val color = if (index % 2 == 0) pink else violet
                        // Odd ovals sit 35 lower than even ones, giving a zigzag along the mane.
                        oval(x, -350f + (index % 2) * 35f, 105f, 90f, color)
                        curve(white, 9f) {
                            moveTo(x - 72f, -385f)
                            cubics(
                                x - 120f, -285f,
                                x + 112f, -215f,
                                x + 72f, -385f,
                                x + 45f, -315f,
                                x - 45f, -315f
                            )
                        }
                    }
                    // Two four-point stars: cyan at (-385, 160) and gold at (365, 210).
                    star(-385f, 160f, 45f, cyan, 4)
                    star(365f, 210f, 55f, gold, 4)
                }

                "fantasy_comet" -> {
                    // The three trail strokes narrow from 64 to 28 to 9 and all end at the star
                    // centre (425, -485). Drawing the widest first keeps the narrower ones visible
                    // on top.
                    curve(blue, 64f) {
                        moveTo(-520f, 260f)
                        cubicTo(-250f, -40f, 120f, -330f, 425f, -485f)
                    }
                    curve(cyan, 28f) {
                        moveTo(-430f, 170f)
                        cubicTo(-190f, -80f, 140f, -320f, 425f, -485f)
                    }
                    curve(white, 9f) {
                        moveTo(-330f, 80f)
                        cubicTo(-130f, -120f, 160f, -320f, 425f, -485f)
                    }
                    // The rotation swings up to ±8 around -90.
                    star(425f, -485f, 120f, gold, 5, sin(phase) * 8f - 90f)
                    // Five white four-point stars from x -450 to -90, each 90 to the right of the
                    // last.
                    for (index in 0 until 5) {
                        // The trail stars rise 80 and grow 3 in radius per step, from 15 to 27.
                        star(-450f + index * 90f, -180f - index * 80f, 15f + index * 3f, white, 4)
                    }
                    // The cyan star and the gold dot move by opposite amounts of bob.
                    star(-390f, 200f + bob, 48f, cyan, 4)
                    dot(340f, 150f - bob, 20f, gold)
                }

                "fantasy_dragon" -> {
                    // Per side, this draws a sand shape, a forest outline shape, three green gems
                    // and a green polyline.
                    for (sign in intArrayOf(-1, 1)) {
                        // A filled sand shape closed back to (±215, 45) after two cubics that
                        // reach down to (±415, 610).
                        curve(sand) {
                            moveTo(sign * 215f, 45f)
                            cubicTo(sign * 370f, 175f, sign * 455f, 360f, sign * 415f, 610f)
                            cubicTo(sign * 375f, 460f, sign * 275f, 310f, sign * 160f, 195f)
                            close()
                        }
                        // A five-point forest shape with outer points at x ±630 and ±640.
                        poly(forest, sign * 365f, -220f, sign * 630f, -400f, sign * 555f, -135f, sign * 640f, -55f, sign * 400f, 60f)
                        // Three green gems of size 35, stepping 50 out and 60 down from (±320,
                        // 90).
                        for (index in 0 until 3) gem(sign * (320f + index * 50f), 90f + index * 60f, 35f, green)
                        // A 10-wide green polyline through (±395, -190), (±555, -300) and (±485,
                        // -110).
                        line(green, 10f, sign * 395f, -190f, sign * 555f, -300f, sign * 485f, -110f)
                    }
                    // The scales step by 10 per place from the centre: -350 in the middle, -370 at
                    // the ends.
                    for (index in -2..2) gem(index * 85f, -350f - abs(index) * 10f, 50f, if (index % 2 == 0) forest else green)
                    // A forest nose with r 80 at (0, 165), with two gold dots at (±35, 185) on top
                    // of it.
                    nose(0f, 165f, 80f, forest)
                    dot(-35f, 185f, 11f, gold)
                    dot(35f, 185f, 11f, gold)
                }

                "fantasy_crystal_horns" -> {
                    for (sign in intArrayOf(-1, 1)) {
                        // A six-point violet shape that reaches up to y -795 at x ±300.
                        poly(violet, sign * 265f, -290f, sign * 420f, -390f, sign * 500f, -710f, sign * 350f, -565f, sign * 300f, -795f, sign * 220f, -515f)
                        // The cyan facet reuses vertices of the violet horn and is drawn after it,
                        // so it shows as an inner face.
                        poly(cyan, sign * 265f, -290f, sign * 300f, -515f, sign * 300f, -795f, sign * 350f, -565f, sign * 420f, -390f)
                        // A 10-wide white polyline through (±265, -330), (±335, -555) and (±445,
                        // -650).
                        line(white, 10f, sign * 265f, -330f, sign * 335f, -555f, sign * 445f, -650f)
                        // The gems shrink 28, 24, 20 as they move outward and down.
                        for (index in 0 until 3) gem(sign * (340f + index * 50f), 80f + index * 60f, 28f - index * 4f, if (index % 2 == 0) violet else cyan)
                    }
                    // A 15-wide silver stroke from (-325, 95) through (0, 180) to (325, 95).
                    curve(silver, 15f) {
                        moveTo(-325f, 95f)
                        cubicTo(-255f, 210f, -100f, 215f, 0f, 180f)
                        cubicTo(100f, 215f, 255f, 210f, 325f, 95f)
                    }
                }

                "fantasy_gargoyle" -> {
                    for (sign in intArrayOf(-1, 1)) {
                        // A seven-point slate shape closed back to (±245, -120).
                        curve(slate) {
                            moveTo(sign * 245f, -120f)
                            lineTo(sign * 305f, -240f)
                            lineTo(sign * 455f, -255f)
                            lineTo(sign * 555f, -285f)
                            lineTo(sign * 500f, -205f)
                            lineTo(sign * 520f, -115f)
                            lineTo(sign * 390f, -85f)
                            close()
                        }
                        // This silver polyline passes through three of the slate shape's own
                        // corners: (±305, -240), (±555, -285) and (±520, -115).
                        line(silver, 10f, sign * 305f, -240f, sign * 555f, -285f, sign * 520f, -115f)
                        // A six-point silver shape closed back to (±300, 105).
                        curve(silver) {
                            moveTo(sign * 300f, 105f)
                            lineTo(sign * 365f, 55f)
                            lineTo(sign * 445f, 125f)
                            lineTo(sign * 410f, 205f)
                            lineTo(sign * 315f, 210f)
                            lineTo(sign * 255f, 150f)
                            close()
                        }
                        // A four-point slate shape drawn after the silver one, so it covers the
                        // part they share.
                        poly(slate, sign * 325f, 115f, sign * 440f, 180f, sign * 320f, 335f, sign * 240f, 235f)
                        line(silver, 9f, sign * 325f, 130f, sign * 345f, 220f, sign * 320f, 310f)
                    }
                    // A blue gem of size 55 at (0, -330).
                    gem(0f, -330f, 55f, blue)
                }

                "fantasy_phoenix" -> {
                    for (sign in intArrayOf(-1, 1)) {
                        for (index in 0 until 5) {
                            // The large feathers grow from 220 to 292, alternate red and orange,
                            // and tilt from side·30 up to side·90.
                            feather(
                                sign * (230f + index * 50f),
                                -180f - index * 40f,
                                220f + index * 18f,
                                if (index % 2 == 0) red else orange,
                                sign * (30f + index * 15f)
                            )
                            // The small feathers, size 90, step 25 out and 40 down from (±310,
                            // 85), and their tilt falls from side·60 to side·12.
                            feather(
                                sign * (310f + index * 25f),
                                85f + index * 40f,
                                90f,
                                if (index % 2 == 0) gold else red,
                                sign * (60f - index * 12f)
                            )
                        }
                    }
                    // A filled gold shape whose last cubic ends back at the start (0, -320)
                    // without a close() call.
                    curve(gold) {
                        moveTo(0f, -320f)
                        cubicTo(135f, -225f, 205f, -70f, 205f, 110f)
                        cubicTo(150f, 35f, 70f, 120f, 0f, 175f)
                        cubicTo(-70f, 120f, -150f, 35f, -205f, 110f)
                        cubicTo(-205f, -70f, -135f, -225f, 0f, -320f)
                    }
                    // A red gem of size 45 at (0, -355). It spans y -400 to -310, across the gold
                    // shape's top at -320.
                    gem(0f, -355f, 45f, red)
                }

                "fantasy_rune_keeper" -> {
                    // A six-point gold outline, stroked 22 wide, from (0, -320) down to (0, 290).
                    curve(gold, 22f) {
                        moveTo(0f, -320f)
                        lineTo(290f, -170f)
                        lineTo(230f, 175f)
                        lineTo(0f, 290f)
                        lineTo(-230f, 175f)
                        lineTo(-290f, -170f)
                        close()
                    }
                    // A violet gem of size 105 at (0, -345), over the outline's top point.
                    gem(0f, -345f, 105f, violet)
                    for (sign in intArrayOf(-1, 1)) {
                        gem(sign * 215f, -305f, 58f, cyan)
                        gem(sign * 380f, -210f, 43f, pink)
                        line(gold, 9f, sign * 440f, -170f, sign * 465f, 165f)
                        gem(sign * 465f, 215f, 58f, violet)
                        // An 8-wide zigzag through four points, with white dots drawn at its first
                        // and last points.
                        line(gold, 8f, sign * 280f, 135f, sign * 340f, 165f, sign * 280f, 220f, sign * 340f, 250f)
                        dot(sign * 280f, 135f, 11f, white)
                        dot(sign * 340f, 250f, 11f, white)
                    }
                }

                "fantasy_storm_mage" -> {
                    // A filled violet shape with a flat top from x -310 to 310 at y -480 and cubic
                    // sides and bottom.
                    curve(violet) {
                        moveTo(-445f, -325f)
                        lineTo(-310f, -480f)
                        lineTo(310f, -480f)
                        lineTo(445f, -325f)
                        cubicTo(520f, -225f, 525f, 95f, 450f, 270f)
                        cubicTo(190f, 395f, -190f, 395f, -450f, 270f)
                        cubicTo(-525f, 95f, -520f, -225f, -445f, -325f)
                    }
                    // The dark oval is drawn after the violet hat body so it lies over the brim.
                    oval(0f, -350f, 465f, 80f, ink)
                    // A six-point gold shape whose top point is at (10, -760).
                    poly(gold, 10f, -760f, -110f, -565f, -15f, -565f, -70f, -405f, 135f, -630f, 30f, -615f)
                    // A slate cloud at (-410, -170) and a silver cloud at (425, -110).
                    cloud(-410f, -170f, 105f, slate)
                    cloud(425f, -110f, 100f, silver)
                    // Only the last vertex carries bob, so each bolt's tip moves while its top
                    // stays fixed.
                    line(cyan, 12f, -440f, -65f, -475f, 20f, -420f, 20f, -460f, 115f + bob)
                    line(gold, 10f, 430f, -10f, 395f, 65f, 455f, 60f, 420f, 160f + bob)
                }

                "fantasy_clockwork" -> {
                    // A brown gear of size 135 at (-370, -240).
                    gear(-370f, -240f, 135f, brown, sin(phase) * 8f)
                    // Both gears take the same angle with opposite signs, so they turn against
                    // each other by up to ±8.
                    gear(340f, -300f, 165f, gold, -sin(phase) * 8f)
                    // A 22-wide slate stroke from (-560, 270) up and over to (560, 270).
                    curve(slate, 22f) {
                        moveTo(-560f, 270f)
                        cubicTo(-500f, -25f, -325f, -230f, -75f, -235f)
                        cubicTo(245f, -239f, 420f, -150f, 560f, 270f)
                    }
                    // Five boxes 60 wide on a 90 step cover x from -210 to 210.
                    for (index in -2..2) box(index * 90f - 30f, -450f, index * 90f + 30f, -390f, 10f, brown)
                    // The white face and the hands below share the gold gear's centre at (340,
                    // -300), so the gear reads as a clock.
                    dot(340f, -300f, 62f, white)
                    // One polyline makes both hands. The first segment runs from 40 above the
                    // centre down to (340, -300), and the second from there to (375, -275).
                    line(ink, 10f, 340f, -340f, 340f, -300f, 375f, -275f)
                    // Each step moves 17 right and 57 down, the gold dot and its brown stroke
                    // keeping the same offset.
                    repeat(4) { index ->
                        dot(-390f + index * 17f, 50f + index * 57f, 14f, gold)
                        // Each brown stroke starts 15 below its dot and runs 17 right and 25 down.
                        line(brown, 8f, -390f + index * 17f, 65f + index * 57f, -373f + index * 17f, 90f + index * 57f)
                    }
                    // A cyan gem of size 44 at (-320, 305).
                    gem(-320f, 305f, 44f, cyan)
                }

                "fantasy_mermaid" -> {
                    // Points inside this block are relative to (0, -365); the crown spans y from
                    // -475 to -325 in overlay terms.
                    at(0f, -365f) {
                        // A seven-point gold shape in local units with peaks at y -60, -110 and
                        // -60.
                        poly(gold, -180f, 40f, -120f, -60f, -60f, 10f, 0f, -110f, 60f, 10f, 120f, -60f, 180f, 40f)
                        // Five cyan dots, 75 apart, along local y -15, which is y -380 overall.
                        for (index in -2..2) dot(index * 75f, -15f, 14f, cyan)
                    }
                    for (sign in intArrayOf(-1, 1)) {
                        // The y offset grows with the square of the index: -315 at the first
                        // pearl, -171 at the seventh, so each string curves down toward the sides.
                        for (index in 0 until 7) dot(sign * (80f + index * 53f), -315f + index * index * 4f, 15f, white)
                        // A 14-wide forest stroke from (±390, 330) up to (±430, -40).
                        curve(forest, 14f) {
                            moveTo(sign * 390f, 330f)
                            cubicTo(sign * 450f, 200f, sign * 370f, 90f, sign * 430f, -40f)
                        }
                        // Three leaves per side at y 200, 105 and 10, with tilts alternating
                        // between side·45 and side·-45.
                        for (index in 0 until 3) {
                            // % and * share precedence and group left to right, so this is (index
                            // % 2) * 12: odd leaves shift 12 outward.
                            leaf(sign * (415f + index % 2 * 12f), 200f - index * 95f, 48f, green, sign * (if (index % 2 == 0) 45f else -45f))
                        }
                        // A gold star of size 58 at (±350, 240).
                        star(sign * 350f, 240f, 58f, gold)
                    }
                }

                "fantasy_mushroom" -> {
                    // A filled red shape from (-455, -355) down and around to (455, -355).
                    curve(red) {
                        moveTo(-455f, -355f)
                        cubicTo(-520f, -170f, -500f, 35f, -405f, 175f)
                        cubicTo(-315f, 300f, 325f, 300f, 405f, 175f)
                        cubicTo(500f, 35f, 520f, -170f, 455f, -355f)
                    }
                    // A sand oval 1110 wide at y -335, across the red shape's top edge.
                    oval(0f, -335f, 555f, 72f, sand)
                    // The strokes fan inward: tops spread from -440 to 430, bottoms only from -200
                    // to 190.
                    repeat(7) { index -> line(brown, 7f, -440f + index * 145f, -330f, -200f + index * 65f, -300f) }
                    // Three white ovals of different sizes on the red shape.
                    oval(-250f, -510f, 70f, 50f, white)
                    oval(30f, -675f, 100f, 65f, white)
                    oval(315f, -480f, 80f, 55f, white)
                    // A flower, a leaf and a red dot with a white highlight, drawn last at the
                    // lower corners.
                    flower(-430f, 190f, 44f, white, gold)
                    leaf(-445f, 275f, 55f, forest, -35f)
                    dot(400f, 210f, 45f, red)
                    dot(385f, 200f, 13f, white)
                }

                "fantasy_forest_spirit" -> {
                    for (sign in intArrayOf(-1, 1)) {
                        // A 26-wide forest stroke from (±95, 325) up to (±380, -330).
                        curve(forest, 26f) {
                            moveTo(sign * 95f, 325f)
                            cubicTo(sign * 185f, 110f, sign * 240f, -170f, sign * 380f, -330f)
                        }
                        for (index in 0 until 5) {
                            // Leaves climb by 105 and move 18 inward per step, their tilt turning
                            // from 45 to -35 and mirrored by sign.
                            leaf(sign * (360f - index * 18f), -210f - index * 105f, 78f, if (index % 2 == 0) green else forest, sign * (45f - index * 20f))
                        }
                        // A gold leaf of size 90 at (±440, 70), tilted side·60.
                        leaf(sign * 440f, 70f, 90f, gold, sign * 60f)
                        // A flower at (±380, -320), next to the upper end of the forest stroke.
                        flower(sign * 380f, -320f, 40f, white, gold)
                        dot(sign * 315f, 160f, 15f, gold)
                        dot(sign * 350f, 200f, 11f, gold)
                    }
                    // A forest gem of size 65 at (0, -330).
                    gem(0f, -330f, 65f, forest)
                }

                else -> error("Missing fantasy recipe: $id")
            }
        }

        // Draws the party overlay recipe named by id; unknown ids are an error.
        fun party(id: String) {
            when (id) {
                "party_disco" -> {
                    // Inside at, partyMirrorBall works in units centred on (0, -590). Its hanging
                    // line from -275 to -190 therefore covers -865 to -780 overall.
                    at(0f, -590f) { partyMirrorBall(this) }
                    for (s in intArrayOf(-1, 1)) {
                        // Translucent cyan strokes at alpha 130, from (±140, -415) out to (±495,
                        // -80).
                        line(OverlayColor.argb(130, 131, 221, 224), 15f, s * 140f, -415f, s * 495f, -80f)
                        // A pink and a gold four-point star on each side.
                        star(s * 440f, 140f, 50f, pink, 4)
                        star(s * 340f, -230f, 34f, gold, 4)
                    }
                }
                "party_balloon" -> {
                    // Four balloons: per side, n = 0 sits at x ±400 and n = 1 at x ±540.
                    for (s in intArrayOf(-1, 1)) for (n in 0..1) {
                        val x = s * (400f + n * 140f)
                        // The two rows bob in opposite directions.
                        val y = -425f + n * 205f + bob * if (n == 0) 1f else -1f
                        // Kotlin's % keeps the sign of the dividend: (0 - 1) % 2 is -1, so on both
                        // sides the upper balloon (n = 0) is pink and the lower one (n = 1) is
                        // cyan.
                        val fill = if ((n + s) % 2 == 0) cyan else pink
                        // The lower balloons are 12 narrower and 10 shorter, with radii 73 by 105
                        // against 85 by 115.
                        oval(x, y, 85f - n * 12f, 115f - n * 10f, fill)
                        // A white oval up and left of each balloon centre.
                        oval(x - 25f, y - 35f, 13f, 35f, white)
                        // A gold triangle from y + 110 to y + 133. Its top is inside the upper
                        // balloon, whose bottom is at y + 115, and 5 below the lower one's bottom
                        // at y + 105.
                        poly(gold, x, y + 110f, x - 14f, y + 133f, x + 14f, y + 133f)
                        // The string starts at the triangle's base (y + 133), and its controls use
                        // s, so the wiggle mirrors between the sides.
                        curve(silver, 7f) {
                            moveTo(x, y + 133f); cubicTo(x + s * 25f, y + 174f, x - s * 40f, y + 226f, x + s * 5f, y + 278f)
                        }
                    }
                    // A gold bow of size 75 at (0, -365).
                    bow(0f, -365f, 75f, gold)
                }
                "party_confetti" -> {
                    for (n in 0 until 30) {
                        // Even pieces go left, odd pieces right, so the two sides each get 15.
                        val s = if (n % 2 == 0) -1 else 1
                        // This is (n * 67) % 240, so x stays within 300..539 on each side; n = 3
                        // gives 300 + 201 = 501.
                        val x = s * (300f + (n * 67 % 240))
                        // Base y spans -540..509; the n * 0.7 offset keeps pieces from wobbling in
                        // step.
                        val y = -540f + ((n * 137) % 1050).toFloat() + sin(phase + n * 0.7f) * 12f
                        // n % 4 cycles through gold, pink, cyan and violet.
                        val color = when (n % 4) { 0 -> gold; 1 -> pink; 2 -> cyan; else -> violet }
                        // Each piece turns n·37 degrees about its own centre.
                        at(x, y, n * 37f) {
                            // Every third piece (n = 0, 3, 6…) is an oval; the rest are rounded
                            // boxes 40 by 14.
                            if (n % 3 == 0) oval(0f, 0f, 28f, 15f, color) else box(-20f, -7f, 20f, 7f, 4f, color)
                        }
                    }
                    // A 15-wide gold stroke from (-480, 180) to (470, 355).
                    curve(gold, 15f) { moveTo(-480f, 180f); cubicTo(-180f, 300f, 180f, 245f, 470f, 355f) }
                    star(0f, -370f, 52f, pink)
                }
                "party_ribbon" -> {
                    for (s in intArrayOf(-1, 1)) {
                        // A 32-wide pink stroke from (±430, -180) down to (±20, 360).
                        curve(pink, 32f) { moveTo(s * 430f, -180f); cubicTo(s * 640f, 10f, s * 20f, 150f, s * 20f, 360f) }
                        // A 10-wide gold stroke from (±470, -30) to (±35, 525).
                        curve(gold, 10f) { moveTo(s * 470f, -30f); cubicTo(s * 165f, 170f, s * 330f, 325f, s * 35f, 525f) }
                    }
                    // The inner at is nested inside the outer one, so the pink oval's anchor
                    // (-190, -10) is measured in the frame already moved to (-210, -370) and
                    // turned -18.
                    at(-210f, -370f, -18f) { poly(pink, 0f, 0f, -150f, -24f, -120f, 38f); at(-190f, -10f, -35f) { oval(0f, 0f, 38f, 22f, pink) }; dot(-7f, -5f, 11f, gold) }
                }
                "party_jester" -> {
                    // Three filled shapes in violet, red and green. Each later shape covers the
                    // areas where it overlaps the earlier ones.
                    curve(violet) { moveTo(-405f, -300f); cubicTo(-210f, -778f, -55f, -805f, 120f, -520f); lineTo(-405f, -330f); close() }
                    curve(red) { moveTo(-65f, -405f); cubicTo(245f, -766f, 390f, -735f, 630f, -420f); lineTo(55f, -405f); close() }
                    curve(green) { moveTo(-555f, -270f); cubicTo(-140f, -585f, 90f, -564f, 480f, -320f); lineTo(-555f, -290f); close() }
                    // A gold box 720 wide, from y -395 to -300, with five gems 130 apart
                    // alternating violet and red.
                    box(-360f, -395f, 360f, -300f, 25f, gold); repeat(5) { n -> gem(-260f + n * 130f, -345f, 30f, if (n % 2 == 0) violet else red) }
                    repeat(3) { n ->
                        val x = listOf(-580f, 150f, 560f)[n]; val y = listOf(-585f, -845f, -520f)[n]
                        // These dots move by 0.4 of bob, at most 3.6 units.
                        dot(x, y + bob * 0.4f, 40f, gold)
                        // The sweep from 0° to 180° runs clockwise from the right, drawing the
                        // lower half of the oval.
                        arc(x - 20f, y - 17f + bob * 0.4f, x + 20f, y + 23f + bob * 0.4f, 0f, 180f, brown, 7f)
                    }
                }
                "party_lanterns" -> {
                    // A 12-wide gold stroke from x -560 to 560 across the top.
                    curve(gold, 12f) { moveTo(-560f, -500f); cubicTo(-270f, -585f, 270f, -585f, 560f, -500f) }
                    // Mirrored rotation makes the two lanterns swing toward and away from each
                    // other.
                    for (s in intArrayOf(-1, 1)) at(s * 405f, -420f, s * bob * 0.5f) {
                        // A gold diamond behind a brown box, both centred on the at anchor.
                        poly(gold, 0f, -42f, -42f, 0f, 0f, 42f, 42f, 0f); box(-28f, -34f, 28f, 34f, 8f, brown)
                        // The pink color stays on the shared paint after this draw.
                        fill.color = pink; canvas.drawOval(-24f, -30f, 24f, 30f, fill)
                        // An 8-wide orange stroke from (0, -105) to (0, 105), bowed right through
                        // the control at (75, 0).
                        curve(orange, 8f) { moveTo(0f, -105f); quadTo(75f, 0f, 0f, 105f) }
                    }
                    // A pink flower of size 65 at (0, -515).
                    flower(0f, -515f, 65f, pink, gold)
                }
                "party_fireworks" -> {
                    // Three bursts: pink at (-400, -350), cyan at (360, -350) and gold at (0,
                    // -690).
                    repeat(3) { n ->
                        val x = listOf(-400f, 360f, 0f)[n]; val y = if (n == 2) -690f else -350f
                        val color = listOf(pink, cyan, gold)[n]
                        // Twelve spokes, 30 degrees apart.
                        repeat(12) { k ->
                            val a = k * 30f * DEG
                            // Spoke length pulses 135..155, and adding n puts each burst at its
                            // own point in the cycle.
                            val r = 145f + sin(phase + n) * 10f
                            // Spokes start 60 from the centre, leaving a gap around the white star
                            // drawn after them.
                            line(color, 12f, x + cos(a) * 60f, y + sin(a) * 60f, x + cos(a) * r, y + sin(a) * r)
                            // A white dot 32 past each spoke end, so the dot moves with the
                            // pulsing length.
                            dot(x + cos(a) * (r + 32), y + sin(a) * (r + 32), 9f, white)
                        }
                        star(x, y, 33f, white, 4)
                    }
                    // An 8-wide gold curve per side, from (±205, -530) to (±625, -530).
                    for (s in intArrayOf(-1, 1)) curve(gold, 8f) { moveTo(s * 205f, -530f); cubicTo(s * 250f, -585f, s * 580f, -585f, s * 625f, -530f) }
                }
                "party_cupcake" -> {
                    // A gold trapezoid 620 wide at the top (y -590) and 530 wide at the bottom (y
                    // -355).
                    poly(gold, -265f, -355f, -310f, -590f, 310f, -590f, 265f, -355f)
                    // The stripes spread 72 apart at the top and 62 at the bottom, following the
                    // wrapper that narrows from 310 to 265 half-width.
                    for (n in -3..3) line(orange, 10f, n * 72f, -555f, n * 62f, -380f)
                    // A pink cloud of size 205 at y -630, with a smaller white one of size 115 at
                    // -770 on top.
                    cloud(0f, -630f, 205f, pink); cloud(0f, -770f, 115f, white)
                    // A cyan box 46 wide from y -960 to -795, with three slanted white strokes
                    // across it.
                    box(-23f, -960f, 23f, -795f, 8f, cyan); repeat(3) { n -> line(white, 9f, -20f, -925f + n * 45f, 20f, -945f + n * 45f) }
                    curve(gold) { moveTo(-18f, -960f); lineTo(20f, -960f); lineTo(20f, -950f); quadTo(70f, -1025f, 0f, -1045f); quadTo(-70f, -1025f, -20f, -950f); close() }
                    // Nine small stars, 57 apart, from x -235 to 221. They sit 0, 35 and 70 higher
                    // in a repeating pattern and cycle pink, gold and cyan.
                    repeat(9) { n -> at(-235f + n * 57f, -615f - (n % 3) * 35f, n * 40f) { star(0f, 0f, 24f, listOf(pink, gold, cyan)[n % 3], n, 0f) } }
                }
                "party_festival" -> {
                    // A 10-wide brown stroke from (-555, -340) to (555, -340), bowed up through
                    // controls at -650.
                    curve(brown, 10f) { moveTo(-555f, -340f); cubicTo(-145f, -650f, 145f, -650f, 555f, -340f) }
                    for (n in -4..4) {
                        // The parabola lifts outer flags toward the rope ends: n = 0 sits at -410,
                        // n = ±4 at -410 - 112 = -522.
                        val x = n * 120f; val y = -410f - n * n * 7f
                        // Negative n gives a negative remainder, so -3, 0 and 3 are red, 1 and 4
                        // are cyan, and -4, -2, -1 and 2 are gold.
                        val color = if (n % 3 == 0) red else if (n % 3 == 1) cyan else gold
                        // Each flag is a triangle hanging from y to y + 110, with a 6-wide white
                        // stroke across it.
                        poly(color, x - 48f, y, x + 48f, y - 5f, x + 10f, y + 110f); line(white, 6f, x - 25f, y + 12f, x + 10f, y + 75f)
                    }
                    for (s in intArrayOf(-1, 1)) {
                        // A brown pole at x ±490 from y -330 to 170, with three flowers 150 apart
                        // alternating pink and white.
                        line(brown, 8f, s * 490f, -330f, s * 490f, 170f); repeat(3) { n -> flower(s * 490f, -200f + n * 150f, 45f, if (n % 2 == 0) pink else white, gold) }
                    }
                }
                "party_carnival" -> {
                    // Five feathers from x -315 to -95. They grow from 320 to 400, tilt from -65
                    // to 43 and alternate forest and violet.
                    repeat(5) { n -> feather(-315f + n * 55f, -200f - n * 12f, 320f + n * 20f, if (n % 2 == 0) forest else violet, -65f + n * 27f) }
                    for (s in intArrayOf(-1, 1)) {
                        // A 17-wide gold stroke per side from (±315, -100) over a high arc to
                        // (±690, -100), then down to (±685, 420).
                        curve(gold, 17f) { moveTo(s * 315f, -100f); cubicTo(s * 435f, -360f, s * 590f, -360f, s * 690f, -100f); cubicTo(s * 775f, 80f, s * 775f, 255f, s * 685f, 420f) }
                        // Only the middle three dots (n = 1..3) are raised by 35.
                        repeat(5) { n -> dot(s * (115f + n * 66f), -100f - if (n in 1..3) 35f else 0f, 11f, gold) }
                        // A pink gem of size 50 at (±400, 120).
                        gem(s * 400f, 120f, 50f, pink)
                    }
                    // A gold gem of size 80 at (-260, -250), drawn last.
                    gem(-260f, -250f, 80f, gold)
                }
                "party_serpentine" -> {
                    // Per side, two strokes: cyan at x ±380 and violet at x ±505.
                    for (s in intArrayOf(-1, 1)) repeat(2) { n ->
                        val x = s * (380f + n * 125f)
                        // Three cubic segments of 240 each, ending at -270, -30 and 210. Their
                        // controls swing 300 to each side of x, so the stroke weaves.
                        curve(if (n == 0) cyan else violet, 26f) { moveTo(x, -510f); cubicTo(x - s * 300f, -430f, x + s * 300f, -350f, x, -270f); cubicTo(x - s * 300f, -190f, x + s * 300f, -110f, x, -30f); cubicTo(x - s * 300f, 50f, x + s * 300f, 130f, x, 210f) }
                        // Five short ticks, 200 apart, each 31 across and 20 down.
                        repeat(5) { k -> line(if (n == 0) blue else pink, 10f, x, -510f + k * 200f, x + s * 31f, -490f + k * 200f) }
                    }
                    // A 20-wide gold stroke from (-561, -300) to (561, -300), rising through the
                    // control at y -610.
                    curve(gold, 20f) { moveTo(-561f, -300f); quadTo(0f, -610f, 561f, -300f) }
                }
                "party_pinwheel" -> {
                    // Each pinwheel is drawn inside at(±410, -275), so both blades meet at that
                    // point.
                    for (s in intArrayOf(-1, 1)) at(s * 410f, -275f) {
                        // A forest stick from 255 to 550 below the hub.
                        line(forest, 16f, 0f, 255f, 0f, 550f)
                        // With a shader set, the paint's color contributes only its alpha, so
                        // opaque white keeps the gradient fully opaque.
                        configure(white, 0f); fill.shader = GradientPaint(0f, 0f, Color(orange, true), 185f, s * 165f, Color(pink, true))
                        // Rewinding reuses one path for both blades instead of allocating a new
                        // one per draw.
                        scratch.reset(); scratch.moveTo(0f, 0f); scratch.lineTo(185f, s * 70f); scratch.lineTo(88f, s * 255f); canvas.drawPath(scratch, fill)
                        // The second blade gets its own cyan-to-blue gradient, which replaces the
                        // first gradient on the same paint.
                        fill.shader = GradientPaint(0f, 0f, Color(cyan, true), -160f, s * 175f, Color(blue, true))
                        // drawPath is called directly with fill rather than through curve, so
                        // configure does not run again between the blades.
                        scratch.reset(); scratch.moveTo(0f, 0f); scratch.lineTo(-160f, s * 86f); scratch.lineTo(-86f, s * 262f); canvas.drawPath(scratch, fill)
                        // The shader stays on the shared paint until cleared; without this reset
                        // the hub dots and every later fill would use the cyan-blue gradient.
                        fill.shader = null; dot(0f, 0f, 33f, gold); dot(0f, 0f, 13f, white)
                    }
                }
                else -> error("Missing party recipe: $id")
            }
        }

        // A zero stroke fills the shape; any other value strokes its outline.
        /** [color] with its red, green and blue scaled by [factor]; alpha stays. */
        private fun darken(color: Int, factor: Float): Int = OverlayColor.argb(
            color ushr 24, ((color shr 16 and 0xFF) * factor).toInt(), ((color shr 8 and 0xFF) * factor).toInt(), ((color and 0xFF) * factor).toInt(),
        )

        /**
         * Art's own copy of the style switch. It sets colour, style and stroke width but never
         * touches the shader.
         */
        private fun configure(color: Int, stroke: Float) {
            paint.color = color
            paint.style = if (stroke == 0f) OverlayPaint.Style.FILL else OverlayPaint.Style.STROKE
            paint.strokeWidth = stroke
        }

        /**
         * Takes a centre and radius. Stroke 0 fills, and any other value outlines the circle.
         */
        private fun dot(x: Float, y: Float, r: Float, color: Int, stroke: Float = 0f) {
            configure(color, stroke)
            canvas.drawCircle(x, y, r, paint)
        }

        /**
         * Converts the centre and radii into the edges drawOval expects: oval(0, 155, 105, 170)
         * spans x -105..105 and y -15..325.
         */
        private fun oval(x: Float, y: Float, rx: Float, ry: Float, color: Int, stroke: Float = 0f) {
            configure(color, stroke)
            canvas.drawOval(x - rx, y - ry, x + rx, y + ry, paint)
        }

        /**
         * Takes edges directly, as drawRoundRect does, and uses one radius for both corner axes.
         */
        private fun box(l: Float, t: Float, r: Float, b: Float, radius: Float, color: Int, stroke: Float = 0f) {
            configure(color, stroke)
            canvas.drawRoundRect(l, t, r, b, radius, radius, paint)
        }

        /**
         * Builds the shared scratch path with the receiver block and draws it once with the given
         * style.
         */
        private fun curve(color: Int, stroke: Float = 0f, body: OverlayPath.() -> Unit) {
            // Resetting first stops the previous shape's contours from being drawn again with this
            // shape's paint.
            scratch.reset()
            scratch.body()
            configure(color, stroke)
            canvas.drawPath(scratch, paint)
        }

        /**
         * poly calls curve with the default stroke, so it always fills.
         */
        private fun poly(color: Int, vararg xy: Float) = curve(color) {
            polyOutline(xy, this)
            close()
        }

        // Takes flat x,y pairs and needs at least one pair and an even count. An odd count reads
        // one past the end.
        private fun line(color: Int, width: Float, vararg xy: Float) {
            // Strokes an open polyline with the given width. For example, line(ink, 14, 0, 210, 0,
            // 280) draws one segment from (0, 210) to (0, 280).
            curve(color, width) {
                moveTo(xy[0], xy[1])
                var index = 2
                while (index < xy.size) {
                    lineTo(xy[index], xy[index + 1])
                    index += 2
                }
            }
        }

        /**
         * Draws straight from the four edges without the scratch path, so that path is left
         * untouched.
         */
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

        /**
         * The outer quad runs from (-w, 0.25h) to (w, 0.25h), and its midpoint y is 0.125h - 0.5h
         * = -0.375h. Raccoon ears with h 210 therefore top out about 79 above their anchor.
         */
        private fun ear(x: Float, y: Float, w: Float, h: Float, fur: Int, inner: Int, tilt: Float) = at(x, y, tilt) {
            curve(fur) {
                moveTo(-w, h * .25f)
                quadTo(0f, -h, w, h * .25f)
                quadTo(0f, h * .42f, -w, h * .25f)
            }
            // The inner shape uses 0.38 of the width and smaller heights, and it is drawn after
            // the fur so it sits inside.
            curve(inner) {
                moveTo(-w * .38f, h * .14f)
                quadTo(0f, -h * .42f, w * .38f, h * .14f)
                quadTo(0f, h * .18f, -w * .38f, h * .14f)
            }
        }

        /**
         * The outline is symmetric about x. Upper lobes run from (x, y - 0.42r) out to (x ± r, y -
         * 0.12r), and the lower edge at y + r has a notch that rises to y + 0.66r in the middle.
         */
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
            // A translucent highlight at alpha 130. For r 63 it is centred at about (x - 13.9, y +
            // 7.6) with radii 14.5 by 5.7.
            oval(x - r * .22f, y + r * .12f, r * .23f, r * .09f, OverlayColor.argb(130, 255, 250, 240))
        }

        /**
         * The leaf's tip is at (0, -size). The lower quad's midpoint y is 0.25·0.42 + 0.5·0.72 +
         * 0.25·0.42 = 0.57 of size, which is the bottom of the leaf.
         */
        private fun leaf(x: Float, y: Float, size: Float, color: Int, tilt: Float) = at(x, y, tilt) {
            curve(color) {
                moveTo(0f, -size)
                quadTo(size, -size * .38f, size * .78f, size * .42f)
                quadTo(0f, size * .72f, -size * .78f, size * .42f)
                quadTo(-size, -size * .38f, 0f, -size)
            }
            // A 3-wide midrib in the leaf colour at half brightness, from -0.65·size to 0.55·size.
            line(darken(color, .5f), 3f, 0f, -size * .65f, 0f, size * .55f)
        }

        /**
         * The outline runs from (0, -size) round through the bottom quad, and it turns about its
         * anchor as leaf does.
         */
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
            // A vein from -0.78·size to 0.72·size, in the feather colour at 0.4 brightness,
            // stroked 2 wide.
            canvas.drawLine(0f, -size * .78f, 0f, size * .72f, paint)
        }

        // Places 2 * points vertices that alternate between r and 0.45r, starting straight up. For
        // example, points = 5 puts a vertex every 36 degrees.
        private fun star(x: Float, y: Float, r: Float, color: Int, points: Int = 5, rotation: Float = 0f) = curve(color) {
            // For points = 4, the step is 45 degrees and eight vertices are placed, with tips at
            // -90, 0, 90 and 180 plus rotation.
            for (i in 0 until points * 2) {
                val radius = if (i % 2 == 0) r else r * .45f
                // Degrees to radians.
                val angle = (-90f + rotation + i * 180f / points) * PI.toFloat() / 180f
                val px = x + cos(angle) * radius
                val py = y + sin(angle) * radius
                // The first vertex starts the contour and the rest extend it. close() then joins
                // the last inner corner to the first tip.
                if (i == 0) moveTo(px, py) else lineTo(px, py)
            }
            close()
        }

        // Shapes are painted in order, so each later call covers the earlier ones. An id with no
        // branch throws IllegalStateException.
        fun accessory(id: String) {
            when (id) {
                "accessory_monocle" -> {
                    // The glass fill goes down first, at (205, 0) with radius 145.
                    dot(205f, 0f, 145f, glass)
                    // The ring is stroked over the glass fill at the same radius, so it hides the
                    // fill's edge.
                    dot(205f, 0f, 145f, gold, 22f)
                    // A thin brown ring at radius 123, inside the gold rim.
                    dot(205f, 0f, 123f, brown, 5f)
                    // A 12-wide white arc from 205 to 275 degrees on a box 220 wide and 210 tall
                    // around the lens centre.
                    arc(95f, -105f, 315f, 105f, 205f, 70f, white, 12f)
                    // Eleven chain links step down 37 units each, from y = 75 to y = 445. They
                    // sway up to 35 units sideways and end just above the box at y = 460.
                    repeat(11) {
                        // Link x is 345 + 35·sin(it·0.28). The chain bulges right to about 380
                        // around the sixth and seventh links and eases back to about 357 at the
                        // last one.
                        oval(345f + sin(it * .28f) * 35f, 75f + it * 37f, 17f, 26f, gold, 7f)
                    }
                    // A brown box 105 wide, from y 460 to 500, below the last link.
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
                    // Per side, a slate box 80 by 60 with a cyan dot at (±220, 0).
                    intArrayOf(-1, 1).forEach { side ->
                        box(side * 220f - 40f, -30f, side * 220f + 40f, 30f, 20f, slate)
                        dot(side * 220f, 0f, 20f, cyan)
                    }
                    // A 10-wide white stroke from x -200 to 90 at y -80.
                    line(white, 10f, -200f, -80f, 90f, -80f)
                    // A slate box from y 145 to 205.
                    box(-90f, 145f, 90f, 205f, 25f, slate)
                    // A small green dot at (300, 135).
                    dot(300f, 135f, 9f, green)
                }

                "accessory_lorgnette" -> {
                    intArrayOf(-1, 1).forEach { side ->
                        oval(side * 200f, 0f, 157f, 110f, glass)
                        // A gold rim stroked 15 wide on the same oval as the glass fill.
                        oval(side * 200f, 0f, 157f, 110f, gold, 15f)
                        // Three leaves sit at y = -150, -85 and -20. Their tilt flips with the
                        // side so the two groups mirror each other.
                        for (n in -1..1) leaf(side * 320f, -85f + n * 65f, 25f, gold, side * 70f)
                    }
                    // A 15-wide gold stroke between the lens centres at x ±200, arched up through
                    // y -65.
                    curve(gold, 15f) {
                        moveTo(-200f, 0f)
                        quadTo(0f, -65f, 200f, 0f)
                    }
                    // A 24-wide brown stroke from (-305, 10) down to (-500, 150).
                    curve(brown, 24f) {
                        moveTo(-305f, 10f)
                        quadTo(-385f, 110f, -500f, 150f)
                    }
                    // A pink gem of size 35 at (400, 490).
                    gem(400f, 490f, 35f, pink)
                }

                "accessory_goggles" -> {
                    // A 65-wide brown strap across the whole width at y -15, drawn first so the
                    // lenses cover it.
                    line(brown, 65f, -500f, -15f, 500f, -15f)
                    intArrayOf(-1, 1).forEach { side ->
                        oval(side * 210f, 0f, 172f, 145f, brown)
                        // A gold ring, a glass fill and a 12-wide slate rim follow, each smaller
                        // than the last, so both a brown and a gold border stay visible.
                        oval(side * 210f, 0f, 149f, 125f, gold)
                        oval(side * 210f, 0f, 124f, 101f, glass)
                        oval(side * 210f, 0f, 124f, 101f, slate, 12f)
                        // Eight rivets are spaced 45 degrees apart on a 155 by 129 ellipse. That
                        // ellipse lies between the brown 172 by 145 rim and the gold 149 by 125
                        // rim.
                        repeat(8) {
                            // Degrees to radians.
                            val a = it * 45f * DEG
                            // Each rivet sits at (side·210 + cos a·155, sin a·129). At a = 0, the
                            // left rivet is at (-55, 0).
                            dot(side * 210f + cos(a) * 155f, sin(a) * 129f, 9f, ink)
                        }
                        // An 11-wide white arc from 210 to 290 degrees on a 210 by 160 box around
                        // each lens.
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
                    // A brown box 90 wide between the lenses.
                    box(-45f, -45f, 45f, 25f, 18f, brown)
                }

                "accessory_ski" -> {
                    // An 85-wide violet strap at y -20, drawn first.
                    line(violet, 85f, -490f, -20f, 490f, -20f)
                    // A filled ink shape from x -440 to 440, bowed up through y -82.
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
                    // A 12-wide cyan rim that reaches x ±500, wider than both the ink shape and
                    // the tint.
                    curve(cyan, 12f) {
                        moveTo(-500f, -20f)
                        quadTo(0f, -102f, 500f, -20f)
                    }
                    // Seven vents are centered from -276 to 276 in steps of 92, and each is 36
                    // units wide.
                    for (n in -3..3) {
                        // Each vent box is 36 wide and 25 tall, from y -165 to -140.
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
                        // Two red ovals at x ±75, then a pink box 64 square and a translucent
                        // white oval at alpha 70 on the box.
                        oval(-75f, 0f, 82f, 65f, red)
                        oval(75f, 0f, 82f, 65f, red)
                        box(-32f, -32f, 32f, 32f, 10f, pink)
                        oval(0f, 0f, 42f, 38f, OverlayColor.argb(70, 255, 255, 255))
                    }
                    // The second moveTo starts a separate contour, so both tails are stroked in
                    // one draw.
                    curve(red, 18f) {
                        // The left tail runs from (-35, -425) to (-125, -100).
                        moveTo(-35f, -425f)
                        quadTo(-95f, -270f, -125f, -100f)
                        moveTo(35f, -425f)
                        quadTo(95f, -270f, 125f, -100f)
                    }
                }

                "accessory_turban" -> {
                    // A filled violet shape from x -175 to 175, peaking through the control at y
                    // -430.
                    curve(violet) {
                        moveTo(-175f, -135f)
                        quadTo(0f, -430f, 175f, -135f)
                        quadTo(0f, -120f, -175f, -135f)
                    }
                    // Four crossing pairs spanning x from -130 to 106.
                    repeat(4) {
                        // Pink and blue use swapped start and end x values, so each pair crosses
                        // into an X. The pairs repeat every 62 units.
                        curve(pink, 18f) { moveTo(-130f + it * 62f, -300f); lineTo(-80f + it * 62f, -50f) }
                        curve(blue, 16f) { moveTo(-80f + it * 62f, -300f); lineTo(-130f + it * 62f, -50f) }
                    }
                    // The smaller cyan gem is drawn over the larger gold one.
                    gem(0f, -355f, 85f, gold)
                    // The 48 gem sits on the gold 85 gem at (0, -355).
                    gem(0f, -355f, 48f, cyan)
                    // A white feather of size 180 rising from (0, -480), tilted 12.
                    feather(0f, -480f, 180f, white, 12f)
                }

                "accessory_beret" -> {
                    // Everything inside at(-35, -455, -14) tilts as one piece.
                    at(-35f, -455f, -14f) {
                        curve(violet) {
                            moveTo(-285f, 0f)
                            cubicTo(-320f, -175f, -175f, -270f, 0f, -270f)
                            cubicTo(190f, -270f, 335f, -175f, 305f, 0f)
                            quadTo(0f, 70f, -285f, 0f)
                        }
                        // A nub at local (0, -205) with radius 55, in violet at 0.78 brightness.
                        dot(0f, -205f, 55f, darken(violet, .78f))
                        // A translucent white sheen at alpha 72, stroked 8 wide. drawArc is called
                        // directly with useCenter false, as the arc helper does.
                        configure(OverlayColor.argb(72, 255, 255, 255), 8f)
                        canvas.drawArc(-245f, -165f, 110f, -45f, 190f, 135f, false, paint)
                    }
                    // A gold leaf of size 60 at (265, -370), outside the tilted frame.
                    leaf(265f, -370f, 60f, gold, 45f)
                }

                "accessory_fascinator" -> {
                    for (n in -3..3) {
                        // Seven lines run down to the right (dx +320) and seven run down to the
                        // left (dx -320). Together they form a translucent mesh at alpha 105.
                        line(OverlayColor.argb(105, 38, 48, 67), 6f, -170f + n * 75f, -265f, 150f + n * 75f, 120f)
                        line(OverlayColor.argb(105, 38, 48, 67), 6f, 0f + n * 75f, -265f, -320f + n * 75f, 120f)
                    }
                    // The small face is drawn in a frame at (-265, -420), tilted -22.
                    at(-265f, -420f, -22f) {
                        // A brown oval, then a darker brown oval at 0.66 brightness inside it.
                        oval(0f, 0f, 72f, 88f, brown)
                        oval(0f, 0f, 51f, 68f, darken(brown, .66f))
                        // White eyes go down first and the smaller slate pupils go over them.
                        dot(-18f, -12f, 14f, white)
                        dot(18f, -12f, 14f, white)
                        dot(-18f, -12f, 6f, slate)
                        dot(18f, -12f, 6f, slate)
                        // ear is itself an at call, so these ears are nested in the tilted frame
                        // and add their own ±30 tilt.
                        ear(-55f, -35f, 52f, 45f, darken(brown, .48f), brown, -30f)
                        ear(55f, -35f, 52f, 45f, darken(brown, .48f), brown, 30f)
                    }
                }

                "accessory_headphones" -> {
                    // A 65-wide ink band from (-400, 75) over the top to (400, 75), bowed up
                    // through y -440.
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
                            // Each cup inside at(±465, 70, ±10) is a silver box, then a slate box,
                            // then an ink oval below them.
                            box(-48f, -72f, 48f, 110f, 42f, silver)
                            box(-24f, -50f, 24f, 88f, 28f, slate)
                            oval(0f, 108f, 58f, 38f, ink)
                        }
                    }
                    // The cord is drawn on the right side only and ends at the oval at (255, 310).
                    curve(ink, 16f) {
                        // The stroke starts at the right cup's x, 465, and y 110.
                        moveTo(465f, 110f)
                        quadTo(300f, 330f, 255f, 310f)
                    }
                    // A slate oval 90 by 50 at (255, 310).
                    oval(255f, 310f, 45f, 25f, slate)
                }

                "accessory_lace" -> {
                    intArrayOf(-1, 1).forEach { side ->
                        curve(white, 12f) {
                            moveTo(side * 135f, -160f)
                            quadTo(side * 310f, -115f, side * 255f, 125f)
                        }
                        // Seven loops per side, from -140 to 70 degrees in 35-degree steps.
                        repeat(7) {
                            // Degrees to radians.
                            val a = (-140f + it * 35f) * DEG
                            // The loops sit on an arc of radius 135 by 130 around (±270, 0). At a
                            // = 0, the right loop is at (405, 0).
                            val x = side * (270f + cos(a) * 135f)
                            val y = sin(a) * 130f
                            // Each loop is a white oval outline, 7 wide, with a gold dot at its
                            // centre.
                            oval(x, y, 34f, 43f, white, 7f)
                            dot(x, y, 9f, gold)
                        }
                        // A flower of size 63 at (±375, 160).
                        flower(side * 375f, 160f, 63f, white, gold)
                        // Three white dots stepping 35 inward and 35 down from (±355, 235).
                        repeat(3) { dot(side * (355f - it * 35f), 235f + it * 35f, 11f, white) }
                    }
                    // An 8-wide gold stroke from (-125, 175) to (125, 175).
                    curve(gold, 8f) {
                        moveTo(-125f, 175f)
                        quadTo(0f, 245f, 125f, 175f)
                    }
                }

                "accessory_scarf" -> {
                    // A filled cyan shape from x -260 to 260 at y -210.
                    curve(cyan) {
                        moveTo(-260f, -210f)
                        quadTo(0f, -265f, 260f, -210f)
                        quadTo(0f, -180f, -260f, -210f)
                    }
                    // A blue five-point shape, then a cyan one over it.
                    poly(blue, 165f, 495f, 360f, 450f, 470f, 740f, 345f, 695f, 260f, 780f)
                    poly(cyan, 110f, 500f, 280f, 565f, 185f, 790f, 125f, 710f, 25f, 735f)
                    // it % 2 alternates the y offsets, so neighboring stripes sit at staggered
                    // heights.
                    repeat(4) { line(white, 9f, -260f + it * 150f, 455f + (it % 2) * 40f, -205f + it * 145f, 510f + (it % 2) * 25f) }
                    // Three gold stripes, 38 apart, from y 580 to 710.
                    repeat(3) { line(gold, 11f, 275f + it * 38f, 580f, 330f + it * 38f, 710f) }
                    // A blue box from (90, 470) to (260, 590), drawn after the two shapes so it
                    // covers their tops.
                    box(90f, 470f, 260f, 590f, 45f, blue)
                    // A 10-wide cyan stroke across the box.
                    line(cyan, 10f, 125f, 490f, 215f, 560f)
                }

                else -> error("Missing accessory recipe: $id")
            }
        }

        /**
         * A six-point outline: top at y - r, upper corners at ±0.65r, lower corners at ±0.55r and
         * bottom at y + r.
         */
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
            // Six petals, each at the loop index times 60 degrees.
            for (n in 0 until 6) {
                // Petal angle in radians (60 degrees apart)
                val a = n * 60f * DEG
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
            // bow moves the origin to (x, y), and bowKnot then draws around (0, 0).
            at(x, y) { bowKnot(color, r, this) }
        }

        private fun crescent(x: Float, y: Float, r: Float, color: Int, tilt: Float) {
            // The crescent's tilt turns it about (x, y).
            at(x, y, tilt) { crescentFill(color, r, this) }
        }

        private fun cloud(x: Float, y: Float, r: Float, color: Int) {
            // The three same-colour shapes overlap into one silhouette, so their drawing order
            // doesn't change the result.
            oval(x, y + r * 0.2f, r * 1.5f, r * 0.65f, color)
            // The left dot sits at (x - 0.65r, y - 0.15r) with radius 0.7r, and the right one at
            // (x + 0.25r, y - 0.4r) with radius 0.95r. For r 95 the radii are 66.5 and 90.25.
            dot(x - r * 0.65f, y - r * 0.15f, r * 0.7f, color)
            dot(x + r * 0.25f, y - r * 0.4f, r * 0.95f, color)
        }

        private fun gear(x: Float, y: Float, r: Float, color: Int, rotation: Float) {
            // gearBody draws around (0, 0), so rotation turns the whole gear about its centre.
            at(x, y, rotation) { gearBody(r, color, this) }
        }

        // Path and drawing bodies used by animal() and profession().

        private fun animalLambda0(s: Int, path: OverlayPath) {
            // The sign of s picks the side. A negative s mirrors this path across x = 0, so one
            // body draws both halves.
            path.moveTo(s * 80f, -150f)
            // A quad from (s·80, -150) to (s·355, -175), rising through the control at y -255.
            path.quadTo(s * 220f, -255f, s * 355f, -175f)
        }

        private fun animalLambda1(path: OverlayPath) {
            // A stem from (0, 230) down to (0, 275), then a curve out to (-95, 285).
            path.moveTo(0f, 230f)
            path.lineTo(0f, 275f)
            path.quadTo(-40f, 315f, -95f, 285f)
            // Moving back to (0, 275) makes the second branch start where the stem ends, so the
            // two arms mirror each other.
            path.moveTo(0f, 275f)
            path.quadTo(40f, 315f, 95f, 285f)
        }

        /**
         * A closed outline from (-75, -110) round through (0, 225) and back up to (75, -110).
         */
        private fun animalLambda2Curve(path: OverlayPath) {
            path.moveTo(-75f, -110f)
            path.cubicTo(-155f, 15f, -75f, 195f, 0f, 225f)
            path.cubicTo(125f, 115f, 145f, -35f, 75f, -110f)
            // close() joins the end back to (-75, -110) so the outline encloses a region. Paths
            // without close() stay open strokes.
            path.close()
        }

        private fun animalLambda2(n: Int, overlays: EffectsOverlays, art: Art) {
            // Even n gives brown, any other n gives orange. A negative odd n has n % 2 == -1, so
            // it also gets orange.
            art.curve(if (n % 2 == 0) overlays.brown else overlays.orange) { animalLambda2Curve(this) }
            // A 10-wide gold stroke from (-15, -65) to (15, 120).
            art.line(overlays.gold, 10f, -15f, -65f, 15f, 120f)
        }

        private fun animalLambda3(s: Int, path: OverlayPath) {
            // A quad from (s·90, -140) to (s·305, -125), bowed up through y -190.
            path.moveTo(s * 90f, -140f)
            path.quadTo(s * 205f, -190f, s * 305f, -125f)
        }

        private fun animalLambda4(path: OverlayPath) {
            // A vertical stem from (0, 225) to (0, 300), then a curve to (95, 300).
            path.moveTo(0f, 225f)
            path.lineTo(0f, 300f)
            path.quadTo(45f, 340f, 95f, 300f)
        }

        private fun animalLambda5(s: Int, path: OverlayPath) {
            // A quad from (s·100, -110) to (s·310, -100).
            path.moveTo(s * 100f, -110f)
            path.quadTo(s * 205f, -155f, s * 310f, -100f)
        }

        private fun animalLambda6(s: Int, path: OverlayPath) {
            // Three separate strokes: a long curve to (s·255, -865), a two-segment branch ending
            // at (s·430, -885) and a short branch to (s·135, -825).
            path.moveTo(s * 205f, -355f)
            path.quadTo(s * 300f, -540f, s * 255f, -865f)
            path.moveTo(s * 280f, -620f)
            path.lineTo(s * 420f, -760f)
            path.lineTo(s * 430f, -885f)
            path.moveTo(s * 275f, -715f)
            path.lineTo(s * 135f, -825f)
        }

        private fun animalLambda7(s: Int, path: OverlayPath) {
            // A quad from (s·250, -490) to (s·520, -600).
            path.moveTo(s * 250f, -490f)
            path.quadTo(s * 430f, -590f, s * 520f, -600f)
        }

        private fun animalLambda8(s: Int, path: OverlayPath) {
            // A closed shape from (s·30, 15) out to (s·475, -100) and back through (s·130, 125).
            path.moveTo(s * 30f, 15f)
            path.quadTo(s * 210f, -220f, s * 475f, -100f)
            path.quadTo(s * 440f, 180f, s * 130f, 125f)
            path.close()
        }

        private fun animalLambda9(s: Int, path: OverlayPath) {
            // A quad from (s·70, -90) to (s·365, -65).
            path.moveTo(s * 70f, -90f)
            path.quadTo(s * 240f, -145f, s * 365f, -65f)
        }

        private fun animalLambda10(path: OverlayPath) {
            // A closed four-part outline from (-65, 75) round through (105, 205) and (10, 270).
            path.moveTo(-65f, 75f)
            path.quadTo(80f, 35f, 105f, 205f)
            path.quadTo(70f, 295f, 10f, 270f)
            path.quadTo(50f, 180f, -65f, 175f)
            path.close()
        }

        private fun animalLambda11(path: OverlayPath) {
            // A closed shape. An outer cubic runs from (-465, 80) over to (465, 80), and an inner
            // edge comes back through (0, -125), leaving a band between them.
            path.moveTo(-465f, 80f)
            path.cubicTo(-520f, -650f, 520f, -650f, 465f, 80f)
            path.lineTo(355f, 50f)
            path.cubicTo(270f, -320f, 115f, -300f, 0f, -125f)
            path.cubicTo(-115f, -300f, -270f, -320f, -355f, 50f)
            path.close()
        }

        private fun animalLambda12(path: OverlayPath) {
            // A quad from (-220, 250) to (220, 250), sagging through the control at y 410.
            path.moveTo(-220f, 250f)
            path.quadTo(0f, 410f, 220f, 250f)
        }

        private fun animalLambda13(s: Int, y: Float, art: Art, path: OverlayPath) {
            // Starts at (s·370, 30). y sets the control height, and the end sits 70 above it.
            path.moveTo(s * 370f, 30f)
            // Only the end point follows bob, so the tip sways while the start stays fixed.
            path.quadTo(s * 490f, y, s * 620f, y - 70f + art.bob)
        }

        private fun animalLambda14(path: OverlayPath) {
            // A quad from (-75, 240) to (75, 240) through the control at y 285.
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
            // A cubic from (-455, 60) to (455, 60), with both controls at y -460.
            path.moveTo(-455f, 60f)
            path.cubicTo(-420f, -460f, 420f, -460f, 455f, 60f)
        }

        private fun animalLambda17(s: Int, n: Int, path: OverlayPath) {
            // Each step of n shifts the whole stroke 35 units along x, scaled by s.
            path.moveTo(s * (350f + n * 35), 95f)
            // A quad from (s·(350 + 35n), 95) down to (s·(345 + 35n), 250).
            path.quadTo(s * (320f + n * 35), 180f, s * (345f + n * 35), 250f)
        }

        private fun animalLambda18(overlays: EffectsOverlays, art: Art) {
            // A translucent cyan fill at alpha 100 under a cyan rim 12 wide on the same oval, then
            // a white 7-wide axis line.
            art.oval(0f, 0f, 265f, 75f, OverlayColor.argb(100, 131, 221, 224))
            art.oval(0f, 0f, 265f, 75f, overlays.cyan, 12f)
            art.line(overlays.white, 7f, -210f, 0f, 205f, 0f)
            // j runs from -2 to 2, giving five spokes. Each spoke leans outward: for j = 2 it
            // starts at x = 140 on the axis and ends at x = 170, 55 units above.
            for (j in -2 until 3) {
                art.line(overlays.cyan, 6f, j * 70f, 0f, j * 85f, -55f)
            }
        }

        private fun animalLambda19(overlays: EffectsOverlays, art: Art) {
            // A forest feather of size 260 at (0, -130), untilted.
            art.feather(0f, -130f, 260f, overlays.forest, 0f)
            // The ovals shrink and rise in turn, so later fills sit inside earlier ones: gold,
            // then blue, then the ink dot.
            art.oval(0f, -290f, 55f, 82f, overlays.gold)
            art.oval(0f, -300f, 32f, 53f, overlays.blue)
            art.dot(0f, -310f, 19f, overlays.ink)
        }

        private fun animalLambda20(path: OverlayPath) {
            // A quad from (-340, -280) to (340, -280), rising through the control at -415.
            path.moveTo(-340f, -280f)
            path.quadTo(0f, -415f, 340f, -280f)
        }

        private fun animalLambda21(s: Int, art: Art, path: OverlayPath) {
            // A quad from (s·225, -300) to an end that moves with bob, (s·295, -675 + bob).
            path.moveTo(s * 225f, -300f)
            path.quadTo(s * 330f, -510f, s * 295f, -675f + art.bob)
        }

        private fun animalLambda22Curve(path: OverlayPath) {
            // An open curve from (10, 15) around to (-15, 95).
            path.moveTo(10f, 15f)
            path.cubicTo(-65f, 35f, -65f, -70f, 5f, -70f)
            path.cubicTo(115f, -70f, 105f, 95f, -15f, 95f)
        }

        private fun animalLambda22(overlays: EffectsOverlays, art: Art) {
            // An orange dot of radius 130 under a brown curve 14 wide.
            art.dot(0f, 0f, 130f, overlays.orange)
            art.curve(overlays.brown, 14f) { animalLambda22Curve(this) }
        }

        private fun animalLambda23(path: OverlayPath) {
            // A quad from (-110, 245) to (110, 245) through y 290.
            path.moveTo(-110f, 245f)
            path.quadTo(0f, 290f, 110f, 245f)
        }

        private fun professionLambda0(n: Int, path: OverlayPath) {
            // A quad from (n·95, -600) to (n·80, -435). n scales only x, so n = 0 gives a vertical
            // stroke on x = 0.
            path.moveTo(n * 95f, -600f)
            path.quadTo(n * 105f, -500f, n * 80f, -435f)
        }

        private fun professionLambda1(path: OverlayPath) {
            // A closed dome: a cubic from (-385, -350) to (385, -350) with controls at -850,
            // closed by a straight base.
            path.moveTo(-385f, -350f)
            path.cubicTo(-440f, -850f, 440f, -850f, 385f, -350f)
            path.close()
        }

        private fun professionLambda2(path: OverlayPath) {
            // A closed teardrop from (0, -390) up to (0, -520) and back.
            path.moveTo(0f, -390f)
            path.cubicTo(-95f, -450f, -20f, -480f, 0f, -520f)
            path.cubicTo(0f, -460f, 100f, -455f, 0f, -390f)
            path.close()
        }

        private fun professionLambda3(path: OverlayPath) {
            // Two separate near-vertical strokes at x ±425..±430, from y -245 to 100.
            path.moveTo(-425f, -245f)
            path.lineTo(-430f, 100f)
            path.moveTo(425f, -245f)
            path.lineTo(430f, 100f)
        }

        private fun professionLambda4(path: OverlayPath) {
            // A closed outline. Straight sides run from ±365 at -345 out to ±430 at -615, joined
            // at the top by a quad through -835.
            path.moveTo(-365f, -345f)
            path.lineTo(-430f, -615f)
            path.quadTo(0f, -835f, 430f, -615f)
            path.lineTo(365f, -345f)
            path.close()
        }

        private fun professionLambda5(path: OverlayPath) {
            // A closed lens shape: two quads between (-305, -325) and (305, -325), one through y
            // -195 and one through -425.
            path.moveTo(-305f, -325f)
            path.quadTo(0f, -195f, 305f, -325f)
            path.quadTo(0f, -425f, -305f, -325f)
            path.close()
        }

        private fun professionLambda6(path: OverlayPath) {
            // A closed dome from (-370, -340) to (370, -340), built from two quads that meet at
            // (10, -700).
            path.moveTo(-370f, -340f)
            path.quadTo(-365f, -760f, 10f, -700f)
            path.quadTo(380f, -760f, 370f, -340f)
            path.close()
        }

        private fun professionLambda7(overlays: EffectsOverlays, art: Art) {
            art.dot(0f, 0f, 95f, overlays.glass)
            // A ring of the same radius as the fill is stroked over it. The handle starts at y =
            // 100, just past the 95 radius.
            art.dot(0f, 0f, 95f, overlays.gold, 18f)
            art.line(overlays.brown, 30f, 0f, 100f, 0f, 270f)
        }

        private fun professionLambda8(path: OverlayPath) {
            // A closed dome from (-380, -340) to (380, -340), with both controls at -795.
            path.moveTo(-380f, -340f)
            path.cubicTo(-395f, -795f, 395f, -795f, 380f, -340f)
            path.close()
        }

    /**
     * Every x coordinate is multiplied by s and y never is, so a negative s mirrors the stroke
     * across x = 0.
     */
    private fun professionLambda9(s: Int, path: OverlayPath) {
                        // A quad from (s·235, -400) to (s·160, -665).
                        path.moveTo(s * 235f, -400f)
                        path.quadTo(s * 265f, -570f, s * 160f, -665f)
                    }


                    private fun professionLambda10(s: Int, path: OverlayPath) {
                        // A cubic from (s·420, 120) down to (s·90, 460).
                        path.moveTo(s * 420f, 120f)
                        path.cubicTo(s * 480f, 420f, s * 310f, 525f, s * 90f, 460f)
                    }


                    /**
                     * The three ovals share one centre and use rotations of 0, 60 and 120; the
                     * gold dot is drawn last so it sits over the point where they cross.
                     */
                    private fun professionLambda11(art: Art) {
                            for (i in 0 until 3) {
                                art.at(0f, 0f, i * 60f) {
                                    // Each oval is 250 by 90, stroked 9 wide in blue, in its own
                                    // rotated frame at the origin.
                                    oval(0f, 0f, 125f, 45f, blue, 9f)
                                }
                            }
                            art.dot(0f, 0f, 23f, gold)
                        }


                    private fun professionLambda12(path: OverlayPath) {
                            // A cubic from (555, 20) to (570, 440).
                            path.moveTo(555f, 20f)
                            path.cubicTo(710f, 20f, 610f, 360f, 570f, 440f)
                        }


                    private fun professionLambda13(path: OverlayPath) {
                            // A closed dome from (-330, -380) to (330, -380), built from two quads
                            // that meet at (0, -730).
                            path.moveTo(-330f, -380f)
                            path.quadTo(-340f, -740f, 0f, -730f)
                            path.quadTo(340f, -740f, 330f, -380f)
                            path.close()
                        }


                    private fun professionLambda14(path: OverlayPath) {
                            // The quad's midpoint is at y 0.25·385 + 0.5·475 + 0.25·385 = 430,
                            // which sags 45 below the corners.
                            path.moveTo(-450f, -300f)
                            path.lineTo(-445f, 385f)
                            path.quadTo(0f, 475f, 445f, 385f)
                            path.lineTo(450f, -300f)
                        }


                    private fun professionLambda15(art: Art) {
                        // Two glass ovals side by side at (±25, -30), then a gold oval 130 wide
                        // below them, a short ink stroke and an ink dot.
                        art.oval(-25f, -30f, 35f, 45f, glass)
                        art.oval(25f, -30f, 35f, 45f, glass)
                        art.oval(0f, 10f, 65f, 38f, gold)
                        art.line(ink, 12f, -10f, -20f, -10f, 40f)
                        art.dot(40f, 5f, 5f, ink)
                    }


                    private fun professionLambda16(path: OverlayPath) {
                            // A closed outline. Straight sides run from ±300 at -420 to ±230 at
                            // -675, joined by a quad through -750.
                            path.moveTo(-300f, -420f)
                            path.lineTo(-230f, -675f)
                            path.quadTo(0f, -750f, 230f, -675f)
                            path.lineTo(300f, -420f)
                            path.close()
                        }


                    private fun professionLambda17(path: OverlayPath) {
                            // A quad from (300, 295) to (360, 80).
                            path.moveTo(300f, 295f)
                            path.quadTo(370f, 200f, 360f, 80f)
                        }


                    private fun professionLambda18(art: Art) {
                            // The line runs from y -395 to 210. The box (y 150 to 270) and the
                            // gold dot at -395 are drawn afterwards, so they cover both ends.
                            art.line(white, 13f, 0f, -395f, 0f, 210f)
                            art.box(-22f, 150f, 22f, 270f, 16f, brown)
                            art.dot(0f, -395f, 10f, gold)
                        }


                    /**
                     * The second moveTo starts a separate subpath, so the two arcs are not joined
                     * and neither is closed.
                     */
                    private fun professionLambda19(path: OverlayPath) {
                            path.moveTo(-430f, -210f)
                            path.quadTo(-525f, -140f, -450f, -60f)
                            path.moveTo(-460f, -260f)
                            path.quadTo(-610f, -150f, -495f, -10f)
                        }


                    private fun professionLambda20(art: Art) {
                        // A violet oval 770 wide and 290 tall, with an ink box along its lower
                        // part and a short ink stroke above it.
                        art.oval(0f, 0f, 385f, 145f, violet)
                        art.box(-265f, 70f, 265f, 130f, 20f, ink)
                        art.line(ink, 22f, 0f, -130f, 30f, -180f)
                    }


                    private fun professionLambda21(art: Art) {
                        // A sand oval 250 by 350, then five smaller shapes on it: an ink oval and
                        // red, blue, gold and forest dots.
                        art.oval(0f, 0f, 125f, 175f, sand)
                        art.oval(45f, -80f, 28f, 42f, ink)
                        art.dot(-55f, -90f, 24f, red)
                        art.dot(-75f, -5f, 25f, blue)
                        art.dot(-40f, 85f, 26f, gold)
                        art.dot(30f, 125f, 20f, forest)
                    }


                    private fun professionLambda22(art: Art) {
                            // The shaft starts at y -50, inside the box (y -110 to -30), so its
                            // top end is hidden under the box.
                            art.line(brown, 23f, 0f, -50f, 0f, 300f)
                            art.box(-26f, -110f, 26f, -30f, 7f, silver)
                            // The first and last points are the box's top corners, so the blade
                            // sits flush on the box's top edge.
                            art.poly(blue, -26f, -110f, -20f, -200f, 20f, -240f, 26f, -110f)
                        }


                    private fun professionLambda23(path: OverlayPath) {
                            // A closed dome from (-350, -340) to (350, -340), built from two quads
                            // that meet at (0, -665).
                            path.moveTo(-350f, -340f)
                            path.quadTo(-410f, -680f, 0f, -665f)
                            path.quadTo(370f, -680f, 350f, -340f)
                            path.close()
                        }


                    private fun professionLambda24(path: OverlayPath) {
                            // A closed three-sided shape: a quad from (110, -310) to (500, -330),
                            // a straight edge to (320, -390), and close() back to the start.
                            path.moveTo(110f, -310f)
                            path.quadTo(390f, -220f, 500f, -330f)
                            path.lineTo(320f, -390f)
                            path.close()
                        }


                    /**
                     * The outline is symmetric about x = 0. The notch between x -45 and 45 at y
                     * -100 splits it into two lobes, and close() joins (25, 0) back to (-25, 0).
                     */
                    private fun professionLambda25Shape(path: OverlayPath) {
                            path.moveTo(-25f, 0f)
                            path.cubicTo(-140f, -60f, -100f, -180f, -45f, -190f)
                            path.lineTo(-45f, -100f)
                            path.lineTo(45f, -100f)
                            path.lineTo(45f, -190f)
                            path.cubicTo(100f, -180f, 140f, -60f, 25f, 0f)
                            path.close()
                        }


                    private fun professionLambda25(art: Art) {
                            // The box spans y -30 to 260, so the shape's base at y 0 overlaps it.
                            art.box(-26f, -30f, 26f, 260f, 18f, silver)
                            // A filled silver shape drawn after the box, then a slate dot at (0,
                            // 220) inside the box.
                            art.curve(silver) { professionLambda25Shape(this) }
                            art.dot(0f, 220f, 12f, slate)
                        }


                    private fun professionLambda26(path: OverlayPath) {
                            // The cubic ends at (350, -365), so close() adds a straight bottom
                            // edge back to (-350, -365).
                            path.moveTo(-350f, -365f)
                            path.cubicTo(-360f, -810f, 360f, -810f, 350f, -365f)
                            path.close()
                        }


                    /**
                     * Two unconnected subpaths: a straight vertical segment and an arc, both left
                     * open.
                     */
                    private fun professionLambda27(path: OverlayPath) {
                            path.moveTo(0f, -720f)
                            path.lineTo(0f, -400f)
                            path.moveTo(-290f, -420f)
                            path.quadTo(0f, -490f, 290f, -420f)
                        }


                    private fun professionLambda28(path: OverlayPath) {
                            // This is a symmetric cubic. At t = 0.5 its y is 0.125·(-260) +
                            // 0.75·180 + 0.125·(-260) = 70, so the lowest point is at (0, 70).
                            path.moveTo(-400f, -260f)
                            path.cubicTo(-400f, 180f, 400f, 180f, 400f, -260f)
                        }


                    private fun professionLambda29(art: Art) {
                            // Order matters here. The white dot of radius 65 over the gold dot of
                            // radius 85 leaves a gold ring 20 wide, and the red diamond and ink
                            // centre are then drawn over the white.
                            art.dot(0f, 0f, 85f, gold)
                            art.dot(0f, 0f, 65f, white)
                            // A red four-point diamond from y -52 to 45 and x ±22, then the ink
                            // centre dot.
                            art.poly(red, 0f, -52f, 22f, 0f, 0f, 45f, -22f, 0f)
                            art.dot(0f, 0f, 9f, ink)
                        }


                    /**
                     * The apex sits at y 0.5·(-325) + 0.5·(-440) = -382.5.
                     */
                    private fun fantasyLambda0(path: OverlayPath) {
                            path.moveTo(-385f, -325f)
                            path.quadTo(0f, -440f, 385f, -325f)
                        }


                    private fun fantasyLambda1(s: Int, path: OverlayPath) {
                            // A cubic from (s·350, 100) up to (s·300, -800).
                            path.moveTo(s * 350f, 100f)
                            path.cubicTo(s * 590f, -400f, s * 110f, -410f, s * 300f, -800f)
                        }


                    /**
                     * The apex sits at y 0.5·(-310) + 0.5·(-450) = -380.
                     */
                    private fun fantasyLambda2(path: OverlayPath) {
                            path.moveTo(-265f, -310f)
                            path.quadTo(0f, -450f, 265f, -310f)
                        }


                    private fun fantasyLambda3(s: Int, path: OverlayPath) {
                            // A quad from (0, -320) to (s·430, -180). The start has no s, so both
                            // sides begin at the same point.
                            path.moveTo(0f, -320f)
                            path.quadTo(s * 210f, -405f, s * 430f, -180f)
                        }


                    /**
                     * close() draws the straight base from (340, -365) back to (-315, -365).
                     */
                    private fun fantasyLambda4(path: OverlayPath) {
                            path.moveTo(-315f, -365f)
                            path.lineTo(-90f, -900f)
                            path.quadTo(30f, -1040f, 230f, -835f)
                            path.quadTo(35f, -910f, 80f, -755f)
                            path.lineTo(340f, -365f)
                            path.close()
                        }


                    private fun fantasyLambda5(path: OverlayPath) {
                            // A cubic from (-370, -240) to (340, -300), with controls at -550.
                            path.moveTo(-370f, -240f)
                            path.cubicTo(-110f, -550f, 110f, -550f, 340f, -300f)
                        }


                    /**
                     * The second cubic already ends at the start point (0, -300), so close() only
                     * seals the outline and adds no visible edge.
                     */
                    private fun fantasyLambda6(path: OverlayPath) {
                            path.moveTo(0f, -300f)
                            path.cubicTo(-160f, -430f, 45f, -475f, 0f, -690f)
                            path.cubicTo(190f, -480f, 90f, -400f, 0f, -300f)
                            path.close()
                        }


                    private fun fantasyLambda7(art: Art) {
                            // Seven petals with rotations from -54 to 54 in steps of 18.
                            for (i in -3..3) {
                                art.at(0f, 0f, i * 18f) {
                                    // Kotlin's % keeps the sign of the dividend, so odd i gives -1
                                    // or 1, never 0. Comparing against 0 therefore colours i = -2,
                                    // 0, 2 pink and every odd i violet.
                                    oval(0f, -105f, 55f, 165f, if (i % 2 == 0) pink else violet)
                                    // The white line comes after the oval inside the same
                                    // rotation, so each vein is drawn on top of its own petal.
                                    line(white, 7f, 0f, 20f, 0f, -235f)
                                }
                            }
                            // Drawn after the loop so it covers the petal bases.
                            art.dot(0f, 15f, 48f, white)
                        }


                    private fun fantasyLambda8(s: Int, path: OverlayPath) {
                            // A cubic from (s·390, 270) up to (s·455, -80).
                            path.moveTo(s * 390f, 270f)
                            path.cubicTo(s * 510f, 140f, s * 305f, 25f, s * 455f, -80f)
                        }


                    /**
                     * The arc is centred on x and spans x ± 45. At t = 0.5 its y is 0.25·(-360) +
                     * 0.5·(-420) + 0.25·(-360) = -390.
                     */
                    private fun fantasyLambda9(x: Float, path: OverlayPath) {
                            path.moveTo(x - 45f, -360f)
                            path.quadTo(x, -420f, x + 45f, -360f)
                        }


                    /**
                     * The quad returns to the start point (-570, -345), so close() adds no extra
                     * segment.
                     */
                    private fun fantasyLambda10(path: OverlayPath) {
                            path.moveTo(-570f, -345f)
                            path.cubicTo(-480f, -860f, 450f, -920f, 570f, -345f)
                            path.quadTo(0f, -210f, -570f, -345f)
                            path.close()
                        }


                    /**
                     * x scales by s, as in the other s-taking helpers. close() draws a straight
                     * edge from (s·390, -40) back to (s·280, -250).
                     */
                    private fun fantasyLambda11(s: Int, path: OverlayPath) {
                            path.moveTo(s * 280f, -250f)
                            path.quadTo(s * 600f, -470f, s * 660f, -180f)
                            path.quadTo(s * 560f, -250f, s * 520f, -100f)
                            path.quadTo(s * 440f, -205f, s * 390f, -40f)
                            path.close()
                        }


                    private fun fantasyLambda12(s: Int, path: OverlayPath) {
                            // A closed shape from (s·200, -340) up to (s·275, -790) and back down
                            // to (s·330, -330).
                            path.moveTo(s * 200f, -340f)
                            path.cubicTo(s * 70f, -560f, s * 340f, -590f, s * 275f, -790f)
                            path.cubicTo(s * 475f, -500f, s * 240f, -525f, s * 330f, -330f)
                            path.close()
                        }


                    private fun fantasyLambda13(path: OverlayPath) {
                            // A cubic from (-510, -220) to (450, -520).
                            path.moveTo(-510f, -220f)
                            path.cubicTo(-440f, -650f, 120f, -840f, 450f, -520f)
                        }

        private fun fantasyPath14(path: OverlayPath) {
            // A cubic from (-490, -225) to (425, -490).
            path.moveTo(-490f, -225f)
            path.cubicTo(-360f, -625f, 110f, -705f, 425f, -490f)
        }

        private fun fantasyPath15(path: OverlayPath) {
            // A cubic from (-460, -250) to (400, -470).
            path.moveTo(-460f, -250f)
            path.cubicTo(-260f, -610f, 160f, -640f, 400f, -470f)
        }

        private fun fantasyPath16(path: OverlayPath) {
            // A quad from (-440, -190) to (440, -190), rising through -520.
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
            // close joins (350·side, -285) back to the start at (220·side, -350).
            path.close()
        }

        // Every third piece is a star, the rest are strips.
        private fun partyConfetti(n: Int, color: Int, art: Art) {
            if (n % 3 == 0) {
                // A four-point star of size 27 when n is divisible by 3.
                art.star(0f, 0f, 27f, color, 4)
            } else {
                // Otherwise a strip 26 wide and 60 tall with corner radius 5.
                art.box(-13f, -30f, 13f, 30f, 5f, color)
            }
        }

        private fun partyPath1(path: OverlayPath) {
            // A quad from (-310, -325) to (310, -325) through -420.
            path.moveTo(-310f, -325f)
            path.quadTo(0f, -420f, 310f, -325f)
        }

        private fun partyPath2(side: Int, path: OverlayPath) {
            // A quad from (395·side, -155) to (400·side, 160).
            path.moveTo(395f * side, -155f)
            path.quadTo(485f * side, 25f, 400f * side, 160f)
        }

        private fun partyPath3(side: Int, path: OverlayPath) {
            // A cubic from (45·side, 0) out to (450·side, 15), then a quad back in to (245·side,
            // 150).
            path.moveTo(45f * side, 0f)
            path.cubicTo(
                75f * side, -180f,
                395f * side, -185f,
                450f * side, 15f,
            )
            path.quadTo(420f * side, 200f, 245f * side, 150f)
        }

        private fun partyPath4(path: OverlayPath) {
            // A closed shape from (-340, -335) out to (-580, -585) and back to (-100, -390).
            path.moveTo(-340f, -335f)
            path.cubicTo(-500f, -630f, -525f, -730f, -580f, -585f)
            path.cubicTo(-450f, -1050f, -170f, -760f, -100f, -390f)
            path.close()
        }

        private fun partyPath5(path: OverlayPath) {
            // A closed shape from (-170, -355) up to (150, -845) and back down to (140, -355).
            path.moveTo(-170f, -355f)
            path.quadTo(-210f, -1020f, 150f, -845f)
            path.quadTo(-20f, -850f, 140f, -355f)
            path.close()
        }

        private fun partyPath6(path: OverlayPath) {
            // A closed shape from (80, -360) up to (560, -520), then a quad to (340, -335).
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
                // A circle of radius 185 at the origin, the same radius as the silver base dot and
                // the slate rim.
                scratch.addCircle(0f, 0f, 185f)
                // From here until the restore, anything drawn outside the circle is cut off.
                art.c.clipPath(scratch)
                // A silver base fill under the tiles, which shows through the 5-unit gaps.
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
            // A slate rim 10 wide on radius 185, drawn after the restore so it is not clipped.
            art.dot(0f, 0f, 185f, slate, 10f)
            // The sparkle radius swings between 40 and 50 as the phase advances.
            art.star(-75f, -80f, 45f + sin(art.phase) * 5f, white, 4)
        }

        private fun partyPath8(x: Float, y: Float, side: Int, path: OverlayPath) {
            // Only the start depends on y; the controls and end use fixed y values of 100, 150 and
            // 390. The end's x is side·415 and does not use x.
            path.moveTo(x, y + 130f)
            path.cubicTo(x + side * 70, 100f, x - side * 85, 150f, side * 415f, 390f)
        }

        private fun partyPath9(side: Int, path: OverlayPath) {
            // A cubic from (300·side, -350) down to (535·side, 285).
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
            // A red five-point ray from y -40 up to its tip at (0, -145).
            art.poly(red, -25f, -40f, -45f, -115f, 0f, -145f, 45f, -115f, 25f, -40f)
        }

        private fun partyBurst(art: Art) {
            // Violet and pink shapes under the rays, then a gold dot of radius 70 and a white star
            // of 48 on top.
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
            // A quad from (-530, -650) to (530, -650), sagging through -445.
            path.moveTo(-530f, -650f)
            path.quadTo(0f, -445f, 530f, -650f)
        }

        private fun partyLantern(art: Art) {
            // A gold hanging line from y -180 to -110, above the top gold box.
            art.line(gold, 8f, 0f, -180f, 0f, -110f)
            // A red oval 210 wide and 260 tall.
            art.oval(0f, 0f, 105f, 130f, red)
            for (n in -1..1) {
                // Rib widths are 32, 57 and 82 inside the 105-wide body, with height 125 under the
                // body's 130.
                art.oval(0f, 0f, 32f + n * 25f + 25f, 125f, orange, 7f)
            }
            // Gold boxes from y -135 to -105 and from 105 to 135, straddling the oval's top and
            // bottom at ±130.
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
            // A box 12 by 34, violet for even n and cyan for odd n.
            art.box(-6f, -17f, 6f, 17f, 3f, if (n % 2 == 0) violet else cyan)
        }

        private fun partyPinwheelBlade(n: Int, art: Art) {
            val color = when (n) {
                0 -> pink
                1 -> cyan
                2 -> gold
                else -> violet
            }
            // The blade runs from the hub out to (-175, -40) and (-145, -180), then back to (0,
            // -150).
            art.poly(color, 0f, 0f, -175f, -40f, -145f, -180f, 0f, -150f)
            // Alpha 100 of 255 lays a light tint over the outer half of the blade.
            art.poly(OverlayColor.argb(100, 255, 250, 240), 0f, 0f, -145f, -180f, 0f, -150f)
        }

        private fun partyPinwheelHead(art: Art) {
            for (n in 0 until 4) {
                // The four blades sit 90° apart, and n also picks each blade's colour.
                art.at(0f, 0f, n * 90f) { partyPinwheelBlade(n, this) }
            }
            // A white dot of radius 24 over the blades' shared corner at (0, 0).
            art.dot(0f, 0f, 24f, white)
        }

        private fun partyPinwheel(side: Int, art: Art) {
            // side leans the stick toward its own side and sets the spin direction of the head
            // below.
            art.line(sand, 14f, 0f, 0f, side * 30f, 520f)
            // The phase is in radians; the rotation is given in degrees.
            art.at(0f, 0f, side * art.phase / DEG) { partyPinwheelHead(this) }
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
            // A cubic from (-330, -355) to (330, -430).
            path.moveTo(-330f, -355f)
            path.cubicTo(-150f, -520f, 180f, -260f, 330f, -430f)
        }

        private fun partyPath19(path: OverlayPath) {
            // A quad from (-570, -560) to (570, -560), sagging through -270.
            path.moveTo(-570f, -560f)
            path.quadTo(0f, -270f, 570f, -560f)
        }

        private fun accessoryPath0(path: OverlayPath) {
            // A small arch from (-40, -5) to (40, -5) through -65.
            path.moveTo(-40f, -5f)
            path.quadTo(0f, -65f, 40f, -5f)
        }

        private fun accessoryPath1(path: OverlayPath) {
            // Two quads from (350, 25) down to (400, 490).
            path.moveTo(350f, 25f)
            path.quadTo(465f, 160f, 390f, 370f)
            path.quadTo(350f, 450f, 400f, 490f)
        }

        private fun accessoryPath2(path: OverlayPath) {
            // A closed shape. The top arch runs through -245, the sides drop to y 125 at x ±420,
            // and the lower edge curves up in the middle through the control at (0, 20).
            path.moveTo(-440f, -140f)
            path.quadTo(0f, -245f, 440f, -140f)
            path.lineTo(420f, 125f)
            path.quadTo(205f, 225f, 55f, 75f)
            path.quadTo(0f, 20f, -55f, 75f)
            path.quadTo(-205f, 225f, -420f, 125f)
            path.close()
        }

        private fun accessoryPath3(path: OverlayPath) {
            // The same layout at a smaller size: top through -195, sides to ±385 at y 100, and the
            // middle control at (0, -10).
            path.moveTo(-405f, -110f)
            path.quadTo(0f, -195f, 405f, -110f)
            path.lineTo(385f, 100f)
            path.quadTo(210f, 175f, 65f, 40f)
            path.quadTo(0f, -10f, -65f, 40f)
            path.quadTo(-210f, 175f, -385f, 100f)
            path.close()
        }

        private fun accessoryPath4(path: OverlayPath) {
            // The first stroke runs from (-330, 55) through (-220, -95) to (-100, -125).
            path.moveTo(-330f, 55f)
            path.lineTo(-220f, -95f)
            path.lineTo(-100f, -125f)
            // This moveTo starts a second, unconnected stroke.
            path.moveTo(50f, 0f)
            path.lineTo(180f, -140f)
        }

        private fun accessoryPath5(path: OverlayPath) {
            // A cubic from (-470, 25) to (470, 25), with controls at y -680.
            path.moveTo(-470f, 25f)
            path.cubicTo(-570f, -680f, 570f, -680f, 470f, 25f)
        }

        private fun accessoryPath6(path: OverlayPath) {
            // A cubic from (-470, -145) to (470, -145), with controls straight above at -560.
            path.moveTo(-470f, -145f)
            path.cubicTo(-470f, -560f, 470f, -560f, 470f, -145f)
        }

        /** Dark plate with a violet face and five silver slots. */
        private fun slottedPlate(art: Art) {
            art.box(-75f, -160f, 75f, 160f, 55f, ink)
            // Face is inset 25 on every side of the ink plate, leaving a dark rim.
            art.box(-50f, -130f, 50f, 130f, 35f, violet)
            // n runs −2..2, giving five slots at y = −70, −35, 0, 35, 70, inside the violet face's
            // ±130.
            for (n in -2 until 3) {
                // Each slot is 40 wide and 8 thick.
                art.line(silver, 8f, -20f, n * 35f, 20f, n * 35f)
            }
        }

        private fun strapCurve(p: OverlayPath) {
            // A quad from (485, 190) to (280, 310).
            p.moveTo(485f, 190f)
            p.quadTo(530f, 300f, 280f, 310f)
        }

        private fun ribbonStreamers(p: OverlayPath) {
            // Two separate strokes: the left one from (-65, -15) to (-240, -10), and the right
            // one, point-mirrored, from (65, 15) to (240, 10).
            p.moveTo(-65f, -15f)
            p.quadTo(-170f, -75f, -240f, -10f)
            p.moveTo(65f, 15f)
            p.quadTo(170f, 75f, 240f, 10f)
        }

        /** Two ribbon tails under a bow, with streamers to both sides. */
        private fun ribbonBow(art: Art) {
            // A red tail, then a pink tail, then a pink bow of size 175 at the origin over both,
            // then red streamers 10 wide.
            art.poly(red, -40f, 35f, -120f, 250f, -10f, 205f, 30f, 265f, 65f, 45f)
            art.poly(pink, 25f, 40f, 150f, 235f, 175f, 165f, 250f, 175f, 90f, 0f)
            art.bow(0f, 0f, 175f, pink)
            art.curve(red, 10f) { ribbonStreamers(this) }
        }

        private fun headbandArc(p: OverlayPath) {
            // A quad from (-365, -275) to (365, -280) through -465.
            p.moveTo(-365f, -275f)
            p.quadTo(-20f, -465f, 365f, -280f)
        }

        private fun capCrown(p: OverlayPath) {
            // A closed shape: a cubic from (-355, 70) to (440, -50), a quad to (220, 100), and
            // close() back to the start.
            p.moveTo(-355f, 70f)
            p.cubicTo(-590f, -220f, 385f, -290f, 440f, -50f)
            p.quadTo(390f, 85f, 220f, 100f)
            p.close()
        }

        private fun capStem(p: OverlayPath) {
            // A quad from (10, -155) up to (15, -245).
            p.moveTo(10f, -155f)
            p.quadTo(40f, -215f, 15f, -245f)
        }

        private fun capStripe(p: OverlayPath) {
            // A quad from (-310, -50) to (180, -120).
            p.moveTo(-310f, -50f)
            p.quadTo(-100f, -160f, 180f, -120f)
        }

        /** Filled crown on a brown band, with a stem and a pink stripe. */
        private fun cap(art: Art) {
            // In order: the red crown, a brown band 640 wide from y 55 to 125, an 18-wide brown
            // stem stroke and a 12-wide pink stripe.
            art.curve(red) { capCrown(this) }
            art.box(-320f, 55f, 320f, 125f, 25f, brown)
            art.curve(brown, 18f) { capStem(this) }
            art.curve(pink, 12f) { capStripe(this) }
        }

        private fun hoodShape(p: OverlayPath) {
            // A closed shape: a cubic over the top from (-400, -300) to (400, -300), then a quad
            // back underneath through -480.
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
            // Mirrors leftStrand in its start x but has its own control, (170, -470 - 85n), and
            // end, (-95, -690 + 20n).
            p.moveTo(390f - n * 12, -350f - n * 55)
            p.quadTo(170f, -470f - n * 85, -95f, -690f + n * 20)
        }

        /** Brimmed hat with three fanned feathers and a flower. */
        private fun plumedHat(art: Art) {
            // An ink oval 450 by 124, then a violet oval above it.
            art.oval(0f, 0f, 225f, 62f, ink)
            art.oval(0f, -55f, 135f, 80f, violet)
            // Feathers fan out: n = 0, 1, 2 sit at x = 0, 40, 80, shrink 225 → 185 → 145, and tilt
            // −45°, −15°, 15°.
            for (n in 0 until 3) {
                art.feather(n * 40f, -80f, 225f - n * 40, pink, -45f + n * 30)
            }
            // The colour and centre arguments are gold and white here, so the petals are gold and
            // the centre is white.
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
            // The inner shape is drawn second, so it sits on the outer one.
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
            // A closed leaf from (0, 0.5w) round the left side to the tip at (0, -w) and back
            // round the right.
            p.moveTo(0f, w * 0.5f)
            p.cubicTo(-w, -w * 0.15f, -w * 0.45f, -w, 0f, -w)
            p.cubicTo(w * 0.65f, -w * 0.4f, w * 0.65f, w * 0.15f, 0f, w * 0.5f)
            p.close()
        }

        /** Tapered feather blade + quill + barbules. */
        private fun featherBlade(color: Int, size: Float, art: Art) {
            art.curve(color) { featherShape(size, this) }
            // A gold quill 7 wide from 0.6·size to -0.8·size.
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
            // A closed feather from (0, 0.5w) up the left side to (0, -w) and back down the right.
            p.moveTo(0f, w * 0.5f)
            p.cubicTo(-w * 0.8f, -w * 0.25f, -w * 0.25f, -w * 0.9f, 0f, -w)
            p.cubicTo(w * 0.5f, -w * 0.5f, w * 0.6f, 0f, 0f, w * 0.5f)
            p.close()
        }

        /** Star with [points] tips; inner corners sit at 43% of [r]. [rotation] is in degrees. */
        private fun starShape(points: Int, rotation: Float, r: Float, x: Float, y: Float, p: OverlayPath) {
            // Unlike star, this has no -90 offset, so with rotation 0 the first tip points along
            // +x.
            val count = points * 2
            for (n in 0 until count) {
                // Angle step is 180/points degrees, half the tip spacing, so tips and inner
                // corners alternate; 0.017453292 is π/180 to convert to radians. With points = 5:
                // ten vertices 36° apart, tips at rotation + 0°, 72°, 144°…
                val a = (rotation + n * 180f / points) * DEG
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
            // bowShape is filled in color, then the translucent highlight polyline and the knot
            // box are drawn over it.
            art.curve(color) { bowShape(r, this) }
            // The highlight passes through (-1.1r, -0.25r), (-0.3r, 0) and (1.1r, 0.25r), 8 wide
            // at alpha 110.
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
            // The outer edge runs from (0.35r, -0.95r) round the left to (0.3r, r). The inner edge
            // returns with controls closer in, so only a crescent is filled.
            p.moveTo(r * 0.35f, -r * 0.95f)
            p.cubicTo(-r * 0.95f, -r * 1.2f, -r * 1.2f, r * 0.85f, r * 0.3f, r)
            p.cubicTo(-r * 0.35f, r * 0.4f, -r * 0.45f, -r * 0.4f, r * 0.35f, -r * 0.95f)
            p.close()
        }

        private fun crescentFill(color: Int, r: Float, art: Art) {
            art.curve(color) { crescentShape(r, this) }
        }

        private fun gearTooth(r: Float, color: Int, art: Art) {
            // The tooth box runs from -1.13r to -0.7r, so its inner end lies under the 0.9r disc
            // drawn after the teeth. For r 135 the tooth spans -152.6 to -94.5, and the part
            // inside -121.5 is covered.
            art.box(-r * 0.17f, -r * 1.13f, r * 0.17f, -r * 0.7f, 8f, color)
        }

        /** Ten teeth around stacked discs. */
        private fun gearBody(r: Float, color: Int, art: Art) {
            // Ten teeth at 36° steps close the full 360° turn.
            for (n in 0 until 10) {
                // Each tooth sits at n·36 degrees.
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
    /**
     * PERIOD_NS is 6 s. DEG converts degrees to radians (π/180).
     */
    companion object { private const val PERIOD_NS = 6_000_000_000L; private const val DEG = 0.017453292f; val ids = setOf("animal_wolf","animal_tiger","animal_lion","animal_bear","animal_koala","animal_deer","animal_moose","animal_raccoon","animal_owl","animal_eagle","animal_penguin","animal_frog","animal_axolotl","animal_octopus","animal_shark","animal_dragonfly","animal_peacock","animal_snail","job_chef","job_firefighter","job_pilot","job_detective","job_builder","job_doctor","job_scientist","job_diver","job_beekeeper","job_gardener","job_conductor","job_painter","job_mechanic","job_explorer","fantasy_ice_crown","fantasy_forest_spirit","fantasy_crystal_horns","fantasy_moon_guardian","fantasy_sun_oracle","fantasy_storm_mage","fantasy_clockwork","fantasy_phoenix","fantasy_mermaid","fantasy_unicorn","fantasy_mushroom","fantasy_gargoyle","fantasy_cloud_dreamer","fantasy_comet","fantasy_rune_keeper","fantasy_dragon","party_confetti","party_fireworks","party_carnival","party_jester","party_disco","party_balloon","party_ribbon","party_lanterns","party_cupcake","party_pinwheel","party_serpentine","party_festival","accessory_monocle","accessory_goggles","accessory_lorgnette","accessory_ski","accessory_vr","accessory_headphones","accessory_bow","accessory_beret","accessory_turban","accessory_fascinator","accessory_lace","accessory_scarf") }
}
