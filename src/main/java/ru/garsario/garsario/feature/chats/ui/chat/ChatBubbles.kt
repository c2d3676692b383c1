/*
 * Draws the rows of a chat feed: message bubbles, call records, day headers and the older-messages
 * loader, plus plain helpers that turn call JSON, durations and rows into labels. The public
 * MessageRowItem reports when a row is shown or hidden, wraps it in swipe-to-reply, and hands it
 * to a private MessageRowItem. That one picks CallRecord or Bubble, and Bubble works out colours
 * and layout flags before BubbleContent stacks the name, forwarded label, quote, attachments, text
 * or link cards, footer and reactions. Every user action goes out through BubbleActions callbacks,
 * and each bubble reports its on-screen bounds through onContextAnchor on every layout pass so a
 * context menu can anchor to it. In selection mode the rows pass interactive = false, so taps go
 * to the selection toggles instead of the bubbles.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import ru.garsario.garsario.core.theme.readableOn
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.SendStatus
import ru.garsario.garsario.feature.chats.ui.media.MessageAttachments
import ru.garsario.garsario.feature.chats.ui.media.animation.isChatAnimation
import ru.garsario.garsario.feature.chats.ui.media.common.LocalVoiceListenedColor
import ru.garsario.garsario.feature.chats.ui.media.view.MEDIA_WIDTH
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeLinks
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled
import ru.garsario.garsario.ui.motion.MotionLabel
import ru.garsario.garsario.ui.motion.UiMotion
import ru.garsario.garsario.ui.motion.contextAnchor
import ru.garsario.garsario.ui.platform.HoverMenuBox
import ru.garsario.garsario.ui.platform.onRightClick
import ru.garsario.garsario.ui.wallpaper.LocalAutumnAnchors
import ru.garsario.garsario.ui.wallpaper.autumnBubbleAnchor
import androidx.compose.ui.text.withLink

// Сообщение состоит только из картинок, видео или анимаций.
fun isVisualMedia(m: ChatMessage): Boolean =
    m.attachments.isNotEmpty() && m.attachments.all {
        // An empty attachment list never counts as visual media; kinds other than image and video
        // count only if isChatAnimation accepts them.
        when (it.kind) {
            "image", "video" -> true
            else -> isChatAnimation(it)
        }
    }

/**
 * Builds one message bubble. It picks the colours for the message's side, the shape and the layout
 * flags, then places BubbleContent in a row. Own messages are right-aligned with the forward
 * button before the bubble. Other people's messages are left-aligned, with an avatar or an
 * avatar-wide gap first and the forward button after the bubble.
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
    // Every colour is chosen by side, so own and other people's bubbles never mix palettes.
    val bg = if (mine) colors.mineBackground else colors.otherBackground
    val fg = if (mine) colors.mineText else colors.otherText
    val meta = if (mine) colors.mineMeta else colors.otherMeta
    // The second argument is the tail flag, as CallRecord names it, so only the last message of a
    // series gets a tail.
    val shape = BubbleShape(mine, row.seriesEnd)
    // Осенняя сцена активна, если задан локальный контекст якорей.
    val autumn = LocalAutumnAnchors.current != null
    // This modifier is applied inside BubbleContent right after the position callback, so it sees
    // the bubble before clipping and padding.
    val autumnAnchor = autumnBubbleAnchor(m.id)
    // Неотправленное сообщение с ошибкой отправки.
    val pendingFailed = m.isPending && m.status == SendStatus.Failed
    val footerOverlay = isVisualMedia(m)
    // Keyed on the raw text, so the link split runs again only when the text changes, not on every
    // recomposition.
    val linkContent = remember(m.text) { heonLinkContent(m.text.orEmpty()) }
    // Есть ли в тексте ссылки на YouTube.
    val hasYouTube = remember(m.text) { YouTubeLinks.fromText(m.text.orEmpty()).isNotEmpty() }
    // Текст без ссылок; пустой считается отсутствующим.
    val cleanText = linkContent.text.takeIf { it.isNotEmpty() }
    // hasText true means cleanText is non-null, and the text!! calls in BubbleContent rely on
    // that.
    val hasText = !cleanText.isNullOrEmpty()
    // Медиа-пузырь рисуется в рамке с боковыми отступами.
    val framed = footerOverlay
    // Framed bubbles pad their content by only 3dp, so the name, labels, text and reactions get
    // 7dp more on each side to line up with the media inside.
    val innerMaxW = if (framed) Modifier.padding(horizontal = 7.dp) else Modifier
    // Имя автора над телом — только в начале серии чужих сообщений.
    val withAuthorName = showAuthor && !mine && row.seriesStart && m.senderName.isNotEmpty()
    // Текстовый пузырь растягивается, если кроме текста есть имя, пересылка, ответ, вложения или реакции.
    val stretches = hasText
            && (withAuthorName || (!m.forwardedFrom.isNullOrEmpty()) || m.replyToId != null ||
                m.attachments.isNotEmpty() || m.reactions.isNotEmpty())

    // Тело пузыря; внешний модификатор передаётся снаружи.
    val bubbleBody: @Composable (Modifier) -> Unit = { outerPad ->
        BubbleContent(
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
            failedPending = pendingFailed,
            stretchText = stretches,
            showName = withAuthorName,
            inner = innerMaxW,
            linkContent = linkContent,
            youtube = hasYouTube,
            hasText = hasText,
            text = cleanText,
            row = row,
            meta = meta,
            visual = footerOverlay,
            myId = myId,
            outer = outerPad,
        )
    }
    // Кнопка пересылки рядом с медиа-пузырём.
    val forward: (@Composable () -> Unit)? =
        if (footerOverlay && interactive && !m.isLocal) {
            { bubbleForwardButton(actions, m) }
        } else null

    // Own messages: the row fills the width and pushes everything to the end. The forward button
    // comes first so it sits on the bubble's outer, left side.
    if (mine) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (forward != null) { forward(); Spacer(Modifier.width(8.dp)) }
            // weight(1f, fill = false) lets the bubble shrink to its content yet never take more
            // than the space left after the forward button.
            HoverMenuBox(
                modifier = Modifier.weight(1f, fill = false),
                enabled = interactive,
                onLongPress = remember(actions, m) { { actions.onLongPress(m) } },
            ) {
                bubbleBody(Modifier)
            }
        }
    } else {
        // Other people's messages are bottom-aligned, so the avatar lines up with the bottom of
        // the last bubble in a series.
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            // With author display on, each bubble gets a 34dp lead: the 32dp avatar plus its 2dp
            // padding on the series' last message, or a blank spacer of the same width on the
            // others, so a whole series stays aligned.
            if (showAuthor) {
                if (row.seriesEnd) {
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
                // The forward button sits on the right of someone else's bubble, the side away
                // from the avatar.
                if (forward != null) { Spacer(Modifier.width(8.dp)); forward() }
            }
        }
    }
}

// Renders a chat message; when interactive, its links become tappable, underlined spans.
@Composable
private fun MessageText(
    text: String,
    color: Color,
    linkColor: Color,
    interactive: Boolean,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    val uriHandler = LocalUriHandler.current
    // Each found link carries start, end and url. The loop below needs the ranges sorted,
    // non-overlapping and within text, since substring throws otherwise.
    val links = remember(text) { ChatLinks.find(text) }
    // Keyed on linkColor and interactive as well as the text, because both change the spans built.
    val annotated = remember(text, links, linkColor, interactive) {
        if (links.isEmpty()) {
            AnnotatedString(text)
        } else {
            val linkStyles = TextLinkStyles(
                style = SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline),
            )
            buildAnnotatedString {
                // The cursor walks the text. For "see a.ru now" with one link at 4..8, it appends
                // "see ", then the link span "a.ru", moves to 8, and the closing append adds "
                // now".
                var cursor = 0
                for (link in links) {
                    append(text.substring(cursor, link.start))
                    if (interactive) {
                        // The listener catches any exception from openUri, so a link no app can
                        // open does nothing instead of crashing.
                        withLink(
                            LinkAnnotation.Url(
                                url = link.url,
                                styles = linkStyles,
                                linkInteractionListener = {
                                    runCatching { uriHandler.openUri(link.url) }
                                },
                            ),
                        ) {
                            append(text.substring(link.start, link.end))
                        }
                    } else {
                        // Not interactive: the link text is kept as plain text.
                        append(text.substring(link.start, link.end))
                    }
                    cursor = link.end
                }
                // Adds whatever follows the last link, or the whole text after an empty prefix if
                // the last link ends the string.
                append(text.substring(cursor))
            }
        }
    }
    // onTextLayout is forwarded so a caller such as TextWithMeta can read the laid-out lines.
    Text(
        text = annotated,
        color = color,
        style = MaterialTheme.typography.bodyLarge,
        onTextLayout = onTextLayout,
    )
}

/**
 * Reply quote inside a bubble: a 3dp accent bar beside SentQuoteAttachmentPreview on a 12%-alpha
 * accent fill. The tap passes the replying message m, not the quoted one, to onQuoteTap.
 */
@Composable
private fun Quote(
    m: ChatMessage, fg: Color, accent: Color,
    interactive: Boolean, actions: BubbleActions,
) {
    val shape = RoundedCornerShape(8.dp)
    // height(IntrinsicSize.Min) gives the row a set height, so the bar's fillMaxHeight matches the
    // preview instead of growing without bound.
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .padding(bottom = 4.dp)
            .height(IntrinsicSize.Min)
            .clip(shape)
            .background(accent.copy(alpha = 0.12f))
            .then(if (interactive) Modifier.clickable(
                onClickLabel = "Перейти к сообщению", onClick = { actions.onQuoteTap(m) },
            ) else Modifier),
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(accent))
        SentQuoteAttachmentPreview(
            m = m,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            clickable = interactive,
            fg = fg,
        )
    }
}

// Tint of the "read" ticks when the footer is drawn over a photo.
private val READ_ON_PHOTO = Color(0xFF8FD8FF)

/**
 * Footer of a bubble: an optional "edited" label, the send time and, when the row carries a
 * delivery state, its icon and maybe its word. With overlay set it becomes white text on a
 * translucent black pill, for drawing over photos or video.
 */
@Composable
private fun Footer(
    row: ChatRow.Message,
    meta: Color,
    colors: BubbleColors,
    modifier: Modifier = Modifier,
    overlay: Boolean = false,
) {
    val m = row.message
    // On overlay every part is white, whatever meta colour was passed.
    val tone = if (overlay) Color.White else meta
    Row(
        modifier = modifier.then(
            if (overlay) Modifier
                .background(Color.Black.copy(alpha = 0.38f), RoundedCornerShape(10.dp))
                .padding(horizontal = 6.dp, vertical = 1.dp)
            else Modifier
        ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Any non-null editedAt shows the label; the edit time itself isn't shown.
        if (m.editedAt != null) {
            Text("изменено", color = tone,
                fontStyle = FontStyle.Italic, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.width(4.dp))
        }
        Text(RuFormats.messageTime(m.createdAt), color = tone,
            style = MaterialTheme.typography.labelMedium)
        // Rows without a delivery state, such as other people's messages, show only the time.
        row.delivery?.let { d ->
            val look = deliveryLook(d, if (overlay) tone else colors.mineTick, colors)
            // On media, Read uses the light blue READ_ON_PHOTO instead of colors.read, which may
            // not stand out against a photo.
            val tint = if (overlay && d == Delivery.Read) READ_ON_PHOTO else look.color
            Spacer(Modifier.width(3.dp))
            // The word goes to the icon only when it isn't also shown as a label, so it isn't read
            // twice.
            Icon(look.icon, look.word.takeUnless { row.withWord }, Modifier.size(16.dp), tint)
            if (row.withWord) {
                Spacer(Modifier.width(4.dp))
                MotionLabel(look.word, color = tint,
                    style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * Maps a delivery state to icon, tint and word. Failed and Read always take their palette colours;
 * Sending, Sent and Delivered take the tint passed in. For example, Sent over a photo gets the
 * Done icon in white.
 */
private fun deliveryLook(d: Delivery, meta: Color, colors: BubbleColors) = when (d) {
    Delivery.Sending -> DeliveryLook(XionIcons.AccessTime, meta, "отправляется")
    Delivery.Failed -> DeliveryLook(XionIcons.ErrorOutline, colors.failed, "не отправлено")
    Delivery.Sent -> DeliveryLook(XionIcons.Done, meta, "отправлено")
    Delivery.Delivered -> DeliveryLook(XionIcons.DoneAll, meta, "доставлено")
    Delivery.Read -> DeliveryLook(XionIcons.DoneAll, colors.read, "прочитано")
}

/**
 * Reaction chips under a bubble. FlowRow wraps them onto new lines with 6dp gaps both ways and
 * keeps them 4dp below the content above.
 */
@Composable
private fun Reactions(
    m: ChatMessage,
    mine: Boolean,
    myId: String,
    fg: Color,
    accent: Color,
    interactive: Boolean,
    actions: BubbleActions,
) {
    FlowRow(
        modifier = Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // One chip per emoji; the own reaction is marked inside the chip.
        ReactionChip(m, myId, accent, interactive, actions, fg)
    }
}

// Bubble for a call record: tapping calls back when calling is allowed, long press opens the actions.
@Composable
private fun CallRecord(
    row: ChatRow.Message,
    info: ChatInfo,
    interactive: Boolean,
    colors: BubbleColors,
    actions: BubbleActions,
) {
    // callFacts reads the call's JSON, and callRecordLook turns it into a title, subtitle, icon
    // and alert flag for this side.
    val m = row.message
    val facts = callFacts(m)
    val look = callRecordLook(facts, row.mine)
    // Calling back depends on the chat, not the record, so the same record is tappable in one chat
    // and not in another.
    val canCallBack = info.canCall

    val mine = row.mine
    val bubbleBg = when {
        mine -> colors.mineBackground
        else -> colors.otherBackground
    }
    val textColor = when {
        mine -> colors.mineText
        else -> colors.otherText
    }
    val meta = when {
        mine -> colors.mineMeta
        else -> colors.otherMeta
    }
    // Only a missed incoming call gets an alert, and only then is the icon in the failure colour.
    val iconTint = when {
        look.alert -> colors.failed
        else -> textColor
    }
    // A call record always has a tail, whatever its place in the series.
    val shape = BubbleShape(mine = mine, tail = true)
    // With the autumn scene active the bubble is drawn opaque, with a shadow and a faint border,
    // so it stands out from the wallpaper.
    val autumnStubbed = LocalAutumnAnchors.current != null
    val autumnAnchor = autumnBubbleAnchor(id = m.id)

    // The order matters. The position callback comes first so the anchor covers the whole bubble,
    // and the shadow comes before the clip so it falls outside the shape. Clip comes before
    // background and clickable so the fill and ripple follow the shape. The padding comes last, so
    // padded areas still take taps, and the tail side gets TAIL_WIDTH extra. The width stays
    // between 220dp and 300dp.
    val bubbleModifier = Modifier
        .onGloballyPositioned { callRecordAnchor(actions, m, it) }
        .then(autumnAnchor)
        .widthIn(min = 220.dp, max = 300.dp)
        .then(if (autumnStubbed) Modifier.shadow(elevation = 3.dp, shape = shape) else Modifier)
        .clip(shape)
        .background(if (autumnStubbed) bubbleBg.copy(alpha = 1f) else bubbleBg)
        .then(if (autumnStubbed) Modifier.border(1.dp, textColor.copy(alpha = 0.14f), shape) else Modifier)
        .then(if (mine) Modifier else Modifier.border(1.dp, colors.otherBorder, shape))
        .then(
            if (!interactive) Modifier else Modifier.combinedClickable(
                onClickLabel = if (canCallBack) "Перезвонить" else null,
                onLongClickLabel = "Действия с записью",
                onLongClick = { actions.onLongPress(m) },
                onClick = { if (canCallBack) actions.onCallRecord(m, facts.video) },
            )
        )
        .padding(
            start = if (mine) 0.dp else TAIL_WIDTH,
            end = if (mine) TAIL_WIDTH else 0.dp,
        )
        .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 8.dp)

    // The outer row only puts the record on the right side; the bubble modifier sizes it.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = when {
            mine -> Arrangement.End
            else -> Arrangement.Start
        },
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            modifier = bubbleModifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 52dp round badge with a faint fill in the text colour holds the call icon.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(50))
                    .background(textColor.copy(alpha = 0.07f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(look.icon, null, Modifier.size(26.dp), iconTint)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the title and subtitle all the width left beside the badge, so the
            // time is pushed to the end.
            Column(Modifier.weight(1f)) {
                Text(
                    look.title,
                    color = textColor,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Row(verticalAlignment = Alignment.Bottom) {
                    // The hint replaces the subtitle only on an alert record that can be called
                    // back. For example, a missed incoming call in a chat without calling shows
                    // the empty subtitle, so only the time is visible on that line.
                    val durationLabel = when {
                        !look.alert -> look.subtitle
                        mine -> look.subtitle
                        canCallBack -> "Нажмите, чтобы перезвонить"
                        else -> look.subtitle
                    }
                    Text(
                        durationLabel,
                        modifier = Modifier.weight(1f),
                        color = meta,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        RuFormats.messageTime(m.createdAt),
                        color = meta,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/** Заголовок, подпись и иконка записи звонка в ленте.
 *  Кликабельной помечается только пропущенная входящая запись. */
internal fun callRecordLook(call: CallFacts, mine: Boolean): CallRecordLook {
    // The kind stays lower-case for "Пропущенный …" and is capitalised for the other titles.
    val kind = if (call.video) "видеозвонок" else "аудиозвонок"
    val word = kind.replaceFirstChar { it.uppercase() }
    // A video call shows the camera icon whichever way it went; audio calls show an outgoing or
    // incoming arrow.
    val arrow = when {
        call.video -> XionIcons.videocam
        mine -> XionIcons.callMade
        else -> XionIcons.callReceived
    }
    return when {
        // Missed incoming: alert title, empty subtitle, and the camera or incoming icon. This is
        // the only case that sets alert.
        call.missed && !mine -> CallRecordLook("Пропущенный $kind", "", if (call.video) XionIcons.videocam else XionIcons.callReceived, alert = true)
        // An own call that went unanswered is a plain record with "Нет ответа", not an alert.
        call.missed -> CallRecordLook(word, "Нет ответа", arrow, alert = false)
        else -> CallRecordLook(word, callDurationShort(call.durationSec), arrow, alert = false)
    }
}

/**
 * Short call length with the remainder cut off. For example, 0 or less gives "Звонок", 45 gives
 * "45 сек.", 119 gives "1 мин.", and 3725 gives "1 ч 2 мин." (3725 / 3600 = 1, then 125 / 60 = 2).
 */
fun callDurationShort(sec: Int): String = when {
    sec <= 0 -> "Звонок"
    sec < 60 -> "$sec сек."
    sec < 3600 -> "${sec / 60} мин."
    else -> "${sec / 3600} ч ${(sec % 3600) / 60} мин."
}

// Короткое озвучивание сообщения: "Отправитель: текст, время".
fun spokenSummary(row: ChatRow.Message): String {
    // The sender part is "Вы" for own messages, else the sender name, or "Сообщение" when the name
    // is empty.
    val m = row.message
    val who = if (row.mine) "Вы" else m.senderName.ifEmpty { "Сообщение" }
    // A call record is checked before text, so a call is spoken as a call whatever text it has.
    // Blank text falls through to "вложение" when there are attachments, else "сообщение".
    val what = when {
        m.type == "call" -> if (callFacts(m).missed) "пропущенный звонок" else "звонок"
        !m.text.isNullOrBlank() -> m.text
        m.attachments.isNotEmpty() -> "вложение"
        else -> "сообщение"
    }
    // For example, an own message "привет" gives "Вы: привет, " followed by the formatted send
    // time.
    return "$who: $what, ${RuFormats.messageTime(m.createdAt)}"
}

/**
 * Reads a call from the message's call JSON and falls back field by field. A null object, a
 * missing field or a non-primitive value gives not missed, not video and 0 seconds.
 */
internal fun callFacts(m: ChatMessage): CallFacts {
    val call = m.call
    // Only the status string "missed" counts as missed; any other value or none is a normal call.
    val status = (call?.get("status") as? JsonPrimitive)?.content
    // booleanOrNull reads the primitive's content, so true and "true" both count, and anything
    // else means audio.
    val video = (call?.get("video") as? JsonPrimitive)?.booleanOrNull == true
    // The duration is read as a number and cut to whole seconds, so 61.9 becomes 61 and a
    // non-numeric value becomes 0.
    val sec = (call?.get("durationSec") as? JsonPrimitive)?.doubleOrNull?.toInt() ?: 0
    return CallFacts(status == "missed", video, sec)
}

/** Плашка дня в ленте с чекбоксом выделения всех сообщений этого дня. */
@Composable
fun DayHeader(row: ChatRow.Day, selecting: Boolean, actions: BubbleActions, modifier: Modifier = Modifier) {
    // Centred day chip: a rounded surface with a 1dp shadow, holding the private DayHeader that
    // draws the label and, while selecting, the checkbox.
    val scheme = MaterialTheme.colorScheme
    val haptic = LocalHapticFeedback.current

    // Чекбокс: отмечено/частично/пусто.
    val check = when (row.check) {
        DayCheck.All -> XionIcons.checkBox
        DayCheck.Some -> XionIcons.indeterminateCheckBox
        DayCheck.None -> XionIcons.checkBoxOutlineBlank
    }
    val active = row.check != DayCheck.None

    // Фон плашки дня и читаемый поверх него цвет текста/иконки.
    val dayBg = ChatColors.dayBackground(scheme)
    val fg = readableOn(dayBg, scheme.onSurfaceVariant)

    Box(modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(12.dp), color = dayBg, shadowElevation = 1.dp) {
            // The named arguments pick the private overload with haptic, icon and fg parameters;
            // this public one has no such parameters.
            DayHeader(selecting = selecting, row = row, haptic = haptic, actions = actions, icon = check, fg = fg)
        }
    }
}

// Loading indicator shown while older messages are fetched.
@Composable
fun OlderLoader() {
    // clearAndSetSemantics drops the spinner's own semantics and leaves one node with the loading
    // text and an indeterminate progress range, so the loader is announced once.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp)
            .clearAndSetSemantics { olderLoaderSemantics() },
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}

/** Texts of the chat screen that accessibility services read. */
internal object Strings {
    /**
     * A const string can be shared with other screen code and stays readable from tests.
     */
    const val loadingContent = "Загружаем более ранние сообщения"
}

/**
 * Sets the loader's text and marks the progress as indeterminate, since how many older messages
 * remain isn't known.
 */
private fun SemanticsPropertyReceiver.olderLoaderSemantics() {
    text = AnnotatedString(Strings.loadingContent)
    progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
}

/**
 * Cancels the message's media download, keyed by server_id, when the row leaves composition or its
 * effect keys change.
 */
private fun DisposableEffectScope.MessageRowItemOnDispose(
    actions: BubbleActions,
    row: ChatRow.Message,
): DisposableEffectResult = onDispose { actions.cancelMediaDownload(row.message.server_id) }

/**
 * One message row: a selection marker gutter while selecting, then either a call record or a
 * message bubble. In selection mode the row toggles the message's selection.
 */
@Composable
private fun MessageRowItem(
    row: ChatRow.Message,
    myId: String,
    selecting: Boolean,
    colors: BubbleColors,
    actions: BubbleActions,
    maxBubbleWidth: Dp,
    isCall: Boolean,
    info: ChatInfo,
) {
    // Picked rows fade to a 12% primary tint and back to transparent through animateColorAsState.
    val scheme = MaterialTheme.colorScheme
    val highlight by animateColorAsState(
        if (row.picked) scheme.primary.copy(alpha = 0.12f) else Color.Transparent,
        label = "highlight",
    )
    Column {
        // The toggle only works while selecting and on selectable rows; otherwise it takes no
        // input. The semantics give the row a spoken summary of sender, content and time.
        Surface(
            modifier = Modifier
                .toggleable(
                    value = row.picked,
                    enabled = selecting && row.selectable,
                    onValueChange = { actions.onToggleSelect(row.message) },
                )
                .semantics { contentDescription = spokenSummary(row) },
            color = Color.Transparent,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp)
                    .background(highlight, RoundedCornerShape(12.dp))
                    .padding(horizontal = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Checkbox on the left in selection mode.
                if (selecting) {
                    Box(modifier = Modifier.width(36.dp), contentAlignment = Alignment.Center) {
                        if (row.selectable) {
                            val vector = if (row.picked) XionIcons.CheckCircle else XionIcons.RadioButtonUnchecked
                            val tint = if (row.picked) scheme.primary else scheme.onSurfaceVariant

                            Icon(vector, null, Modifier.size(24.dp), tint = tint)
                        }
                    }
                }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    if (isCall) {
                        // While selecting, interactive is false, so the bubble's own taps, menus
                        // and links are off and the selection toggle gets the input.
                        CallRecord(row, info, !selecting, colors, actions)
                    } else {
                        // Both the direct flag and a type of "direct" hide author names, so either
                        // one is enough.
                        Bubble(
                            row, myId, !selecting, colors, maxBubbleWidth,
                            actions,
                            // Author names only outside direct chats.
                            showAuthor = !info.direct && info.type != "direct",
                        )
                    }
                }
            }
        }
    }
}

// Reports where the bubble sits in the window so the context menu can anchor to it.
private fun reportContextAnchor(actions: BubbleActions, m: ChatMessage, coordinates: LayoutCoordinates) {
    actions.onContextAnchor(m, coordinates.boundsInWindow().contextAnchor())
}

// Lets accessibility services open the message actions, as a long press does.
private fun SemanticsPropertyReceiver.messageActions(actions: BubbleActions, m: ChatMessage) {
    onClick(label = "\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u044f \u0441 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435\u043c") {
        actions.onLongPress(m)
        true
    }
}

// Attachments of the bubble; a media-only bubble draws its footer over the media.
@Composable
private fun BubbleAttachments(
    visual: Boolean,
    hasText: Boolean,
    m: ChatMessage,
    mine: Boolean,
    row: ChatRow.Message,
    meta: Color,
    colors: BubbleColors
) {
    if (visual && !hasText) {
        Box {
            MessageAttachments(m, mine)
            Footer(
                row,
                meta,
                colors,
                Modifier.align(Alignment.BottomEnd).padding(6.dp),
                true
            )
        }
    } else {
        MessageAttachments(m, mine)
    }
}

// Text layout callback that ignores the result.
private val ignoreTextLayout: (TextLayoutResult) -> Unit = {}

@Composable
private fun BubbleText(
    text: String,
    fg: Color,
    mine: Boolean,
    colors: BubbleColors,
    interactive: Boolean,
    onLayout: (TextLayoutResult) -> Unit
) {
    MessageText(text, fg, if (mine) colors.mineText else colors.otherAccent, interactive, onLayout)
}

@Composable
private fun BubbleFooter(row: ChatRow.Message, meta: Color, colors: BubbleColors) {
    Footer(row, meta, colors)
}

/**
 * Reports the bubble's bounds from its top-left in root coordinates plus its measured size in
 * pixels. It returns early when the node is detached, because positionInRoot needs an attached
 * layout.
 */
private fun UpdateBubbleCoordinates(
    actions: BubbleActions,
    message: ChatMessage,
    position: LayoutCoordinates,
) {
    if (!position.isAttached) return
    val root = position.positionInRoot()
    actions.onContextAnchor(
        message,
        Rect(
            left = root.x,
            top = root.y,
            right = root.x + position.size.width,
            bottom = root.y + position.size.height,
        ).contextAnchor(),
    )
}

/**
 * For screen readers the bubble acts as a button whose click opens the message actions, as a long
 * press does. Returning true marks the action as handled.
 */
private fun BubbleSemantics(
    actions: BubbleActions,
    message: ChatMessage,
    properties: SemanticsPropertyReceiver,
) {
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
    // The order of this chain matters. The position callback comes first so it sees the whole
    // bubble, and the shadow comes before the clip so it is drawn outside the shape. Clip comes
    // before background, border and clickable so all of them follow the shape. Framed media
    // bubbles are capped at MEDIA_WIDTH plus 3dp padding on each side plus the tail width.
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
                    // Right click and long press both open the message actions. A plain tap does
                    // something only on a failed pending message.
                    Modifier
                        .onRightClick { actions.onLongPress(m) }
                        .combinedClickable(
                            onClickLabel = if (failedPending) "Повторить или убрать" else null,
                            onLongClickLabel = "Действия с сообщением",
                            onLongClick = { actions.onLongPress(m) },
                            onClick = {
                                if (failedPending) {
                                    // The tap hands the failed message to onTap, whose label
                                    // offers to retry or remove it.
                                    actions.onTap(m)
                                }
                            },
                        )
                        .then(
                            if (failedPending) {
                                // A failed pending message keeps only the clickable's own click
                                // label, which names retry or remove.
                                Modifier
                            } else {
                                // Other messages get a button role and a click action that opens
                                // the actions, so screen readers don't reach a tap that does
                                // nothing.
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
                    // Media is inset only 3dp so it nearly fills the frame; the text rows add
                    // their own 7dp through inner.
                    Modifier.padding(3.dp)
                } else {
                    Modifier.padding(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 6.dp)
                }
            ),
    ) {
        // The name is clickable on its own, so tapping it opens the author card instead of the
        // bubble's actions.
        if (showName) {
            Text(
                text = m.senderName,
                modifier = inner
                    .padding(top = if (framed) 3.dp else 0.dp, bottom = 2.dp)
                    .then(
                        if (interactive) {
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
        // Framed bubbles need 3dp above the label only when no name is above it to give that
        // space.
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
        // Voice attachments get the read colour for their side, through a composition local that
        // MessageAttachments reads.
        if (m.attachments.isNotEmpty()) {
            CompositionLocalProvider(
                LocalVoiceListenedColor provides (if (mine) colors.read else colors.otherRead),
            ) {
                // For media-only bubbles the footer is passed in to be drawn over the media, so
                // the when below draws no footer for them.
                MessageAttachments(
                    message = m,
                    mine = mine,
                    overlayFooter = visual && !hasText,
                    footer = { Footer(row, meta, colors, Modifier, overlay = true) },
                )
            }
        }
        when {
            // Link cards or YouTube links: the text comes first, then the cards, then the footer
            // on its own line at the end, since cards leave no room beside the text.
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
                        YouTubeMessageCards(m, interactive)
                    }
                    Footer(row, meta, colors, Modifier.align(Alignment.End))
                }
            }

            // Text made only of emoji, with no attachments, is drawn large. Converting dp to sp
            // through density keeps the size fixed at 48dp whatever the user's font scale.
            hasText && m.attachments.isEmpty() && EmojiOnly.test(text.orEmpty()) -> {
                val density = LocalDensity.current
                Text(
                    text = text!!,
                    fontSize = with(density) { 48.dp.toSp() },
                    lineHeight = with(density) { 56.dp.toSp() },
                )
                Footer(row, meta, colors, Modifier.align(Alignment.End))
            }

            // Ordinary text: TextWithMeta gets the text, which forwards its layout result through
            // the callback, and the footer separately. Text under attachments gets 5dp of top
            // space, and framed bubbles get 4dp at the bottom.
            hasText -> {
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

            // The footer for this case is already drawn over the media by MessageAttachments.
            visual && !hasText -> Unit

            else -> {
                // Any other content, such as non-visual attachments with no text, gets the footer
                // end-aligned under it.
                Footer(
                    row,
                    meta,
                    colors,
                    Modifier.align(Alignment.End).then(inner).padding(top = 2.dp),
                )
            }
        }
        // Framed bubbles add 4dp under the reactions so the chips don't touch the frame.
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

// Bubble body drawn with the bubble's foreground as the local content color.
@Composable
private fun bubbleContentWithColor(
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
    text: String,
    row: ChatRow.Message,
    meta: Color,
    visual: Boolean,
    myId: String,
) {
    CompositionLocalProvider(LocalContentColor provides fg) {
        Box(
            modifier = outer
                .then(if (autumn) autumnAnchor else Modifier)
                .then(
                    if (framed) Modifier else Modifier.widthIn(max = maxWidth),
                ),
        ) {
            Column(
                modifier = inner
                    .then(if (stretchText) Modifier.fillMaxWidth() else Modifier)
                    .background(
                        if (autumn && interactive) Color.Transparent else bg,
                        shape,
                    ),
            ) {
                if (showName) {
                    Text(
                        text = m.senderName,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(bottom = 1.dp),
                    )
                }
                if (m.replyToId != null) {
                    Quote(m, fg, colors.otherAccent, interactive, actions)
                    Spacer(Modifier.height(3.dp))
                }
                if (hasText) {
                    MessageText(text, fg, colors.otherAccent, interactive && !failedPending)
                }
                Footer(row, meta, colors, Modifier, visual)
            }
        }
    }
}

/**
 * remember keeps the same click lambda across recompositions while actions and m stay the same.
 */
@Composable
private fun bubbleForwardButton(actions: BubbleActions, m: ChatMessage) {
    MediaForwardButton(
        onClick = remember(actions, m) { { actions.onForward(m) } },
    )
}

@Composable
private fun bubbleInnerFirst(bubble: @Composable (Modifier) -> Unit) {
    bubble(Modifier)
}

@Composable
private fun bubbleInnerSecond(bubble: @Composable (Modifier) -> Unit) {
    bubble(Modifier)
}

private fun ignoreTextLayout(it: TextLayoutResult) = Unit

private fun reactionsSemantics(emoji: String, users: List<*>, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Реакция $emoji: ${users.size}"
}

// One chip per reaction with its emoji and count; the user's own reaction is highlighted and bordered.
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun FlowRowScope.ReactionChip(m: ChatMessage, myId: String?, accent: Color, interactive: Boolean, actions: BubbleActions, fg: Color) {
    // m.reactions maps each emoji to the users who chose it. The chip counts as own when myId is
    // among those users, and a null myId never matches.
    m.reactions.forEach { (emoji, users) ->
        val mine = myId != null && myId in users
        // Own reactions get a stronger fill (30% against 12% alpha) and a 60%-alpha accent border.
        // The 36dp minimum height gives the chip a larger touch target.
        val chipModifier = Modifier
            .heightIn(min = 36.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(accent.copy(alpha = if (mine) 0.30f else 0.12f))
            .then(
                if (mine) Modifier.border(1.dp, accent.copy(alpha = 0.6f), RoundedCornerShape(12.dp)) else Modifier,
            )
            .then(
                if (interactive) {
                    // The callback is remembered per emoji, so each chip keeps its own lambda.
                    // onReact gets the same emoji, and the label says whether this removes the
                    // user's reaction or adds the same one.
                    val onReact = remember(actions, m, emoji) { { actions.onReact(m, emoji) } }
                    Modifier.clickable(onClickLabel = if (mine) "Снять реакцию" else "Поставить такую же реакцию", onClick = onReact)
                } else {
                    Modifier
                },
            )
            .semantics { contentDescription = "$emoji ${users.size}" }
        // The spoken description and the visible text are both "emoji count", for example "👍 3".
        Box(modifier = chipModifier.padding(horizontal = 10.dp, vertical = 4.dp), contentAlignment = Alignment.Center) {
            Text(text = "$emoji ${users.size}", color = fg, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Call records report their bounds in window coordinates, through the same onContextAnchor
 * callback that bubbles use.
 */
private fun callRecordAnchor(actions: BubbleActions, m: ChatMessage, coords: LayoutCoordinates) {
    actions.onContextAnchor(m, coords.boundsInWindow().contextAnchor())
}

// Draws the selectable header that opens a day group in the chat list, and holds the
// semantics helper that labels the older-messages loader for accessibility.

@Composable
private fun DayHeader(
    row: ChatRow.Day,
    selecting: Boolean,
    haptic: HapticFeedback,
    actions: BubbleActions,
    icon: ImageVector,
    fg: Color,
) {
    // A remembered interaction source lets the ripple be turned on and off by selection mode
    // without losing its press state.
    val interaction = remember { MutableInteractionSource() }
    // Long press always selects the whole day with a haptic tick, even outside selection mode. A
    // plain tap only toggles the day while selecting, and only then is there a ripple and a click
    // label.
    Row(
        modifier = Modifier
            .combinedClickable(
                interactionSource = interaction,
                indication = if (selecting) ripple() else null,
                enabled = true,
                onClickLabel = if (selecting) {
                    // The label offers to clear the day when all of it is picked, and to pick the
                    // whole day when none or some of it is.
                    if (row.check == DayCheck.All) "Снять отметку с дня" else "Отметить весь день"
                } else {
                    null
                },
                role = null,
                onLongClickLabel = "Выбрать весь день",
                onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    actions.onSelectDay(row.dayKey)
                },
                onClick = { if (selecting) actions.onToggleDay(row.dayKey) },
            )
            .then(if (selecting) Modifier.heightIn(min = 48.dp) else Modifier)
            .padding(
                start = if (selecting) 10.dp else 12.dp,
                end = if (selecting) 14.dp else 12.dp,
                top = if (selecting) 8.dp else 5.dp,
                bottom = if (selecting) 8.dp else 5.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selecting) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = fg)
            Spacer(Modifier.width(8.dp))
        }
        Text(
            row.label,
            style = if (selecting) MaterialTheme.typography.titleSmall else MaterialTheme.typography.labelLarge,
            color = fg,
            fontWeight = FontWeight.SemiBold,
        )
        // While selecting, a day with messages not yet loaded shows an extra icon, so the user
        // knows picking it may not cover every message of that day.
        if (selecting && row.partlyLoaded) {
            Spacer(Modifier.width(6.dp))
            Icon(
                XionIcons.moreHoriz,
                contentDescription = "Загружены не все сообщения дня",
                modifier = Modifier.size(20.dp),
                tint = fg,
            )
        }
    }
}

/**
 * Public entry for one feed row. It reports when the row is shown or hidden, animates a search or
 * jump highlight, and gives the row its gap from ChatFeed. It wraps the row in swipe-to-reply and,
 * while selecting, lays a full-size selection layer over it.
 */
@Composable
fun MessageRowItem(
    row: ChatRow.Message,
    info: ChatInfo,
    myId: String?,
    selecting: Boolean,
    highlighted: Boolean,
    colors: BubbleColors,
    maxBubbleWidth: Dp,
    actions: BubbleActions,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    // The highlight fades in and out over a duration UiMotion picks from the motion setting with a
    // 200ms base.
    val highlight by animateColorAsState(
        targetValue = if (highlighted) {
            scheme.primary.copy(alpha = 0.18f)
        } else {
            Color.Transparent
        },
        animationSpec = tween(durationMillis = UiMotion.duration(LocalUiMotionEnabled.current, 200)),
        label = "highlight",
    )
    // Заливка выбранного в режиме выделения сообщения.
    val pickedBg = if (row.picked) {
        scheme.primary.copy(alpha = 0.14f)
    } else {
        Color.Transparent
    }
    // Call records are picked by message type alone; any other type is drawn as a bubble.
    val isCall = row.message.type == "call"

    // Shown and hidden calls come in pairs. When the id or actions change, the old effect is
    // disposed, calling onMessageHidden, before onMessageShown runs again.
    DisposableEffect(row.message.id, actions) {
        actions.onMessageShown(row.message)
        onDispose { actions.onMessageHidden(row.message) }
    }
    DisposableEffect(row.message.id, actions) { MessageRowItemOnDispose(actions, row) }
    DisposableEffect(row.message.id, actions) { MessageRowDisposable(actions, row) }
    // The top padding comes from ChatFeed per row, so the gap between messages is set by the feed,
    // not by the bubble.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(pickedBg)
            .padding(top = ChatFeed.gapAboveDp(row).dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Swipe-to-reply is off while selecting, for call records, and for local messages not yet
        // on the server.
        val canSwipeReply = !selecting && !isCall && !row.message.isLocal
        SwipeToReply(enabled = canSwipeReply, onReply = { actions.onSwipeReply(row.message) }) {
            Box(Modifier.background(highlight)) {
                // The inner row draws the bubble or call record and gets interactive = !selecting
                // through its own calls.
                MessageRowItem(row, myId.orEmpty(), selecting, colors, actions, maxBubbleWidth, isCall, info)
            }
        }
        // The layer fills the whole row, so a tap anywhere on a selectable row toggles it, not
        // just on the bubble.
        if (selecting) {
            // В режиме выделения поверх ряда лежит слой выбора.
            Box(
                modifier = Modifier.matchParentSize().then(
                    if (row.selectable) {
                        // As a checkbox, the layer exposes its state in Russian words for screen
                        // readers, while the row's spoken summary stays on the inner surface.
                        Modifier
                            .toggleable(
                                value = row.picked,
                                role = Role.Checkbox,
                                onValueChange = { actions.onToggleSelect(row.message) },
                            )
                            .semantics(mergeDescendants = false) {
                                stateDescription = if (row.picked) "Выбрано" else "Не выбрано"
                            }
                    } else {
                        Modifier.pointerInput(Unit) { }
                    },
                ),
            )
        }
    }
}
