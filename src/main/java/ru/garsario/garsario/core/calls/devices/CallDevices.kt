/*
 * Declares how call code lists available microphones, speakers and cameras, selects one of each by
 * a nullable id, and observes the current selection through a StateFlow.
 */
package ru.garsario.garsario.core.calls.devices

import kotlinx.coroutines.flow.StateFlow

interface CallDevices {
    val selected: StateFlow<SelectedDevices>

    suspend fun microphones(): List<MediaDeviceInfo>
    suspend fun speakers(): List<MediaDeviceInfo>
    suspend fun cameras(): List<MediaDeviceInfo>
    suspend fun selectMicrophone(id: String?)
    suspend fun selectSpeaker(id: String?)
    suspend fun selectCamera(id: String?)
}
