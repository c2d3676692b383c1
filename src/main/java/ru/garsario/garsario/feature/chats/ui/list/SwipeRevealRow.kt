/*
 * Renders a chat-list row that slides horizontally to show action buttons underneath it, for
 * swipes toward either side. An AnchoredDraggableState holds the row's offset, and its anchors are
 * rebuilt once the row width is measured. A derived "armed" flag marks a pull past the full-swipe
 * threshold; it drives the haptic tick and ActionsLayer's widening of the outer button. Several
 * coroutines watch the state: they claim or release the shared open key in SwipeRows, close this
 * row when another opens or it is disabled, and run the outer button when the row settles on a
 * full anchor. Taps and accessibility actions all go through press.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableDefaults
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt
import ru.garsario.garsario.feature.chats.ui.list.RowAnchor.Closed
import ru.garsario.garsario.feature.chats.ui.list.RowAnchor.EndFull
import ru.garsario.garsario.feature.chats.ui.list.RowAnchor.EndOpen
import ru.garsario.garsario.feature.chats.ui.list.RowAnchor.StartFull
import ru.garsario.garsario.feature.chats.ui.list.RowAnchor.StartOpen
import ru.garsario.garsario.ui.motion.Icon

/**
 * Each revealed button gets this width. ActionButton also uses it as the fixed width of its
 * content, so the icon and label keep their layout while the button itself grows or shrinks.
 */
private val ButtonWidth = 88.dp

/** Доля оставшейся ширины строки, после которой оттяжение взводит действие по краю. */
const val FULL_FRACTION = 0.4f

/** Общее состояние раскрытых строк списка. */
@Composable
fun rememberSwipeRows(): SwipeRows = remember { SwipeRows() }

/**
 * Строка списка со свайп-действиями: вправо открываются кнопки [start], влево — [end].
 *
 * Свайп открывает панель кнопок у края; при полном оттяжении внешняя кнопка
 * расширяется на всю ширину. Одновременно раскрыта только одна строка ([SwipeRows]).
 */
@Composable
fun SwipeRevealRow(
    key: Any,
    rows: SwipeRows,
    start: List<SwipeButton>,
    end: List<SwipeButton>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fullStart: Boolean = true,
    fullEnd: Boolean = true,
    /**
     * Заливка строки. Должна быть непрозрачной: под сдвигаемой строкой лежат
     * кнопки действий, иначе они просвечивают сквозь неё.
     */
    background: Color = MaterialTheme.colorScheme.background,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Converted on every composition, so the anchors and threshold follow the current density.
    val buttonPx = with(density) { ButtonWidth.toPx() }

    // Stays 0 until onSizeChanged reports a width. Zero blocks anchor setup, the drag gesture and
    // arming.
    var widthPx by remember { mutableFloatStateOf(0f) }

    // Created with no anchors, so the offset can be NaN until the effect below supplies them.
    // Every read of the offset falls back to 0 in that case.
    val state = remember {
        AnchoredDraggableState(initialValue = RowAnchor.Closed)
    }

    // The long-running collectors and the accessibility lambdas read these State holders. They see
    // current values without being restarted.
    val startState = rememberUpdatedState(start)
    val endState = rememberUpdatedState(end)
    // Доступность полного свайпа читается из корутин и лямбд — идёт через State.
    val fullStartState =
        rememberUpdatedState(fullStart && start.firstOrNull()?.explicitOnly != true)
    val fullEndState =
        rememberUpdatedState(fullEnd && end.firstOrNull()?.explicitOnly != true)
    val enabledState = rememberUpdatedState(enabled)

    // Анкеры зависят от ширины строки и набора кнопок.
    LaunchedEffect(widthPx, start.size, end.size, fullStartState.value, fullEndState.value) {
        // Without a measured width the full anchors would collapse onto Closed, so setup waits for
        // the first measurement.
        if (widthPx <= 0f) return@LaunchedEffect
        // Example at density 3 with a row 1080 px wide and two start buttons: buttonPx is 264,
        // StartOpen sits at 528 and StartFull at 1080. End anchors mirror these at negative
        // offsets.
        val anchors = DraggableAnchors {
            Closed at 0f
            if (start.isNotEmpty()) {
                StartOpen at buttonPx * start.size
                if (fullStartState.value) StartFull at widthPx
            }
            if (end.isNotEmpty()) {
                EndOpen at -buttonPx * end.size
                if (fullEndState.value) EndFull at -widthPx
            }
        }
        // If the current target anchor no longer exists, the row falls back to Closed. This
        // happens, for example, when full swipe is turned off while the row rests on StartFull.
        val keep = if (anchors.hasPositionFor(state.targetValue)) state.targetValue else Closed
        state.updateAnchors(anchors, keep)
    }

    // Строка «взведена», когда оттянута дальше порога полного свайпа.
    val armed by remember {
        // The sign of the offset picks the side. For the two-button example, fullThreshold(528,
        // 1080) = 528 + 552 × 0.4 = 748.8 px, so the row is armed only beyond that distance.
        derivedStateOf {
            val offset = state.offset.takeUnless { it.isNaN() } ?: 0f
            val buttons = if (offset > 0f) startState.value.size else endState.value.size
            val full = if (offset > 0f) fullStartState.value else fullEndState.value
            full && buttons > 0 && widthPx > 0f &&
                abs(offset) > fullThreshold(buttonPx * buttons, widthPx)
        }
    }
    // Тактильный отклик при смене взведения.
    LaunchedEffect(state) {
        // drop(1) skips the value seen on first collection. After that, each crossing of the
        // threshold in either direction gives one tick.
        snapshotFlow { armed }
            .distinctUntilChanged()
            .drop(1)
            .collect { haptic.performHapticFeedback(HapticFeedbackType.LongPress) }
    }

    // Открываемая строка становится открытой в общем состоянии списка.
    LaunchedEffect(state) {
        // The row claims the shared key as soon as its target leaves Closed, which can happen
        // mid-drag. Other rows then close themselves.
        snapshotFlow { state.targetValue }
            .collect { target ->
                if (target != Closed) rows.openKey = key
            }
    }
    // Открылась другая строка — закрываем эту.
    LaunchedEffect(rows.openKey) {
        // The effect restarts whenever the shared key changes. A row that is mid-animation is left
        // alone.
        if (
            rows.openKey != key &&
            state.currentValue != Closed &&
            !state.isAnimationRunning
        ) {
            state.animateTo(Closed)
        }
    }
    // Заблокированная строка закрывается, чтобы её кнопки не остались доступны.
    LaunchedEffect(enabled) {
        // Hides the buttons of a disabled row, since the gesture and the accessibility actions are
        // already turned off for it.
        if (!enabled && state.currentValue != Closed) state.animateTo(Closed)
    }

    // По остановке: закрытая строка снимает свой флаг, полный свайп исполняет
    // внешнюю кнопку.
    LaunchedEffect(state) {
        // Fires when the row comes to rest. The full-swipe flags are checked again here, because
        // the settings may have changed during the gesture.
        snapshotFlow { state.settledValue }.collect { settled ->
            val full = when (settled) {
                StartFull -> if (fullStartState.value) startState.value.firstOrNull() else null
                EndFull -> if (fullEndState.value) endState.value.firstOrNull() else null
                else -> null
            }
            if (settled == Closed && rows.openKey == key) rows.openKey = null
            if (full != null) {
                // The key is released before closing, so the later settle on Closed finds nothing
                // to clear.
                if (rows.openKey == key) rows.openKey = null
                state.animateTo(Closed)
                // animateTo suspends, so the action runs only after the row is back at Closed. It
                // is skipped if the row was disabled in the meantime.
                if (enabledState.value) full.onClick()
            }
        }
    }

    // Release without a fling goes to the next anchor once 40% of the gap is covered. Between
    // Closed (0) and StartOpen (528), that point is about 211 px.
    val fling = AnchoredDraggableDefaults.flingBehavior(
        state = state,
        positionalThreshold = { distance -> distance * 0.4f },
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 500f),
    )

    // Clipping keeps the shifted row and the widened buttons inside the row's bounds.
    val a11y = modifier
        .onSizeChanged { widthPx = it.width.toFloat() }
        .clipToBounds()
        .semantics(mergeDescendants = false) {
            // Действия свайпа доступны как специальные действия доступности;
            // у заблокированной строки их нет.
            customActions = if (enabled) {
                (start + end).map { b ->
                    CustomAccessibilityAction(b.label) {
                        // Screen-reader users get the same path as a tap: close the row, then run
                        // the action.
                        press(rows, key, scope, enabledState, state, b)
                        true
                    }
                }
            } else {
                emptyList()
            }
        }

    Box(modifier = a11y) {
        // Because the offset is read during composition, this block recomposes on every drag
        // frame.
        val offset = state.offset.takeUnless { it.isNaN() } ?: 0f

        // Кнопки действий лежат под сдвигаемой строкой.
        if (offset > 0.5f) {
            ActionsLayer(
                buttons = start,
                revealed = offset,
                armed = armed,
                fromStart = true,
                onPress = { b -> press(rows, key, scope, enabledState, state, b) },
                modifier = Modifier.matchParentSize(),
            )
        } else if (offset < -0.5f) {
            ActionsLayer(
                buttons = end,
                revealed = -offset,
                armed = armed,
                fromStart = false,
                onPress = { b -> press(rows, key, scope, enabledState, state, b) },
                modifier = Modifier.matchParentSize(),
            )
        }

        // The foreground row is drawn last, so it covers the buttons. Only it takes the drag
        // gesture.
        Box(
            modifier = Modifier
                .offset { IntOffset(offset.roundToInt(), 0) }
                .background(background)
                .anchoredDraggable(
                    state = state,
                    orientation = Orientation.Horizontal,
                    // Жест — только после замера ширины и когда строка включена.
                    enabled = enabled && widthPx > 0f,
                    flingBehavior = fling,
                ),
        ) {
            content()
        }
    }
}

/**
 * Кнопки действий под строкой. Ширина делится поровну; при взведении внешняя
 * кнопка плавно расширяется на весь слой, остальные схлопываются.
 */
@Composable
private fun ActionsLayer(
    buttons: List<SwipeButton>,
    revealed: Float,
    armed: Boolean,
    fromStart: Boolean,
    onPress: (SwipeButton) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With nothing to show, the composable returns before it starts the expand animation.
    if (buttons.isEmpty()) return
    val density = LocalDensity.current
    // Goes from 0 to 1 over 180 ms while armed, and back to 0 when the pull drops below the
    // threshold.
    val expand by animateFloatAsState(
        targetValue = if (armed) 1f else 0f,
        animationSpec = tween(durationMillis = 180),
        label = "expand",
    )
    // The widths always add up to revealed. For example, with revealed = 600 and 2 buttons, share
    // is 300. At expand 0 both buttons are 300; at expand 1 the outer one is 600 and the inner one
    // is 0.
    val share = revealed / buttons.size
    val outerTarget = share + (revealed - share) * expand
    val innerTarget = share * (1f - expand)

    Box(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .align(if (fromStart) Alignment.CenterStart else Alignment.CenterEnd),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // End buttons are reversed, so that on both sides the list's first button sits at the
            // screen edge, farthest from the row.
            val ordered = if (fromStart) buttons else buttons.reversed()
            for (b in ordered) {
                // The first list item is the outer button: the one that widens and that a full
                // swipe triggers.
                val isOuter = b === buttons.first()
                val width = with(density) { (if (isOuter) outerTarget else innerTarget).toDp() }
                // Взведённая внешняя кнопка прижимает содержимое к строке;
                // остальные — посередине своей доли.
                val align = when {
                    // An armed outer button keeps its content next to the row: at its right end on
                    // the start side, and at its left end on the end side.
                    isOuter && armed && fromStart -> Alignment.CenterEnd
                    isOuter && armed -> Alignment.CenterStart
                    else -> Alignment.Center
                }
                ActionButton(b, width, align) { onPress(b) }
            }
        }
    }
}

/**
 * Draws one pill-shaped button at the width ActionsLayer gives it. Tapping it calls onClick.
 */
@Composable
private fun ActionButton(
    b: SwipeButton,
    width: Dp,
    align: Alignment,
    onClick: () -> Unit,
) {
    // The padding makes the visible pill 6 dp narrower than its share. At width 0 the button takes
    // up no space.
    Box(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .padding(horizontal = 3.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(50))
            .background(b.color)
            // Содержимое шире кнопки обрезается.
            .clipToBounds()
            .clickable(onClickLabel = b.label, role = Role.Button, onClick = onClick),
        contentAlignment = align,
    ) {
        // The content keeps a fixed ButtonWidth even when the button is narrower, so the label
        // does not rewrap while the button animates. The parent's clip cuts off any overflow.
        Column(
            modifier = Modifier
                .requiredWidth(ButtonWidth)
                .padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon has no content description; the text label below names the action.
            Icon(b.icon, null, Modifier.size(24.dp), Color.White)
            Spacer(Modifier.height(2.dp))
            Text(
                // Длинные подписи переносятся по мягким дефисам.
                text = softHyphens(b.label),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
                style = MaterialTheme.typography.labelMedium.copy(
                    hyphens = Hyphens.Auto,
                    lineBreak = LineBreak.Paragraph,
                ),
                maxLines = 2,
            )
        }
    }
}

// Мягкие переносы в длинных подписях кнопок.
fun softHyphens(label: String): String = when (label) {
    "Непрочитанное" -> "Непро\u00ADчитан\u00ADное"
    "Прочитано" -> "Прочи\u00ADтано"
    "Открепить" -> "Откре\u00ADпить"
    "Закрепить" -> "Закре\u00ADпить"
    else -> label
}

/** Порог оттяжения для взведения: раскрытые кнопки плюс доля оставшейся ширины. */
internal fun fullThreshold(revealPx: Float, widthPx: Float): Float =
    revealPx + (widthPx - revealPx) * FULL_FRACTION

/**
 * Both taps and accessibility actions call this. It releases the shared key if this row holds it,
 * then starts closing the row.
 */
private fun press(
    rows: SwipeRows,
    key: Any,
    scope: CoroutineScope,
    enabledState: State<Boolean>,
    state: AnchoredDraggableState<RowAnchor>,
    b: SwipeButton,
) {
    // Отключённая строка действий не исполняет.
    if (!enabledState.value) return
    if (rows.openKey == key) rows.openKey = null
    scope.launch { state.animateTo(Closed) }
    // Unlike a full swipe, the action runs right away and does not wait for the close animation.
    b.onClick()
}
