package ru.garsario.garsario.core.calls

/**
 * The default instance, with every flag false and every field null, means no call.
 */
data class CallSummary(
    val active: Boolean = false,
    val roomId: String? = null,
    val title: String? = null,
    val video: Boolean = false,
    /** Звонок один на один. */
    val direct: Boolean = false,
    /** Экран звонка сейчас открыт; false = фоновый разговор. */
    val screenOpen: Boolean = false,
    /** Разговор на удержании. */
    val onHold: Boolean = false,
)
