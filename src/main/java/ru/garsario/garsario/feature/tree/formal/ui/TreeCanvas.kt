/*
 * Lays out a family tree once per tree and scale factor, then shows it as a pannable, zoomable
 * view: connecting lines are drawn on a Canvas and person cards are placed over them at layout
 * positions. Both sit inside one layer that is scaled and translated by the shared `scale` and
 * `offset` state. Pinch and drag gestures update that state, keep the point under the fingers
 * fixed, and clamp the offset against the viewport size recorded by `onSizeChanged`. Tapping a
 * card passes its person to the caller.
 */
package ru.garsario.garsario.feature.tree.formal.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.tree.formal.data.FamilyTree
import ru.garsario.garsario.feature.tree.formal.data.TreePerson
import ru.garsario.garsario.feature.tree.formal.layout.Pt
import ru.garsario.garsario.feature.tree.formal.layout.TreeGeometry
import ru.garsario.garsario.feature.tree.formal.layout.TreeLayout
import ru.garsario.garsario.feature.tree.formal.layout.TreeMetrics

// базовый коэффициент отображения дерева; увеличение шрифта (Д) множит итоговый коэффициент
private const val NODE_BASE_SCALE = 1.15f

// итоговый коэффициент дерева при данной Д (≥ базы)
fun nodeScale(fontScale: Float): Float = NODE_BASE_SCALE * maxOf(1f, fontScale)

// фасад дерева: рисует layout через Compose Canvas с pinch/pan, клик по карточке

@Composable
fun TreeCanvas(
    tree: FamilyTree,
    onTapPerson: (TreePerson) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // The factor never drops below the base value. For example, font scale 0.85 gives 1.15, and
    // font scale 1.3 gives 1.15 × 1.3 = 1.495.
    val k = nodeScale(density.fontScale)
    // The layout is recomputed only when the tree or the factor changes, so a font-size change
    // rebuilds it with scaled metrics.
    val layout = remember(tree, k) { TreeLayout.compute(tree, TreeMetrics().scaled(k.toDouble())) }
    val scheme = MaterialTheme.colorScheme
    val parentColor = scheme.primary.copy(alpha = 0.55f)
    val spouseColor = scheme.secondary.copy(alpha = 0.8f)

    // These values are remembered without keys, so the zoom and pan survive recomposition and
    // carry over when a different tree is passed.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    var viewport by remember { mutableStateOf(IntSize.Zero) }

    // Layout sizes are in dp; they are converted to pixels because gesture offsets and the
    // viewport size are in pixels.
    val contentW = with(density) { layout.canvasWidth.dp.toPx() }
    val contentH = with(density) { layout.canvasHeight.dp.toPx() }
    // запас 300 dp за границами холста при перетаскивании
    val margin = with(density) { 300.dp.toPx() }

    Box(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { viewport = it }
            .pointerInput(contentW, contentH, margin) {
                // The detector restarts when the content size or margin changes, so the clamp uses
                // current sizes; the state values are read fresh on each event.
                detectTransformGestures { centroid, pan, zoom, _ ->
                    val newScale = (scale * zoom).coerceIn(0.3f, 2.5f)
                    // фокальная точка: точка под пальцами не убегает
                    val raw = centroid - (centroid - offset) * (newScale / scale) + pan
                    offset = Offset(
                        x = TreeGeometry.clampAxis(raw.x, viewport.width.toFloat(), contentW, margin, newScale),
                        y = TreeGeometry.clampAxis(raw.y, viewport.height.toFloat(), contentH, margin, newScale),
                    )
                    scale = newScale
                }
            },
    ) {
        // Unbounded wrapping plus a required size lets this box keep the full canvas size even
        // when it is larger than the viewport. The outer box then clips the overflow.
        Box(
            modifier = Modifier
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .requiredSize(layout.canvasWidth.dp, layout.canvasHeight.dp)
                .graphicsLayer {
                    // With a top-left origin, the translation is exactly where the content's
                    // corner lands. This is what the focal-point formula assumes.
                    transformOrigin = TransformOrigin(0f, 0f)
                    scaleX = scale
                    scaleY = scale
                    translationX = offset.x
                    translationY = offset.y
                },
        ) {
            // рёбра под карточками
            TreeEdges(layout, parentColor, spouseColor, Modifier.fillMaxSize())
            // карточки
            val w = layout.metrics.nodeW.dp
            val h = layout.metrics.nodeH.dp
            // Cards are composed after the edges, so they draw on top. Their dp positions are in
            // unscaled layout space, and the layer scales them together with the lines.
            for (box in layout.nodes.values) {
                PersonNode(
                    person = box.person,
                    nodeScale = k,
                    onClick = { onTapPerson(box.person) },
                    modifier = Modifier.offset(box.x.dp, box.y.dp).size(w, h),
                )
            }
        }
    }
}

/**
 * Draws parent links as polylines and spouse links as dashed segments. Layout points in dp are
 * converted with the canvas density.
 */
@Composable
private fun TreeEdges(
    layout: TreeLayout,
    parentColor: Color,
    spouseColor: Color,
    modifier: Modifier,
) {
    Canvas(modifier) {
        // точка раскладки (dp) в пикселях холста
        fun Pt.px() = Offset(x.dp.toPx(), y.dp.toPx())

        val parentStroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
        for (edge in layout.parentEdges) {
            // A link for which no path is returned is skipped.
            val pts = TreeGeometry.parentPath(layout, edge.fromId, edge.toId) ?: continue
            val path = Path().apply {
                val start = pts.first().px()
                moveTo(start.x, start.y)
                // The first point is already used by `moveTo`, so only the remaining points add
                // segments.
                pts.drop(1).forEach { p -> val o = p.px(); lineTo(o.x, o.y) }
            }
            drawPath(path, parentColor, style = parentStroke)
        }
        val spouseWidth = 2.5.dp.toPx()
        for (edge in layout.spouseEdges) {
            val (a, b) = TreeGeometry.spouseLine(layout, edge.fromId, edge.toId) ?: continue
            // Each dash is drawn as its own line segment with the same colour and width.
            for ((s, e) in TreeGeometry.dashes(a, b)) {
                drawLine(spouseColor, s.px(), e.px(), strokeWidth = spouseWidth)
            }
        }
    }
}
