package ru.garsario.garsario.core.calls.effects.processing

import kotlin.math.cos
import kotlin.math.sin

class EffectsOverlays132(
    private val ink: Int,
    private val white: Int,
    private val gold: Int,
    private val orange: Int,
    private val red: Int,
    private val blue: Int,
    private val cyan: Int,
    private val green: Int,
    private val forest: Int,
    private val brown: Int,
    private val sand: Int,
    private val silver: Int,
    private val slate: Int,
    private val glass: Int,
) {
    /**
     * This is inner so the recipes can read the palette fields of the enclosing instance.
     */
    private inner class Art {
        // Paints the overlay shapes for the given job id.
        fun profession(id: String) = when (id) {
            "job_builder" -> {
                curve(gold) { M(-455f, -300f); L(-455f, -375f); C(-395f, -455f,-295f,-460f,-238f,-397f) }
                box(-465f, -390f, 465f, -290f, 30f, orange)
                box(-45f, -735f, 45f, -375f, 20f, white)
                for (sign in intArrayOf(-1, 1)) curve(orange, 22f) { M(sign*175f, -350f); C(sign*245f,-405f,sign*325f,-395f,sign*382f,-335f) }
                box(-135f, -470f, 135f, -395f, 10f, gold)
                // The five ticks fall at x −84, −42, 0, 42, 84, centred in the 270-wide box above.
                repeat(5) { line(brown, 8f, (-84f + 42f * it), -448f, (-84f + 42f * it), -415f) }
            }
            "job_mechanic" -> {
                curve(blue) { M(-395f, -205f); Q(0f,-275f,395f,-205f) }
                box(-350f, -405f, 350f, -300f, 24f, slate)
                curve(blue) { M(-260f, -300f); C(-280f,-390f,-235f,-438f,-160f,-430f) }
                repeat(5) { line(silver, 7f, (-200f + 100f * it), -580f, (-200f + 100f * it + 20f), -430f) }
                at(-450f, 160f, -25f) { curve(silver, 30f) { M(-218f, -18f); Q(-112f,-68f,0f,-58f); Q(112f,-48f,218f,18f) } }
                line(OverlayColor.argb(135,38,48,67), 25f, 255f, 150f, 350f, 180f); line(OverlayColor.argb(135,38,48,67), 17f, 250f, 205f, 310f, 225f)
            }
            "job_pilot" -> {
                curve(blue) { M(-410f, -160f); L(410f, -160f); C(482f,-170f,532f,-220f,545f,-315f); L(610f,-420f); L(545f,-450f); L(420f,-360f); L(0f,-415f); L(-420f,-360f); L(-545f,-450f); L(-610f,-420f); L(-545f,-315f); C(-532f,-220f,-482f,-170f,-410f,-160f); Z() }
                box(-370f, -440f, 370f, -315f, 32f, ink)
                curve(ink) { M(-105f, -425f); L(105f, -425f); L(85f,-380f); L(0f,-355f); L(-85f,-380f); Z() }
                // On each side, three shapes step down 24 and narrow by 28. The first spans
                // 35..180, the last 35..124.
                for (sign in intArrayOf(-1, 1)) repeat(3) { poly(gold, sign*35f, -520f+24*it, sign*(180f-28*it),-560f+24*it, sign*(165f-28*it),-530f+24*it, sign*35f,-495f+24*it) }
                gem(0f, -505f, 37f, gold)
                line(ink, 18f, -440f, 10f, -470f, 185f, -300f, 240f)
                dot(-275f, 242f, 25f, slate)
            }
            "job_diver" -> {
                oval(0f,0f,475f,510f,brown,64f); oval(0f,0f,425f,460f,gold,27f)
                // The factor 0.017453292 is π/180, so it*36 runs 0°, 36° … 324° in radians. The
                // ten studs then sit evenly on the 475 by 510 ring drawn above, e.g. it=1 gives
                // (cos 36°·475, sin 36°·510).
                repeat(10) { val a = it*36f*0.017453292f; dot(cos(a)*475f, sin(a)*510f, 23f, sand); line(brown,7f,cos(a)*475f-10f,sin(a)*510f, cos(a)*475f+10f,sin(a)*510f) }
                box(-140f, -600f, 140f, -465f, 30f, gold)
                for (sign in intArrayOf(-1, 1)) { box(sign*510f-55f, -85f, sign*510f+55f, 110f, 25f, gold); line(brown,16f,sign*510f,-40f,sign*510f,70f) }
                curve(green,27f){ M(-260f,45f); Q(0f,-50f,250f,70f) }
                // Each bubble's y is offset by bob, so the three rise and fall together. They sit
                // at x −560, −585, −610 and y −150, −285, −420, with sizes 20, 30, 40.
                repeat(3) { dot(-560f-25f*it, -150f-135f*it - bob, 20f+10f*it, cyan, 8f) }
            }
            "job_explorer" -> {
                curve(sand) { M(-560f,60f); L(-560f,-355f); C(-480f,-420f,480f,-420f,560f,-355f); L(560f,60f) }
                oval(0f,-350f,510f,100f,sand); curve(brown,12f){M(0f,-330f);L(0f,-445f);L(250f,-400f);L(0f,-360f)}
                // The dots sit at ±185, ±227, ±269.
                for (sign in intArrayOf(-1, 1)) repeat(3) { dot(sign*(185f+42*it), -460f, 11f, brown) }
                curve(brown,12f){M(-320f,260f);L(-255f,180f);L(265f,180f)}
                at(365f, 260f) { line(brown,11f,0f,0f,0f,150f); curve(brown) { M(55f,0f);L(0f,-65f);L(-55f,0f);Z() } }
            }
            "job_painter" -> {
                at(-25f,-440f,-12f){line(brown,22f,0f,60f,0f,275f); poly(gold,-78f,35f,78f,35f,58f,112f,-58f,112f)}
                at(-420f,260f,-25f){dot(0f,0f,28f,slate,3f);dot(17f,-5f,7f,silver)}
                at(450f,20f,25f){line(cyan,15f,0f,0f,0f,300f); box(-20f,290f,35f,355f,10f,cyan)}
            }
            "job_chef" -> {
                box(-300f,-650f,300f,-325f,75f,white); for(i in -1..1) oval(i*200f,-680f,160f,170f,white)
                // The scallop centres are x = −310, −186, −62, 62, 186, with the first on the
                // band's left edge.
                box(-310f,-410f,310f,-300f,24f,silver); for(n in -2..2) curve(silver,12f){val x=-62f+124f*n; M(x,-300f);C(x-60f,-245f,x+60f,-245f,x,-300f)}
                bow(0f,445f,100f,red)
            }
            "job_firefighter" -> {
                curve(red){M(-430f,-240f); C(-500f,-350f,-455f,-555f,-245f,-640f); C(-270f,-480f,-345f,-430f,-430f,-430f); Q(-515f,-340f,-430f,-240f); Z()}
                box(-480f,-395f,480f,-285f,38f,gold); box(-55f,-710f,55f,-395f,25f,gold); poly(ink,-110f,-540f,110f,-540f,95f,-395f,0f,-350f,-95f,-395f)
                curve(orange){M(120f,-310f); C(205f,-375f,190f,-520f,120f,-630f); C(85f,-535f,135f,-485f,100f,-410f); C(185f,-455f,172f,-548f,120f,-610f); C(88f,-492f,120f,-445f,118f,-375f); Z()}
                curve(gold,18f){M(255f,-155f); C(292f,-220f,272f,-313f,210f,-365f)}
                arc(-405f,-185f,405f,370f,12f,156f,slate,19f)
            }
            "job_doctor" -> {
                box(-420f,-350f,420f,-285f,20f,white); dot(-155f,-330f,125f,silver); dot(-155f,-330f,95f,slate); dot(-175f,-350f,63f,white); dot(-155f,-330f,17f,ink)
                for(s in intArrayOf(-1,1)) curve(blue,20f){M(s*305f,-250f); C(s*215f,-265f,s*260f,-350f,s*165f,-350f); C(s*330f,-350f,s*350f,-190f,s*285f,-110f)}
                dot(95f,460f,63f,silver); dot(95f,460f,40f,slate); line(silver,16f,-420f,120f,-415f,65f); line(silver,16f,420f,120f,415f,65f)
            }
            "job_detective" -> {
                curve(brown){M(-280f,0f); C(-305f,-95f,-255f,-175f,-165f,-190f); L(205f,-205f); C(290f,-218f,335f,-175f,303f,-95f); C(276f,-25f,210f,10f,135f,0f); Z()}
                // Each stripe's top end uses a 90 step and its bottom end a 95 step, so the seven
                // fan from ±270 out to ±285.
                oval(0f,-335f,455f,65f,sand); for(i in -3..3) line(sand,10f,i*90f,-620f,i*95f,-390f)
                for(i in 0..2) line(sand,9f,-260f-25f*i,-440f-75f*i,260f+25f*i,-440f-75f*i)
                oval(-360f,-260f,82f,105f,brown); oval(360f,-260f,82f,105f,brown)
                at(400f,180f,-22f){line(brown,27f,0f,70f,125f,0f); oval(155f,-4f,65f,34f,gold,5f); dot(155f,-4f,22f,cyan,8f)}
            }
            "job_scientist" -> {
                for(s in intArrayOf(-1,1)) { repeat(4){poly(white,s*(210f+55f*it),-290f,s*(285f+65f*it),-515f-15f*it,s*(310f+45f*it),-255f)}
                    // The same rectangle is drawn twice, glass then cyan with an extra 22f
                    // argument. Change both coordinate sets together.
                    box(s*205f-160f,-115f,s*205f+160f,120f,55f,glass); box(s*205f-160f,-115f,s*205f+160f,120f,55f,cyan,22f)}
                line(slate,20f,-45f,-10f,45f,-10f)
                at(0f,-555f){line(ink,27f,0f,0f,0f,215f); poly(gold,-50f,215f,50f,215f,18f,405f,-18f,405f)}
            }
            "job_conductor" -> {
                poly(ink,-420f,405f,-220f,345f,0f,580f,-270f,615f); poly(ink,420f,405f,220f,345f,0f,580f,270f,615f)
                poly(white,-185f,360f,0f,420f,185f,360f,75f,540f,-75f,540f); bow(0f,405f,90f,ink)
                // The third argument of at follows bob at 0.6 of its value, e.g. bob 10 gives −12
                // instead of −18.
                at(470f,95f,-18f+bob*.6f){line(ink,32f,0f,0f,0f,175f); line(ink,38f,0f,24f,210f,0f); line(ink,38f,0f,48f,120f,-56f)}
                curve(gold,9f){M(-270f,520f); C(-145f,575f,130f,575f,270f,520f)}
            }
            "job_beekeeper" -> {
                // The grid has 11 columns at x −375..375 and 9 rows at y −290..310, both every 75.
                // They stay inside the tinted box at −450..450, −355..380.
                box(-450f,-355f,450f,380f,75f,OverlayColor.argb(20,246,198,91)); repeat(11){line(OverlayColor.argb(65,38,48,67),6f,(-375f+it*75f),-300f,(-375f+it*75f),350f)}; repeat(9){line(OverlayColor.argb(65,38,48,67),6f,-420f,(-290f+it*75f),420f,(-290f+it*75f))}
                curve(sand){M(-450f,100f); Q(0f,42f,450f,100f)}; oval(0f,-365f,545f,85f,gold); oval(0f,-390f,380f,38f,sand)
                curve(white,20f){M(-85f,-238f); Q(68f,-475f,240f,-245f)}
                // This group's y follows bob one to one, unlike the conductor's 0.6 factor.
                at(510f,-520f+bob,-12f){line(brown,27f,0f,75f,110f,0f); line(ink,30f,0f,0f,95f,-155f); line(ink,30f,0f,0f,-25f,-190f)}
            }
            "job_gardener" -> {
                // Each of the five arcs is inset 45 horizontally and 12 vertically from the last,
                // giving nested rings.
                curve(sand){M(-490f,60f); L(-490f,-355f); C(-435f,-415f,435f,-415f,490f,-355f); L(490f,60f)}; oval(0f,-365f,570f,105f,sand); repeat(5){arc(-520f+45f*it,-445f+12f*it,520f-45f*it,-285f-12f*it,0f,360f,brown,5f)}
                box(-290f,-480f,290f,-405f,15f,forest); flower(-220f,-470f,58f,white,gold)
                leaf(330f,170f,80f,green,35f); leaf(370f,120f,80f,forest,-35f); curve(forest,12f){M(350f,180f); Q(300f,70f,400f,-30f)}
            }
            else -> error("Missing profession recipe: $id")
        }
    }

}
