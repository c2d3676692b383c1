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

/**
 * Held in object vals, so each composable lambda is created once and shared.
 */
object ComposableSingletonsUserAvatar {
    val sampleAvatars: @Composable (() -> Unit) = {
        AvatarSamples()
    }

    /**
     * Renders the same AvatarSamples() content as sampleAvatars.
     */
    val sampleAvatarsSecond: @Composable (() -> Unit) = {
        AvatarSamples()
    }

    /**
     * One row of five avatars, 12.dp apart. Every sample passes userId = null and reason Preview.
     */
    val sampleUserAvatars: @Composable (() -> Unit) = { Row(
                        modifier = Modifier.padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Name plus surname, at the largest size.
                        UserAvatar(
                            userId = null,
                            name = "Иван",
                            surname = "Петров",
                            size = 56.dp,
                            reason = AvatarNonUserReason115.Preview,
                        )
                        // Name only, with no surname, and the name is several words.
                        UserAvatar(
                            userId = null,
                            name = "Семья Петровых",
                            size = 40.dp,
                            reason = AvatarNonUserReason115.Preview,
                        )
                        // Neither name nor kindIcon is given.
                        UserAvatar(
                            userId = null,
                            size = 40.dp,
                            reason = AvatarNonUserReason115.Preview,
                        )
                        // An icon instead of a name.
                        UserAvatar(
                            userId = null,
                            size = 40.dp,
                            kindIcon = XionIcons.group,
                            reason = AvatarNonUserReason115.Preview,
                        )
                        // Smallest size, with an explicit background color.
                        UserAvatar(
                            userId = null,
                            name = "Олег",
                            size = 22.dp,
                            backgroundColor = Color(0xFF9F8FD6),
                            reason = AvatarNonUserReason115.Preview,
                        )
                    } }
}
