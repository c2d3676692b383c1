package ru.garsario.garsario.core.calls.effects.processing

// This file holds one section of a larger class: the drawing routines for the profession and
// fantasy overlay art, kept as private helpers of the inner Art type. The palette colors
// (ink, white, gold, red, pink, violet, blue, forest, brown, sand, silver, slate, glass) and
// these Art members are declared in other sections:
//   dot(x, y, radius, color, <optional float>)
//   oval(x, y, rx, ry, color, stroke = <default>)
//   box(x1, y1, x2, y2, r, color, <optional float>)
//   curve(color, width = <default>, body: OverlayPath.() -> Unit)
//   poly(color, vararg xy)
//   line(color, width, vararg xy)
//   at(x, y, rotation, body: Art.() -> Unit)
class EffectsOverlays132 {
    private inner class Art {
    /**
     * Every x coordinate is multiplied by s and y never is, so a negative s mirrors the stroke
     * across x = 0.
     */
    private fun professionLambda9(s: Int, path: OverlayPath) {
                        path.moveTo(s * 235f, -400f)
                        path.quadTo(s * 265f, -570f, s * 160f, -665f)
                    }


                    private fun professionLambda10(s: Int, path: OverlayPath) {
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
                                    oval(0f, 0f, 125f, 45f, blue, 9f)
                                }
                            }
                            art.dot(0f, 0f, 23f, gold)
                        }


                    private fun professionLambda12(path: OverlayPath) {
                            path.moveTo(555f, 20f)
                            path.cubicTo(710f, 20f, 610f, 360f, 570f, 440f)
                        }


                    private fun professionLambda13(path: OverlayPath) {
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
                        art.oval(-25f, -30f, 35f, 45f, glass)
                        art.oval(25f, -30f, 35f, 45f, glass)
                        art.oval(0f, 10f, 65f, 38f, gold)
                        art.line(ink, 12f, -10f, -20f, -10f, 40f)
                        art.dot(40f, 5f, 5f, ink)
                    }


                    private fun professionLambda16(path: OverlayPath) {
                            path.moveTo(-300f, -420f)
                            path.lineTo(-230f, -675f)
                            path.quadTo(0f, -750f, 230f, -675f)
                            path.lineTo(300f, -420f)
                            path.close()
                        }


                    private fun professionLambda17(path: OverlayPath) {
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
                        art.oval(0f, 0f, 385f, 145f, violet)
                        art.box(-265f, 70f, 265f, 130f, 20f, ink)
                        art.line(ink, 22f, 0f, -130f, 30f, -180f)
                    }


                    private fun professionLambda21(art: Art) {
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
                            path.moveTo(-350f, -340f)
                            path.quadTo(-410f, -680f, 0f, -665f)
                            path.quadTo(370f, -680f, 350f, -340f)
                            path.close()
                        }


                    private fun professionLambda24(path: OverlayPath) {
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
                            path.moveTo(s * 200f, -340f)
                            path.cubicTo(s * 70f, -560f, s * 340f, -590f, s * 275f, -790f)
                            path.cubicTo(s * 475f, -500f, s * 240f, -525f, s * 330f, -330f)
                            path.close()
                        }


                    private fun fantasyLambda13(path: OverlayPath) {
                            path.moveTo(-510f, -220f)
                            path.cubicTo(-440f, -650f, 120f, -840f, 450f, -520f)
                        }


    }
}
