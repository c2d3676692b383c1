package ru.garsario.garsario.feature.events.common

import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Возвращается назад, только если [entry] находится в состоянии RESUMED. */
internal fun NavHostController.popFrom(entry: NavBackStackEntry) {
    // Ignores repeat back taps once this entry has stopped being resumed.
    if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) popBackStack()
}
