/*
 * Represents a report flow as idle, choosing for a target while sending or failing, or done.
 */
package ru.garsario.garsario.feature.safety.ui

import ru.garsario.garsario.feature.safety.data.ReportTarget

sealed interface ReportStep {
    data object Idle : ReportStep
    data class Choosing(val target: ReportTarget, val sending: Boolean = false, val error: String? = null) : ReportStep
    /**
     * blocking defaults to false, so a finished report starts with no block request running.
     */
    data class Done(val target: ReportTarget, val offerBlock: Boolean, val blocking: Boolean = false) : ReportStep
}
