package ru.garsario.garsario.core.calls.engine

/** One audio route the user can pick: the receiver, the speaker, a wired headset, a Bluetooth headset. */
data class CallAudioDevice(
    val id: String,
    /** The raw product name ("AirPods", "Galaxy Buds"): shown as typed for Bluetooth, never translated. */
    val name: String,
    /** receiver / speaker / wired / bluetooth: drives the label default. */
    val type: String,
    val selected: Boolean,
) {
    /**
     * Only the exact lowercase strings match. Any other type matches none of these, and title
     * labels it like Bluetooth, falling back to the generic headset label when the name is blank.
     */
    fun isReceiver() = type == "receiver"
    fun isSpeaker() = type == "speaker"
    fun isWired() = type == "wired"
    fun isBluetooth() = type == "bluetooth"

    /** The label the menu shows: the built-in routes by their role, Bluetooth by the device's own name. */
    val title: String get() = when (type) {
        "speaker" -> "Громкая связь"
        "receiver" -> "В ухо"
        "wired" -> "Наушники"
        else -> name.trim().ifEmpty { "Bluetooth-гарнитура" }
    }
}
