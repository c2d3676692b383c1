package ru.garsario.garsario.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer
import java.io.File

internal suspend fun captureAppFrame(
    vm: RootViewModel,
    capturePipeline: AppCapturePipeline,
    captureHidden: MutableState<Boolean>,
    petalsExpanded: MutableState<Boolean>,
    captureLayer: GraphicsLayer,
): File {
    // Пользователь и звонок на момент старта съёмки. Проверка ниже сличает
    // их с текущими: тот же пользователь, звонок активен, те же
    // roomId+activeCallId.
    val startUser = vm.userId.value
    // Only roomId and activeCallId from this snapshot are compared later.
    val startCall = vm.calls.state.value
    // stillCurrent is always false when startUser was null. discard deletes a frame file that is
    // no longer wanted.
    return capturePipeline.capture(
        hide = { hidden ->
            captureHidden.value = hidden
            // При скрытии лепестки сворачиваются.
            if (hidden) petalsExpanded.value = false
        },
        frame = { awaitFrame() },
        grab = { writeLayerFrame(captureLayer) },
        valid = {
            startUser != null &&
                vm.userId.value == startUser &&
                vm.calls.state.value.active &&
                vm.calls.state.value.roomId == startCall.roomId &&
                vm.calls.state.value.activeCallId == startCall.activeCallId
        },
        discard = { it.delete() },
    )
}
