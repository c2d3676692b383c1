package ru.garsario.garsario.feature.statuses.ui

/** Holds an optional callback that toggles pause. */
class StatusPageControl {
    /**
     * Stays null until assigned, so callers must skip it while null.
     */
    var togglePause: (() -> Unit)? = null
}
