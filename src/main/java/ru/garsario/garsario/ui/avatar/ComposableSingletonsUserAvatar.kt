/*
 * Holds composable lambdas created once as object properties, so callers can pass the same
 * instance wherever a @Composable () -> Unit is expected. Two properties only call AvatarSamples.
 * The third lays out a fixed row of UserAvatar calls. Those calls vary the name fields, size,
 * fallback icon and background, and each has a null url and userId with the Preview non-user
 * reason.
 */
package ru.garsario.garsario.ui.avatar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons

object ComposableSingletonsUserAvatar {
    val sampleAvatars: @Composable (() -> Unit) = {
        AvatarSamples()
    }

    /**
     * Same body as sampleAvatars, but it is a separate lambda instance, so the two properties are
     * different object references.
     */
    val sampleAvatarsSecond: @Composable (() -> Unit) = {
        AvatarSamples()
    }

    /**
     * The row puts 16dp padding around the avatars and 12dp gaps between them, and centres them
     * vertically so the 56, 40 and 22dp sizes share one axis.
     */
    val sampleUserAvatars: @Composable (() -> Unit) = { Row(
                        modifier = Modifier.padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Both name parts are given, at the largest size in the row.
                        UserAvatar(
                            url = null,
                            userId = null,
                            firstName = "Иван",
                            lastName = "Петров",
                            size = 56.dp,
                            nonUserReason = AvatarNonUserReason.Preview,
                        )
                        // The whole name is in firstName with lastName null, which covers the
                        // single-field case.
                        UserAvatar(
                            url = null,
                            userId = null,
                            firstName = "Семья Петровых",
                            lastName = null,
                            size = 40.dp,
                            nonUserReason = AvatarNonUserReason.Preview,
                        )
                        // Neither name nor fallbackIcon is given.
                        UserAvatar(
                            url = null,
                            firstName = null,
                            lastName = null,
                            userId = null,
                            size = 40.dp,
                            nonUserReason = AvatarNonUserReason.Preview,
                        )
                        // Same empty inputs as the avatar before it but with XionIcons.group as
                        // fallbackIcon, so the two show side by side.
                        UserAvatar(
                            url = null,
                            firstName = null,
                            lastName = null,
                            userId = null,
                            size = 40.dp,
                            fallbackIcon = XionIcons.group,
                            nonUserReason = AvatarNonUserReason.Preview,
                        )
                        // Smallest size, with the background colour set explicitly rather than
                        // left unset.
                        UserAvatar(
                            url = null,
                            userId = null,
                            firstName = "Олег",
                            lastName = null,
                            size = 22.dp,
                            background = Color(0xFF9F8FD6),
                            nonUserReason = AvatarNonUserReason.Preview,
                        )
                    } }
}
