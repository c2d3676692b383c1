/*
 * Holds the chosen device ids for a call; each id is nullable and defaults to null.
 */
package ru.garsario.garsario.core.calls.devices

data class SelectedDevices(
    val microphoneId: String? = null,
    val speakerId: String? = null,
    val cameraId: String? = null
)
