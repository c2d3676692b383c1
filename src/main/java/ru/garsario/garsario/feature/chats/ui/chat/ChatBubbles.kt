package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.SendStatus
import ru.garsario.garsario.feature.chats.ui.media.animation.isChatAnimation116
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeLinks113
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.platform.HoverMenuBox
import ru.garsario.garsario.ui.wallpaper.LocalAutumnAnchors
import ru.garsario.garsario.ui.wallpaper.autumnBubbleAnchor

// Сообщение состоит только из картинок, видео или анимаций.
fun isVisualMedia(m: ChatMessage): Boolean =
    m.attachments.isNotEmpty() && m.attachments.all {
        // An empty attachment list never counts as visual media; kinds other than image and video
        // count only if isChatAnimation116 accepts them.
        when (it.kind) {
            "image", "video" -> true
            else -> isChatAnimation116(it)
        }
    }

/**
 * Lays out one message row: avatar or spacer, the bubble with its hover menu, and the optional
 * forward button.
 */
@Composable
private fun Bubble(
    row: ChatRow.Message,
    myId: String,
    interactive: Boolean,
    colors: BubbleColors,
    maxWidth: Dp,
    actions: BubbleActions,
    // Имя и аватар автора у чужих сообщений.
    showAuthor: Boolean = true,
) {
    val m = row.message
    val mine = row.mine
    val bg = if (mine) colors.mineBackground else colors.otherBackground
    val fg = if (mine) colors.mineText else colors.otherText
    val meta = if (mine) colors.mineMeta else colors.otherMeta
    val shape = BubbleShape(mine, row.seriesEnd)
    // Осенняя сцена активна, если задан локальный контекст якорей.
    val autumn = LocalAutumnAnchors.current != null
    val autumnAnchor = autumnBubbleAnchor(m.id)
    // Неотправленное сообщение с ошибкой отправки.
    val pendingFailed = m.isPending && m.status == SendStatus.Failed
    val footerOverlay = isVisualMedia(m)
    // Link parsing and the YouTube check run again only when the message text changes; null text
    // is parsed as empty.
    val linkContent = remember(m.text) { heonLinkContent(m.text.orEmpty()) }
    // Есть ли в тексте ссылки на YouTube.
    val hasYouTube = remember(m.text) { YouTubeLinks113.fromText(m.text.orEmpty()).isNotEmpty() }
    // Текст без ссылок; пустой считается отсутствующим.
    val cleanText = linkContent.text.takeIf { it.isNotEmpty() }
    val hasText = !cleanText.isNullOrEmpty()
    // Медиа-пузырь рисуется в рамке с боковыми отступами.
    val framed = footerOverlay
    val innerMaxW = if (framed) Modifier.padding(horizontal = 7.dp) else Modifier
    // Имя автора над телом — только в начале серии чужих сообщений.
    val withAuthorName = showAuthor && !mine && row.seriesStart && m.senderName.isNotEmpty()
    // Текстовый пузырь растягивается, если кроме текста есть имя, пересылка, ответ, вложения или реакции.
    val stretches = hasText
            && (withAuthorName || (!m.forwardedFrom.isNullOrEmpty()) || m.replyToId != null ||
                m.attachments.isNotEmpty() || m.reactions.isNotEmpty())

    // Тело пузыря; внешний модификатор передаётся снаружи.
    val bubbleBody: @Composable (Modifier) -> Unit = { outerPad ->
        bubbleContent(
            fg = fg,
            actions = actions,
            m = m,
            autumnAnchor = autumnAnchor,
            maxWidth = maxWidth,
            framed = framed,
            autumn = autumn,
            shape = shape,
            bg = bg,
            mine = mine,
            colors = colors,
            interactive = interactive,
            pendingFailed = pendingFailed,
            stretches = stretches,
            withAuthorName = withAuthorName,
            innerMaxW = innerMaxW,
            linkContent = linkContent,
            hasYouTube = hasYouTube,
            hasText = hasText,
            cleanText = cleanText,
            row = row,
            meta = meta,
            footerOverlay = footerOverlay,
            myId = myId,
            outerPad = outerPad,
        )
    }
    // Кнопка пересылки рядом с медиа-пузырём.
    val forward: (@Composable () -> Unit)? =
        if (footerOverlay && interactive && !m.isLocal) {
            { forwardContent(actions, m) }
        } else null

    if (mine) {
        // Own bubbles fill the row and pack to the end, so they sit on the right; others' rows
        // pack to the start.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (forward != null) { forward(); Spacer(Modifier.width(8.dp)) }
            // With fill = false the bubble may shrink to leave room for the forward button but is
            // never stretched to the free width.
            HoverMenuBox(
                modifier = Modifier.weight(1f, fill = false),
                enabled = interactive,
                onLongPress = remember(actions, m) { { actions.onLongPress(m) } },
            ) {
                bubbleBody(Modifier)
            }
        }
    } else {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            // Without showAuthor there is neither avatar nor spacer, so bubbles start at the row
            // edge.
            if (showAuthor) {
                // The avatar appears only beside the last bubble of a series; with bottom
                // alignment it sits level with that bubble's lower edge.
                if (row.seriesEnd) {
                    // The avatar is clipped to a circle before becoming clickable, and both tap
                    // and long press open the author.
                    UserAvatar(
                        url = m.senderAvatar,
                        name = m.senderName,
                        modifier = Modifier.padding(end = 2.dp).let { mo ->
                            if (interactive) mo.clip(RoundedCornerShape(50)).combinedClickable(
                                onClickLabel = "Открыть карточку: ${m.senderName}",
                                onLongClick = remember(actions, m) { { actions.onAuthor(m) } },
                                onClick = remember(actions, m) { { actions.onAuthor(m) } },
                            ) else mo
                        },
                        size = 32.dp,
                        userId = m.senderId,
                    )
                } else {
                    // Keeps bubbles without an avatar aligned with the series' last bubble; 34.dp
                    // equals the 32.dp avatar plus its 2.dp end padding.
                    Spacer(Modifier.width(34.dp))
                }
            }
            Row(
                modifier = Modifier.weight(1f, fill = false),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HoverMenuBox(
                    modifier = Modifier.weight(1f, fill = false),
                    enabled = interactive,
                    onLongPress = remember(actions, m) { { actions.onLongPress(m) } },
                ) {
                    bubbleBody(Modifier)
                }
                if (forward != null) { Spacer(Modifier.width(8.dp)); forward() }
            }
        }
    }
}
