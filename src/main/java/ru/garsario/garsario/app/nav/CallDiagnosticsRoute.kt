package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/** Экран диагностики звонков. */
@Serializable
data object CallDiagnosticsRoute
