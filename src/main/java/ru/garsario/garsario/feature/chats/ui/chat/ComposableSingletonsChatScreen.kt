/*
 * Holds the chat screen's icon slots and one text label as fixed composable lambdas, each created
 * once when the object loads rather than at every recomposition. Every field is a stateless lambda
 * that reads only constant arguments or composition locals, so the same instance can be shared
 * across calls.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.garsario.garsario.feature.games.GameDiceIcon
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

internal object ComposableSingletonsChatScreen {

    @JvmField
    val arrowBackIcon: @Composable () -> Unit = { Icon(imageVector = XionIcons.arrowBack, contentDescription = "Назад") }

    @JvmField
    val settingsIcon: @Composable () -> Unit = { Icon(imageVector = XionIcons.settingsOutlined, contentDescription = "Настройки фамилии") }

    @JvmField
    val callIcon: @Composable () -> Unit = { Icon(imageVector = XionIcons.call, contentDescription = "Позвонить") }

    @JvmField
    val videocamIcon: @Composable () -> Unit = { Icon(imageVector = XionIcons.videocam, contentDescription = "Видеозвонок") }

    @JvmField
    val cancelSelectionIcon: @Composable () -> Unit = { Icon(imageVector = XionIcons.close, contentDescription = "Отменить выбор") }

    @JvmField
    val forwardIcon: @Composable () -> Unit = { Icon(imageVector = XionIcons.forwardOutlined, contentDescription = "Переслать") }

    @JvmField
    val deleteIcon: @Composable () -> Unit = { Icon(imageVector = XionIcons.deleteOutline, contentDescription = "Удалить") }

    /**
     * The RowScope receiver lets this lambda fill Row-based content slots, such as a button's
     * content.
     */
    @JvmField
    val unblockText: @Composable RowScope.() -> Unit = { Text(text = "Разблокировать", style = MaterialTheme.typography.titleMedium) }

    /**
     * Reads LocalContentColor when composed, so the dice takes the tint of whatever component
     * hosts it.
     */
    @JvmField
    val gameDiceIcon: @Composable () -> Unit = { GameDiceIcon(color = LocalContentColor.current) }

    /**
     * Uses the same close glyph as cancelSelectionIcon but a different description, so screen
     * readers can tell the two actions apart.
     */
    @JvmField
    val cancelEditIcon: @Composable () -> Unit = { Icon(imageVector = XionIcons.close, contentDescription = "Отменить редактирование") }
}
