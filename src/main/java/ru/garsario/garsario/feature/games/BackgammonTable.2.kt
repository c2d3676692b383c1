/*
 * Renders a backgammon point and a die as Compose UI elements. BackgammonPoint turns a signed
 * checker count into a capped checker number, an accessibility label and a number overlay. It
 * hands the drawing to backgammonPointDraw and the semantics to backgammonPointSemantics. The
 * point is clickable only while it is available or a destination. BackgammonDie styles a canvas
 * and leaves the pips and semantics to the backgammonDie helpers.
 */
package ru.garsario.garsario.feature.games

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * Label colour for points that can be clicked, so the highlighted text matches the clickable
 * state.
 */
private val InlayGold = Color(0xFFECC27C)

@Composable
private fun BackgammonPoint(
    point: Int,
    count: Int,
    top: Boolean,
    alternate: Boolean,
    source: Boolean,
    available: Boolean,
    destination: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // At most 15 checkers are drawn on a point.
    val checkers = abs(count).coerceAtMost(15)
    // Destination is checked first, so a destination's label never reports its checkers. The sign
    // of count picks the colour wording: for example, count -3 gives 3 checkers with the
    // dark-checker text.
    val label =
        when {
            destination -> "Доступный пункт $point"
            checkers == 0 -> "Пункт $point, пусто"
            count > 0 -> "Пункт $point, светлые шашки: $checkers"
            else -> "Пункт $point, тёмные шашки: $checkers"
        }
    // Merging descendants makes the canvas and number read as a single accessibility node.
    Box(modifier.then(if (available || destination) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier).semantics(mergeDescendants = true) { backgammonPointSemantics(label, source, this) }, contentAlignment = Alignment.TopStart) {
        // Gets both the raw signed count, for colour, and the capped number, for how many to draw.
        Canvas(Modifier.matchParentSize()) { backgammonPointDraw(top, alternate, source, destination, checkers, count, available, this) }
        // Above 5 checkers the total is added: point 6 with 8 checkers shows "6·8", auto-sized
        // between 4 and 9 sp to fit.
        BasicText(
            text = if (checkers > 5) "$point·$checkers" else point.toString(),
            modifier = Modifier.align(if (top) Alignment.TopCenter else Alignment.BottomCenter).fillMaxWidth(),
            style = TextStyle(color = if (available || destination) InlayGold else Color(0xFFFFDFB1), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(4.sp, 9.sp, .5.sp),
        )
    }
}

@Composable
private fun BackgammonDie(value: Int, modifier: Modifier) {
    val shape = RoundedCornerShape(6.dp)
    // The shadow comes before the clip so it is not cut off, and the border is drawn over the
    // gradient.
    Canvas(
        modifier
            .shadow(2.dp, shape)
            .clip(shape)
            .background(Brush.linearGradient(listOf(Color(0xFFFFFAEF), Color(0xFFEEE4D2), Color(0xFFC6AE91))))
            .border(1.dp, Color(0xFFCEB899), shape)
            .semantics { backgammonDieSemantics(value, this) },
    ) { backgammonDieDraw(value, this) }
}
