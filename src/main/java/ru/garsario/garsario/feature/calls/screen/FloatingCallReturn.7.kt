/*
 * Draws a floating call button that opens a radial wheel of call actions over the whole screen.
 * The button's place is kept as a height fraction plus a left/right flag, both seeded from the
 * session and handed to the drag-end handler. callWheelGeometry turns them into pixels, and a drag
 * in progress overrides the center through movingOffset. When open, the wheel shows a scrim and
 * animated petals, or a context menu if the layout is compact. Taps, drags, keys, hover and petal
 * clicks all change one shared set of MutableState holders, and closeMenu is their common reset.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryIcons
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FloatingContextMenu
import ru.garsario.garsario.ui.motion.XionMotion
import ru.garsario.garsario.ui.platform.onHover
import ru.garsario.garsario.ui.platform.onRightClick

@Composable
fun FloatingCallReturn(
    session: CallSessionState,
    hidden: Boolean,
    captureVm: CallCaptureViewModel,
    capture: (CallCaptureContext) -> Unit,
    modifier: Modifier = Modifier
) {
    val engine = Xion.graph.callEngine()
    val callState = engine.state.collectAsState()
    val expanded = remember { mutableStateOf(false) }
    val submenuOpen = remember { mutableStateOf(false) }
    val selectedIndex = remember { mutableStateOf<Int?>(null) }
    val gestureActive = remember { mutableStateOf(false) }
    val devicesOpen = remember { mutableStateOf(false) }
    val gestureMoved = remember { mutableStateOf(false) }
    // Keyed on the session value, so a new buttonFraction from the session replaces whatever the
    // local state held, while drags between such changes stay local.
    val yFraction = remember(session.buttonFraction) { mutableFloatStateOf(session.buttonFraction) }
    // Same keying as yFraction: the session decides the side again whenever its
    // buttonLeftByDefault changes.
    val leftByDefault = remember(session.buttonLeftByDefault) { mutableStateOf(session.buttonLeftByDefault) }
    // Both offsets stay null outside a gesture; movingOffset is non-null only while the button is
    // being dragged.
    val dragPoint = remember { mutableStateOf<Offset?>(null) }
    val movingOffset = remember { mutableStateOf<Offset?>(null) }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // Zero-sized constraints are clamped to one pixel, so the geometry and later fraction math
        // never work with a zero extent.
        val w = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        val h = constraints.maxHeight.toFloat().coerceAtLeast(1f)
        val compactSize = with(density) { 64.dp.toPx() }
        val gap = with(density) { 4.dp.toPx() }
        val fabSize = with(density) { 44.dp.toPx() }
        // Converts the stored fraction to pixels, e.g. fraction 0.25 on an 800 px tall box puts
        // the button's reference height at 200 px.
        val y = yFraction.floatValue * h
        val left = leftByDefault.value
        val geometry = callWheelGeometry(w, h, y, left, compactSize, gap, fabSize)
        // While dragging, the live finger position wins over the computed center, so the button
        // follows the pointer before its new fraction is saved.
        val center = movingOffset.value ?: geometry.center
        val fabDp = with(density) { geometry.diameter.toDp() }
        // Screenshot petals are only laid out while the screenshot submenu is open.
        val submenuPoints = if (submenuOpen.value) screenshotPetals(geometry, w, h, gap) else emptyList()
        // Main petals come first and submenu petals after them, so labels and icons must list
        // entries in that same order: each wheel position looks up both lists by its index.
        val wheelPoints = geometry.petals + submenuPoints
        // Gesture callbacks can outlive a recomposition; reading through this holder gives them
        // the current petal positions rather than the ones present when the gesture began.
        val capturedPointState = rememberUpdatedState(wheelPoints)
        val authState = Xion.graph.authRepository().state.value
        val currentUserId = authState.user?.id
        val activeCall = callState.value
        val captureContext = captureContext(currentUserId, activeCall)
        // Any of three conditions disables every action: a hidden button, a call switch in
        // progress, or a busy capture view model.
        val actionsEnabled = !hidden && !activeCall.switchingCall && !captureVm.busy
        // Binds all the shared state once, so the drag-end path can trigger a petal by index
        // alone.
        fun invokeCurrentPetal(index: Int) = invokePetalAction(
            index,
            actionsEnabled,
            engine,
            capture,
            callState,
            expanded,
            submenuOpen,
            selectedIndex,
            gestureActive,
            devicesOpen,
            captureVm
        )
        // Gives gesture callbacks the latest bound function and the latest center and diameter,
        // whatever recomposition created the gesture.
        val invokeLatest = rememberUpdatedState(::invokeCurrentPetal)
        val localCenter = rememberUpdatedState(center)
        val localDiameter = rememberUpdatedState(geometry.diameter)
        // Entries 0 and 2 swap their text with the muted and on-hold flags; positions 5 and 6
        // belong to the screenshot submenu petals.
        val labels = listOf(
            if (callState.value.muted) "Включить микрофон" else "Выключить микрофон",
            "Устройства звука",
            if (callState.value.onHold) "Продолжить звонок" else "Удержать звонок",
            "Снимок окна HEON",
            "Завершить текущий звонок",
            "Сохранить",
            "В чат"
        )
        // Parallel to labels, one icon per wheel position, with the same muted and on-hold swaps.
        val icons = listOf(
            if (callState.value.muted) XionIcons.MicOff else XionIcons.Mic,
            XionIcons.VolumeUp,
            if (callState.value.onHold) XionIcons.PlayArrow else XionIcons.Pause,
            CallDesktopIcons.Screenshot,
            XionIcons.CallEnd,
            GalleryIcons.Save,
            XionIcons.Send
        )

        // The translucent scrim covers the screen, and a click anywhere outside a petal closes the
        // whole menu.
        if (expanded.value) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color(0xFF126D49).copy(alpha = 0.20f))
                    .clickable { closeMenu(expanded, submenuOpen, selectedIndex, gestureActive) }
            )
            // In compact geometry no petals are drawn here; the context menu below takes over
            // instead.
            if (!geometry.compact) {
                wheelPoints.forEachIndexed { index, point ->
                    WheelPetal(
                        icon = icons[index],
                        label = labels[index],
                        point = point,
                        // Screenshot petals fly out of the screenshot petal, the rest out of the button.
                        source = if (index < 5) center else geometry.petals[3],
                        size = fabDp,
                        selected = selectedIndex.value == index,
                        enabled = wheelPetalEnabled(actionsEnabled, capture, captureContext, index),
                        destructive = index == 4,
                        onSelectedChange = { selected -> onSelectChange(index, gestureActive, selectedIndex, selected) },
                        onClick = {
                            onPetalAction(
                                index = index,
                                gestureActive = gestureActive,
                                actionsEnabled = actionsEnabled,
                                engine = engine,
                                capture = capture,
                                callState = callState,
                                expanded = expanded,
                                submenuOpen = submenuOpen,
                                selectedIndex = selectedIndex,
                                devicesOpen = devicesOpen,
                                captureVm = captureVm
                            )
                        }
                    )
                }
            }
        }

        // The button turns orange while the call is on hold and is green otherwise, both at 78%
        // opacity.
        Surface(
            shape = CircleShape,
            color = (if (callState.value.onHold) Color(0xFFC96D12) else Color(0xFF126D49)).copy(alpha = 0.78f),
            contentColor = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            modifier = Modifier
                .offset { petalOffset(center, geometry, this) }
                .size(fabDp)
                .onRightClick { if (actionsEnabled) { expanded.value = true; submenuOpen.value = false } }
                .callWheelGesture(
                    onTap = {
                        onRightClickAction(
                            actionsEnabled = actionsEnabled,
                            engine = engine,
                            expanded = expanded,
                            submenuOpen = submenuOpen,
                            selectedIndex = selectedIndex,
                            gestureActive = gestureActive
                        )
                    },
                    onDragStart = { offset -> onOffsetDrag(actionsEnabled, expanded, gestureActive, selectedIndex, gestureMoved, localCenter, localDiameter, dragPoint, offset) },
                    onDrag = { offset, total ->
                        onGestureDrag(
                            actionsEnabled = actionsEnabled,
                            w = w,
                            h = h,
                            gestureActive = gestureActive,
                            gestureMoved = gestureMoved,
                            dragPoint = dragPoint,
                            capturedPointState = capturedPointState,
                            localDiameter = localDiameter,
                            capture = capture,
                            captureContext = captureContext,
                            selectedIndex = selectedIndex,
                            expanded = expanded,
                            movingOffset = movingOffset,
                            localCenter = localCenter,
                            offset = offset,
                            total = total
                        )
                    },
                    onDragEnd = { first, second -> onGestureEnd(gestureActive, selectedIndex, invokeLatest, expanded, submenuOpen, movingOffset, w, h, leftByDefault, yFraction, first, second) },
                    onDragCancel = { movingOffset.value = null; if (gestureActive.value) closeMenu(expanded, submenuOpen, selectedIndex, gestureActive) },
                )
                .focusable()
                .onKeyEvent { event -> onFabKeyEvent(actionsEnabled, engine, expanded, submenuOpen, selectedIndex, gestureActive, event) }
                .semantics { onKeyEventSemantics(actionsEnabled, engine, expanded, submenuOpen, selectedIndex, gestureActive, this) }
        ) {
            contentOfSurface(expanded, callState, fabDp)
        }

        // Compact layouts, and a screenshot submenu without room for petals, fall back to a context menu.
        if (expanded.value && (geometry.compact || (submenuOpen.value && submenuPoints.isEmpty()))) {
            Box(modifier = Modifier.offset { menuOffset(center, geometry, this) }) {
                FloatingContextMenu(true, { closeMenu(expanded, submenuOpen, selectedIndex, gestureActive) }) {
                    CallMenuItems(
                        submenuOpen,
                        actionsEnabled,
                        engine,
                        callState,
                        expanded,
                        selectedIndex,
                        gestureActive,
                        devicesOpen,
                        capture,
                        captureVm,
                        captureContext,
                        labels,
                        icons
                    )
                }
            }
        }
    }
}

/**
 * Resets the four pieces of state that define an open menu; devicesOpen, gestureMoved and the drag
 * offsets are left as they are.
 */
private fun closeMenu(
    expanded: MutableState<Boolean>,
    submenuOpen: MutableState<Boolean>,
    selectedIndex: MutableState<Int?>,
    gestureActive: MutableState<Boolean>
) {
    expanded.value = false
    submenuOpen.value = false
    selectedIndex.value = null
    gestureActive.value = false
}

/**
 * Draws one petal that flies from source to point, with hover selection, click handling and a
 * dimmed look when disabled.
 */
@Composable
private fun WheelPetal(
    icon: ImageVector,
    label: String,
    point: Offset,
    source: Offset,
    size: androidx.compose.ui.unit.Dp,
    selected: Boolean,
    enabled: Boolean,
    destructive: Boolean,
    onSelectedChange: (Boolean) -> Unit,
    onClick: () -> Unit
) {
    // Keyed on both endpoints, so moving either one starts a fresh flight from zero.
    val progress = remember(point, source) { Animatable(0f) }
    // The elastic easing overshoots, so the petal briefly travels past its target before settling.
    LaunchedEffect(point, source) { progress.animateTo(1f, tween(XionMotion.BounceMs, easing = XionCallElasticOut)) }
    val fraction = progress.value
    Surface(
        shape = CircleShape,
        color = (if (destructive) Color(0xFFB71C1C) else Color(0xFF101418)).copy(alpha = 0.82f),
        contentColor = if (destructive) Color.White else Color.White.copy(alpha = 0.88f),
        modifier = Modifier
            .offset { IntOffset((source.x + (point.x - source.x) * fraction).roundToInt(), (source.y + (point.y - source.y) * fraction).roundToInt()) }
            .size(size)
            .semantics {
                contentDescription = if (enabled) " " else "$label, недоступно"
                stateDescription = if (enabled) " " else "недоступно"
            }
            .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
            .onHover { onSelectedChange(it && enabled) }
            .clickable(enabled = enabled, onClickLabel = label, onClick = onClick)
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                icon,
                contentDescription = null,
                tint = LocalContentColor.current.copy(alpha = if (enabled) if (selected) 1f else 0.72f else 0.38f)
            )
        }
    }
}

/**
 * Elastic-out curve that decays as 2^(-10t) and oscillates around 1 with period p.
 */
private val XionCallElasticOut = Easing { fraction ->
    val t = fraction.coerceIn(0f, 1f)
    val p = 0.62f
    // Setting s to p/4 makes the sine argument -π/2 at t = 0, so the curve starts at exactly 0. At
    // t = 0.3 it gives about 0.125 × 0.995 + 1 ≈ 1.12, a 12% overshoot. By t = 1 it has settled
    // within a thousandth of 1.
    val s = p / 4f
    (2f.pow(-10f * t) * sin((t - s) * (2f * PI.toFloat()) / p) + 1f)
}
