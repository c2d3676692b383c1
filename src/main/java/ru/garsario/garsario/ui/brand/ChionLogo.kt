package ru.garsario.garsario.ui.brand

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import ru.garsario.garsario.core.theme.LocalAppPalette

/**
 * Логотип приложения HEON: векторное дерево на круглом градиентном фоне.
 * Дерево строится процедурно в Canvas, без растровых ресурсов.
 *
 * По умолчанию цвета фона берутся из токенов текущей палитры приложения ([LocalAppPalette]):
 * primary/secondary, дерево — белое.
 */
@Composable
fun ChionLogo(
    modifier: Modifier = Modifier,
    size: Dp = 88.dp,
    background1: Color = LocalAppPalette.current.primary,
    background2: Color = LocalAppPalette.current.secondary,
    foreground: Color = Color.White,
) {
    Canvas(
        modifier = modifier
            .size(size)
            .semantics { contentDescription = "Логотип HEON" },
    ) {
        drawChionLogo(background1, background2, foreground)
    }
}

/**
 * Only the width is read, so the circle fits only on a square canvas; ChionLogo guarantees this
 * with Modifier.size(size), which sets both sides equal.
 */
private fun DrawScope.drawChionLogo(bg1: Color, bg2: Color, fg: Color) {
    val w = size.width
    val center = Offset(w / 2f, size.height / 2f)
    val radius = w / 2f

    // Фон: диагональный градиент.
    drawCircle(
        brush = Brush.linearGradient(
            colors = listOf(bg1, bg2),
            start = Offset(center.x - radius, center.y - radius),
            end = Offset(center.x + radius, center.y + radius),
        ),
        radius = radius,
        center = center,
    )

    // Дальше рисуем дерево в обрезке по кругу — ничто не выйдет за край и не выглядит квадратным.
    val circle = Path().apply { addOval(Rect(center, radius)) }
    // Every coordinate below is a fraction of w, so the tree scales with the logo size.
    clipPath(circle) {
        // Рисуем дерево сдвинутым ниже центра — так оно визуально центрируется в круге
        // (корни спускаются под центр, крона уходит вверх).
        translate(top = w * 0.20f) {
            val trunkStroke = Stroke(width = w * 0.045f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // groundY is measured from the untranslated center; after the 0.20w shift the ground
            // sits at center.y + 0.26w.
            val groundY = center.y + w * 0.06f

            // Земля.
            drawLine(fg.copy(alpha = 0.5f), Offset(center.x - w * 0.30f, groundY), Offset(center.x + w * 0.30f, groundY), strokeWidth = w * 0.018f)

            // Ствол.
            val trunkTop = center.y - w * 0.02f
            drawLine(fg, Offset(center.x, groundY), Offset(center.x, trunkTop), strokeWidth = trunkStroke.width, cap = StrokeCap.Round)

            // Ветви: тройное разветвление от вершины ствола.
            drawBranch(center, trunkTop, fg, trunkStroke, angleDeg = 90f, len = w * 0.20f)
            // Angles are mirrored around 90°, so 58° leans right and 122° leans left by the same
            // amount.
            drawBranch(center, trunkTop, fg, trunkStroke, angleDeg = 58f, len = w * 0.18f)
            drawBranch(center, trunkTop, fg, trunkStroke, angleDeg = 122f, len = w * 0.18f)

            // Крона: облако из перекрывающихся кругов.
            drawClump(fg, w, center, 0f, -0.20f, 0.185f)
            drawClump(fg, w, center, -0.16f, -0.17f, 0.135f)
            drawClump(fg, w, center, 0.16f, -0.17f, 0.135f)
            drawClump(fg, w, center, -0.11f, -0.30f, 0.135f)
            drawClump(fg, w, center, 0.11f, -0.30f, 0.135f)
            drawClump(fg, w, center, 0f, -0.355f, 0.125f)
            // Нижние части кроны ближе к стволу.
            drawClump(fg, w, center, -0.08f, -0.11f, 0.105f)
            drawClump(fg, w, center, 0.08f, -0.11f, 0.105f)

            // Корни: изогнутые штрихи ниже земли.
            val rootStroke = Stroke(width = w * 0.030f, cap = StrokeCap.Round)
            // The deepest root ends 1.1 × 0.16w ≈ 0.18w below the ground, at about center.y +
            // 0.44w, still within the radius of 0.5w.
            drawRoot(center, groundY, fg, rootStroke, angleDeg = 90f, len = w * 0.16f)
            drawRoot(center, groundY, fg, rootStroke, angleDeg = 55f, len = w * 0.20f)
            drawRoot(center, groundY, fg, rootStroke, angleDeg = 125f, len = w * 0.20f)
            drawRoot(center, groundY, fg, rootStroke, angleDeg = 35f, len = w * 0.16f)
            drawRoot(center, groundY, fg, rootStroke, angleDeg = 145f, len = w * 0.16f)
        }
    }
}

/**
 * Шапка экрана с лого и названием.
 * Цвета берём из текущей темы, поэтому работает и в светлой, и в тёмной.
 */
@Composable
fun BrandHeader(subtitle: String, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    androidx.compose.foundation.layout.Column(
        modifier = modifier,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The logo keeps its own LocalAppPalette defaults; only the text colors follow
        // MaterialTheme.
        ChionLogo(size = 96.dp)
        androidx.compose.foundation.layout.Spacer(Modifier.height(18.dp))
        Text(
            text = "HEON",
            color = scheme.onSurface,
            fontSize = 30.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.5.sp,
        )
        androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
        Text(
            text = subtitle,
            color = scheme.onSurface.copy(alpha = 0.6f),
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/** Прямая ветвь от вершины ствола под углом [angleDeg] (90° = строго вверх). */
private fun DrawScope.drawBranch(
    c: Offset,
    trunkTop: Float,
    fg: Color,
    stroke: Stroke,
    angleDeg: Float,
    len: Float,
) {
    val rad = Math.toRadians(angleDeg.toDouble())
    val from = Offset(c.x, trunkTop)
    // Screen y grows downward, so -abs(sin) always points the branch up. At 58° with len 0.18w,
    // the offset is about (+0.095w, -0.153w).
    val to = from + Offset((cos(rad) * len).toFloat(), (-abs(sin(rad)) * len).toFloat())
    drawLine(fg, from, to, strokeWidth = stroke.width, cap = StrokeCap.Round)
}

/** Кружок кроны: смещение и радиус задаются долями ширины, чтобы работало при любом размере. */
private fun DrawScope.drawClump(
    fg: Color,
    w: Float,
    c: Offset,
    dx: Float,
    dy: Float,
    rr: Float,
) {
    // At 88dp, the largest clump (rr 0.185) has a radius of about 16.3dp.
    drawCircle(fg, radius = rr * w, center = Offset(c.x + dx * w, c.y + dy * w))
}

/** Корень-штрих под углом [angleDeg] (90° = строго вниз), изгибающийся вниз от земли. */
private fun DrawScope.drawRoot(
    c: Offset,
    groundY: Float,
    fg: Color,
    rootStroke: Stroke,
    angleDeg: Float,
    len: Float,
) {
    val rad = Math.toRadians(angleDeg.toDouble())
    val dirX = cos(rad).toFloat()
    // abs keeps every root below the ground line, even for angles past 180°.
    val dirY = abs(sin(rad)).toFloat() // всегда вниз
    val start = Offset(c.x, groundY)
    val mid = start + Offset(dirX * len * 0.6f, dirY * len * 0.6f)
    // end continues in the same direction as mid, so the root ends 0.6 + 0.5 = 1.1 × len from
    // start.
    val end = mid + Offset(dirX * len * 0.5f, dirY * len * 0.5f)
    val path = Path().apply {
        moveTo(start.x, start.y)
        quadraticTo(mid.x, mid.y, end.x, end.y)
    }
    drawPath(path, color = fg, style = rootStroke)
}
