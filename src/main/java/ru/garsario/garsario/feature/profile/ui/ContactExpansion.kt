/*
 * Tracks how far a contact card's photo is expanded and lets three inputs change it: an Escape key
 * handler, a vertical drag over a scrolling list, and a toggle button. The drag modifier calls
 * drag for every move and settle when the gesture ends, while the button and Escape use expand and
 * collapse. All of them write the same snapshot state, which ContactAvatar reads to grow the photo
 * from a 64dp compact size to the full width and 280dp height. The change animates with a 220ms
 * tween, except while dragging or with motion turned off.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.profile.data.PublicCard
import ru.garsario.garsario.ui.avatar.avatarStoryBadge
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled
import ru.garsario.garsario.ui.motion.TextButton
import kotlin.math.abs

/**
 * Состояние раскрытия контактной карточки. Прогресс в [0;1]: 0 — предпросмотр, 1 — полное раскрытие.
 *
 * Перетаскивание ([drag]) выставляет `dragging`. Отпускание ([settle]) доводит прогресс до ближайшего
 * крайнего положения по порогу 0.5; [expand] раскрывает полностью, [collapse] сворачивает.
 */
class ContactExpansion {
    /** Прогресс раскрытия [0;1]; 0 — предпросмотр, 1 — полное раскрытие. */
    var fraction by mutableFloatStateOf(0f)
        /**
         * Only the methods below write it, and each one clamps or snaps, so it stays within 0 to
         * 1.
         */
        private set

    /** `true`, пока пользователь тянет карточку. */
    var dragging by mutableStateOf(false)
        /**
         * True from the first finite drag call until the next settle, expand or collapse.
         */
        private set

    /** Сдвигает прогресс на [delta] (в долях); нечисловые значения игнорируются. */
    fun drag(delta: Float) {
        // A NaN or infinite delta returns early, so neither fraction nor dragging changes.
        if (!delta.isFinite()) return
        // Set even for a zero delta, which is enough to switch ContactAvatar from the tween to
        // direct tracking.
        dragging = true
        // Clamped: 0.8 + 0.5 gives 1, and 0.2 - 0.5 gives 0.
        fraction = (fraction + delta).coerceIn(0f, 1f)
    }

    /** Отпускание: доводит до ближайшего (1 если >= 0.5, иначе 0) и сбрасывает `dragging`. */
    fun settle() {
        // Exactly 0.5 snaps to 1, so a half-open card expands.
        fraction = if (fraction >= 0.5f) 1f else 0f
        // Clearing it lets ContactAvatar animate the snap with the 220ms tween, for example from
        // 0.6 up to 1.
        dragging = false
    }

    /** Полное раскрытие. */
    fun expand() {
        fraction = 1f
        // Also ends a drag in progress. The gesture's later settle keeps 1, since 1 is at least
        // 0.5.
        dragging = false
    }

    /** Сворачивает карточку; возвращает `true`, если было что сворачивать. */
    fun collapse(): Boolean {
        // Read before the reset: also true while dragging at 0, e.g. a negative drag from 0.
        val had = fraction > 0f || dragging
        fraction = 0f
        dragging = false
        // False means nothing was open, so the Escape handler leaves the key event unconsumed for
        // other handlers.
        return had
    }
}

/**
 * Only Escape key-down calls collapse(), and the key event is consumed only when collapse()
 * returns true.
 */
fun Modifier.contactExpansionBack(state: ContactExpansion): Modifier =
    onPreviewKeyEvent { event ->
        event.key == Key.Escape && event.type == KeyEventType.KeyDown && state.collapse()
    }

/**
 * The ScrollState is the pointerInput key, so passing a different one restarts gesture handling.
 */
fun Modifier.contactExpansionDrag(
    state: ContactExpansion,
    scroll: ScrollState,
): Modifier = contactExpansionDrag(state, key = scroll) { scroll.value == 0 }

/**
 * Same as the ScrollState variant, with the LazyListState as the restart key.
 */
fun Modifier.contactExpansionDrag(
    state: ContactExpansion,
    scroll: LazyListState,
): Modifier = contactExpansionDrag(
    state,
    key = scroll,
) {
    // Counts as the top only when the first item is fully in view, at index 0 with offset 0.
    scroll.firstVisibleItemIndex == 0 && scroll.firstVisibleItemScrollOffset == 0
}

/**
 * The handler coroutine restarts whenever state or key changes, and travel is recomputed from the
 * current density at each restart.
 */
private fun Modifier.contactExpansionDrag(
    state: ContactExpansion,
    key: Any,
    isAtTop: () -> Boolean,
): Modifier = pointerInput(state, key) {
    // Dragging 200dp changes the fraction by 1.0. For example, a 50dp pull down adds 0.25.
    val travel = 200.dp.toPx()
    // Each loop handles one gesture from touch-down to release. The next down then starts a fresh
    // gesture with zeroed totals.
    awaitEachGesture {
        // Initial pass sees each event before the scrolling child does. A down that is already
        // consumed still starts tracking.
        val first = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // Sampled once at touch-down, so scrolling during the same gesture does not change the
        // decision.
        val atTop = isAtTop()
        // Deltas are measured between consecutive events, not from the touch-down point.
        var previous = first.position
        // Running totals since touch-down, used only to decide whether the move is vertical and
        // past slop.
        var vertical = 0f
        var horizontal = 0f
        // Local to this gesture, unlike state.dragging. It decides whether the finally block
        // settles.
        var dragging = false
        try {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Mouse wheel events neither end the gesture nor move the card.
                if (event.type == PointerEventType.Scroll) continue
                // Only the pointer that went down first is followed. If it disappears, the gesture
                // ends.
                val change = event.changes.firstOrNull { it.id == first.id } ?: break
                if (!change.pressed) break
                val delta = change.position - previous
                previous = change.position
                // A second finger, or a change consumed by someone else, ends this gesture.
                val moving = event.changes.count { it.pressed } == 1 && !change.isConsumed
                if (!moving) break
                // The totals keep growing across events, so a slow move still crosses the slop
                // eventually.
                vertical += delta.y
                horizontal += delta.x
                // The direction checks run only until the drag starts. After that every event goes
                // straight to state.drag, even a sideways one.
                if (!dragging) {
                    // Once past slop, a mainly horizontal move is left to other handlers.
                    if (abs(horizontal) > viewConfiguration.touchSlop && abs(horizontal) > abs(vertical)) break
                    // Movement within slop keeps accumulating but is not applied.
                    if (abs(vertical) <= viewConfiguration.touchSlop) continue
                    // This reads as !atTop || (upward && already collapsed). An upward drag from a
                    // collapsed state stays with the list.
                    if (!atTop || vertical < 0f && state.fraction == 0f) break
                    // From here on every event moves the card, including upward moves that shrink
                    // it back toward 0 within the same gesture.
                    dragging = true
                }
                // Only this event's delta is applied. Distance moved while inside slop is not
                // added to the fraction.
                state.drag(delta.y / travel)
                // Consuming in the Initial pass keeps the list from also scrolling by this delta.
                change.consume()
            }
        } finally {
            // Runs on release, on break and on cancellation, but only if a drag was actually
            // started.
            if (dragging) state.settle()
        }
    }
}

/**
 * Passes no onOpenPhoto, so the photo box is never clickable through this overload.
 */
@Composable
fun ContactAvatar(card: PublicCard, state: ContactExpansion, painter: Painter? = null) {
    ContactAvatar(
        avatarUrl = card.avatarUrl,
        firstName = card.firstName,
        lastName = card.lastName,
        state = state,
        painter = painter,
        userId = card.id,
    )
}

@Composable
fun ContactAvatar(
    avatarUrl: String?,
    firstName: String?,
    lastName: String?,
    state: ContactExpansion,
    painter: Painter? = null,
    onOpenPhoto: (() -> Unit)? = null,
    userId: String? = null,
) {
    val reduceMotion = !LocalUiMotionEnabled.current
    // A 0ms tween makes the animated value jump straight to the target. With 220ms, expand and
    // collapse animate over that time.
    val animated by animateFloatAsState(
        targetValue = state.fraction,
        animationSpec = tween(if (reduceMotion || state.dragging) 0 else 220),
        label = "contact-avatar-088",
    )
    // Reading fraction directly avoids the frame of lag the animation would add.
    val visible = if (reduceMotion || state.dragging) state.fraction else animated
    // Any fraction above 0 counts as open, so once a drag moves off 0 the label already offers to
    // collapse.
    val description = if (state.fraction > 0f) {
        "Свернуть фото"
    } else {
        "Развернуть фото"
    }
    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.CenterHorizontally) {
        // Height runs from 64dp at 0 to 280dp at 1, for example 172dp at 0.5.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height((64 + 216 * visible).dp)
                .testTag("contact-avatar-area-088"),
            contentAlignment = Alignment.Center,
        ) {
            // BoxWithConstraints exposes maxWidth, the width the photo can grow to.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // The compact width never exceeds the available width. With maxWidth 360dp and
                // fraction 0.5, the width is 64 + 296 × 0.5 = 212dp.
                val compact = minOf(64.dp, maxWidth)
                val width = compact + (maxWidth - compact) * visible
                // onOpenPhoto!! below is only reached when this check has passed.
                val openBaseProfile = onOpenPhoto != null && avatarUrl != null
                // Without both a callback and an avatar URL, the photo gets no click handling and
                // no Open photo label.
                val photoClick = if (openBaseProfile) Modifier.clickable(
                    onClickLabel = "Открыть фото",
                    role = Role.Image,
                    onClick = onOpenPhoto,
                ) else Modifier
                // The 32dp corner radius is half the 64dp compact size, so the collapsed box is a
                // circle when maxWidth is at least 64dp. As it grows it becomes a rounded
                // rectangle.
                Box(
                    modifier = Modifier
                        .width(width)
                        .height((64 + 216 * visible).dp)
                        .align(Alignment.Center)
                        .then(photoClick)
                        .clip(RoundedCornerShape(32.dp))
                        .avatarStoryBadge(
                            userId = userId,
                            visible = true,
                            cornerRadius = 32.dp,
                        )
                        .background(MaterialTheme.colorScheme.secondaryContainer)
                        .drawWithContent {
                            // The content is drawn first, so the gradient lies over the photo
                            // rather than under it.
                            drawContent()
                            // Drawn after the content. It adds a light band over the top 12% and a
                            // faint dark band over the bottom 12%.
                            drawRect(
                                Brush.verticalGradient(
                                    0.0f to Color.White.copy(alpha = 0.2f),
                                    0.12f to Color.Transparent,
                                    0.88f to Color.Transparent,
                                    1.0f to Color.Black.copy(alpha = 0.08f),
                                ),
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // First letters of the names that are present. Both missing or empty gives an
                    // empty string.
                    val initials = listOf(firstName, lastName)
                        .mapNotNull { it?.firstOrNull()?.toString() }
                        .joinToString("")
                    // Initials sit under the image and stay visible when there is no image URL or
                    // painter. They are hidden from accessibility.
                    Text(
                        initials,
                        modifier = Modifier.clearAndSetSemantics { },
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                        style = MaterialTheme.typography.headlineLarge,
                    )
                    // A supplied painter wins, and avatarUrl is then not loaded even if it is set.
                    if (painter != null) {
                        Image(painter, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        val imageUrl = AppConfig.mediaUrl(avatarUrl)
                        // When mediaUrl gives null, no image request is made and only the initials
                        // show.
                        if (imageUrl != null) {
                            AsyncImage(
                                model = imageUrl,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
            }
        }
        // A collapsed card expands straight to 1. Anything above 0, including mid-drag, collapses
        // to 0.
        TextButton(
            onClick = { if (state.fraction > 0f) state.collapse() else state.expand() },
            modifier = Modifier
                .heightIn(min = 48.dp)
                .semantics {
                    // Uses the same fraction test as the button label, so the spoken state and the
                    // button's action always agree.
                    stateDescription = if (state.fraction > 0f) {
                        "Фото раскрыто"
                    } else {
                        "Фото свёрнуто"
                    }
                },
        ) {
            Text(description)
        }
    }
}
