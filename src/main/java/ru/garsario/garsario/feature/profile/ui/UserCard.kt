/*
 * Shows one user's public card in a modal bottom sheet and runs the actions offered on it.
 * UserCardDialog gets a card view model and a report view model keyed by userId, asks for a load,
 * and picks what to show from the card state: a spinner, an error with retry, or CardContent.
 * CardContent draws the avatar, name, login, action buttons, an error line, field rows and a
 * report button, and gets its callbacks and the busy and error state from the dialog. "Write" and
 * "Call" either close the sheet and hand off to callbacks from the caller, or find the direct chat
 * through the view model in a coroutine. While that coroutine runs, busy keeps every button
 * disabled.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.app.nav.LocalNavController
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.model.SystemAccount
import ru.garsario.garsario.feature.profile.data.CardField
import ru.garsario.garsario.feature.profile.data.CardRow
import ru.garsario.garsario.feature.profile.data.PublicCard
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.ui.ReportFlowHost
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.feature.settings.ui.mutedTextOn
import ru.garsario.garsario.feature.settings.ui.open
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.OutlinedButton
import ru.garsario.garsario.ui.motion.TextButton

/** Действия в шторке: «Написать» ведёт в личный чат, «Позвонить» начинает звонок. */
enum class CardAction { Write, Call }

/**
 * Модальное окно с карточкой пользователя в виде bottom-sheet. [UserCardViewModel] загружает карточку
 * при открытии.
 *
 * Действия ([onWrite]/[onCall]) по умолчанию ведут через [UserCardViewModel]: находится личный direct-чат
 * и открывается (или начинается звонок). Если это не удалось — под кнопками видна короткая ошибка.
 */
@Composable
fun UserCardDialog(
    userId: String,
    onDismiss: () -> Unit,
    onWrite: ((String) -> Unit)? = null,
    onCall: ((String, Boolean) -> Unit)? = null,
) {
    // The key includes userId, so cards for different users are not served by one shared view
    // model instance.
    val vm = xionViewModel<UserCardViewModel>(key = "user-card:$userId")
    val state by vm.state.collectAsStateWithLifecycle()
    // Only the built-in write path navigates, so the nav controller is read only when the caller
    // gives no onWrite; otherwise nav stays null.
    val nav = if (onWrite == null) LocalNavController.current else null
    val scope = rememberCoroutineScope()
    // Holds the action that is in flight, or null when idle; every button on the card is enabled
    // only while this is null, so only one action runs at a time.
    var busy by remember { mutableStateOf<CardAction?>(null) }
    // Shown under the action buttons; cleared when an action starts and also filled by messages
    // from the report flow.
    var actionError by remember { mutableStateOf<String?>(null) }
    val reportVm = xionViewModel<ReportViewModel>(key = "report:user:$userId")
    // Recreated only when userId changes; the same instance is passed to CardContent, which hands
    // it to the avatar and to the drag and back handlers.
    val expansion = remember(userId) { ContactExpansion() }

    // Keyed by userId, so the load runs on first composition and again if the dialog is reused for
    // another user; the retry button calls load directly.
    LaunchedEffect(userId) { vm.load(userId) }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Copying the delegated state into a local lets each branch smart-cast it. In the Ready
        // branch, actions are hidden on the user's own card (myId equals userId) and for system
        // accounts.
        when (val s = state) {
            UserCardViewModel.CardState.Loading -> Box(
                Modifier.fillMaxWidth().height(220.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            is UserCardViewModel.CardState.Failed -> Column(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Не удалось открыть карточку", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text(s.message, textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                // Retry repeats the same load for the same userId, which returns the state to
                // Loading or Ready through the view model.
                Button(onClick = { vm.load(userId) }) {
                    Text("Повторить")
                }
            }

            is UserCardViewModel.CardState.Ready -> CardContent(
                card = s.card,
                showActions = vm.myId != userId && !SystemAccount.isSystem(userId),
                busy = busy,
                error = actionError,
                expansion = expansion,
                onWrite = {
                    if (onWrite != null) {
                        // The sheet is dismissed before control passes to the caller, so it is
                        // already closing when the caller reacts to the user id.
                        onDismiss()
                        onWrite(userId)
                    } else {
                        // Setting busy before the coroutine starts disables all buttons at once
                        // and swaps the "Write" icon for a spinner; the old error is cleared so
                        // only this attempt's outcome shows.
                        busy = CardAction.Write
                        actionError = null
                        scope.launch {
                            // directChatId yields a Result: success tries to open the chat screen,
                            // failure re-enables the buttons and shows the text from ApiErrors.
                            vm.directChatId(userId).fold(
                                onSuccess = { chatId ->
                                    if (nav != null && nav.open(
                                            ChatRoute(
                                                chatId = chatId,
                                                title = s.card.fullName,
                                                peerId = userId,
                                                "direct",
                                                avatarUrl = s.card.avatarUrl,
                                            ),
                                            false,
                                        )
                                    ) {
                                        // The sheet closes only when open reports success; busy is
                                        // left set here because the card leaves the screen.
                                        onDismiss()
                                    } else {
                                        // Навигация недоступна — не оставляем бесконечный спиннер.
                                        busy = null
                                        actionError = "Этот раздел пока недоступен"
                                    }
                                },
                                onFailure = {
                                    busy = null
                                    actionError = "Ошибка: " + ApiErrors.message(it)
                                },
                            )
                        }
                    }
                },
                onCall = {
                    if (SystemAccount.isSystem(userId)) return@CardContent
                    if (onCall != null) {
                        // The caller's call handler gets the user id and a fixed false flag, after
                        // the sheet has been dismissed.
                        onDismiss()
                        onCall(userId, false)
                    } else {
                        // Same flow as the write path, but the spinner goes on the "Call" button.
                        busy = CardAction.Call
                        actionError = null
                        scope.launch {
                            // On success the call starts in the resolved chat with the card's call
                            // title and the sheet closes; busy is reset only on failure.
                            vm.directChatId(userId).fold(
                                onSuccess = { chatId ->
                                    vm.startCall(chatId, s.card.callTitle)
                                    onDismiss()
                                },
                                onFailure = {
                                    busy = null
                                    actionError = "Ошибка: " + ApiErrors.message(it)
                                },
                            )
                        }
                    }
                },
                onReport = {
                    reportVm.start(
                        ReportTarget(
                            type = ReportTargetType.User,
                            id = userId,
                            authorId = userId,
                            authorName = s.card.fullName.takeIf { it.isNotBlank() },
                        ),
                    )
                },
            )
        }
    }
    // Composed next to the sheet, not inside it, so it stays present whatever the card state is.
    // Its messages go to actionError, which is drawn only while the card is Ready.
    ReportFlowHost(reportVm, onMessage = { actionError = it })
}

/**
 * Содержимое карточки пользователя: аватар, имя, действия, ошибка и открытые поля.
 */
@Composable
fun CardContent(
    card: PublicCard,
    showActions: Boolean,
    busy: CardAction?,
    error: String?,
    onWrite: () -> Unit,
    onCall: () -> Unit,
    /** Жалоба на пользователя: вторичное действие внизу, показывается вместе с остальными действиями. */
    onReport: () -> Unit = {},
    expansion: ContactExpansion = remember(card.id) { ContactExpansion() },
    avatarPainter: Painter? = null,
) {
    // Muted colour picked against surfaceContainerLow; used for the login, field icons and labels,
    // and the empty-state text.
    val muted = mutedTextOn(MaterialTheme.colorScheme.surfaceContainerLow)
    // The rows are rebuilt only when a different card object arrives, not on every recomposition.
    val rows = remember(card) { card.rows() }
    val scroll = rememberScrollState()
    // The drag and back handlers come before verticalScroll and get the same scroll state, so the
    // expansion gesture can take scroll position into account.
    val contentModifier = Modifier
        .fillMaxWidth()
        .contactExpansionDrag(expansion, scroll)
        .contactExpansionBack(expansion)
        .verticalScroll(scroll)
    // Padding sits inside the scroll modifier, so it scrolls with the content instead of framing
    // it.
    Column(
        modifier = contentModifier.padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The avatar shares the expansion object with the drag and back handlers above.
        ContactAvatar(card, expansion, painter = avatarPainter)
        Spacer(Modifier.height(12.dp))
        Text(
            text = card.fullName,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // A blank login hides the line completely instead of showing a lone "@".
        if (card.login.isNotBlank()) {
            Text("@${card.login}", color = muted)
        }

        Spacer(Modifier.height(16.dp))
        // The action row and the report button below use the same flag, so both are absent on the
        // user's own card and on system cards.
        if (showActions) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
            ) {
                // Each button has weight 1f, so the two split the row evenly; the minimum height
                // of 48 dp keeps them a comfortable touch size.
                Button(
                    onClick = onWrite, enabled = busy == null,
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                ) {
                    ActionLabel(XionIcons.ChatBubbleOutline, "Написать", busy == CardAction.Write)
                }
                OutlinedButton(
                    onClick = onCall, enabled = busy == null,
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                ) {
                    ActionLabel(XionIcons.Call, "Позвонить", busy == CardAction.Call)
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // The error sits between the actions and the field rows, close to the button that caused
        // it.
        if (error != null) {
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
        }

        // With no open fields, one muted line stands in for the rows.
        if (rows.isEmpty()) {
            Text(
                "Пользователь не открыл дополнительную информацию",
                color = muted,
                textAlign = TextAlign.Center,
            )
        } else {
            for (row in rows) CardRowItem(row, muted)
        }

        // Жалоба — вторичное действие в самом низу: текстовая кнопка в error-цвете.
        if (showActions) {
            Spacer(Modifier.height(12.dp))
            // Disabled while a write or call is running, like the main buttons.
            TextButton(
                onClick = onReport,
                enabled = busy == null,
                modifier = Modifier.heightIn(min = 48.dp),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.error,
                ),
            ) {
                Icon(XionIcons.ErrorOutline, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                // Falls back to the full name when the first name is blank; if both are blank,
                // trim drops the trailing space, so the label ends up as "Пожаловаться на".
                val name = card.firstName.ifBlank { card.fullName }
                Text("Пожаловаться на $name".trim())
            }
        }
    }
}

/** Содержимое кнопки действия: спиннер пока идёт запрос, иначе иконка + подпись. */
@Composable
private fun ActionLabel(icon: ImageVector, label: String, busy: Boolean) {
    // The spinner has the same 18 dp size as the icon, so the label does not move when the state
    // changes.
    if (busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
    }
    Spacer(Modifier.width(8.dp))
    Text(label)
}

/**
 * One field of the card: an icon, then the label in small muted text above the value.
 */
@Composable
private fun CardRowItem(row: CardRow, muted: Color) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            // Иконка + подпись + значение читаются одним узлом, а не тремя.
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative and has no description, because the label and value hold the text
        // and the row is read as one merged node.
        Icon(row.field.icon(), contentDescription = null, tint = muted, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(16.dp))
        Column(horizontalAlignment = Alignment.Start) {
            Text(row.label, style = MaterialTheme.typography.bodySmall, color = muted)
            Text(row.value, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * This when is an expression with no else branch, so every CardField value needs its own icon here
 * or the code will not compile.
 */
private fun CardField.icon(): ImageVector = when (this) {
    CardField.SecondName -> XionIcons.PersonOutline
    CardField.Phone -> XionIcons.PhoneOutlined
    CardField.BirthDate -> XionIcons.CakeOutlined
    CardField.Gender -> XionIcons.WcOutlined
    CardField.MaritalStatus -> XionIcons.FavoriteOutline
    CardField.Bio -> XionIcons.InfoOutline
}
