package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.common.LocalVoiceListenedColor
import ru.garsario.garsario.feature.chats.ui.media.view.MEDIA_WIDTH
import ru.garsario.garsario.feature.chats.ui.media.view.MessageAttachments
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.platform.onRightClick

private fun UpdateBubbleCoordinates(
    actions: BubbleActions,
    message: ChatMessage,
    position: LayoutCoordinates,
) {
    // positionInRoot throws on detached coordinates, so a bubble leaving composition keeps its
    // last stored bounds instead of crashing.
    if (!position.isAttached) return
    val root = position.positionInRoot()
    // Bounds are in root pixels, keyed by message id, and each layout pass overwrites the previous
    // entry for that id.
    actions.bubbleBounds.coordinates[message.id] = Rect(
        left = root.x,
        top = root.y,
        right = root.x + position.size.width,
        bottom = root.y + position.size.height,
    )
}

private fun BubbleSemantics(
    actions: BubbleActions,
    message: ChatMessage,
    properties: SemanticsPropertyReceiver,
) {
    // Screen readers announce the bubble as a button whose click opens the same actions as a long
    // press; returning true reports the action as handled.
    properties.role = Role.Button
    properties.onClick(
        label = "Перейти к действиям сообщения",
        action = {
            actions.onLongPress(message)
            true
        },
    )
}

// Framed, clickable bubble body: sender name, forwarded label, reply quote,
// attachments, text or link cards with the footer, and reactions.
@Composable
private fun BubbleContent(
    outer: Modifier,
    actions: BubbleActions,
    m: ChatMessage,
    autumnAnchor: Modifier,
    maxWidth: Dp,
    framed: Boolean,
    autumn: Boolean,
    shape: BubbleShape,
    bg: Color,
    fg: Color,
    mine: Boolean,
    colors: BubbleColors,
    interactive: Boolean,
    failedPending: Boolean,
    stretchText: Boolean,
    showName: Boolean,
    inner: Modifier,
    linkContent: HeonLinkContent,
    youtube: Boolean,
    hasText: Boolean,
    text: String?,
    row: ChatRow.Message,
    meta: Color,
    visual: Boolean,
    myId: String,
) {
    // Modifier order matters: bounds are measured before clip and padding so they cover the whole
    // bubble including the tail, the shadow comes before clip so it is not cut off, and padding
    // follows the click handlers so the tail area is clickable too.
    Column(
        modifier = outer
            .onGloballyPositioned { UpdateBubbleCoordinates(actions, m, it) }
            .then(autumnAnchor)
            .widthIn(max = maxWidth)
            .then(if (framed) Modifier.widthIn(max = MEDIA_WIDTH + 6.dp + TAIL_WIDTH) else Modifier)
            .then(if (autumn) Modifier.shadow(3.dp, shape) else Modifier)
            .clip(shape)
            .background(if (autumn) bg.copy(alpha = 1f) else bg)
            .then(if (autumn) Modifier.border(1.dp, fg.copy(alpha = 0.14f), shape) else Modifier)
            .then(if (mine) Modifier else Modifier.border(1.dp, colors.otherBorder, shape))
            .then(
                if (interactive) {
                    // Right click and long press both lead to the message actions.
                    Modifier
                        .onRightClick { actions.onLongPress(m) }
                        .combinedClickable(
                            onClickLabel = if (failedPending) "Повторить или убрать" else null,
                            onLongClickLabel = "Действия с сообщением",
                            onLongClick = { actions.onLongPress(m) },
                            onClick = {
                                if (failedPending) {
                                    // A plain tap acts only on a failed pending message; otherwise
                                    // it does nothing.
                                    actions.onTap(m)
                                }
                            },
                        )
                        .then(
                            if (failedPending) {
                                // A failed pending bubble keeps its retry click label; other
                                // bubbles get a semantic click that opens actions, since their tap
                                // is a no-op.
                                Modifier
                            } else {
                                Modifier.semantics { BubbleSemantics(actions, m, this) }
                            }
                        )
                } else {
                    Modifier
                }
            )
            .padding(
                start = if (mine) 0.dp else TAIL_WIDTH,
                end = if (mine) TAIL_WIDTH else 0.dp,
            )
            .then(if (stretchText) Modifier.width(IntrinsicSize.Max) else Modifier)
            .then(
                if (framed) {
                    // This 3.dp matches the 6.dp allowance in the framed width cap.
                    Modifier.padding(3.dp)
                } else {
                    Modifier.padding(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 6.dp)
                }
            ),
    ) {
        if (showName) {
            Text(
                text = m.senderName,
                modifier = inner
                    .padding(top = if (framed) 3.dp else 0.dp, bottom = 2.dp)
                    .then(
                        if (interactive) {
                            // Long press on the name also opens the author card, so it is not
                            // handled as the bubble's long press.
                            Modifier.combinedClickable(
                                onClickLabel = "Открыть карточку человека",
                                onLongClick = { actions.onAuthor(m) },
                                onClick = { actions.onAuthor(m) },
                            )
                        } else {
                            Modifier
                        }
                    ),
                color = colors.otherAccent,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        if (!m.forwardedFrom.isNullOrEmpty()) {
            Row(
                modifier = inner.padding(top = if (framed && !showName) 3.dp else 0.dp, bottom = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(XionIcons.Forward, null, Modifier.size(14.dp), meta)
                Spacer(Modifier.width(4.dp))
                Text(
                    text = "Переслано от " + m.forwardedFrom,
                    color = meta,
                    fontStyle = FontStyle.Italic,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        if (m.replyToId != null) {
            Box(if (framed) Modifier.padding(bottom = 3.dp) else Modifier) {
                Quote(m, fg, if (mine) colors.mineAccent else colors.otherAccent, interactive, actions)
            }
        }
        if (m.attachments.isNotEmpty()) {
            CompositionLocalProvider(
                LocalVoiceListenedColor provides (if (mine) colors.read else colors.otherRead),
            ) {
                // With media and no text, the footer is drawn over the media, and the visual
                // branch below renders nothing so the footer is not shown twice.
                MessageAttachments(
                    message = m,
                    mine = mine,
                    overlayFooter = visual && !hasText,
                    footer = { Footer(row, meta, colors, Modifier, overlay = true) },
                )
            }
        }
        when {
            // Link and YouTube cards take priority over the emoji-only layout.
            linkContent.cards.isNotEmpty() || youtube -> {
                Column(Modifier.then(inner)) {
                    if (hasText) {
                        MessageText(
                            text!!,
                            fg,
                            if (mine) colors.mineText else colors.otherAccent,
                            interactive,
                            {},
                        )
                    }
                    HeonLinkCards(linkContent.cards, interactive)
                    if (youtube) {
                        YouTubeMessageCards113(m, interactive)
                    }
                    Footer(row, meta, colors, Modifier.align(Alignment.End))
                }
            }

            // Emoji-only layout applies only to text without attachments.
            hasText && m.attachments.isEmpty() && EmojiOnly.test(text) -> {
                val density = LocalDensity.current
                Text(
                    text = text!!,
                    fontSize = with(density) { 48.dp.toSp() },
                    lineHeight = with(density) { 56.dp.toSp() },
                )
                Footer(row, meta, colors, Modifier.align(Alignment.End))
            }

            hasText -> {
                // The text reports its layout so the footer can be placed relative to the text
                // lines.
                TextWithMeta(
                    { onLayout ->
                        MessageText(
                            text!!,
                            fg,
                            if (mine) colors.mineText else colors.otherAccent,
                            interactive,
                            onLayout,
                        )
                    },
                    { Footer(row, meta, colors, Modifier) },
                    (if (stretchText) Modifier.fillMaxWidth() else Modifier)
                        .then(inner)
                        .padding(
                            top = if (m.attachments.isNotEmpty()) 5.dp else 0.dp,
                            bottom = if (framed) 4.dp else 0.dp,
                        ),
                )
            }

            visual && !hasText -> Unit

            else -> {
                // A message with neither text nor visual media still shows its footer.
                Footer(
                    row,
                    meta,
                    colors,
                    Modifier.align(Alignment.End).then(inner).padding(top = 2.dp),
                )
            }
        }
        if (m.reactions.isNotEmpty()) {
            Box(inner.padding(bottom = if (framed) 4.dp else 0.dp)) {
                Reactions(
                    m,
                    mine,
                    myId,
                    fg,
                    if (mine) colors.mineAccent else colors.otherAccent,
                    interactive,
                    actions,
                )
            }
        }
    }
}
