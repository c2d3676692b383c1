/*
 * Immutable UI state for the terms-acceptance gate.
 */
package ru.garsario.garsario.feature.safety.ui

import ru.garsario.garsario.feature.safety.data.LegalUrls

/**
 * Defaults describe a gate that is not required and idle, with no version or error.
 */
data class TermsGateState(
    val required: Boolean = false,
    val version: String? = null,
    val urls: LegalUrls = LegalUrls(),
    val accepting: Boolean = false,
    val error: String? = null,
    /** Выход в процессе. */
    val loggingOut: Boolean = false,
)
