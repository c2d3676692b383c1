package ru.garsario.garsario.feature.feed.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.Instant
import kotlinx.coroutines.delay
import ru.garsario.garsario.ui.motion.Surface
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.ui.chat.ChatColors
import ru.garsario.garsario.feature.chats.ui.chat.ChatLinks
import ru.garsario.garsario.feature.chats.ui.chat.HeonLinkCards
import ru.garsario.garsario.feature.chats.ui.chat.heonLinkContent
import ru.garsario.garsario.feature.feed.data.Post
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import ru.garsario.garsario.feature.settings.ui.TooltipIconButton
import ru.garsario.garsario.ui.motion.FloatingContextMenu
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.text.font.FontWeight
import ru.garsario.garsario.feature.feed.data.PostPhoto
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Typography
import androidx.compose.runtime.rememberUpdatedState
import ru.garsario.garsario.ui.avatar.UserAvatar
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MenuDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role

/**
 * Kept at file level so every recomposition passes the same lambda instance.
 */
private val errorIconContent: @Composable () -> Unit = {
    Icon(XionIcons.errorOutline, contentDescription = null)
}

private val deleteIconContent: @Composable () -> Unit = {
    Icon(XionIcons.deleteOutline, contentDescription = null)
}

/**
 * A single shared instance, like the icon slots above.
 */
private val complaintTextContent: @Composable () -> Unit = { Text("Пожаловаться") }

private const val MAX_TILES = 4

/**
 * One post card.
 *
 * [timeUpdatesEnabled] — подписка на tick относительного времени в шапке, пока экран STARTED.
 * При false время остаётся таким, каким было при первом показе.
 */
@Composable
public fun PostCard(
    item: PostItem,
    onLike: () -> Unit,
    onComments: () -> Unit,
    onDelete: () -> Unit,
    onOpenPhoto: (index: Int) -> Unit,
    modifier: Modifier = Modifier,
    onReport: (() -> Unit)? = {},
    timeUpdatesEnabled: Boolean = true,
    journalSlot: PostCardJournalSlot = PostCardJournalSlot(),
) {
    val post = item.post
    val scheme = MaterialTheme.colorScheme
    val type = MaterialTheme.typography
    // Tick относительного времени в шапке; корутина перезапускается при смене owner, флага или id поста.
    val lifecycleOwner = LocalLifecycleOwner.current
    val now by produceState(initialValue = Instant.now(), lifecycleOwner, timeUpdatesEnabled, post.id) {
        // When false, the producer returns at once and the time stays as first captured.
        if (timeUpdatesEnabled) {
            // Runs the loop only while STARTED and cancels it below that. Each return to STARTED
            // restarts the block, so the time refreshes at once instead of waiting out the delay.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    value = Instant.now()
                    // The header's relative time can lag the clock by up to one minute.
                    delay(60_000L)
                }
            }
        }
    }

    // Непрочитанные комментарии считаются только на своих постах в сроке бейджа; открытие
    // обсуждения отмечает их прочитанными.
    val commentsJournal = rememberLoadedCommentsJournal()
    val decision =
        wantCommentsBadge(
            canDelete = item.canDelete,
            ageMs = now.toEpochMilli() - post.createdAt.toEpochMilli(),
            graceMinutes = journalSlot.graceMinutes,
        )
    val unreadCount = if (decision.graceComments && journalSlot.enabled) commentsJournal.unreadCountFor(post) else 0
    val openComments: () -> Unit = { commentsJournal.markOpened(post); onComments() }

    Surface(modifier = modifier.fillMaxWidth(), color = scheme.background) {
        PostCardContent(scheme, post, item, onDelete, onReport, type, now, onOpenPhoto, openComments, onLike, unreadCount)
    }
}

/** Body text with http(s) tokens as tappable [LinkAnnotation], plus link cards and a surface per source URL. */
@Composable
fun PostText(text: String) {
    val sources = remember(text) { postSources(text) }
    // Links are searched in the text this returns rather than in the raw post, so match offsets
    // refer to the displayed string.
    val heon = remember(sources.body) { heonLinkContent(sources.body) }
    val display = heon.text
    val uriHandler = LocalUriHandler.current
    // 4.5:1 is the WCAG AA contrast ratio for normal-size text.
    val linkColor = ChatColors.toneWithContrast(
        color = MaterialTheme.colorScheme.primary,
        bg = MaterialTheme.colorScheme.background,
        minRatio = 4.5,
    )
    val annotated = remember(display, linkColor, uriHandler) {
        val linkStyles = TextLinkStyles(
            SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline),
        )
        buildAnnotatedString {
            var cursor = 0
            val urlMatches = ChatLinks.find(display)
            for (m in urlMatches) {
                // Matches must come in ascending, non-overlapping order; a start before cursor
                // makes substring throw.
                append(display.substring(cursor, m.start))
                withLink(
                    LinkAnnotation.Url(m.url, linkStyles) {
                        // A URI that cannot be opened is swallowed here instead of crashing the
                        // tap.
                        runCatching { uriHandler.openUri(m.url) }
                    },
                ) {
                    append(display.substring(m.start, m.end))
                }
                cursor = m.end
            }
            // With no matches the whole text is appended unchanged.
            append(display.substring(cursor))
        }
    }
    Text(
        annotated,
        style = MaterialTheme.typography.bodyLarge.copy(lineHeight = 1.35.em),
    )
    HeonLinkCards(heon.cards)
    sources.urls.forEach { url ->
        val open = remember(uriHandler, url) { { runCatching { uriHandler.openUri(url) }; Unit } }
        Surface(
            onClick = open,
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(top = 6.dp),
        ) {
            Text(
                text = "Открыть ссылку",
                color = linkColor,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 12.dp),
            )
        }
    }
}

fun postSubtitle(p: Post): String {
    // A null family name yields the time alone; "A" gives "A · " plus the time.
    val family = p.familyName?.let { "$it · " } ?: ""
    val time = RuFormats.feedPostTime(p.createdAt)
    return family + time
}

@Composable
internal fun PostAction(icon: ImageVector, tint: Color, label: String, description: String, onTap: () -> Unit) {
    // Clipping before clickable keeps the ripple inside the rounded corners. The 48dp minimum size
    // gives a touch target larger than the 20dp icon.
    Row(
        Modifier
            .clip(RoundedCornerShape(8.dp)) // Заметный отклик нажатия
            .clickable(onClick = onTap)
            .clearAndSetSemantics {
                contentDescription = description
                // clearAndSetSemantics drops the click action that clickable exposes, so it is set
                // again here. Returning true reports the click as handled.
                onClick { onTap(); true }
            } // одна цель чтения, не подглядывая за иконку+текст
            .heightIn(min = 48.dp).widthIn(min = 48.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row's contentDescription already covers the icon, and child semantics are cleared
        // anyway.
        Icon(icon, null, Modifier.size(20.dp), tint)
        Spacer(Modifier.width(6.dp))
        Text(label, color = tint, style = MaterialTheme.typography.labelMedium)
    }
}

/** Меню «⋯»: «Пожаловаться» на чужой пост, «Удалить» — если удаление разрешено. */
@Composable
private fun PostMenu(mine: Boolean, canDelete: Boolean, onDelete: () -> Unit, onReport: () -> Unit) {
    // Явное управление видимостью меню.
    val open = remember { mutableStateOf(false) }
    // The Box is the menu's anchor, so the menu opens from the button's top-start corner.
    Box(contentAlignment = Alignment.TopStart) {
        TooltipIconButton(
            icon = XionIcons.moreHoriz,
            label = "Ещё",
            onClick = { open.value = true },
        )
        // When the post is mine and deletion is not allowed, the menu opens with no items.
        FloatingContextMenu(
            expanded = open.value,
            onDismissRequest = { open.value = false },
        ) {
            // На свой пост пожаловаться нельзя.
            if (!mine) {
                // The menu closes before the callback runs, so it does not stay open during the
                // action.
                DropdownMenuItem(
                    text = { Text("Пожаловаться") },
                    onClick = { open.value = false; onReport() },
                )
            }
            if (canDelete) {
                DropdownMenuItem(
                    text = { Text("Удалить", color = MaterialTheme.colorScheme.error) },
                    onClick = { open.value = false; onDelete() },
                )
            }
        }
    }
}

// Lays out the photo grid of a post and opens the chosen photo.
@Composable
fun PostPhotos(
    photos: List<PostPhoto>,
    onOpen: (Int) -> Unit,
) {
    // An empty list draws nothing.
    if (photos.isEmpty()) return
    val shape = RoundedCornerShape(14.dp)
    // Clip and border share one shape so the outline follows the rounded corners.
    val frame = Modifier
        .fillMaxWidth()
        .clip(shape)
        .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant, shape)

    // A lone photo keeps its own aspect ratio, falling back to 4:3 when that ratio is null.
    if (photos.size == 1) {
        PhotoTile(
            photo = photos[0],
            description = "Фото. Нажмите, чтобы открыть",
            onClick = { onOpen(0) },
            modifier = frame.aspectRatio(photos[0].aspectRatio ?: (4f / 3f)),
        )
        return
    }

    // Photos beyond the first four are shown as a "+N" overlay on the fourth tile.
    val extra = photos.size - 4
    // The grid is fixed at 3:2, whatever the photos' own ratios.
    Row(
        modifier = frame.aspectRatio(1.5f),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Each column gets an equal share of the width. Its entries are used directly as positions
        // in photos.
        feedPhotoColumns(photos.size).forEach { column ->
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                column.forEach { index ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The description counts from 1, while onOpen receives the zero-based
                        // index.
                        PhotoTile(
                            photo = photos[index],
                            description = "Фото ${index + 1} из ${photos.size}. Нажмите, чтобы открыть",
                            onClick = { onOpen(index) },
                            modifier = Modifier.matchParentSize(),
                        )
                        // extra is positive only with five or more photos; with 7 photos the tile
                        // at index 3 shows "+3". The overlay is drawn after the tile, so it covers
                        // it.
                        if (extra > 0 && index == 3) {
                            Box(
                                modifier = Modifier
                                    .matchParentSize()
                                    .background(Color.Black.copy(alpha = 0.55f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = "+$extra",
                                    color = Color.White,
                                    style = MaterialTheme.typography.headlineSmall,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Содержимое карточки поста [PostCard]: шапка с автором и меню, текст, фото и действия. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PostCardContent(
    scheme: ColorScheme,
    post: Post,
    item: PostItem,
    onDelete: () -> Unit,
    onReport: (() -> Unit)?,
    type: Typography,
    nowValue: Instant,
    onOpenPhoto: (Int) -> Unit,
    onComments: () -> Unit,
    onLike: () -> Unit,
    unreadComments: Int,
    modifier: Modifier = Modifier,
) {
    val now = rememberUpdatedState(nowValue)
    Surface(
        onClick = onComments,
        modifier = modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp),
        shape = MaterialTheme.shapes.medium,
        color = scheme.surface,
    ) {
        Column {
            Row(modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 8.dp)) {
                UserAvatar(
                    post.author.avatarUrl,
                    post.author.firstName,
                    post.author.lastName,
                    modifier = Modifier.padding(top = 5.dp),
                    size = 44.dp,
                    userId = post.author.id,
                )
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.Top) {
                        BoxWithConstraints(Modifier.weight(1f)) {
                            postCardContent(post, type, scheme, now)
                        }
                        // Own posts that can no longer be deleted get no menu.
                        if (item.canDelete || !item.mine) {
                            PostMenu(
                                mine = item.mine,
                                canDelete = item.canDelete,
                                onDelete = onDelete,
                                onReport = onReport ?: {},
                            )
                        }
                    }
                    post.familyName?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = scheme.onSurfaceVariant, style = type.labelMedium)
                        Spacer(Modifier.height(4.dp))
                    }
                    Column(Modifier.padding(end = 4.dp)) {
                        if (post.text.isNotEmpty()) {
                            PostText(post.text)
                        }
                        if (post.photos.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            PostPhotos(post.photos, onOpenPhoto)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        PostCardActions(scheme, post, onComments, onLike, unreadComments)
                    }
                }
            }
            HorizontalDivider(thickness = 0.5.dp, color = scheme.outlineVariant)
        }
    }
}

// Source label shown under the post text.
@Composable
private fun PostTextSource(linkColor: Color) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The null description marks the icon as decorative, since the text beside it carries the
        // meaning.
        Icon(XionIcons.link, null, Modifier.size(18.dp), linkColor)
        Spacer(Modifier.width(8.dp))
        Text(
            "Источник",
            color = linkColor,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * This gives a tappable action a spoken label, a button role and a click action for screen
 * readers.
 */
private fun SemanticsPropertyReceiver.postActionSemantics(description: String, onTap: () -> Unit) {
    contentDescription = description
    role = Role.Button
    // Returning true tells accessibility services the click action was handled.
    onClick { onTap(); true }
}

// Items of a post's dropdown menu; each one closes the menu before running its action.
@Composable
private fun ColumnScope.PostMenuItems(
    mine: Boolean,
    onReport: () -> Unit,
    canDelete: Boolean,
    onDelete: () -> Unit,
    open: MutableState<Boolean>,
) {
    // Report is offered only on posts that are not the user's own.
    if (!mine) {
        DropdownMenuItem(
            text = { complaintTextContent() },
            onClick = {
                open.value = false
                onReport()
            },
            leadingIcon = { errorIconContent() },
        )
    }
    // Deletion depends only on canDelete, not on mine, so it can appear for someone else's post;
    // the label then says so. When mine is true and canDelete is false, the menu has no items.
    if (canDelete) {
        DropdownMenuItem(
            text = { Text(if (mine) "Удалить" else "Удалить чужую запись") },
            onClick = {
                open.value = false
                onDelete()
            },
            leadingIcon = { deleteIconContent() },
            colors = MenuDefaults.itemColors(
                textColor = MaterialTheme.colorScheme.error,
                leadingIconColor = MaterialTheme.colorScheme.error,
            ),
        )
    }
}
