/*
 * Binds FlagsSectionViewModel to the "notifications" section of profile settings, with one switch
 * per key of ProfileSettings.notificationItems and true as the default passed to
 * ProfileSettings.readFlags.
 */
package ru.garsario.garsario.feature.profile.ui

import javax.inject.Inject
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.profile.data.ProfileSettings
import ru.garsario.garsario.feature.users.data.UsersRepository

class NotificationsSettingsViewModel @Inject constructor(
    auth: AuthRepository,
    users: UsersRepository,
) : FlagsSectionViewModel(
    auth = auth,
    users = users,
    section = "notifications",
    keys = ProfileSettings.notificationItems.keys,
    default = true,
)
