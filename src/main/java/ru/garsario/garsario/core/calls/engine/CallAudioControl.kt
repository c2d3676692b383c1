package ru.garsario.garsario.core.calls.engine

/**
 * One place the engine asks about the audio route and hardware.
 */
interface CallAudioControl {
    /** Enters communication mode; [listener] hears about focus and device changes. */
    fun startCommMode(listener: Listener)
    fun stopCommMode()
    fun setSpeaker(on: Boolean)
    /** Routes output to the earpiece receiver. */
    fun routeReceiver()
    /** Prefers a Bluetooth headset when one is available. */
    fun preferBluetooth()
    /**
     * Ids from these entries are the ones select accepts.
     */
    fun devices(): List<CallAudioDevice>
    /** Routes to the device with [id]. True when it succeeded. */
    fun select(id: String): Boolean
    fun hasBluetoothOutput(): Boolean

    interface Listener {
        /**
         * Focus callbacks arrive through the listener given to startCommMode.
         */
        fun onFocusLost()
        fun onFocusGained()
        /** A headset plugged, a Bluetooth link came up, the route changed underneath us. */
        fun onDevicesChanged()
    }
}
