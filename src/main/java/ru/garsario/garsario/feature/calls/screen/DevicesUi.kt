package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.devices.MediaDeviceInfo
import ru.garsario.garsario.core.calls.devices.SelectedDevices

/**
 * Состояние панельки устройств. [selected] - текущие выборы;
 * [loaded]/[failed] - признаки загрузки и ошибки.
 */
data class DevicesUi(
    val microphones: List<MediaDeviceInfo> = emptyList(),
    val speakers: List<MediaDeviceInfo> = emptyList(),
    val cameras: List<MediaDeviceInfo> = emptyList(),
    val selected: SelectedDevices = SelectedDevices(),
    val loaded: Boolean = false,
    val failed: Boolean = false,
)
