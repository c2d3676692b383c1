package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ru.garsario.garsario.app.LocalAppFrameCapture
import ru.garsario.garsario.app.shell.SharePickerDialog
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.ui.platform.BackHandler

// Keeps a square control of the given size inside the bounds, at least `inset` away from each edge.
fun clampCallControl(position: Offset, width: Float, height: Float, size: Float, inset: Float): Offset =
    Offset(
        x = position.x.coerceIn(inset, (width - size - inset).coerceAtLeast(inset)),
        y = position.y.coerceIn(inset, (height - size - inset).coerceAtLeast(inset)),
    )

/**
 * Menu, device and capture dialogs are drawn by this composable; the button itself is only a drag
 * handle and a tap toggle.
 */
@Composable
fun FloatingCallReturn(
    engine: CallEngine,
    hidden: Boolean = false,
    onExpandedChange: (Boolean) -> Unit,
) {
    val call by engine.state.collectAsState()
    val captureVm = xionViewModel<CallCaptureViewModel>()
    val capture = LocalAppFrameCapture.current
    // Every piece of local state is keyed on the room, so switching calls resets the menu, side
    // and height to their defaults.
    var expanded by remember(call.roomId) { mutableStateOf(false) }
    var submenu by remember(call.roomId) { mutableStateOf(false) }
    var devicesOpen by remember(call.roomId) { mutableStateOf(false) }
    var left by remember(call.roomId) { mutableStateOf(false) }
    var yFraction by remember(call.roomId) { mutableFloatStateOf(0.65f) }
    var moving by remember(call.roomId) { mutableStateOf<Offset?>(null) }
    var selected by remember(call.roomId) { mutableStateOf<Int?>(null) }
    var gesture by remember(call.roomId) { mutableStateOf(false) }
    var gestureMoved by remember(call.roomId) { mutableStateOf(false) }
    var pointer by remember(call.roomId) { mutableStateOf(Offset.Zero) }

    fun close() {
        expanded = false
        submenu = false
        selected = null
        gesture = false
    }

    LaunchedEffect(expanded) { onExpandedChange(expanded) }
    // Reports collapsed on leaving composition, so the caller is not left believing the menu is
    // still open.
    DisposableEffect(Unit) { onDispose { onExpandedChange(false) } }
    val shown = showCallReturnBar(call)
    // When the bar stops being shown, the menu and device dialog are closed, so they don't
    // reappear open when it returns.
    LaunchedEffect(shown) {
        if (!shown) {
            close()
            devicesOpen = false
        }
    }
    // Back closes the submenu first and only closes the whole menu on a second press.
    BackHandler(expanded) {
        if (submenu) submenu = false else close()
    }
    if (shown) {
        // Hiding uses alpha rather than removing the content, so position and menu state survive
        // while hidden.
        BoxWithConstraints(Modifier.fillMaxSize().alpha(if (hidden) 0f else 1f)) {
            val density = LocalDensity.current
            val widthPx = with(density) { maxWidth.toPx() }
            val heightPx = with(density) { maxHeight.toPx() }
            val inset = with(density) { 20.dp.toPx() }
            val menuWidth = with(density) { 244.dp.toPx() }
            val menuHeight = with(density) { 278.dp.toPx() }
            val gap = with(density) { 6.dp.toPx() }
            val buttonSize = with(density) { 56.dp.toPx() }
            // Resting place comes from the side and a height fraction. With heightPx 1000 and
            // buttonSize 150, y is 850 * 0.65 = 552.5.
            val resting = clampCallControl(
                Offset(
                    if (left) inset else widthPx - buttonSize - inset,
                    (heightPx - buttonSize) * yFraction,
                ),
                widthPx,
                heightPx,
                buttonSize,
                inset,
            )
            val position = moving ?: resting
            if (expanded) Box(
                Modifier.offset {
                    // The menu is centred on the button, then clamped so it stays inside the
                    // insets.
                    val targetX = (position.x + buttonSize / 2f - menuWidth / 2f)
                        .coerceIn(inset, (widthPx - inset - menuWidth).coerceAtLeast(inset))
                    val alignedY = position.y - menuHeight - gap
                    // The menu goes above the button; if that would cross the top inset, it goes
                    // below instead.
                    val targetY = if (alignedY >= inset) alignedY else position.y + buttonSize + gap
                    IntOffset(targetX.roundToInt(), targetY.roundToInt())
                }
            ) {
                CallMessageActionMenu(
                    call,
                    submenu,
                    { selected = it },
                    { submenu = !submenu },
                ) { close() }
            }
            Surface(
                modifier = Modifier
                    .offset { IntOffset(position.x.roundToInt(), position.y.roundToInt()) }
                    .size(with(density) { buttonSize.toDp() })
                    .pointerInput(widthPx, heightPx, hidden) {
                        // An invisible control takes no touches.
                        if (hidden) return@pointerInput
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            val touchSlop = viewConfiguration.touchSlop
                            gesture = true
                            gestureMoved = false
                            pointer = down.position
                            // The start point is recomputed here because the handler is not
                            // restarted when left or yFraction change, so a position captured at
                            // composition could be stale.
                            var current = moving ?: clampCallControl(
                                Offset(
                                    if (left) inset else widthPx - buttonSize - inset,
                                    (heightPx - buttonSize) * yFraction,
                                ),
                                widthPx,
                                heightPx,
                                buttonSize,
                                inset,
                            )
                            drag(down.id) { change ->
                                change.consume()
                                pointer = change.position
                                // Once past the slop the gesture stays a drag. Movement before
                                // that is not applied, so the button trails the finger by about
                                // the slop.
                                if ((change.position - down.position).getDistance() > touchSlop) gestureMoved = true
                                if (gestureMoved) {
                                    current = clampCallControl(
                                        current + change.positionChange(),
                                        widthPx,
                                        heightPx,
                                        buttonSize,
                                        inset,
                                    )
                                    moving = current
                                }
                            }
                            if (gestureMoved) {
                                // The side is chosen by which half of the screen holds the
                                // button's centre.
                                left = current.x + buttonSize / 2f < widthPx / 2f
                                // Height is stored as a fraction so it survives size changes. When
                                // the height does not exceed the button, 0.65 avoids a zero or
                                // negative divisor.
                                yFraction = if (heightPx > buttonSize) {
                                    current.y / (heightPx - buttonSize)
                                } else {
                                    0.65f
                                }.coerceIn(0f, 1f)
                            } else {
                                expanded = !expanded
                            }
                            // Clearing the override lets the button settle at the resting spot for
                            // the new side and fraction.
                            moving = null
                            gesture = false
                        }
                    },
                shape = CircleShape,
                color = Color.Black.copy(alpha = 0.72f),
            ) {}
        }
    }
    if (devicesOpen && !hidden) {
        val vm = xionViewModel<FloatingCallDevicesViewModel>()
        // Runs each time the dialog opens, because the effect leaves composition when devicesOpen
        // turns false.
        LaunchedEffect(Unit) { vm.refresh() }
        CallDevicesDialog(
            vm.state,
            call.cameraOpen,
            { vm.selectMicrophone(it, call) },
            { vm.pickCamera(it, call) },
            { vm.selectOutput(it, call) },
            { devicesOpen = false },
        )
        // Dismissing an error closes the whole device dialog, not just the message.
        vm.error?.let {
            AlertDialog(
                onDismissRequest = { devicesOpen = false },
                text = { Text(it) },
                confirmButton = { TextButton({ devicesOpen = false }) { Text("OK") } },
            )
        }
    }
    if (!hidden) {
        (captureVm.draft)?.let { draft ->
            val targets by captureVm.targets.collectAsState()
            // System targets are excluded, and picking is enabled only while the view model is not
            // busy.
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
