package ru.garsario.garsario.core.calls.effects.processing

import kotlin.math.PI
import kotlin.math.sin

class EffectsOverlays132 {
    private val paint = OverlayPaint()
    private val scratch = OverlayPath()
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
    private val glass = OverlayColor.argb(38, 130, 214, 228)
    /**
     * Unknown ids throw IllegalArgumentException before the face is checked.
     */
    fun draw(canvas: OverlayCanvas, id: String, face: FacePose129, timestampNs: Long = 0L) { require(id in ids) { "Unknown overlay132: $id" }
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
    private inner class Art(val c: OverlayCanvas, val phase: Float) { private val bob get() = sin(phase) * 9f }
    /**
     * PERIOD_NS is 6 s. DEG converts degrees to radians (π/180).
     */
    companion object { private const val PERIOD_NS = 6_000_000_000L; private const val DEG = 0.017453292f; val ids = setOf("animal_wolf","animal_tiger","animal_lion","animal_bear","animal_koala","animal_deer","animal_moose","animal_raccoon","animal_owl","animal_eagle","animal_penguin","animal_frog","animal_axolotl","animal_octopus","animal_shark","animal_dragonfly","animal_peacock","animal_snail","job_chef","job_firefighter","job_pilot","job_detective","job_builder","job_doctor","job_scientist","job_diver","job_beekeeper","job_gardener","job_conductor","job_painter","job_mechanic","job_explorer","fantasy_ice_crown","fantasy_forest_spirit","fantasy_crystal_horns","fantasy_moon_guardian","fantasy_sun_oracle","fantasy_storm_mage","fantasy_clockwork","fantasy_phoenix","fantasy_mermaid","fantasy_unicorn","fantasy_mushroom","fantasy_gargoyle","fantasy_cloud_dreamer","fantasy_comet","fantasy_rune_keeper","fantasy_dragon","party_confetti","party_fireworks","party_carnival","party_jester","party_disco","party_balloon","party_ribbon","party_lanterns","party_cupcake","party_pinwheel","party_serpentine","party_festival","accessory_monocle","accessory_goggles","accessory_lorgnette","accessory_ski","accessory_vr","accessory_headphones","accessory_bow","accessory_beret","accessory_turban","accessory_fascinator","accessory_lace","accessory_scarf") }
}
