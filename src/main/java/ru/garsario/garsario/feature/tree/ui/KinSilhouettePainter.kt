/*
 * A Compose Painter that draws a placeholder avatar. onDraw takes the shorter side of the draw
 * area as the edge s of a square at the top-left and fills a light circle or rounded square there.
 * It then clips to that same shape and calls one figure routine. Each routine paints in order,
 * with later shapes over earlier ones: body parts in FG, cut-outs in BG. Every coordinate is a
 * fraction of s, so the figure scales with the area.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.painter.Painter

/**
 * Силуэт-заглушка аватара по полу ("male", "female", иначе нейтральный):
 * тёмный силуэт на светлой подложке, в круге или в скруглённом квадрате (`square`).
 */
class KinSilhouettePainter(
    private val gender: String,
    private val square: Boolean,
) : Painter() {
    // Без собственного размера: рисуется по размеру области отрисовки.
    override val intrinsicSize: Size get() = Size.Unspecified

    override fun DrawScope.onDraw() {
        // On a non-square area only the top-left s-by-s square is used; for a 100x60 area, s = 60
        // and the circle has radius 30 centred at (30, 30).
        val s = size.minDimension
        val rr = s / 2f
        // Форма плашки, по которой обрезается силуэт.
        val clip =
            Path().apply {
                if (square) {
                    addRoundRect(
                        RoundRect(
                            0f,
                            0f,
                            s,
                            s,
                            CornerRadius(s * 0.18f, s * 0.18f),
                        ),
                    )
                } else {
                    addOval(Rect(Offset(rr, rr), rr))
                }
            }
        // Подложка в форме плашки.
        if (square) {
            drawRoundRect(
                BG,
                Offset.Zero,
                Size(s, s),
                cornerRadius = CornerRadius(s * 0.18f, s * 0.18f),
            )
        } else {
            drawCircle(BG, rr, Offset(rr, rr))
        }
        // The clip lets shoulders run below the plate (to 1.06 s) and cuts that overflow to the
        // circle or rounded square.
        clipPath(clip) {
            // Any string other than exactly "female" or "male", including "Male", gets the neutral
            // figure.
            when (gender) {
                "female" -> female(s)
                "male" -> male(s)
                else -> neutral(s)
            }
        }
    }

    // Плечи: дуга от низа плашки до высоты topY, ширина — доля spread от размера.
    private fun DrawScope.shoulders(
        s: Float,
        spread: Float,
        topY: Float,
    ) {
        // For spread 0.80 the base spans 0.10 s to 0.90 s; both curves meet at the top centre (0.5
        // s, topY·s).
        val left = s * (0.5f - spread / 2f)
        val right = s * (0.5f + spread / 2f)
        val sh =
            Path().apply {
                // Starting at 1.06 s puts the base below the bottom edge, so the clip hides the
                // flat closing edge.
                moveTo(left, s * 1.06f)
                cubicTo(left, s * (topY + 0.14f), s * 0.30f, s * topY, s * 0.5f, s * topY)
                cubicTo(s * 0.7f, s * topY, right, s * (topY + 0.14f), right, s * 1.06f)
                close()
            }
        drawPath(sh, FG)
    }

    private fun DrawScope.male(s: Float) {
        shoulders(s, 0.80f, 0.62f)
        // Воротник рубашки — вырез цветом фона.
        val collar =
            Path().apply {
                // Painted after the shoulders in BG, this triangle cuts a V from their top (0.63
                // s) down to 0.865 s; the tie is painted afterwards so it stays visible.
                moveTo(s * 0.5f, s * 0.63f)
                lineTo(s * 0.385f, s * 0.80f)
                lineTo(s * 0.5f, s * 0.865f)
                lineTo(s * 0.615f, s * 0.80f)
                close()
            }
        drawPath(collar, BG)
        // Галстук.
        val tie =
            Path().apply {
                moveTo(s * 0.5f, s * 0.705f)
                lineTo(s * 0.463f, s * 0.760f)
                lineTo(s * 0.487f, s * 0.895f)
                lineTo(s * 0.513f, s * 0.895f)
                lineTo(s * 0.537f, s * 0.760f)
                close()
            }
        // The knot circle, centred at 0.700 s, covers the tie's top point at 0.705 s.
        drawPath(tie, FG)
        // Узел галстука.
        drawCircle(FG, s * 0.028f, Offset(s * 0.5f, s * 0.700f))
        // Голова.
        drawCircle(FG, s * 0.155f, Offset(s * 0.5f, s * 0.375f))
    }

    private fun DrawScope.female(s: Float) {
        // Волосы за головой и плечами.
        val hair =
            Path().apply {
                // Hair is painted first so the shoulders cover its lower part; its bottom curve
                // bows up toward 0.82 s between the ends at 0.25 s and 0.75 s.
                moveTo(s * 0.25f, s * 0.95f)
                cubicTo(s * 0.17f, s * 0.55f, s * 0.22f, s * 0.18f, s * 0.5f, s * 0.18f)
                cubicTo(s * 0.78f, s * 0.18f, s * 0.83f, s * 0.55f, s * 0.75f, s * 0.95f)
                cubicTo(s * 0.66f, s * 0.82f, s * 0.34f, s * 0.82f, s * 0.25f, s * 0.95f)
                close()
            }
        drawPath(hair, FG)
        shoulders(s, 0.72f, 0.66f)
        // Вырез у шеи цветом фона.
        val neck =
            Path().apply {
                moveTo(s * 0.5f, s * 0.670f)
                lineTo(s * 0.420f, s * 0.800f)
                quadraticTo(s * 0.5f, s * 0.860f, s * 0.580f, s * 0.800f)
                close()
            }
        drawPath(neck, BG)
        drawCircle(FG, s * 0.145f, Offset(s * 0.5f, s * 0.400f))
    }

    private fun DrawScope.neutral(s: Float) {
        shoulders(s, 0.78f, 0.63f)
        drawCircle(FG, s * 0.155f, Offset(s * 0.5f, s * 0.375f))
    }

    private companion object {
        /**
         * ARGB literals: BG is used for the plate and the cut-outs, and FG for the figure.
         */
        val BG = Color(0xFFCFCFCF)
        val FG = Color(0xFF2B2B2B)
    }
}
