/*
 * Shared Compose pieces: a top bar; loading, error and empty states; icon buttons, a menu, an
 * archive card and dialogs; plus two forms of the error-text helper built on ApiErrors.message. No
 * state is shared between them. The menu and the archive card keep their own open flags in
 * remember, while SectionConfirmDialog and ModerationNotice leave visibility to their caller.
 * SectionTopBar and SectionMenu draw through SectionIconButton, and SectionArchiveCard shows
 * SectionConfirmDialog before running a delete.
 */
package ru.garsario.garsario.feature.events.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.FloatingActionButton
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton

// Общий набор разделов «Мероприятия» и «Голосование»: шапка, состояния экрана, карточки, диалоги.

/** Человекочитаемый текст ошибки загрузки или действия. */
@JvmName("humanErrorOf")
internal fun humanError(e: Throwable): String = ApiErrors.message(e)

/** То же, что [humanError], в форме расширения. */
internal fun Throwable.humanError(): String = ApiErrors.message(this)

/** Единое скругление карточек разделов. */
val sectionCardShape = RoundedCornerShape(16.dp)

/** Фон карточек разделов — цвет карточки палитры. */
@Composable
fun sectionCardColors(): CardColors = CardDefaults.cardColors(containerColor = LocalAppPalette.current.card)

/** Нижний отступ списка, чтобы последняя карточка не пряталась под FAB. */
val fabClearance: Dp = 88.dp

/** Главная кнопка формы: на всю ширину, крупная. */
fun Modifier.mainButton(): Modifier = fillMaxWidth().heightIn(min = 56.dp)

/**
 * The back button is always present and drawn through SectionIconButton. actions defaults to an
 * empty row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SectionTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = { SectionIconButton(XionIcons.arrowBack, "Назад", onBack) },
        actions = actions,
    )
}

@Composable
fun SectionLoading(contentPadding: PaddingValues) {
    // Padding comes after fillMaxSize, so the spinner centers inside the area left by the
    // scaffold's padding.
    Box(Modifier.fillMaxSize().padding(contentPadding), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * The message is shown exactly as given, and onRetry runs on every tap with no guard against
 * repeats.
 */
@Composable
fun SectionError(message: String, onRetry: () -> Unit, contentPadding: PaddingValues) {
    // The scaffold's padding is applied first, then a further 24dp on every side.
    Column(
        Modifier.fillMaxSize().padding(contentPadding).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no description, so screen readers rely on the message text.
        Icon(XionIcons.ErrorOutline, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(12.dp))
        Text(message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onRetry) { Text("Повторить") }
    }
}

/** Пустой раздел; скроллится, чтобы pull-to-refresh работал и на пустом экране. */
@Composable
fun SectionEmpty(icon: ImageVector, title: String, hint: String? = null) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(64.dp))
        Icon(icon, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // Without a hint, the 6dp spacer is skipped too, so the title has nothing below it.
        hint?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
    }
}

/** Иконка-кнопка с подписью для озвучки; [mirrored] отражает иконку по горизонтали. */
@Composable
fun SectionIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    mirrored: Boolean = false,
) {
    // enabled goes straight to IconButton; while it is false, taps do nothing.
    IconButton(onClick = onClick, enabled = enabled) {
        // scale(-1f, 1f) flips only the width, so a left-pointing arrow is drawn pointing right.
        Icon(icon, contentDescription, if (mirrored) Modifier.scale(-1f, 1f) else Modifier)
    }
}

@Composable
fun CreateFab(onClick: () -> Unit) {
    // "Создать" is the description read by screen readers; the icon itself has no text.
    FloatingActionButton(onClick = onClick) { Icon(XionIcons.add, "Создать") }
}

/** Вызывает [onResume] при каждом возобновлении экрана, в том числе при первом показе. */
@Composable
fun ResumeRefresh(onResume: () -> Unit) {
    // rememberUpdatedState lets the Unit-keyed effect, which is never restarted, still call the
    // newest onResume passed in on recomposition.
    val current by rememberUpdatedState(onResume)
    // The block runs on every ON_RESUME. Its last expression must be the pause-or-dispose result
    // that LifecycleResumeEffect requires, which ResumeRefreshEffect builds from this scope.
    LifecycleResumeEffect(Unit) {
        current()
        ResumeRefreshEffect(this)
    }
}

/** Кнопка «ещё» с выпадающим меню из [items]; деструктивные пункты — цветом ошибки. */
@Composable
internal fun SectionMenu(items: List<SectionMenuItem>) {
    // Each SectionMenu keeps its own open flag, and the menu starts closed.
    var open by remember { mutableStateOf(false) }
    Box {
        SectionIconButton(XionIcons.moreVert, "Действия", { open = true })
        // Dismissing by an outside tap or back closes the menu without running any item.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            items.forEach { item ->
                val color = if (item.destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                DropdownMenuItem(
                    text = { Text(item.label, color = color) },
                    leadingIcon = { Icon(item.icon, null, tint = color) },
                    onClick = { open = false; item.onClick() },
                )
            }
        }
    }
}

@Composable
fun SectionConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    destructive: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds no state of its own. The caller decides when it shows, and must stop showing it in
    // onConfirm and onDismiss, as SectionArchiveCard does.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // Only the label color changes; the button behaves the same for destructive and
                // normal confirms.
                Text(confirmLabel, color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/**
 * Карточка архива: заголовок и строка [meta]; нажатие открывает подробности. «Вернуть» снимает из
 * архива, «Удалить» — после подтверждения с текстом [deleteWarning].
 */
@Composable
fun SectionArchiveCard(
    title: String,
    meta: String,
    deleteWarning: String,
    onOpen: () -> Unit,
    onUnarchive: () -> Unit,
    onDelete: () -> Unit,
) {
    // The confirm flag lives in this card's composition and is lost if the card leaves it.
    var confirmDelete by remember { mutableStateOf(false) }
    // A tap anywhere on the card opens details, while the two buttons inside handle their own
    // taps.
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen), shape = sectionCardShape, colors = sectionCardColors()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Unarchive runs at once, without confirmation.
                TextButton(onClick = onUnarchive) {
                    Icon(XionIcons.unarchive, null, Modifier.size(18.dp))
                    Spacer(Modifier.size(6.dp))
                    Text("Вернуть")
                }
                // This tap only raises the confirm flag; onDelete runs later, from the dialog.
                TextButton(onClick = { confirmDelete = true }) {
                    Icon(XionIcons.deleteForever, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.size(6.dp))
                    Text("Удалить", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
    if (confirmDelete) {
        // Confirm clears the flag before calling onDelete, so the dialog closes whatever onDelete
        // does.
        SectionConfirmDialog(
            title = "Удалить безвозвратно?",
            body = deleteWarning,
            confirmLabel = "Удалить",
            destructive = true,
            onConfirm = { confirmDelete = false; onDelete() },
            onDismiss = { confirmDelete = false },
        )
    }
}

/** Сообщение «отправлено на модерацию»; закрывается только подтверждением. */
@Composable
fun ModerationNotice(text: String, onAcknowledge: () -> Unit) {
    // With an empty onDismissRequest, back and outside taps are ignored. The caller must stop
    // showing the dialog in onAcknowledge, since it has no flag of its own.
    AlertDialog(
        onDismissRequest = {},
        icon = { Icon(XionIcons.ShieldOutlined, null) },
        title = { Text("Отправлено на модерацию") },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onAcknowledge) { Text("Понятно") } },
    )
}
