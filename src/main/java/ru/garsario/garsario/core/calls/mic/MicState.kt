package ru.garsario.garsario.core.calls.mic

/**
 * Состояние микрофона.
 */
data class MicState(
    /** Идёт запись. */
    val recording: Boolean = false,
    /** Микрофон выключен. */
    val silenced: Boolean = false,
    /** Идёт телефонный звонок. */
    val inPhoneCall: Boolean = false,
    /** Доступны ли имена источников записи. */
    val namesAvailable: Boolean = false,
) {
    /** Микрофон выключен или занят телефонным звонком. */
    val takenByOther: Boolean get() = silenced || inPhoneCall

    /** Идёт запись или звонок. */
    val isBusy: Boolean get() = recording || inPhoneCall
}
