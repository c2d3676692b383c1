/*
 * Builds the parts of a chat bubble in Compose. These are a closed outline path with an optional
 * tail, and a layout that puts the meta either after the last text line or below it. There is also
 * a drag wrapper that triggers a reply, a round forward button for media, and a typing indicator
 * with bouncing dots. bubblePath and metaPlacement are pure pixel calculations with no Compose
 * state. SwipeToReply keeps its shift in one Animatable that both the reply icon and the shifted
 * content read. TypingRow hosts TypingDots, whose single animated phase typingDotBump turns into a
 * separate bump for each dot.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled

// Компоненты «пузыря» чата: форма (bubblePath), текст+время (TextWithMeta),
// свайп-реплай, плавающая кнопка «переслать» поверх медиа, индикатор печати.

val BUBBLE_RADIUS = 18.dp
/**
 * Width of the strip that bubblePath reserves for the tail. TypingRow adds it to the bubble's
 * start padding so the dots sit clear of that strip.
 */
val TAIL_WIDTH = 7.dp
/**
 * Share of the distance toward the corner vertex at which corner places each Bézier control point.
 * This is the common cubic approximation of a quarter circle.
 */
private const val ARC_K = .5523f

/**
 * Один контур пузыря: все четыре угла — дуги, у крайнего (как в Telegram)
 * нижнего угла вместо дуги — лаконичный загнутый хвостик к аватару.
 * [mine]: true → хвост вправо-вниз, false → зеркально влево-вниз.
 */
fun bubblePath(
    w: Float,
    h: Float,
    radius: Float,
    tailW: Float,
    dp: Float,
    mine: Boolean,
    tail: Boolean,
): Path {
    // The tail strip is reserved even when tail is false, so a tailless bubble still leaves tailW
    // empty beside the body.
    val bodyW = w - tailW
    // The radius is capped at half the height and half the body width so opposite arcs never
    // overlap. Example: radius 36px with h = 40 gives r = 20.
    val r = radius.coerceAtMost(h / 2f).coerceAtMost(bodyW / 2f).coerceAtLeast(0f)
    val p = Path()

    // The outline is written once for the right-hand tail. For mine = false, every x becomes w −
    // x, moving the tail to the left; y is never mirrored.
    fun x(v: Float) = if (mine) v else w - v
    fun move(px: Float, py: Float) = p.moveTo(x(px), py)
    fun line(px: Float, py: Float) = p.lineTo(x(px), py)
    // Безье от текущей точки к (x3,y3), с зеркалированием по [mine].
    fun cubic(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) =
        p.cubicTo(x(x1), y1, x(x2), y2, x(x3), y3)

    // Из (ax,ay) к (bx,by) через вершину угла (cx,cy); контрольные тянутся
    // параллельно рёбрам → четверть круга с радиусом r, стыкующаяся с прямыми.
    fun corner(ax: Float, ay: Float, cx: Float, cy: Float, bx: Float, by: Float) =
        cubic(ax + (cx - ax) * ARC_K, ay + (cy - ay) * ARC_K, bx + (cx - bx) * ARC_K, by + (cy - by) * ARC_K, bx, by)

    // The path runs along the top edge, round the top-right corner, down the right side to the
    // tail or corner, back along the bottom, up the left side, and closes at the top-left.
    move(r, 0f)
    line(bodyW - r, 0f)
    corner(bodyW - r, 0f, bodyW, 0f, bodyW, r)
    if (tail) {
        // Хвостик длиной до ~16dp, загнутый к аватару (C-образная дуга).
        val hh = (16f * dp).coerceAtMost(h - r).coerceAtLeast(0f)
        line(bodyW, h - hh)
        // The first curve sweeps out to the tip at (w, h). The second curve returns slightly below
        // the bottom edge to bodyW − tailW, so the tail's base spans tailW along the bottom.
        cubic(bodyW, h - hh * .3f, bodyW + tailW * .3f, h - .6f * dp, w, h)
        cubic(w - tailW * .6f, h + .2f * dp, bodyW - tailW * .2f, h - .4f * dp, bodyW - tailW, h)
    } else {
        // Without a tail, the right side ends in an ordinary rounded corner.
        line(bodyW, h - r)
        corner(bodyW, h - r, bodyW, h, bodyW - r, h)
    }
    line(r, h)
    corner(r, h, 0f, h, 0f, h - r)
    line(0f, r)
    corner(0f, r, 0f, 0f, r, 0f)
    p.close()
    return p
}

/**
 * The text slot receives a callback that stores each new TextLayoutResult in a one-slot array. The
 * array is remembered, so storing a result writes no Compose state and causes no recomposition.
 * The measure policy is rebuilt only when gap changes and always gets the same array. The text
 * content is emitted before the meta, so the policy sees the measurables in that order.
 */
@Composable
fun TextWithMeta(text: @Composable (onTextLayout: (TextLayoutResult) -> Unit) -> Unit, meta: @Composable () -> Unit, modifier: Modifier = Modifier, gap: Dp = 8.dp) {
    val layout = remember { arrayOfNulls<TextLayoutResult>(1) }
    val measurePolicy = remember(gap) { TextWithMetaPolicy(layout, gap) }
    Layout(content = { text { layout[0] = it }; meta() }, modifier = modifier, measurePolicy = measurePolicy)
}

/**
 * The right edge of the last line is rounded up so inline meta never overlaps a fractional pixel,
 * for example 123.2 becomes 124. Text with no lines gives 0.
 */
internal fun lastLineRight(tl: TextLayoutResult): Int = if (tl.lineCount == 0) 0 else ceil(tl.getLineRight(tl.lineCount - 1)).toInt()

/**
 * Meta goes inline only when the last line is left-to-right and lastLineRight + gap + metaWidth
 * fits in maxWidth. Example: text 200×40, last-line right 120, gap 16, meta 50×16, max 300, drop
 * 4. The inline width 186 fits, so y = 40 − 16 + 4 = 28, width = 200, height = max(40, 44) = 44,
 * and the flag is true. Otherwise the meta is stacked on its own row at y = textHeight, and the
 * heights add up.
 */
fun metaPlacement(textWidth: Int, textHeight: Int, lastLineRight: Int, lastLineRtl: Boolean, metaWidth: Int, metaHeight: Int, maxWidth: Int, gap: Int, drop: Int): MetaPlacement {
    val inlineWidth = lastLineRight + gap + metaWidth
    return if (!lastLineRtl && inlineWidth <= maxWidth) {
        val y = (textHeight - metaHeight + drop).coerceAtLeast(0)
        MetaPlacement(maxOf(textWidth, inlineWidth), maxOf(textHeight, y + metaHeight), y, true)
    } else MetaPlacement(maxOf(textWidth, metaWidth), textHeight + metaHeight, textHeight, false)
}

// ======================= SWIPE-TO-REPLY BAR =======================

/**
 * Telegram/iOS-style свайп слева направо, открывающий ответ: трек 1:1 до
 * 56dp, дальше резиновый 0.35×. Кружок-стрелка проступает уже с первого
 * пикселя (проявляется скейлом+альфой), на 56dp — вибрация, на отпускании —
 * ответ + отскок через spring; неуспех → плавно сползает обратно.
 */
@Composable
fun SwipeToReply(enabled: Boolean, onReply: () -> Unit, content: @Composable () -> Unit) {
    // When disabled, the content gets no gesture handling and no icon. Because the remember calls
    // below are then skipped, the offset and threshold state start fresh when enabled turns true
    // again.
    if (!enabled) {
        content()
        return
    }
    // Horizontal shift in pixels, from 0 to 80dp. It is read only inside graphicsLayer and offset
    // lambdas, so a drag repaints or re-places the content without recomposing.
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // pointerInput(Unit) never restarts, so the handler goes through this holder to call the
    // latest onReply.
    val currentReply by rememberUpdatedState(onReply)
    // Tracks whether the drag is currently past 56dp. It limits the haptic to one per crossing and
    // decides whether releasing the drag replies.
    var thresholdReached by remember { mutableStateOf(false) }
    Box(
        Modifier.pointerInput(Unit) {
            val maxPx = 80.dp.toPx()
            val thresholdPx = 56.dp.toPx()
            // Past the threshold, movement counts at 0.35×, in both directions. Example at density
            // 1: current 60, drag +10, next 63.5. The result is then clamped to 0–80dp, so
            // leftward drags never go negative. On release, fire is read before the reset, so a
            // drag pulled back below 56dp springs back without replying.
            detectHorizontalDragGestures(
                onDragEnd = {
                    val fire = thresholdReached
                    thresholdReached = false
                    scope.launch { offset.animateTo(0f, spring(dampingRatio = .7f)) }
                    if (fire) currentReply()
                },
                onDragCancel = {
                    thresholdReached = false
                    scope.launch { offset.animateTo(0f, spring(dampingRatio = .7f)) }
                },
                onHorizontalDrag = { change, dragAmount ->
                    val current = offset.value
                    val raw = current + dragAmount * if (current > thresholdPx) .35f else 1f
                    val next = raw.coerceIn(0f, maxPx)
                    if (next != current) {
                        // The event is consumed only when the offset actually moves. At 0 dragging
                        // left, or at 80dp dragging right, the event is left unconsumed.
                        change.consume()
                        scope.launch { offset.snapTo(next) }
                    }
                    if (!thresholdReached && next >= thresholdPx) {
                        thresholdReached = true
                        // Dropping back below the threshold clears the flag, so crossing 56dp
                        // again vibrates again.
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    } else if (thresholdReached && next < thresholdPx) thresholdReached = false
                },
            )
        },
    ) {
        // Кружок-стрелка ответа слева под контентом: проявляется скейлом+альфой
        // по мере сдвига до 56dp.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 14.dp)
                .size(32.dp)
                .graphicsLayer {
                    // Progress toward the same 56dp threshold, from 0 to 1. At 28dp, tt = 0.5,
                    // giving alpha 0.5 and scale 0.8.
                    val tt = (offset.value / 56.dp.toPx()).coerceIn(0f, 1f)
                    alpha = tt
                    scaleX = 0.6f + 0.4f * tt
                    scaleY = 0.6f + 0.4f * tt
                }
                .background(Color.Black.copy(alpha = .22f), CircleShape)
                .clearAndSetSemantics {},
            contentAlignment = Alignment.Center,
        ) { Icon(XionIcons.replyOutlined, null, Modifier.size(20.dp), Color.White) }
        // The content is drawn after the icon and therefore covers it while the offset is 0.
        Box(Modifier.offset { IntOffset(offset.value.roundToInt(), 0) }) { content() }
    }
}

// ======================= MEDIA FORWARD BUTTON (поверх фото/видео) =======================
/**
 * ПЕРЕСЛАТЬ ПОВЕРХ МЕДИА: плавающая полупрозрачная круглая кнопка с иконкой
 * «вперёд» поверх фото/видео.
 */
@Composable
fun MediaForwardButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The clip comes before background and clickable so the ripple stays circular. "Переслать"
    // serves as both the click label and the description, and the icon has a null description so
    // it is not read twice.
    Box(modifier = modifier.size(34.dp).clip(CircleShape).background(Color.Black.copy(alpha = .28f)).clickable(onClickLabel = "Переслать", onClick = onClick).semantics { contentDescription = "Переслать" }, contentAlignment = Alignment.Center) { Icon(XionIcons.forward, null, Modifier.size(20.dp), Color.White) }
}

// ======================= TYPING =======================
/**
 * Индикатор печати в чате (iOS-стиль): лента плавно раскрывается/схлопывается,
 * появляется пузырь в цветах чужого сообщения, а внутри — три точки, у
 * каждой свой цикл «подпрыг + свет» со сдвигом 0.2 фазы (волна). В группе у
 * чипа аватар первого печатающего. Без motion — статичные точки.
 */
@Composable
fun TypingRow(row: ChatRow.Typing, colors: BubbleColors, group: Boolean) {
    // Имена держим последними непустыми — чтобы во время exit-анимации
    // (виджет ещё на экране, а пачка уже пустая) лейбл не исчез разом.
    var names by remember { mutableStateOf(row.typers) }
    // The names are replaced only by a non-empty, different list. Once typers empties, the last
    // names stay visible during the exit animation.
    if (row.typers.isNotEmpty() && row.typers != names) names = row.typers
    Column(Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(1.dp))
        // Visibility follows row.typers rather than names, so the exit starts as soon as the list
        // empties.
        AnimatedVisibility(
            visible = row.typers.isNotEmpty(),
            enter = expandVertically(animationSpec = tween(220), expandFrom = Alignment.Bottom) +
                fadeIn(tween(220)),
            exit = shrinkVertically(animationSpec = tween(200), shrinkTowards = Alignment.Bottom) +
                fadeOut(tween(160)),
        ) {
            val lead = names.firstOrNull()
            // Единый текст для SR: лейбл строится из видимого списка, не
            // дёргаясь, пока виджет уезжает за пустую пачку в exit-анимации.
            val textLabel = ChatSocketEvents.typingLabel(names.map { TypingSignal(true, it.name, it.userId) }, !group)
                ?: "печатает…"
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 12.dp, top = 8.dp)
                    .semantics {
                        // A polite live region lets screen readers announce label changes without
                        // interrupting current speech.
                        liveRegion = LiveRegionMode.Polite
                        contentDescription = textLabel
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                // The avatar is shown only in groups, and only when there is a first typer.
                if (group && lead != null) {
                    UserAvatar(lead.avatarUrl, lead.name, modifier = Modifier.padding(end = 6.dp), size = 32.dp, userId = lead.userId)
                }
                Box(
                    Modifier
                        .clip(BubbleShape(false, true))
                        .background(colors.otherBackground)
                        .border(1.dp, colors.otherBorder, BubbleShape(false, true))
                        .padding(start = TAIL_WIDTH + 12.dp, end = 14.dp, top = 8.dp, bottom = 10.dp),
                ) {
                    Column {
                        if (group && lead != null && lead.name.isNotEmpty()) {
                            // With several typers, the shared label is shown with any " печатают…"
                            // suffix removed. With one typer, only that typer's name is shown.
                            val nameLabel = if (names.size > 1) textLabel.removeSuffix(" печатают…") else lead.name
                            Text(
                                nameLabel,
                                color = colors.otherAccent,
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.padding(bottom = 4.dp),
                            )
                        }
                        TypingDots(colors.otherMeta, Modifier.padding(top = 2.dp))
                    }
                }
            }
        }
    }
}

/** Пульсирующие точки. Анимация гейтится [LocalUiMotionEnabled]. */
@Composable
fun TypingDots(color: Color, modifier: Modifier = Modifier) {
    // With motion off, the phase stays 0. typingDotBump(0, 0) and typingDotBump(0, 1) are both 0
    // (dot 1 wraps to t = 0.8, outside the window), and dot 2 is likewise 0. All dots therefore
    // stay still at alpha 0.4.
    val motion = LocalUiMotionEnabled.current
    val phase = if (motion) {
        // The transition exists only in the motion branch, so switching motion back on restarts
        // the cycle from 0.
        val t = rememberInfiniteTransition(label = "typing")
        // The phase runs linearly from 0 to 1 every 1200ms and then jumps back to 0.
        t.animateFloat(0f, 1f, infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart), label = "phase").value
    } else 0f
    Row(modifier.height(14.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        repeat(3) { i ->
            // «Подпрыг» точки в окне 0.4 фазы со сдвигом 0.2 на каждую точку.
            // Форма — парабола 1 − (2x − 1)²; от одного bump считаются и
            // сдвиг, и альфа.
            val bump = typingDotBump(phase, i)
            Box(Modifier.size(8.dp).graphicsLayer {
                // A full bump raises a dot by 3dp and brings its alpha from 0.4 to 1.
                translationY = -bump * 3.dp.toPx()
                alpha = .4f + .6f * bump
            }.background(color, CircleShape))
        }
    }
}

/**
 * Each index delays the dot by 0.2 of the cycle, and a negative local phase wraps by adding 1. For
 * phase values in 0..1, this holds for indices up to 5. A dot is raised only while t ≤ 0.4, which
 * is 480ms of the 1200ms cycle, and peaks at t = 0.2. Example: phase 0.3, index 1 gives local 0.1,
 * x = 0.25, bump = 1 − 0.25 = 0.75.
 */
fun typingDotBump(phase: Float, index: Int): Float {
    val local = phase - index * .2f
    val t = if (local < 0f) local + 1f else local
    val window = .4f
    if (t > window) return 0f
    val x = t / window
    return (1f - (2f * x - 1f) * (2f * x - 1f)).coerceIn(0f, 1f)
}
