package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/**
 * Settings → Privacy & Security.
 */
@Serializable
data object PrivacySettingsRoute
