package ru.garsario.garsario.core.calls.devices

/** One microphone, speaker or camera: [id] is the device descriptor, [name] what the user sees. */
data class MediaDeviceInfo(val id: String, val name: String)
