package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled
import ru.garsario.garsario.ui.motion.UiMotion

private val READ_ON_PHOTO = Color(0xFF8FD8FF)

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
    // The highlight fades in and out and is passed to the bubble. The picked fill below is instant
    // and covers the whole row.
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
    val isCall = row.message.type == "call"

    // Keyed on message id and actions: every onMessageShown is paired with onMessageHidden, when
    // the row leaves composition or either key changes (hidden for the old key, then shown again).
    DisposableEffect(row.message.id, actions) {
        actions.onMessageShown(row.message)
        onDispose { actions.onMessageHidden(row.message) }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(pickedBg)
            .padding(top = ChatFeed.gapAboveDp(row).dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Swipe-to-reply is off while selecting, for call cards and for local messages.
        val canSwipeReply = !selecting && !isCall && !row.message.isLocal
        SwipeToReply(enabled = canSwipeReply, onSwipe = { actions.onSwipeReply(row.message) }) {
            MessageBubble(
                message = row.message,
                info = info,
                colors = colors,
                showTail = row.showTail,
                isMine = row.isMine,
                isSelected = row.isSelected,
                footerLabel = null,
                senderName = null,
                senderTail = false,
                isCallCard = isCall,
                myId = myId,
                highlight = highlight,
                selecting = selecting,
                actions = actions,
                groupPosition = row.groupPosition,
                modifier = Modifier.widthIn(max = maxBubbleWidth),
            )
        }
        // The overlay is the last child and fills the row, so it sits over the bubble and receives
        // taps before it while selecting.
        if (selecting) {
            // В режиме выделения поверх ряда лежит слой выбора.
            Box(
                modifier = Modifier.matchParentSize().then(
                    if (row.selectable) {
                        Modifier
                            .toggleable(
                                value = row.picked,
                                role = Role.Checkbox,
                                onValueChange = { actions.onToggleSelect(row.message.id) },
                            )
                            .semantics(mergeDescendants = false) {
                                // Spoken by accessibility services alongside the checkbox role.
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
