/*
 * Builds three Compose pieces of the call screen: a card announcing that a peer joined or left, a
 * bar that keeps only the hang-up button while the other controls are hidden, and a context menu
 * of actions for one participant. ParticipantSheet draws each of its lines through the private
 * SheetRow. Every action line in the menu calls onDismiss before its own handler. No state lives
 * here: the caller passes in the visibility flags, the volume and every callback.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.round
import ru.garsario.garsario.feature.calls.screen.link.LinkGrade
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FloatingContextMenu
import ru.garsario.garsario.ui.motion.Icon

/**
 * Карточка о входе или выходе собеседника с кнопкой закрытия. [PeerNotice.joined] — вошёл ли.
 */
@Composable
fun PeerNoticeCard(notice: PeerNotice, onClose: () -> Unit, modifier: Modifier = Modifier) {
    // Only start, top and bottom padding are set, so the 48 dp close target sits flush against the
    // card's right edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(CallColors.sheet, RoundedCornerShape(16.dp))
            .padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CallAvatar(notice.name, notice.avatarUrl, 40.dp, userId = notice.userId)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column all the width left after the avatar and the close button,
        // so a long name is cut with an ellipsis instead of pushing the button out. Merged
        // semantics with a polite live region let a screen reader read the name and the status
        // line as one announcement without interrupting current speech.
        Column(
            Modifier
                .weight(1f)
                .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        ) {
            Text(
                notice.name, color = Color.White, fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                CallTexts.peerNotice(notice.joined, notice.female),
                color = CallColors.textSecondary, fontSize = 15.sp,
            )
        }
        // The clip comes before clickable, so the ripple stays inside the circle. The icon has a
        // null description, so the box's own semantics supply the spoken label.
        Box(
            Modifier.size(48.dp).clip(CircleShape)
                .clickable(role = Role.Button, onClick = onClose).semantics {
                    contentDescription = "Закрыть"
                },
            contentAlignment = Alignment.Center,
        ) { Icon(XionIcons.close, null, Modifier.size(22.dp), CallColors.textSecondary) }
    }
}

/**
 * Режим чистого экрана: видна только кнопка завершения звонка и, если [hint], подсказка рядом.
 */
@Composable
fun HiddenChromeBar(
    hint: Boolean,
    onEnd: () -> Unit,
    modifier: Modifier = Modifier,
    onEndBounds: (Rect) -> Unit = {},
) {
    Row(modifier.padding(bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // onGloballyPositioned comes before clip, so it reports the full 60 dp square in root
        // coordinates each time the layout moves it. The default onEndBounds ignores these bounds.
        Box(
            Modifier.size(60.dp).onGloballyPositioned { onEndBounds(it.boundsInRoot()) }
                .clip(CircleShape).background(CallColors.hangUp)
                .clickable(role = Role.Button, onClick = onEnd)
                .semantics { contentDescription = "Завершить звонок" },
            contentAlignment = Alignment.Center,
        ) { Icon(XionIcons.callEnd, null, Modifier.size(28.dp), Color.White) }
        // The spacer sits inside the condition, so no gap trails the button when the hint is off.
        if (hint) {
            Spacer(Modifier.width(10.dp))
            Text(
                "Пошевелите мышью — кнопки",
                modifier = Modifier
                    .background(CallColors.labelScrim, RoundedCornerShape(18.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = Color.White, fontSize = 15.sp,
            )
        }
    }
}

/**
 * Меню действий с участником: крупные строки от 64 dp, привязанное к [anchor]. Строки отключения
 * микрофона и удаления показываются, только если переданы их обработчики.
 */
@Composable
fun ParticipantSheet(
    tile: CallTile,
    link: LinkGrade,
    onWrite: () -> Unit,
    onFullscreen: () -> Unit,
    onProfile: () -> Unit,
    onDismiss: () -> Unit,
    anchor: IntRect? = null,
    onMuteParticipant: (() -> Unit)? = null,
    onKickParticipant: (() -> Unit)? = null,
    volume: Float = 1f,
    onVolume: ((Float) -> Unit)? = null,
) {
    FloatingContextMenu(
        onDismissRequest = onDismiss, anchor = anchor, title = "Действия участника",
    ) {
        Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            Row(
                Modifier.padding(start = 24.dp, end = 24.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CallAvatar(tile.name, tile.avatarUrl, 44.dp, userId = tile.userId)
                Spacer(Modifier.width(14.dp))
                Text(
                    tile.name, color = MaterialTheme.colorScheme.onSurface, fontSize = 21.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 2,
                    overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleLarge,
                )
            }
            // The slider appears only when a volume handler is given. Its range of 0 to 2 lets the
            // label reach 200%. For example, volume 1.234 gives 123.4, which round turns into 123
            // and shows as "Громкость: 123%".
            if (onVolume != null) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
                    Text("Громкость: ${round(volume * 100).toInt()}%")
                    Slider(value = volume, onValueChange = onVolume, valueRange = 0f..2f)
                }
            }
            // onDismiss runs first, so the menu is asked to close before the chosen action runs,
            // all within the same click.
            SheetRow(XionIcons.chat, "Написать") { onDismiss(); onWrite() }
            SheetRow(XionIcons.fullscreen, "Во весь экран") { onDismiss(); onFullscreen() }
            SheetRow(XionIcons.person, "Профиль") { onDismiss(); onProfile() }
            // let binds the non-null handler to it. When no handler is passed, the line is not
            // drawn at all.
            onMuteParticipant?.let {
                SheetRow(XionIcons.micOff, "Выключить микрофон участника") { onDismiss(); it() }
            }
            onKickParticipant?.let {
                SheetRow(XionIcons.callEnd, "Удалить из звонка") { onDismiss(); it() }
            }
            SheetRow(XionIcons.signalCellularAlt, CallTexts.peerLinkLine(link), onClick = null) // статус, не действие: строка не нажимается
        }
    }
}

/**
 * A null onClick leaves out the clickable modifier, so the line gets no button role and no ripple.
 * It also gets a smaller 17 sp font instead of 19 sp, which sets the status line apart from the
 * actions. heightIn sets only a 64 dp minimum, so a line can grow taller when its text wraps.
 */
@Composable
private fun SheetRow(icon: ImageVector, text: String, onClick: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 24.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(28.dp), MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.width(18.dp))
        Text(text, color = MaterialTheme.colorScheme.onSurface, fontSize = if (onClick != null) 19.sp else 17.sp,
            style = MaterialTheme.typography.titleLarge)
    }
}
