/*
 * Binds FlagsSectionViewModel to the "privacy" section, tracking the keys of
 * ProfileSettings.privacyItems plus "hideLastSeen", which that map lacks, with false as the
 * default.
 */
package ru.garsario.garsario.feature.profile.ui

import javax.inject.Inject
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.profile.data.ProfileSettings
import ru.garsario.garsario.feature.users.data.UsersRepository

class PrivacySettingsViewModel @Inject constructor(
    auth: AuthRepository,
    users: UsersRepository,
) : FlagsSectionViewModel(
    auth = auth,
    users = users,
    section = "privacy",
    keys = ProfileSettings.privacyItems.keys + "hideLastSeen",
    default = false,
)
