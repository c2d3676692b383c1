package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/** Журнал звонков. */
@Serializable data object CallsLogRoute
