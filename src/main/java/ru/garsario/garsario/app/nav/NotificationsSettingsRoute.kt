package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/**
 * Settings → Notifications.
 */
@Serializable
data object NotificationsSettingsRoute
