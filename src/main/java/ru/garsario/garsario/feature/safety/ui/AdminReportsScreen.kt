/*
 * Renders the report moderation queue from AdminReportsViewModel state and routes moderator
 * decisions back to it. Each card offers every ReportAction. Choosing one stores the report and
 * action pair in confirm, which opens a dialog, and only its confirm button calls vm.resolve.
 * One-off texts from vm.messages are shown in the snackbar. While busyId is set, that card shows a
 * spinner instead of buttons, and every other card's buttons are disabled, so only one resolve is
 * started from the UI at a time.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.safety.data.AdminReport
import ru.garsario.garsario.feature.safety.data.ReportAction
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminReportsScreen(onBack: () -> Unit) {
    // The initializer builds the instance through AdminReportsViewModelCreator. viewModel caches
    // it per owner, so recompositions reuse it.
    val vm: AdminReportsViewModel = viewModel(initializer = AdminReportsViewModelCreator)
    val state by vm.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Жалоба и действие, ожидающие подтверждения.
    var confirm by remember { mutableStateOf<Pair<AdminReport, ReportAction>?>(null) }

    // Keyed on Unit, this collects once for the screen's time in composition. showSnackbar
    // suspends until the bar is gone, so messages are shown one after another.
    LaunchedEffect(Unit) { vm.messages.collect { snackbar.showSnackbar(it) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Жалобы") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(XionIcons.arrowBack, contentDescription = "Назад") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val notice = when {
            // notice has three outcomes: null shows a spinner, a non-empty text is shown centred,
            // and "" shows the list. With loaded false and no error, the result is null. With
            // loaded false and an error, it falls through to the later branches.
            !state.loaded && state.error == null -> null
            state.notSupported -> "Очередь жалоб недоступна"
            // The error is shown only when there are no items. With a non-empty list and an error,
            // the result is "" and the list stays visible.
            state.items.isEmpty() -> state.error ?: "Открытых жалоб нет"
            else -> ""
        }
        if (notice != "") {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (notice == null) CircularProgressIndicator() else Text(notice)
            }
            // This leaves the content lambda early, so the list is not composed under the notice.
            return@Scaffold
        }
        LazyColumn(contentPadding = padding) {
            // Keying by id keeps each card's item state when the list changes. Compose requires
            // these ids to be unique within items.
            items(state.items, key = { it.id }) { r ->
                ReportCard(
                    report = r,
                    isBusy = state.busyId == r.id,
                    canAct = state.busyId == null,
                    onAction = { confirm = r to it },
                )
            }
        }
    }

    // The dialog exists only while confirm is non-null. Both buttons and a dismiss clear it, and
    // confirm clears it before calling resolve.
    confirm?.let { (report, action) ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(actionLabel(action)) },
            text = { Text("${report.targetLabel}: ${report.preview ?: report.authorName ?: report.targetId}") },
            confirmButton = {
                TextButton(onClick = { confirm = null; vm.resolve(report, action) }) { Text("Подтвердить") }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("Отмена") } },
        )
    }
}

/**
 * Because this when is exhaustive, a new ReportAction entry needs a label here. The label serves
 * as both the button text and the dialog title.
 */
private fun actionLabel(action: ReportAction): String = when (action) {
    ReportAction.Dismiss -> "Отклонить жалобу"
    ReportAction.DeleteContent -> "Удалить контент"
    ReportAction.BanUser -> "Заблокировать автора"
}

/** Карточка жалобы: что, на кого, кто и почему, и действия модератора. */
@Composable
private fun ReportCard(
    report: AdminReport,
    isBusy: Boolean,
    canAct: Boolean,
    onAction: (ReportAction) -> Unit,
) {
    OutlinedCard(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The author is appended with " · " only when authorName is non-null.
            Text(report.targetLabel + (report.authorName?.let { " · $it" } ?: ""), style = MaterialTheme.typography.titleSmall)
            report.preview?.let { Text(it, maxLines = 3) }
            Text("${report.reasonLabel} · ${report.reporterName}", style = MaterialTheme.typography.bodySmall)
            report.comment?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            report.createdAt?.let { Text(HumanDate.chatListStamp(it), style = MaterialTheme.typography.labelSmall) }
            // The busy card swaps its buttons for a spinner. canAct disables the buttons on all
            // other cards.
            if (isBusy) CircularProgressIndicator(Modifier.padding(4.dp))
            else FlowRow {
                // Buttons follow the declaration order of ReportAction.entries.
                ReportAction.entries.forEach { action ->
                    TextButton(onClick = { onAction(action) }, enabled = canAct) { Text(actionLabel(action)) }
                }
            }
        }
    }
}
