/*
 * Implements call audio control on desktop by only watching for audio devices being plugged in or
 * removed; speaker, earpiece and Bluetooth calls do nothing, and no selectable devices are
 * reported. startCommMode stores the listener and registers the device-change callback at most
 * once, stopCommMode clears the listener and unregisters it. Each connect or disconnect event
 * first tells the WebRTC backend and then the listener, if one is currently set.
 */
package ru.garsario.garsario.core.calls.platform

import dev.onvoid.webrtc.media.Device
import dev.onvoid.webrtc.media.DeviceChangeListener
import dev.onvoid.webrtc.media.MediaDevices

import javax.inject.Inject
import javax.inject.Singleton

import ru.garsario.garsario.core.calls.engine.CallAudioControl
import ru.garsario.garsario.core.calls.engine.CallAudioDevice
import ru.garsario.garsario.core.calls.engine.WebRtcBackend
import ru.garsario.garsario.core.log.Log

/**
 * Десктоп: маршрутизации/Bluetooth нет, но за подключением/отключением
 * устройств следим — об этом узнают [WebRtcBackend] и
 * [CallAudioControl.Listener.onDevicesChanged]. [devices]/[select] — no-op.
 */
@Singleton
class DesktopCallAudio @Inject constructor(
    private val rtc: WebRtcBackend,
) : CallAudioControl {
    /**
     * Volatile because the device callback reads it, so a listener set or cleared by start or stop
     * is seen there.
     */
    @Volatile private var listener: CallAudioControl.Listener? = null
    /**
     * True only after registration succeeded, so a failed attempt lets the next startCommMode
     * retry, while repeated starts just replace the listener.
     */
    private var watching = false

    private val deviceWatch = object : DeviceChangeListener {
        override fun deviceConnected(device: Device) = changed()
        override fun deviceDisconnected(device: Device) = changed()
        private fun changed() {
            rtc.onSystemDevicesChanged()
            listener?.onDevicesChanged()
        }
    }

    override fun startCommMode(listener: CallAudioControl.Listener) {
        this.listener = listener
        if (watching) return
        // On failure only the exception class name is logged and watching stays false.
        watching = runCatching { MediaDevices.addDeviceChangeListener(deviceWatch) }
            .onFailure { Log.w(TAG, "слежение за устройствами не включилось: ${it.javaClass.simpleName}") }
            .isSuccess
    }

    override fun stopCommMode() {
        this.listener = null
        if (!watching) return
        watching = false
        // Errors while unregistering are ignored; watching is already false, so a later start
        // registers again.
        runCatching { MediaDevices.removeDeviceChangeListener(deviceWatch) }
    }

    override fun setSpeaker(on: Boolean) = Unit

    override fun routeReceiver() = Unit

    override fun preferBluetooth() = Unit

    /**
     * Always empty, so select has nothing to match and returns false.
     */
    override fun devices(): List<CallAudioDevice> = emptyList()

    override fun select(id: String): Boolean = false

    override fun hasBluetoothOutput(): Boolean = false

    private companion object {
        const val TAG = "XionCallAudio"
    }
}
