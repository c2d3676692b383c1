/*
 * Draws a draggable round call button over the main window while a call runs with its screen
 * closed. It also draws the wheel of action petals, the fallback menu, and the device and capture
 * dialogs that hang off the button. FloatingCallReturn keeps all wheel state in MutableState
 * holders keyed on the room id and hands the holders, not their values, to top-level helpers, so
 * callbacks from long-lived gesture, key and semantics handlers read and write live state. Taps,
 * Enter, Space and accessibility clicks open the call screen; a right click or held press opens
 * the wheel. Every petal, menu item and held release ends in performAction, which maps indices 0
 * to 6 onto engine calls, the devices dialog or a screenshot request. A drag on the closed button
 * moves it, and on release its side and vertical fraction are stored for callWheelGeometry to
 * place it from.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.math.roundToInt
import ru.garsario.garsario.app.LocalAppFrameCapture
import ru.garsario.garsario.app.shell.SharePickerDialog
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.feature.calls.screen.link.CallLinkReport
import ru.garsario.garsario.feature.calls.screen.link.LinkGrade
import ru.garsario.garsario.feature.calls.screen.link.color
import ru.garsario.garsario.feature.calls.screen.link.linkStripSpeech
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.avatar.AvatarNonUserReason
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.platform.BackHandler
import ru.garsario.garsario.app.di.xionViewModel
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import ru.garsario.garsario.ui.motion.FloatingContextMenu
import ru.garsario.garsario.ui.platform.onRightClick

// Keeps a square control of the given size inside the bounds, at least `inset` away from each edge.
fun clampCallControl(position: Offset, width: Float, height: Float, size: Float, inset: Float): Offset =
    Offset(
        x = position.x.coerceIn(inset, (width - size - inset).coerceAtLeast(inset)),
        y = position.y.coerceIn(inset, (height - size - inset).coerceAtLeast(inset)),
    )

/**
 * The wheel over the main window while a call runs with its screen closed. A click on the button
 * returns to the call, as do Enter and Space; a right click opens the petals, and a held press
 * opens them too and picks the one it is released over. Menu, device and capture dialogs are
 * drawn by this composable.
 */
@Composable
fun FloatingCallReturn(
    calls: CallEngine,
    captureHidden: Boolean = false,
    onExpandedChange: (Boolean) -> Unit,
) {
    val engine = calls
    val hidden = captureHidden
    // The State object itself is passed to helpers, so an event handler reads the engine state of
    // the latest composition, not a value captured when its lambda was built.
    val callState = engine.state.collectAsState()
    val call by callState
    val captureVm = xionViewModel<CallCaptureViewModel>()
    val capture = LocalAppFrameCapture.current
    // Every holder below is keyed on call.roomId, so moving to another room resets the wheel,
    // submenu, devices flag, side, vertical position and any drag in progress.
    val expandedState = remember(call.roomId) { mutableStateOf(false) }
    var expanded by expandedState
    val submenuState = remember(call.roomId) { mutableStateOf(false) }
    var submenu by submenuState
    val devicesOpenState = remember(call.roomId) { mutableStateOf(false) }
    var devicesOpen by devicesOpenState
    val leftState = remember(call.roomId) { mutableStateOf(false) }
    // Vertical position is stored as a fraction of the box height so it follows resizes; with 0.65
    // and a height of 800 px the centre is passed as 520 px.
    val yFractionState = remember(call.roomId) { mutableFloatStateOf(0.65f) }
    // Non-null only while the closed button is being dragged; it then holds the live centre and
    // overrides the centre computed from side and fraction.
    val movingState = remember(call.roomId) { mutableStateOf<Offset?>(null) }
    // Index of the highlighted petal, 0 to 6, or null; it indexes labels, icons and the wheel
    // points alike.
    val selectedState = remember(call.roomId) { mutableStateOf<Int?>(null) }
    var selected by selectedState
    // True while a held press drives the wheel; hover selection and petal clicks are ignored then,
    // so only the release picks an item.
    val gestureState = remember(call.roomId) { mutableStateOf(false) }
    var gesture by gestureState
    // Cleared when a hold starts and set on each drag step while holding.
    val gestureMovedState = remember(call.roomId) { mutableStateOf(false) }
    // Absolute pointer position in the box during a held gesture, built from the hold point and
    // then summed from drag deltas.
    val pointerState = remember(call.roomId) { mutableStateOf(Offset.Zero) }

    // Leaves devicesOpen alone, so a devices dialog opened from the wheel stays up after the wheel
    // closes.
    fun close() {
        expanded = false
        submenu = false
        selected = null
        gesture = false
    }

    // Restarts on each change of expanded, so the parent hears every open and close.
    LaunchedEffect(expanded) { onExpandedChange(expanded) }
    // Reports false on leaving composition, so the parent is not left believing the wheel is open
    // when the control disappears.
    DisposableEffect(Unit) { onExpandedDispose(onExpandedChange) }
    val shown = showCallReturnBar(call)
    // Keyed on shown, so it runs at first composition and on each change; when the bar is not
    // shown, the wheel and the devices dialog are both closed.
    LaunchedEffect(shown) {
        if (!shown) {
            close()
            devicesOpen = false
        }
    }
    // Back is only intercepted while the wheel is open: the first press leaves the screenshot
    // submenu, the next one closes the wheel.
    BackHandler(expanded) {
        if (submenu) submenu = false else close()
    }
    if (shown) {
        // Passed to isCaptureEnabled, where a null result disables items 3, 5 and 6.
        val snapshotContext = captureVm.current()
        // Every action path checks this flag: it is false without an active call, during a call
        // switch, while hidden, or while a capture request is busy.
        val available = call.active && !call.switchingCall && !hidden && !captureVm.busy
        // One holder whose lambda is replaced on every composition, so endGesture, called from a
        // gesture coroutine started earlier, still reaches performAction with the current
        // availability and capture.
        val invoke = rememberUpdatedState { index: Int ->
            performAction(available, engine, capture, callState, expandedState, submenuState, selectedState, gestureState, devicesOpenState, captureVm, index)
        }
        // Order is fixed: 0 mute, 1 devices, 2 hold, 3 screenshot, 4 end call, 5 save, 6 to chat.
        val labels = listOf(
            if (call.muted) "Включить микрофон" else "Выключить микрофон",
            "Устройства звука",
            if (call.onHold) "Продолжить звонок" else "Удержать звонок",
            "Снимок окна HEON",
            "Завершить текущий звонок",
            "Сохранить",
            "В чат",
        )
        // Must stay parallel to labels: both are indexed by the same petal index.
        val icons = listOf(
            if (call.muted) XionIcons.MicOff else XionIcons.Mic,
            XionIcons.VolumeUp,
            if (call.onHold) XionIcons.PlayArrow else XionIcons.Pause,
            XionIcons.fullscreen,
            XionIcons.CallEnd,
            XionIcons.descriptionOutlined,
            XionIcons.Send,
        )
        // The context menu's place, set from the measured box; the menu itself is composed outside
        // it, so a resize never removes its popup in the middle of a layout pass.
        var menuAt by remember(call.roomId) { mutableStateOf<IntOffset?>(null) }
        // While hidden, the control is drawn fully transparent instead of being removed, so its
        // remembered state survives; the handlers that check available do nothing then.
        BoxWithConstraints(Modifier.fillMaxSize().alpha(if (hidden) 0f else 1f)) {
            val density = LocalDensity.current
            // Keeping the size at least 1 means the wheel geometry never works from a zero-sized
            // box before the first real measure.
            val w = constraints.maxWidth.toFloat().coerceAtLeast(1f)
            val h = constraints.maxHeight.toFloat().coerceAtLeast(1f)
            // Gap in pixels handed to both the wheel geometry and the screenshot petal layout.
            val gap = with(density) { 4.dp.toPx() }
            // The stored fraction is turned into a pixel centre here; callWheelGeometry returns
            // the button centre, diameter, main petals and the compact flag used below.
            val geometry = callWheelGeometry(w, h, yFractionState.floatValue * h, leftState.value, with(density) { 64.dp.toPx() }, gap, with(density) { 44.dp.toPx() })
            // During a drag, the live position wins, so the button follows the pointer before the
            // release fixes side and fraction.
            val center = movingState.value ?: geometry.center
            // Diameter in dp, used for the button size, every petal size and the avatar size in
            // FloatingBody.
            val fabDp = with(density) { geometry.diameter.toDp() }
            // Screenshot petals are only laid out while the screenshot submenu is open; they get
            // indices 5 and 6 after the five main petals.
            val submenuPoints = if (submenu) screenshotPetals(geometry, w, h, gap) else emptyList()
            // Main petals come first and screenshot petals after them, so list positions match the
            // action indices used by labels, icons and performAction.
            val wheelPoints = geometry.petals + submenuPoints
            // Gesture callbacks read the current points, center and diameter through these holders.
            val latestPoints = rememberUpdatedState(wheelPoints)
            val centerNow = rememberUpdatedState(center)
            val hitDiameter = rememberUpdatedState(geometry.diameter)
            // A tinted full-screen scrim sits under the petals; clicking anywhere outside a petal
            // or the button closes the wheel.
            if (expanded) {
                Box(Modifier.fillMaxSize().background(Color(0xFF126D49).copy(alpha = 0.20f)).clickable { close() })
                // In compact geometry no petals are drawn; the context menu below takes their
                // place.
                if (!geometry.compact) wheelPoints.forEachIndexed { index, point ->
                    WheelPetal(
                        icons[index], labels[index], point,
                        // Screenshot petals point at the screenshot petal, the rest at the button.
                        if (index < 5) center else geometry.petals[3],
                        fabDp, selected == index, isCaptureEnabled(available, capture, snapshotContext, index),
                        danger = index == 4,
                        onHover = { selectOnHover(index, gestureState, selectedState, it) },
                        onClick = { clickItem(index, gestureState, available, engine, capture, callState, expandedState, submenuState, selectedState, devicesOpenState, captureVm) },
                    )
                }
            }
            // Amber while on hold, green otherwise, both at 78 % opacity; the offset is applied
            // before the size so the circle's top-left sits diameter/2 up and left of the centre.
            Surface(
                shape = CircleShape,
                color = (if (call.onHold) Color(0xFFC96D12) else Color(0xFF126D49)).copy(alpha = 0.78f),
                contentColor = Color.White,
                modifier = Modifier
                    .offset { wheelOffset(center, geometry) }
                    .size(fabDp)
                    .onRightClick { if (available) { expanded = true; submenu = false } }
                    .callWheelGesture(
                        onTap = { expandedState.openCallFromMenu(available, engine, submenuState, selectedState, gestureState) },
                        onHold = { at -> expandedState.startGesture(available, gestureState, selectedState, gestureMovedState, centerNow, hitDiameter, pointerState, at) },
                        onDrag = { delta, held ->
                            dragGesture(available, w, h, gestureState, gestureMovedState, pointerState, latestPoints, hitDiameter, capture, snapshotContext, selectedState, expandedState, movingState, centerNow, delta, held)
                        },
                        onRelease = { held, moved ->
                            expandedState.endGesture(gestureState, selectedState, invoke, submenuState, movingState, w, h, leftState, yFractionState, held, moved)
                        },
                        onCancel = { movingState.value = null; if (gesture) close() },
                    )
                    .focusable()
                    .onKeyEvent { onFabKeyEvent(available, engine, expandedState, submenuState, selectedState, gestureState, it) }
                    .semantics { describeReturnAction(available, engine, expandedState, submenuState, selectedState, gestureState) },
            ) { FloatingBody(expandedState, callState, fabDp.value) }
            // Compact layouts, and a screenshot submenu without room for petals, fall back to a
            // context menu anchored at the button.
            val fallback = expanded && (geometry.compact || (submenu && submenuPoints.isEmpty()))
            // Runs after each successful composition and writes the anchor read outside this box;
            // the change makes the enclosing scope recompose and show or drop the menu. Centre
            // (300, 500) and diameter 64 give an anchor of (268, 500).
            SideEffect { menuAt = if (fallback) density.centerOffset(center, geometry) else null }
        }
        // Present only while the fallback holds, because the side effect above clears the anchor
        // otherwise.
        menuAt?.let { at ->
            Box(Modifier.offset { at }) {
                // Passes close() to the menu, so leaving it resets wheel, submenu, selection and
                // gesture together.
                FloatingContextMenu(true, { close() }) {
                    CallWheelMenuItems(
                        submenuState, available, engine, callState, expandedState, selectedState, gestureState, devicesOpenState,
                        capture, captureVm, snapshotContext, labels, icons,
                    )
                }
            }
        }
    }
    // Lives outside the shown block; the shown effect above clears devicesOpen, so the dialog goes
    // away with the bar, and hidden suppresses it without clearing it.
    if (devicesOpen && !hidden) {
        val vm = xionViewModel<FloatingCallDevicesViewModel>()
        // Keyed on Unit, so the device lists refresh once each time the dialog enters composition,
        // that is each time it is opened.
        LaunchedEffect(Unit) { vm.refresh() }
        // Null device ids are dropped before the selection helpers, which in turn skip the change
        // during a call switch.
        CallDevicesDialog(
            vm.state,
            call.cameraOpen,
            onMicrophone = { it?.let { id -> microphoneSelected(vm, callState, id) } },
            onSpeaker = { it?.let { id -> speakerSelected(vm, callState, id) } },
            onCamera = { it?.let { id -> cameraSelected(vm, callState, id) } },
            onDismiss = { devicesOpen = false },
        )
        // Dismissing the error also closes the devices dialog, because both read the same flag.
        vm.error?.let {
            AlertDialog(
                onDismissRequest = { devicesOpen = false },
                text = { Text(it) },
                confirmButton = { TextButton({ devicesOpen = false }) { Text("OK") } },
            )
        }
    }
    // Capture dialogs depend only on the view model, so a pending draft or notice shows even if
    // the call bar is gone, unless hidden.
    if (!hidden) {
        (captureVm.draft)?.let { draft ->
            val targets by captureVm.targets.collectAsState()
            // System chats are filtered out of the recipients, and the picker is only enabled
            // while no capture request is busy.
            SharePickerDialog(
                listOf(draft),
                targets.filterNot { it.isSystem },
                captureVm::pick,
                captureVm::cancelDraft,
                captureVm::pickMany,
                captureVm.busy.not(),
                captureVm.completedRecipients,
                "У звонка нет подтверждённого чата. Выберите получателей снимка и подтвердите отправку.",
            )
        }
        (captureVm.notice)?.let { note ->
            AlertDialog(
                onDismissRequest = captureVm::dismissNotice,
                text = { Text(note) },
                confirmButton = { TextButton(onClick = captureVm::dismissNotice) { Text("OK") } },
            )
        }
    }
}

// One petal button of the wheel: it scales up while highlighted and reports pointer hover.
@Composable
private fun WheelPetal(
    icon: ImageVector,
    label: String,
    point: Offset,
    heart: Offset,
    size: Dp,
    highlighted: Boolean,
    enabled: Boolean,
    danger: Boolean,
    onHover: (Boolean) -> Unit,
    onClick: () -> Unit
) {
    // Petal centres come in pixels, so half the dp size is converted to pixels to turn each centre
    // into a top-left offset.
    val density = LocalDensity.current
    val half = with(density) { size.toPx() } / 2f
    val tone = if (danger) Color(0xFFD33845) else Color(0xFF126D49)
    // Vector from the petal's centre to the point its tip aims at; a petal at (100, 100) aiming at
    // (160, 100) gets (60, 0), so its tip points right.
    val toward = heart - point
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .offset { wheelPetalOffset(point, half) }
            .size(size)
            .scale(if (highlighted && enabled) 1.05f else 1f)
            .onPointerEvent(PointerEventType.Enter) { wheelPetalEnter(onHover, it) }
            .onPointerEvent(PointerEventType.Exit) { wheelPetalExit(onHover, it) }
            .drawBehind { drawWheelPetalBehind(tone, enabled, toward) }
    ) {
        // The label becomes the icon's content description, so each petal has a spoken name.
        WheelPetalIcon(icon, label, enabled)
    }
}

/**
 * Draws a glowing disc with a small pointed tab aimed along toward, on the petal's own canvas, so
 * centre is the petal centre.
 */
private fun DrawScope.drawWheelPetal(color: Color, toward: Offset) {
    val radius = size.minDimension / 2f
    // Clamped to 1 so a petal sitting exactly on its target still divides by a non-zero length.
    val length = toward.getDistance().coerceAtLeast(1f)
    val dir = toward / length
    // Unit vector perpendicular to dir, used to spread the tab's base sideways.
    val normal = Offset(-dir.y, dir.x)
    val center = this.center
    // The tab's base lies 0.83 radius out along dir and 0.2 radius to each side; with radius 32 px
    // that is 26.56 px out and 6.4 px to each side.
    val start = center + dir * (radius * 0.83f) + normal * (radius * 0.2f)
    val tip = callWheelPetalTip(center, center + toward, radius)
    val end = center + dir * (radius * 0.83f) - normal * (radius * 0.2f)
    val path = Path().apply {
        moveTo(start.x, start.y)
        // Both control points sit 2 px to one side of the tip and 2 px back along dir, which
        // rounds the point instead of leaving a sharp corner.
        quadraticTo(tip.x + normal.x * 2f - dir.x * 2f, tip.y + normal.y * 2f - dir.y * 2f, tip.x, tip.y)
        quadraticTo(tip.x - normal.x * 2f - dir.x * 2f, tip.y - normal.y * 2f - dir.y * 2f, end.x, end.y)
        close()
    }
    // Soft halo reaching 1.3 times the radius, fading from 30 % of the colour to transparent.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(color.copy(alpha = 0.3f), Color.Transparent),
            center = center,
            radius = radius * 1.3f,
        ),
        radius = radius * 1.3f,
    )
    drawPath(path, color)
    // The body disc is drawn after the tab, so it covers the tab's base and only the part outside
    // the circle shows.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(color.copy(alpha = 0.55f), color),
            center = center,
            radius = radius,
        ),
    )
    // A white rim 1 px inside the edge, 1.5 px wide, outlines the disc.
    drawCircle(
        color = Color.White.copy(alpha = 0.55f),
        radius = radius - 1f,
        style = Stroke(width = 1.5f),
    )
}

private fun getLatestPoints(latestPoints: State<List<Offset>>) = latestPoints.value

// Acts only while the engine is still in the call this panel was opened for.
private fun performAction(available: Boolean, engine: CallEngine, capture: (suspend () -> File)?, call: State<CallEngineState>, expanded: MutableState<Boolean>, submenu: MutableState<Boolean>, selected: MutableState<Int?>, gesture: MutableState<Boolean>, devicesOpen: MutableState<Boolean>, captureVm: CallCaptureViewModel, index: Int) {
    // Drops the action unless the engine, read directly, is still active in the same room and call
    // as the composed state; an action built from a stale frame after a call change does nothing.
    if (!available || !engine.state.value.active || engine.state.value.roomId != getCall(call).roomId || engine.state.value.activeCallId != getCall(call).activeCallId) return
    when (index) {
        0 -> engine.toggleMute()
        // Devices: closes the wheel first, then raises the dialog drawn by FloatingCallReturn.
        1 -> { expanded.close(submenu, selected, gesture); setDevicesOpen(devicesOpen, true) }
        // Mute and hold leave the wheel open, so several toggles can be made in a row.
        2 -> engine.setHold(!engine.state.value.onHold)
        // Toggles the screenshot page without closing the wheel and drops the highlight, since
        // petal indices change meaning when the page flips.
        3 -> { setSubmenu(submenu, !isSubmenu(submenu)); selected.setSelected(null) }
        4 -> { expanded.close(submenu, selected, gesture); engine.leave() }
        // Save and To chat need a capture function; without one the index is ignored and the wheel
        // stays open.
        5, 6 -> if (capture != null) {
            expanded.close(submenu, selected, gesture)
            captureVm.request(
                if (index == 5) CallCaptureAction.Save else CallCaptureAction.Chat,
                capture,
            )
        }
    }
}

private fun getOnInvoke(invoke: State<(Int) -> Unit>) = invoke.value
private fun getCenterNow(centerNow: State<Offset>) = centerNow.value
private fun getHitDiameter(hitDiameter: State<Float>) = hitDiameter.value

/**
 * Returns the first point, in index order, within half the hit diameter of the position; with a 64
 * px diameter a point 20 px away matches and one 40 px away does not, and overlapping points go to
 * the lower index.
 */
private fun nearestPointIndex(latestPoints: State<List<Offset>>, hitDiameter: State<Float>, at: Offset): Int? =
    getLatestPoints(latestPoints).indices.firstOrNull {
        (getLatestPoints(latestPoints)[it] - at).getDistance() <= getHitDiameter(hitDiameter) / 2f
    }

/**
 * && binds tighter than ||: non-capture items need only availability, while items 3, 5 and 6 also
 * need a capture function and a snapshot context; index 0 with no capture is enabled, index 5 with
 * no capture is not.
 */
private fun isCaptureEnabled(available: Boolean, capture: (suspend () -> File)?, snapshotContext: CallCaptureContext?, index: Int) =
    available && (index !in listOf(3, 5, 6) || capture != null && snapshotContext != null)

private fun getTargets(targets: State<List<ChatSummary>>) = targets.value
private fun getCall(call: State<CallEngineState>) = call.value
private fun isExpanded(expanded: MutableState<Boolean>) = expanded.value
private fun setExpanded(expanded: MutableState<Boolean>, value: Boolean) { expanded.value = value }
private fun isSubmenu(submenu: MutableState<Boolean>) = submenu.value
private fun setSubmenu(submenu: MutableState<Boolean>, value: Boolean) { submenu.value = value }
private fun isDevicesOpen(devicesOpen: MutableState<Boolean>) = devicesOpen.value
private fun setDevicesOpen(devicesOpen: MutableState<Boolean>, value: Boolean) { devicesOpen.value = value }
private fun isLeft(left: MutableState<Boolean>) = left.value
private fun setLeft(left: MutableState<Boolean>, value: Boolean) { left.value = value }
private fun getYFraction(yFraction: MutableFloatState) = yFraction.floatValue

// State accessors, the close and gesture handlers, the hover and click handlers, the wheel
// offset and the accessibility semantics of the floating call return control. The hit test,
// the item check and the item action are declared with the rest of the control:
// private fun pick(latestPoints: State<List<Offset>>, hitDiameter: State<Float>, at: Offset): Int?
// private fun enabled(available: Boolean, capture: suspend () -> File, snapshotContext: CallCaptureContext, index: Int): Boolean
// private fun action(available, engine, capture, call, expanded, submenu, selected, gesture, devicesOpen, captureVm, index)
private fun MutableFloatState.setYFraction(fraction: Float) {
    value = fraction
}

/**
 * Accessors used by the gesture helpers to read and write the shared holders.
 */
private fun MutableState<Offset?>.readMoving(): Offset? = value

private fun MutableState<Offset?>.setMoving(offset: Offset?) {
    value = offset
}

private fun MutableState<Int?>.readSelected(): Int? = value

private fun MutableState<Int?>.setSelected(index: Int?) {
    value = index
}

private fun MutableState<Boolean>.readGesture(): Boolean = value

private fun MutableState<Boolean>.setGesture(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readGestureMoved(): Boolean = value

private fun MutableState<Boolean>.setGestureMoved(value: Boolean) {
    this.value = value
}

private fun MutableState<Offset>.readPointer(): Offset = value

private fun MutableState<Offset>.setPointer(offset: Offset) {
    value = offset
}

/**
 * The receiver is the expanded holder; closing clears expansion, the submenu page, the highlight
 * and gesture mode in one step.
 */
private fun MutableState<Boolean>.close(
    submenu: MutableState<Boolean>,
    selected: MutableState<Int?>,
    gesture: MutableState<Boolean>,
) {
    this.value = false
    submenu.value = false
    selected.setSelected(null)
    gesture.setGesture(false)
}

/** Reports the wheel as closed when the control leaves the composition. */
private fun DisposableEffectScope.onExpandedDispose(onExpandedChange: (Boolean) -> Unit): DisposableEffectResult = onDispose {
    onExpandedChange(false)
}

private fun selectOnHover(index: Int, gesture: MutableState<Boolean>, selected: MutableState<Int?>, hover: Boolean) {
    // Hover is ignored while a held gesture owns the selection.
    if (!gesture.readGesture()) {
        // Enter selects this petal; exit clears only if this petal is still selected. Entering 3
        // and then exiting 2 keeps 3, and exiting 3 clears it.
        selected.setSelected(if (hover) index else selected.readSelected()?.takeIf { it != index })
    }
}

private fun clickItem(
    index: Int,
    gesture: MutableState<Boolean>,
    available: Boolean,
    engine: CallEngine,
    capture: (suspend () -> File)?,
    call: State<CallEngineState>,
    expanded: MutableState<Boolean>,
    submenu: MutableState<Boolean>,
    selected: MutableState<Int?>,
    devicesOpen: MutableState<Boolean>,
    captureVm: CallCaptureViewModel,
) {
    // During a held gesture the release, not a click, runs the item, so a click arriving then
    // would not run it a second time.
    if (!gesture.readGesture()) {
        performAction(available, engine, capture, call, expanded, submenu, selected, gesture, devicesOpen, captureVm, index)
    }
}

/**
 * Top-left of the button from its centre: centre (300, 500) with diameter 64 gives (268, 468).
 */
private fun Density.wheelOffset(center: Offset, geometry: CallWheelGeometry): IntOffset = IntOffset(
    x = (center.x - geometry.diameter / 2).roundToInt(),
    y = (center.y - geometry.diameter / 2).roundToInt(),
)

private fun MutableState<Boolean>.openCallFromMenu(
    available: Boolean,
    engine: CallEngine,
    submenu: MutableState<Boolean>,
    selected: MutableState<Int?>,
    gesture: MutableState<Boolean>,
) {
    // A tap while unavailable does nothing, leaving the wheel as it was.
    if (available) {
        close(submenu, selected, gesture)
        engine.openCallScreen()
    }
}

private fun MutableState<Boolean>.startGesture(
    available: Boolean,
    gesture: MutableState<Boolean>,
    selected: MutableState<Int?>,
    gestureMoved: MutableState<Boolean>,
    centerNow: State<Offset>,
    hitDiameter: State<Float>,
    pointer: MutableState<Offset>,
    at: Offset,
) {
    // Opens the wheel and enters gesture mode with no highlight, so nothing is chosen until the
    // pointer moves onto an enabled petal.
    if (available) {
        value = true
        gesture.setGesture(true)
        selected.setSelected(null)
        gestureMoved.setGestureMoved(false)
        // `at` is relative to the plate, whose top-left lies half the hit diameter up and left
        // of the centre.
        pointer.setPointer(centerNow.value - Offset(hitDiameter.value / 2, hitDiameter.value / 2) + at)
    }
}

/**
 * One drag step: while holding in gesture mode it moves the virtual pointer and highlights the
 * petal under it; while the wheel is closed it moves the button.
 */
private fun dragGesture(
    available: Boolean,
    w: Float,
    h: Float,
    gesture: MutableState<Boolean>,
    gestureMoved: MutableState<Boolean>,
    pointer: MutableState<Offset>,
    latestPoints: State<List<Offset>>,
    hitDiameter: State<Float>,
    capture: (suspend () -> File)?,
    snapshotContext: CallCaptureContext?,
    selected: MutableState<Int?>,
    expanded: MutableState<Boolean>,
    moving: MutableState<Offset?>,
    centerNow: State<Offset>,
    delta: Offset,
    held: Boolean,
) {
    if (available) {
        if (held && gesture.readGesture()) {
            // The held gesture tracks the finger and selects the enabled item under it.
            gestureMoved.setGestureMoved(true)
            // Deltas are summed onto the absolute pointer, so hit tests use box coordinates like
            // the wheel points.
            pointer.setPointer(pointer.readPointer() + delta)
            val chosen = nearestPointIndex(latestPoints, hitDiameter, pointer.readPointer())
            // A point under the pointer that is disabled is not selected, so the release cannot
            // pick it.
            selected.setSelected(chosen?.takeIf { isCaptureEnabled(available, capture, snapshotContext, it) })
        } else if (!expanded.value) {
            // While the wheel is closed, a drag moves the control, kept within the bounds.
            val p = (moving.readMoving() ?: centerNow.value) + delta
            val half = hitDiameter.value / 2
            // Keeps the whole button inside the box; width 400 and radius 32 turn x = 390 into
            // 368. In a box narrower than the button the upper bound is raised to the radius, so x
            // stays at the radius.
            val x = p.x.coerceIn(half, (w - half).coerceAtLeast(half))
            val y = p.y.coerceIn(half, (h - half).coerceAtLeast(half))
            moving.setMoving(Offset(x, y))
        }
    }
}

/**
 * Finishes a press: a held gesture runs or drops its choice, and any other release commits a drag
 * of the closed button.
 */
private fun MutableState<Boolean>.endGesture(
    gesture: MutableState<Boolean>,
    selected: MutableState<Int?>,
    invoke: State<(Int) -> Unit>,
    submenu: MutableState<Boolean>,
    moving: MutableState<Offset?>,
    w: Float,
    h: Float,
    left: MutableState<Boolean>,
    yFraction: MutableFloatState,
    held: Boolean,
    movedDuringPress: Boolean,
) {
    if (held && gesture.readGesture()) {
        // The choice is read before selection and gesture are cleared, so the invoked action runs
        // outside gesture mode.
        val chosen = selected.readSelected()
        gesture.setGesture(false)
        selected.setSelected(null)
        if (chosen != null) {
            // Goes through the updated holder to performAction; mute, hold and the submenu toggle
            // leave the wheel open, the other items close it.
            invoke.value(chosen)
        } else if (movedDuringPress) {
            // Released off any item after moving: close the wheel.
            close(submenu, selected, gesture)
        }
    } else {
        // A plain tap arrives here with no drag position and changes nothing.
        val offset = moving.readMoving()
        if (offset != null) {
            // The side snaps to whichever half holds the centre, and height becomes a fraction:
            // with width 400, height 800 and a release at (120, 300), left is true and the
            // fraction is 0.375.
            left.value = offset.x < w / 2
            yFraction.setYFraction(offset.y / h)
        }
        // Clearing the live position hands placement back to callWheelGeometry, which recomputes
        // the centre from side and fraction.
        moving.setMoving(null)
    }
}

private fun MutableState<Boolean>.openCallFromAction(
    available: Boolean,
    engine: CallEngine,
    submenu: MutableState<Boolean>,
    selected: MutableState<Int?>,
    gesture: MutableState<Boolean>,
): Boolean {
    if (available) {
        close(submenu, selected, gesture)
        engine.openCallScreen()
    }
    // The result is the semantics click's outcome, so an unavailable control reports the action as
    // not handled.
    return available
}

/** Enter/Пробел при отпускании клавиши — закрыть меню и вернуться в звонок. */
private fun onFabKeyEvent(
    available: Boolean,
    engine: CallEngine,
    expanded: MutableState<Boolean>,
    submenu: MutableState<Boolean>,
    selected: MutableState<Int?>,
    gesture: MutableState<Boolean>,
    event: KeyEvent,
): Boolean {
    // Acts on key release only, so a held key cannot repeat the action; other keys, and any key
    // while unavailable, return false and keep propagating.
    if (available && event.type == KeyEventType.KeyUp && (event.key == Key.Enter || event.key == Key.Spacebar)) {
        expanded.close(submenu, selected, gesture)
        engine.openCallScreen()
        return true
    }
    return false
}

/** Activating the control opens the call; the custom action opens the wheel. */
private fun SemanticsPropertyReceiver.describeReturnAction(
    available: Boolean,
    engine: CallEngine,
    expanded: MutableState<Boolean>,
    submenu: MutableState<Boolean>,
    selected: MutableState<Int?>,
    gesture: MutableState<Boolean>,
) {
    contentDescription = "Вернуться к звонку. Удерживайте или нажмите правой кнопкой для управления"
    onClick("Вернуться к звонку") { expanded.openCallFromAction(available, engine, submenu, selected, gesture) }
    // The custom action only opens the wheel, keeping the current submenu page; its result tells
    // the accessibility service whether it was handled.
    customActions = listOf(CustomAccessibilityAction("Управление звонком") {
        if (available) {
            expanded.value = true
        }
        available
    })
}

private fun SemanticsPropertyReceiver.describeLink(report: CallLinkReport) {
    // Spoken text for the link-quality bars comes from the report, since the bars themselves carry
    // no text.
    contentDescription = report.linkStripSpeech()
}

// Content of the floating call card: when expanded, the avatar and link quality bars;
// otherwise the call or hold icon.
@Composable
private fun FloatingBody(
    expanded: MutableState<Boolean>,
    call: State<CallEngineState>,
    size: Float,
) {
    if (expanded.value) {
        // Recomputed whenever the engine publishes a new state object, so the bars follow each
        // state update.
        val report = remember(call.value) { CallLinkReport.of(call.value) }
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Falls back to the first peer's name, then to an empty string, and shows a picture
            // only for direct calls; a 64 dp button gives a 35.2 dp avatar.
            CallAvatar(
                name = call.value.roomTitle ?: call.value.peers.firstOrNull()?.name.orEmpty(),
                avatarUrl = if (call.value.direct) call.value.peers.firstOrNull()?.avatarUrl else null,
                size = (size * 0.55f).dp,
                userId = floatingCallAvatarUserId(call.value),
                reason = if (call.value.direct && !call.value.conference) AvatarNonUserReason.UnknownIdentity else AvatarNonUserReason.Group,
            )
            Row(
                modifier = Modifier.semantics { describeLink(report) },
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Good lights all three bars, Weak one, any other grade none.
                val bars = when (report.overall) {
                    LinkGrade.Good -> 3
                    LinkGrade.Weak -> 1
                    else -> 0
                }
                // Bars rise 5, 8 and 11 dp; lit bars use the grade's colour and the rest the same
                // colour at 45 %, so Weak shows one solid bar and two faded ones.
                for (i in 0 until 3) {
                    Box(
                        modifier = Modifier
                            .width(4.dp)
                            .height((5 + i * 3).dp)
                            .background(
                                color = if (i < bars) report.overall.color() else report.overall.color().copy(alpha = 0.45f),
                                shape = CircleShape,
                            ),
                    )
                }
            }
        }
    } else {
        // The collapsed button shows pause while on hold and the call icon otherwise; its spoken
        // label comes from the Surface semantics.
        Box(contentAlignment = Alignment.Center) {
            Icon(if (call.value.onHold) XionIcons.Pause else XionIcons.Call, null)
        }
    }
}

// Places the wheel horizontally centred on the given point, with its top edge at the point.
private fun Density.centerOffset(center: Offset, geometry: CallWheelGeometry): IntOffset =
    IntOffset(
        x = (center.x - geometry.diameter / 2f).roundToInt(),
        y = center.y.roundToInt(),
    )

// Menu items of the call wheel: actions 0..4 on the main page, 5 and 6 on the submenu page.
@Composable
private fun ColumnScope.CallWheelMenuItems(
    submenu: MutableState<Boolean>,
    available: Boolean,
    engine: CallEngine,
    call: State<CallEngineState>,
    expanded: MutableState<Boolean>,
    selected: MutableState<Int?>,
    gesture: MutableState<Boolean>,
    devicesOpen: MutableState<Boolean>,
    capture: (suspend () -> File)?,
    captureVm: CallCaptureViewModel,
    snapshotContext: CallCaptureContext?,
    labels: List<String>,
    icons: List<ImageVector>,
) {
    // The submenu page lists items 5 and 6 only; item 3 on the main page flips this flag through
    // performAction, swapping the items in place.
    val indexes = if (submenu.value) listOf(5, 6) else (0..4).toList()
    indexes.forEach { index ->
        val enabled = isCaptureEnabled(available, capture, snapshotContext, index)
        // Rebuilt whenever any input changes, so a menu item never calls performAction with stale
        // availability or capture.
        val onClick = remember(
            available,
            engine,
            call,
            expanded,
            submenu,
            selected,
            gesture,
            devicesOpen,
            capture,
            captureVm,
            index,
        ) {
            {
                performAction(
                    available,
                    engine,
                    capture,
                    call,
                    expanded,
                    submenu,
                    selected,
                    gesture,
                    devicesOpen,
                    captureVm,
                    index,
                )
            }
        }
        // Disabled items render greyed out and do not run their action.
        DropdownMenuItem(
            text = { Text(labels[index]) },
            onClick = onClick,
            leadingIcon = { Icon(imageVector = icons[index], contentDescription = null) },
            enabled = enabled,
        )
    }
}

// Device changes are ignored while a call switch is in progress.
private fun microphoneSelected(vm: FloatingCallDevicesViewModel, callState: State<CallEngineState>, device: String) {
    // Reads the State at selection time, so a switch that began while the dialog was open still
    // blocks the change.
    if (!callState.value.switchingCall) vm.microphone(device)
}

private fun speakerSelected(vm: FloatingCallDevicesViewModel, callState: State<CallEngineState>, device: String) {
    if (!callState.value.switchingCall) vm.speaker(device)
}

private fun cameraSelected(vm: FloatingCallDevicesViewModel, callState: State<CallEngineState>, device: String) {
    if (!callState.value.switchingCall) vm.camera(device)
}

@Composable
private fun DevicesCloseButton(devicesOpen: MutableState<Boolean>) {
    // Clearing the flag ends the block in FloatingCallReturn that composes the devices dialog.
    TextButton(
        onClick = { devicesOpen.value = false },
        content = { Text("Закрыть") },
    )
}

@Composable
private fun DeviceLabel(text: String) {
    Text(text = text)
}

@Composable
private fun CaptureButton(captureVm: CallCaptureViewModel) {
    // Its click goes to dismissNotice, the same handler as the notice dialog's OK button.
    TextButton(
        onClick = captureVm::dismissNotice,
        content = {
            Text("Скриншот")
        },
    )
}

@Composable
private fun NoteText(note: String) {
    Text(text = note)
}

// Places the petal so that it is centered on its point.
private fun Density.wheelPetalOffset(point: Offset, half: Float): IntOffset =
    IntOffset((point.x - half).roundToInt(), (point.y - half).roundToInt())

private fun AwaitPointerEventScope.wheelPetalEnter(onHover: (Boolean) -> Unit, event: PointerEvent) {
    // Enter and Exit both forward to onHover; the pointer event itself is not inspected.
    onHover(true)
}

private fun AwaitPointerEventScope.wheelPetalExit(onHover: (Boolean) -> Unit, event: PointerEvent) {
    onHover(false)
}

private fun DrawScope.drawWheelPetalBehind(color: Color, enabled: Boolean, toward: Offset) {
    // Enabled petals draw at 85 % of their tone and disabled ones at 40 %; the red tone for ending
    // the call is chosen by the caller.
    drawWheelPetal(color.copy(alpha = if (enabled) 0.85f else 0.4f), toward)
}

@Composable
private fun WheelPetalIcon(icon: ImageVector, label: String, enabled: Boolean) {
    // Disabled icons are tinted white at half opacity, matching the faded petal behind them.
    Icon(icon, label, tint = Color.White.copy(alpha = if (enabled) 1f else 0.5f))
}
