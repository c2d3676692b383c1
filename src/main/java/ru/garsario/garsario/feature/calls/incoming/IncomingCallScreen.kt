/*
 * Draws a full-screen incoming call: a wallpaper layer, a centered block with the caller's avatar,
 * name and call-type subtitle, and a bottom row of round action buttons. IncomingCallScreen picks
 * which buttons appear, and their icons and labels, from the video flag and whether onAcceptOther
 * is set. Each button is drawn by CallActionButton, which wraps a colored circle, an icon and a
 * label in one clickable column. Callbacks pass straight through unchanged, and the only
 * remembered state is each button's interaction source.
 */
package ru.garsario.garsario.feature.calls.incoming

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.XionTheme
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.feature.calls.screen.CallWallpaper

/**
 * Полноэкранный входящий звонок: фон [wallpaper], аватар и имя абонента
 * [callerName], подпись о типе звонка и кнопки «Отклонить» / «Принять».
 * Если задан [onAcceptOther], между ними появляется кнопка приёма
 * с обратным режимом: видеозвонок — без видео, голосовой — с видео.
 */
@Composable
fun IncomingCallScreen(
    callerName: String,
    video: Boolean,
    avatarUrl: String?,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    modifier: Modifier = Modifier,
    onAcceptOther: (() -> Unit)? = null,
    wallpaper: @Composable () -> Unit = { CallWallpaper(Modifier.fillMaxSize()) },
    callerUserId: String? = null,
) {
    // The background is applied before safeDrawingPadding, so the color fills the whole screen
    // behind the system bars, while the wallpaper and content are laid out inside the safe area.
    Box(
        modifier
            .fillMaxSize()
            .background(IncomingCallColors.Background)
            .safeDrawingPadding(),
    ) {
        // Фон под всем содержимым экрана.
        wallpaper()

        // Declared after wallpaper() inside the Box, so this column draws on top of the wallpaper.
        Column(
            Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This weight and the 4f weight below split the leftover height 3:4. For example, 700
            // dp of free space gives 300 dp above the caller block and 400 dp below it, which
            // places the block a little above center.
            Spacer(Modifier.weight(3f))

            // Над обоями всё в белом.
            MaterialTheme(
                colorScheme = MaterialTheme.colorScheme.copy(primary = Color.White),
            ) {
                // The copied theme wraps only the avatar, so only it sees the white primary color.
                // The Text calls below read the outer theme and set their colors explicitly.
                UserAvatar(
                    avatarUrl,
                    callerName,
                    null,
                    size = 116.dp,
                    background = IncomingCallColors.AvatarBackground,
                    userId = callerUserId,
                )
            }
            Spacer(Modifier.height(26.dp))
            // Long names wrap to at most three lines and end with an ellipsis. The horizontal
            // padding keeps the text off the screen edges.
            Text(
                text = callerName,
                style = MaterialTheme.typography.headlineMedium,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 24.dp),
            )
            Spacer(Modifier.height(10.dp))
            // The subtitle text comes from the video flag alone. It is drawn at 70% white so it
            // reads as secondary to the name.
            Text(
                text = IncomingCallTexts.subtitle(video),
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp),
            )

            Spacer(Modifier.weight(4f))

            // Кнопки у самого низа.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // With SpaceBetween, Decline sits at the start edge and Accept at the end edge.
                // When the third button is present, it lands in the middle with equal gaps on each
                // side.
                CallActionButton(XionIcons.callEnd, IncomingCallColors.Decline, "Отклонить", onDecline)
                // Приём в обратном режиме: видеозвонок — без видео, голосовой — с видео.
                if (onAcceptOther != null) {
                    // Both the icon and the label describe the mode this button answers in, not
                    // the current call's mode. For a video call it shows videocamOff and "Без
                    // видео".
                    CallActionButton(
                        if (video) XionIcons.videocamOff else XionIcons.videocam,
                        IncomingCallColors.AcceptOther,
                        if (video) "Без видео" else "С видео",
                        onAcceptOther,
                    )
                }
                // The accept icon matches the call's own mode: a camera for video and a handset
                // for voice.
                CallActionButton(
                    if (video) XionIcons.videocam else XionIcons.call,
                    IncomingCallColors.Accept,
                    "Принять",
                    onAccept,
                )
            }
        }
    }
}

@Composable
private fun CallActionButton(
    icon: ImageVector, color: Color, label: String, onClick: () -> Unit,
) {
    // remember keeps the same interaction source for this button across recompositions, and it
    // feeds the white ripple below.
    val interaction = remember { MutableInteractionSource() }
    // clip comes before clickable, so the ripple is bounded by the large shape. padding comes
    // after clickable, so the 8 dp margin is part of the touch target.
    Column(
        Modifier
            .clip(MaterialTheme.shapes.large)
            .clickable(
                interactionSource = interaction,
                indication = ripple(color = Color.White),
                role = Role.Button,
                onClick = onClick,
            )
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(color),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has a null content description. The label Text below is the visible name of
            // the action.
            Icon(icon, null, Modifier.size(34.dp), tint = Color.White)
        }
        Spacer(Modifier.height(12.dp))
        Text(label, style = MaterialTheme.typography.bodyLarge, color = Color.White)
    }
}

/**
 * Voice-call preview with the light palette and all three buttons shown.
 */
@Preview(name = "Входящий — голос")
@Composable
private fun IncomingCallScreenPreview() {
    XionTheme(
        palette = AppPalette.lightDefault,
    ) {
        IncomingCallScreen(
            callerName = "Абонент",
            video = false,
            avatarUrl = null,
            onAccept = {},
            onDecline = {},
            onAcceptOther = {},
        )
    }
}

/**
 * The 1.5× font scale with a long name checks the three-line limit and the ellipsis on the name,
 * and whether the buttons still fit.
 */
@Preview(name = "Входящий — видео, длинное имя", fontScale = 1.5f)
@Composable
private fun IncomingCallScreenVideoPreview() {
    XionTheme(
        palette = AppPalette.darkDefault,
    ) {
        IncomingCallScreen(
            callerName = "Очень Длинное Имя Собеседника, Перенос Строк",
            video = true,
            avatarUrl = null,
            onAccept = {},
            onDecline = {},
            onAcceptOther = {},
        )
    }
}
