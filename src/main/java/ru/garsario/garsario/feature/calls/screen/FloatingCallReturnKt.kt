package ru.garsario.garsario.feature.calls.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.TextButton
import kotlin.math.roundToInt

// Device changes are ignored while a call switch is in progress.
private fun microphoneSelected(vm: FloatingCallDevicesViewModel, callState: State<CallEngineState>, device: String) {
    if (!callState.value.switchingCall) vm.microphone(device)
}

/**
 * Same guard as microphoneSelected: a selection made during a call switch is dropped, not retried
 * afterwards.
 */
private fun speakerSelected(vm: FloatingCallDevicesViewModel, callState: State<CallEngineState>, device: String) {
    if (!callState.value.switchingCall) vm.speaker(device)
}

private fun cameraSelected(vm: FloatingCallDevicesViewModel, callState: State<CallEngineState>, device: String) {
    if (!callState.value.switchingCall) vm.camera(device)
}

@Composable
private fun DevicesCloseButton(devicesOpen: MutableState<Boolean>) {
    // Closing only clears devicesOpen; the caller owns that state and decides what closing hides.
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
    TextButton(
        onClick = captureVm::clearNote,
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

/**
 * Enter and exit report true and false through one callback, so the caller keeps hover as a single
 * flag.
 */
private fun AwaitPointerEventScope.wheelPetalEnter(onHover: (Boolean) -> Unit, event: PointerEvent) {
    onHover(true)
}

private fun AwaitPointerEventScope.wheelPetalExit(onHover: (Boolean) -> Unit, event: PointerEvent) {
    onHover(false)
}

private fun DrawScope.drawWheelPetalBehind(color: Color, enabled: Boolean, toward: Offset) {
    // Disabled petals are drawn at 0.4 alpha instead of 0.85.
    drawWheelPetal(color.copy(alpha = if (enabled) 0.85f else 0.4f), toward)
}

@Composable
private fun WheelPetalIcon(icon: ImageVector, label: String, enabled: Boolean) {
    // The icon dims with its petal, keeping a disabled petal's icon readable at half alpha.
    Icon(icon, label, tint = Color.White.copy(alpha = if (enabled) 1f else 0.5f))
}
