package ru.garsario.garsario.feature.safety.ui

/**
 * The defaults are the idle screen: nothing in progress, no error.
 */
data class DeleteAccountState(
    val deleting: Boolean = false,
    val error: String? = null,
    /** The server doesn't support account deletion. */
    val notSupported: Boolean = false,
)
