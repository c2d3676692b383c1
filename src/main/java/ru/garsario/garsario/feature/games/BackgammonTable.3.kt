package ru.garsario.garsario.feature.games

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

// Draws one pip at the given fraction of the die's size: a light rim shifted down, then the dark pip.
private fun drawDiePip(canvas: DrawScope, x: Float, y: Float) {
    val c = Offset(canvas.size.width * x, canvas.size.height * y)
    // Pip radius is 7.5% of die width; a 40px die gives r = 3px and a rim of about 3.57px.
    val r = canvas.size.width * 0.075f
    // Given in dp so the rim's shift keeps one physical size on every density.
    val shadow = Offset(0f, with(canvas) { 0.5.dp.toPx() })
    canvas.drawCircle(Color(0xA0_FF_FD_F4), r * 1.19f, c + shadow)
    canvas.drawCircle(Brush.radialGradient(listOf(Color(0xFF_27_1E_1A), Color(0xFF_43_30_26)), c, r), r, c)
}

// Clicking the selected source clears it; otherwise the single move to this point is made,
// or the point becomes the source if a checker may start there.
private fun handlePointClick(targets: List<CheckerMove>, point: Int, onMove: (JsonObject) -> Unit, sources: Set<Int>, source: MutableState<Int?>) {
    // singleOrNull yields null when no move or more than one move ends here, so an ambiguous
    // target is never moved to.
    val target = targets.singleOrNull { it.to == point }
    // Order matters: clicking the current source always deselects it, even if a move ends there,
    // and a move wins over selecting a source.
    if (source.value == point) source.value = null else if (target != null) onMove(target.command()) else if (point in sources) source.value = point
}

@Composable
private fun ColumnScope.backgammonMenuItems(
    bearing: List<CheckerMove>,
    choosingDie: MutableState<Boolean>,
    onMove: (JsonObject) -> Unit,
) {
    bearing.forEach { move ->
        val choose = remember(choosingDie, onMove, move) { { choosingDie.value = false; onMove(move.command()) } }
        DropdownMenuItem(
            text = { Row(verticalAlignment = Alignment.CenterVertically) {
                BackgammonDie(move.die, Modifier.size(24.dp))
                Spacer(Modifier.width(8.dp))
                Text("Использовать ${move.die}")
            } },
            onClick = choose,
        )
    }
}

private fun pointSemantics(label: String, source: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label
    // Other points leave selected unset rather than false.
    if (source) semantics.selected = true
}
