/*
 * Renders a file or contact attachment as one tappable row that opens it, with a 24dp status slot
 * on the left and a text column on the right. The slot chooses between an animated upload ring, an
 * idle icon and an indeterminate spinner, depending on upload and busy. For contacts the text
 * column shows the contact's name and phones with an open hint; for files it shows the display
 * name and the formatted size. Every part is tinted with the surrounding content colour, so the
 * card follows the colour of whatever surface holds it.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ContactCard
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.common.quickTap
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Карточка файла / контакта. Клик — открыть. Во время подготовки/загрузки
 * файла слева крутится прогресс, иначе — иконка файла или контакта.
 */
@Composable
fun AttachmentFileCard(
    att: Attachment,
    contact: ContactCard?,
    upload: Upload?,
    busy: Boolean,
    open: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The colour is read once and reused for text, icons and rings, so they all match.
    val fg = LocalContentColor.current
    // isContact is decided from the attachment itself, so a contact file still gets the contact
    // layout when contact is null.
    val isContact = ContactCard.isContact(att)
    // This falls back to "Файл" when no display name can be derived.
    val name = MediaRules.displayName(att.name) ?: "Файл"
    // The size is formatted up front even for contacts, which never show it.
    val size = RuFormats.fileSize(att.size)
    // Padding comes after quickTap, so the padded margin around the content is tappable too, and
    // heightIn keeps the row at least 48dp tall.
    Row(
        modifier = modifier
            .widthIn(max = MEDIA_WIDTH)
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(8.dp))
            .pointerHoverIcon(PointerIcon.Hand)
            .quickTap("Открыть файл", open)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 24dp slot keeps the text from shifting when the 22dp spinner and the icon
        // swap.
        Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            // fraction is read into a local, so the null check and the animation target use the
            // same value.
            val fraction = upload?.fraction
            // Branch order matters. A known upload fraction shows a determinate ring, and idle
            // with no upload shows the icon. Everything else, including busy or an upload whose
            // fraction is null, falls to the indeterminate spinner.
            when {
                upload != null && fraction != null -> {
                    // The fraction is animated so the ring moves smoothly between updates instead
                    // of jumping.
                    val shown by animateFloatAsState(
                        targetValue = fraction,
                        label = "upload",
                    )
                    // progress is passed as a lambda, so the animated value is read while drawing
                    // rather than at composition.
                    CircularProgressIndicator(
                        progress = { shown },
                        modifier = Modifier.size(22.dp),
                        color = fg,
                        strokeWidth = 2.dp,
                        trackColor = fg.copy(alpha = 0.25f),
                    )
                }
                // This needs both idle and no upload. An upload with a null fraction still shows
                // the spinner, not the icon.
                !busy && upload == null -> Icon(
                    imageVector = if (isContact) XionIcons.Person
                    else XionIcons.InsertDriveFileOutlined,
                    contentDescription = null,
                    tint = fg,
                )
                else -> CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = fg,
                    strokeWidth = 2.dp,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // With fill = false the column takes only the width its text needs, up to the remaining
        // space. Long names ellipsize rather than push past MEDIA_WIDTH.
        Column(horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f, fill = false)) {
            // For the title, the parsed contact name wins. Without it a contact shows "Контакт"
            // and a file shows its display name.
            Text(
                text = contact?.name ?: (if (isContact) "Контакт" else name),
                color = fg,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = if (isContact) 2 else 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Contacts get up to two title lines, their phones and an open line that names the
            // file; files get one title line and the size.
            if (isContact) {
                // No phone lines appear when the contact or its phones are null.
                contact?.phones?.forEach { phone ->
                    Text(
                        text = phone,
                        color = fg,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The open hint includes the display name, or "Файл" when none could be derived.
                Text(
                    text = "Открыть контакт · $name",
                    color = fg,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            } else if (size.isNotEmpty()) {
                // The size line is omitted when the formatted size is empty.
                Text(
                    text = size,
                    color = fg,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
