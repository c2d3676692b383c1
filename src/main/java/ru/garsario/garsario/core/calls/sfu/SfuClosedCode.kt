/*
 * Lists the close reasons SfuMedia reports in its Closed notice, each paired with a fixed wire
 * string.
 */
package ru.garsario.garsario.core.calls.sfu

/**
 * Renaming a constant leaves its distinct wire string unchanged.
 */
enum class SfuClosedCode(val wire: String) {
    Unavailable("unavailable136"),
    Stale("stale136"),
    Forbidden("forbidden136"),
    CapacityBusy("capacity_busy136"),
    Protocol("protocol136"),
    UpdateRequired("update_required136"),
}
