package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/** Настройки звонков. */
@Serializable data object CallsSettingsRoute
