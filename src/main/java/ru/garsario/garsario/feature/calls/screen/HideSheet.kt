package ru.garsario.garsario.feature.calls.screen

import androidx.compose.material3.SheetState

/** Animates the half-sheet out. */
internal suspend fun hideSheet(sheetState: SheetState) = sheetState.hide()
