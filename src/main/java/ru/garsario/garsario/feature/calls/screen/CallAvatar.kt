package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import ru.garsario.garsario.ui.avatar.AvatarNonUserReason
import ru.garsario.garsario.ui.avatar.UserAvatar

/** A participant's avatar on the call screens: the photo, or the name's initial without one. */
@Composable
fun CallAvatar(
    name: String,
    avatarUrl: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    userId: String? = null,
    showPresence: Boolean = true,
    reason: AvatarNonUserReason = AvatarNonUserReason.UnknownIdentity,
) {
    UserAvatar(avatarUrl, name, size, modifier, userId = userId, nonUserReason = reason, storyVisible = showPresence)
}
