/*
 * Lays out a message from two children, text first and meta second. The text size, the value
 * lastLineRight gives for the layout stored in lastLayout[0] (or the text width when the slot is
 * null), the last paragraph's direction and the meta size all go to metaPlacement. It returns the
 * final width, height and meta Y offset. The text is placed at the origin and the meta against the
 * right edge, while intrinsics assume side-by-side widths and stacked heights.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Раскладка сообщения: текст слева, мета (время и т.п.) прижата к правому краю —
 * либо в одну линию с последней строкой текста, либо под ней (см. [metaPlacement]).
 */
internal class TextWithMetaPolicy(
    private val lastLayout: Array<TextLayoutResult?>,
    private val gap: Dp,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Children are read by index, so the text must come before the meta.
        val text = measurables[0]
        val looseWidth = constraints.maxWidth

        // With the minimum dropped, the text keeps its natural size, and the width is fitted back
        // to the constraints after placement.
        val textP = text.measure(constraints.copy(minWidth = 0, minHeight = 0))
        // Мета меряется без минимума, не шире доступной ширины.
        val metaP = measurables[1].measure(Constraints(maxWidth = looseWidth))
        val textWidth = lastLayout[0]?.let { lastLineRight(it) } ?: textP.width
        val lastDir = lastLayout[0]?.let {

            // The index of the last character is clamped so that empty text gives 0, not -1. For
            // "ab" it is 1.
            val i = (it.layoutInput.text.length - 1).coerceAtLeast(0)

            // With no stored layout this is false, so it is treated as left-to-right.
            it.lineCount > 0 && it.getParagraphDirection(i) == ResolvedTextDirection.Rtl
        } ?: false
        return metaPlacement(
            textP.width,
            textP.height,
            textWidth,
            lastDir,
            metaP.width,
            metaP.height,
            looseWidth,
            gap.roundToPx(),
            3.dp.roundToPx(),
        ).let { p ->
            val width = p.width.coerceIn(constraints.minWidth, constraints.maxWidth)
            // For example, a width of 250 under a maximum of 200 becomes 200.
            layout(width, p.height) {
                textP.place(0, 0)

                // The meta's x is taken from the clamped width, so it stays on the right edge.
                metaP.place(width - metaP.width, p.metaY)
            }
        }
    }

    /**
     * Widest case: text, gap and meta on one line.
     */
    override fun IntrinsicMeasureScope.maxIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>, height: Int,
    ) = measurables[0].maxIntrinsicWidth(height) + gap.roundToPx() +
        measurables[1].maxIntrinsicWidth(height)

    /**
     * Narrowest case: the wider of the two children.
     */
    override fun IntrinsicMeasureScope.minIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>, height: Int,
    ) = measurables[0].minIntrinsicWidth(height).coerceAtLeast(measurables[1].minIntrinsicWidth(height))

    /**
     * Heights add up as if the meta sits below the text.
     */
    override fun IntrinsicMeasureScope.minIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>, width: Int,
    ) = measurables[0].minIntrinsicHeight(width) + measurables[1].minIntrinsicHeight(width)

    override fun IntrinsicMeasureScope.maxIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>, width: Int,
    ) = measurables[0].maxIntrinsicHeight(width) + measurables[1].maxIntrinsicHeight(width)
}
