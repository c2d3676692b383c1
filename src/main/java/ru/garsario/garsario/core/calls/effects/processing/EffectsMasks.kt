/*
 * Paints static vector masks over a detected face, or passes overlay ids on to an EffectsOverlays
 * instance that draws animated art. draw checks the id against the merged id set and returns early
 * for delegated ids. For every other id it saves the canvas, applies a face-anchored transform and
 * picks a recipe with a when on the id, then restores the canvas. Each recipe calls small private
 * shape helpers that push colour, style and width into one shared OverlayPaint before drawing, so
 * the order of helper calls decides only what lies on top. The timestamp reaches only the
 * delegated overlays, so every mask drawn here is static.
 */
package ru.garsario.garsario.core.calls.effects.processing

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Each instance owns one EffectsOverlays and one OverlayPaint for its whole life, so every draw on
 * the same instance reuses and rewrites that state.
 */
class EffectsMasks {
    /**
     * Receives every id in EffectsOverlays.ids together with the face and timestamp. It keeps its
     * own paint and path, apart from the paint below.
     */
    private val expanded = EffectsOverlays()
    /**
     * Colour, style and stroke width on this paint change on every helper call, so after draw it
     * holds whatever the last shape set.
     */
    private val paint = OverlayPaint()
    /**
     * The palette is built once per instance with OverlayColor.rgb. Recipes mix these opaque
     * colours with per-call OverlayColor.argb values when they need translucency.
     */
    private val ink = OverlayColor.rgb(29, 33, 49)
    private val gold = OverlayColor.rgb(255, 196, 63)
    private val pink = OverlayColor.rgb(255, 118, 174)
    private val cyan = OverlayColor.rgb(92, 237, 248)
    private val white = OverlayColor.rgb(255, 249, 239)

    /**
     * Draws one mask or overlay for face onto canvas. timestampNs defaults to 0, which
     * EffectsOverlays maps to phase 0, the start of its animation cycle.
     */
    fun draw(
        canvas: OverlayCanvas,
        id: String,
        face: FacePose,
        timestampNs: Long = 0L,
    ) {
        // Unknown ids fail here with IllegalArgumentException. The set also contains the
        // EffectsOverlays ids, so those pass and are handed off below.
        require(id in ids)
        // Delegated ids return before save/translate, so this class applies no transform for them.
        if (id in EffectsOverlays.ids) {
            // The caller's canvas is passed on unchanged, so EffectsOverlays applies its own save,
            // transform and restore.
            expanded.draw(canvas, id, face, timestampNs)
            return
        }
        // Restoring in finally undoes translate, rotate and scale even if a shape throws, so the
        // caller's canvas is never left face-transformed.
        val save = canvas.save()
        try {
            // The order is translate, rotate, scale. Rotation then pivots on the face point, and
            // scaling last keeps the mask units turning with the face. For example, width 400
            // gives scale 0.4, so x = -205 sits 82 px left of that point along the rolled axis.
            canvas.translate(face.x, face.y)
            // roll is handed to rotate as given, with no unit conversion in this class.
            canvas.rotate(face.roll)
            // Mask coordinates are given in thousandths of the face width.
            canvas.scale(face.width / 1000f, face.width / 1000f)
            // Ids that are in the set but have no branch here match else and draw nothing.
            when (id) {
                "sunglasses" -> {
                    // Lens fill and rim are both ink, so the lenses are opaque. The two lines
                    // after it lie inside the lens boxes (x -370..-40 and 40..370, y -130..125) as
                    // slanted glints.
                    glasses(canvas, ink, ink)
                    // The left glint is translucent white at alpha 180 and the right one is opaque
                    // cyan; both are 16 wide.
                    line(canvas, -320f, -58f, -220f, -95f, OverlayColor.argb(180,255,255,255), 16f)
                    line(canvas, 100f, -58f, 200f, -95f, cyan, 16f)
                }
                "glasses_classic" -> glasses(canvas, ink, OverlayColor.argb(28,133,204,243))
                "neon_glasses" -> { glasses(canvas, pink, OverlayColor.argb(42,125,67,255), 38f); glasses(canvas, cyan, 0, 14f) }
                "hearts_glasses" -> { heart(canvas, -205f,0f,170f,OverlayColor.argb(185,255,91,151)); heart(canvas, 205f,0f,170f,OverlayColor.argb(185,255,91,151)); line(canvas,-50f,-15f,50f,-15f,gold,25f) }
                "cat", "fox" -> {
                    // Cat and fox share one geometry. Only the fur, nose and whisker colours
                    // depend on the id.
                    val fur = if (id == "fox") OverlayColor.rgb(242,133,58) else ink
                    // Outer ears are triangles from the head edge at y -250 up to points at (±410,
                    // -650), closing through the inner corner at (±120, -370).
                    polygon(canvas, floatArrayOf(-410f,-250f,-410f,-650f,-120f,-370f), fur)
                    polygon(canvas, floatArrayOf(410f,-250f,410f,-650f,120f,-370f), fur)
                    // The pink inner ears are drawn after the fur triangles, so they cover them.
                    // Their x range, from ±365 to ±210, lies within the outer ear's range.
                    polygon(canvas, floatArrayOf(-365f,-320f,-365f,-540f,-210f,-380f), pink)
                    polygon(canvas, floatArrayOf(365f,-320f,365f,-540f,210f,-380f), pink)
                    // A downward triangle from y 160 to 215 forms the nose. The fox gets ink
                    // against its orange fur and the cat gets pink against ink.
                    polygon(canvas, floatArrayOf(-65f,160f,65f,160f,0f,215f), if (id == "fox") ink else pink)
                    // Three whiskers fan out on each side, from x = ±160 to ±410. Their outer ends
                    // spread 85 units apart, compared with 30 at the start.
                    for (side in intArrayOf(-1,1)) for (k in 0..2) line(canvas, side*160f, 205f+k*30f, side*410f, 145f+k*85f, if(id=="fox") white else ink, 14f)
                    // This vertical ink stroke runs from y 210 to 260 and starts 5 inside the nose
                    // tip, so the two join without a gap for both ids.
                    line(canvas, 0f,210f,0f,260f,ink,13f)
                }
                "bunny" -> { for (x in floatArrayOf(-250f,250f)) { oval(canvas,x-110,-890f,x+110,-300f,white); oval(canvas,x-54,-795f,x+54,-365f,pink) }; heart(canvas,0f,185f,55f,pink); round(canvas,-60f,305f,-4f,385f,10f,white); round(canvas,4f,305f,60f,385f,10f,white) }
                "crown_gold" -> { polygon(canvas, floatArrayOf(-385f,-350f,-430f,-620f,-205f,-490f,0f,-740f,205f,-490f,430f,-620f,385f,-350f), gold); round(canvas,-390f,-395f,390f,-300f,24f,OverlayColor.rgb(239,157,36)); for (x in floatArrayOf(-250f,0f,250f)) diamond(canvas,x,-360f,35f,if(x==0f)pink else cyan); circle(canvas,-430f,-620f,32f,white);circle(canvas,0f,-740f,32f,white);circle(canvas,430f,-620f,32f,white) }
                "halo" -> { oval(canvas,-420f,-650f,420f,-440f,OverlayColor.argb(55,255,219,104),75f); oval(canvas,-420f,-650f,420f,-440f,gold,32f); oval(canvas,-405f,-637f,405f,-450f,white,9f) }
                "flower_crown" -> { for (k in -2..2) { val x=k*175f; val y=-400f+k*k*22f; oval(canvas,x-95f,y-25f,x+100f,y+55f, OverlayColor.rgb(84,173,128)); for(p in 0 until 5){ val a=p*2*PI/5; circle(canvas,x+cos(a).toFloat()*57,y+sin(a).toFloat()*57,50f,if(k%2==0) pink else white) }; circle(canvas,x,y,35f,gold) } }
                "party_hat" -> { polygon(canvas,floatArrayOf(-280f,-330f,-70f,-1030f,350f,-380f),OverlayColor.rgb(154,114,245)); line(canvas,-160f,-660f,150f,-690f,pink,65f); line(canvas,-220f,-460f,270f,-500f,cyan,65f); round(canvas,-295f,-395f,355f,-310f,34f,gold); circle(canvas,-70f,-1030f,83f,pink) }
                "space_visor" -> { round(canvas,-490f,-220f,490f,200f,180f,OverlayColor.argb(105,35,72,105)); round(canvas,-490f,-220f,490f,200f,180f,cyan,30f); line(canvas,-310f,-120f,-70f,-150f,OverlayColor.argb(210,255,255,255),25f); round(canvas,-535f,-85f,-455f,100f,30f,white); round(canvas,455f,-85f,535f,100f,30f,white) }
                "pirate" -> { polygon(canvas,floatArrayOf(-520f,-330f,-340f,-640f,0f,-530f,340f,-640f,520f,-330f),ink); line(canvas,-490f,-330f,490f,-330f,gold,38f); circle(canvas,0f,-475f,60f,white); line(canvas,-85f,-400f,85f,-545f,white,18f); line(canvas,-85f,-545f,85f,-400f,white,18f); oval(canvas,70f,-115f,335f,125f,ink); line(canvas,-440f,-155f,440f,100f,ink,18f) }
                "moustache" -> { path(canvas,OverlayPath().apply{moveTo(0f,275f);cubicTo(-150f,170f,-180f,350f,-350f,245f);cubicTo(-280f,440f,-75f,415f,0f,320f);cubicTo(75f,415f,280f,440f,350f,245f);cubicTo(180f,350f,150f,170f,0f,275f);close()},ink) }
                "butterfly" -> { for (side in intArrayOf(-1,1)) { val s=canvas.save(); canvas.scale(side.toFloat(),1f); val wing=OverlayPath().apply{moveTo(0f,30f);cubicTo(180f,-430f,630f,-210f,365f,60f);cubicTo(600f,350f,165f,420f,0f,30f);close()}; path(canvas,wing,OverlayColor.argb(180,174,119,238)); path(canvas,wing,pink,18f); oval(canvas,115f,-60f,300f,80f,OverlayColor.argb(40,255,255,255)); diamond(canvas,365f,-110f,35f,cyan); canvas.restoreToCount(s) }; line(canvas,0f,-70f,0f,220f,gold,22f) }
                "cyber" -> { oval(canvas,60f,-140f,340f,140f,cyan,22f); line(canvas,340f,0f,455f,0f,cyan,22f); line(canvas,455f,0f,455f,240f,cyan,22f); for(k in 0..2){ line(canvas,-420f,120f+k*55f,-280f+k*30f,120f+k*55f,pink,18f); circle(canvas,-260f+k*30f,120f+k*55f,15f,gold) } }
                "masquerade" -> { val mask=OverlayPath().apply{moveTo(-480f,-135f);quadTo(-220f,-240f,0f,-80f);quadTo(220f,-240f,480f,-135f);lineTo(390f,160f);quadTo(170f,225f,0f,110f);quadTo(-170f,225f,-390f,160f);close()}; path(canvas,mask,OverlayColor.argb(185,94,62,145)); path(canvas,mask,gold,20f); oval(canvas,-335f,-65f,-80f,70f,OverlayColor.argb(55,255,249,239),16f); oval(canvas,80f,-65f,335f,70f,OverlayColor.argb(55,255,249,239),16f); for(x in floatArrayOf(-390f,-300f,-200f,200f,300f,390f)) circle(canvas,x,-125f,12f,gold) }
                "blush" -> { oval(canvas,-425f,130f,-190f,250f,OverlayColor.argb(95,255,112,157)); oval(canvas,190f,130f,425f,250f,OverlayColor.argb(95,255,112,157)); for(x in floatArrayOf(-350f,-300f,-250f,250f,300f,350f)) line(canvas,x,170f,x-12f,205f,OverlayColor.argb(170,247,114,147),10f) }
                "panda" -> { circle(canvas,-370f,-400f,155f,ink); circle(canvas,370f,-400f,155f,ink); oval(canvas,-345f,-130f,-70f,130f,OverlayColor.argb(155,29,33,49)); oval(canvas,70f,-130f,345f,130f,OverlayColor.argb(155,29,33,49)); oval(canvas,-65f,150f,65f,220f,ink) }
                "sparkle" -> { diamond(canvas,-420f,-110f,90f,gold); diamond(canvas,440f,-270f,105f,pink); diamond(canvas,-300f,-400f,50f,cyan); diamond(canvas,360f,230f,60f,white); circle(canvas,-465f,190f,20f,pink); circle(canvas,250f,-410f,18f,gold) }
                else -> Unit
            }
        } finally { canvas.restoreToCount(save) }
    }

    /**
     * Each lens fill is drawn before its rim stroke, so the rim stays on top of the tint. One
     * stroke width covers rims, bridge and arms.
     */
    private fun glasses(c: OverlayCanvas, color: Int, lens: Int, stroke: Float = 27f) { for (x in floatArrayOf(-205f,205f)) { round(c,x-165,-130f,x+165,125f,80f,lens); round(c,x-165,-130f,x+165,125f,80f,color,stroke) }; line(c,-38f,-20f,38f,-20f,color,stroke); line(c,-375f,-55f,-470f,-95f,color,stroke); line(c,375f,-55f,470f,-95f,color,stroke) }
    /**
     * The heart is symmetric about x. Its tip is at y + 0.7r and its top dip at y - 0.55r; for r =
     * 170 at y = 0 these are 119 and -93.5.
     */
    private fun heart(c: OverlayCanvas, x: Float, y: Float, r: Float, color: Int) = path(c, OverlayPath().apply { moveTo(x, y + r * .7f); cubicTo(x - r * 1.8f, y - r * .3f, x - r * .7f, y - r * 1.4f, x, y - r * .55f); cubicTo(x + r * .7f, y - r * 1.4f, x + r * 1.8f, y - r * .3f, x, y + r * .7f); close() }, color)
    /**
     * This draws an eight-point star that reaches r vertically, 0.7r horizontally, and 0.3r on the
     * diagonal points.
     */
    private fun diamond(c: OverlayCanvas, x: Float, y: Float, r: Float, color: Int) = polygon(c, floatArrayOf(x,y-r,x+r*.3f,y-r*.3f,x+r*.7f,y,x+r*.3f,y+r*.3f,x,y+r,x-r*.3f,y+r*.3f,x-r*.7f,y,x-r*.3f,y-r*.3f), color)
    /**
     * All helpers share one paint, so each call must set colour, style and width before drawing. A
     * stroke of 0 means fill, so stroke-width 0 never reaches a STROKE style.
     */
    private fun configure(color: Int, stroke: Float) { paint.color = color; paint.style = if (stroke == 0f) OverlayPaint.Style.FILL else OverlayPaint.Style.STROKE; paint.strokeWidth = stroke }
    /**
     * circle always fills, because it passes stroke 0 to configure.
     */
    private fun circle(c: OverlayCanvas, x: Float, y: Float, r: Float, color: Int) { configure(color,0f); c.drawCircle(x,y,r,paint) }
    /**
     * oval takes the box edges left, top, right and bottom, unlike the centre-and-radius oval
     * helper in EffectsOverlays.
     */
    private fun oval(c: OverlayCanvas, l: Float, t: Float, r: Float, b: Float, color: Int, stroke: Float = 0f) { configure(color,stroke); c.drawOval(l,t,r,b,paint) }
    /**
     * A new OverlayRect is built on each call, and the same radius is used for both corner axes.
     */
    private fun round(c: OverlayCanvas, l:Float,t:Float,r:Float,b:Float,radius:Float,color:Int,stroke:Float=0f){ configure(color,stroke); c.drawRoundRect(OverlayRect(l,t,r,b),radius,radius,paint) }
    /**
     * width becomes the stroke width, so any non-zero width draws an outline. A width of 0 would
     * switch configure to FILL.
     */
    private fun line(c: OverlayCanvas, x:Float,y:Float,xx:Float,yy:Float,color:Int,width:Float){ configure(color,width); c.drawLine(x,y,xx,yy,paint) }
    /**
     * Fills by default. A positive stroke outlines the same path instead, as the butterfly wing
     * and masquerade rim do.
     */
    private fun path(c: OverlayCanvas, p: OverlayPath, color: Int, stroke: Float = 0f){ configure(color,stroke); c.drawPath(p,paint) }
    /**
     * The array holds x,y pairs and needs at least one pair. An odd length makes lineTo read one
     * index past the end.
     */
    private fun polygon(c: OverlayCanvas, xy: FloatArray, color: Int) { val p=OverlayPath().apply{moveTo(xy[0],xy[1]); for(i in 2 until xy.size step 2) lineTo(xy[i],xy[i+1]); close()}; path(c,p,color) }
    /**
     * This set is the union of the ids drawn here and the delegated ids, so draw's require accepts
     * both.
     */
    companion object { val ids = setOf("glasses_classic","sunglasses","neon_glasses","hearts_glasses","cat","fox","bunny","panda","crown_gold","halo","flower_crown","party_hat","space_visor","pirate","moustache","butterfly","cyber","masquerade","blush","sparkle") + EffectsOverlays.ids }
}
