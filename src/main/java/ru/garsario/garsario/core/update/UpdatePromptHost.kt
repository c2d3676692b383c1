/*
 * Shows the app-update flow over the current screen. The view model's state.prompt selects one
 * dialog: the offer, the download progress or the installing dialog. Messages from the view
 * model's messages flow go to a snackbar. Button taps call straight back into the view model
 * (later, update, cancelDownload), which is expected to move the prompt to its next step. While
 * the call state reports an active call, no dialog is composed, but the prompt stays in the view
 * model, so its dialog reappears once the call ends.
 */
package ru.garsario.garsario.core.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Хост диалогов обновления: поверх экрана показывает диалог текущего шага
 * (предложение → скачивание → установка) и снекбар с сообщениями модели.
 */
@Composable
fun UpdatePromptHost(
    vm: UpdatePromptViewModel = viewModel(
        // Модель берётся из графа зависимостей вместе с SavedStateHandle.
        initializer = remember<CreationExtras.() -> UpdatePromptViewModel> {
            {
                // The view model is looked up by its class in the graph's view-model map. A class
                // missing from that map fails here through error(), at first creation rather than
                // at compile time.
                val provider = Xion.graph.viewModels()[UpdatePromptViewModel::class.java]
                    ?: error(
                        "${UpdatePromptViewModel::class.java.name} нет в графе: " +
                            "класс должен быть `@Inject constructor(...) : ViewModel()`"
                    )
                // createSavedStateHandle() builds the handle from these CreationExtras, and
                // provider.get() runs inside SavedStateHolder.with with that handle. The cast
                // assumes the provider registered under this class returns this type.
                SavedStateHolder.with(createSavedStateHandle()) { provider.get() as UpdatePromptViewModel }
            }
        },
    ),
) {
    // Both flows are collected only while the lifecycle is at least STARTED, so a backgrounded
    // screen does not recompose from them.
    val state by vm.state.collectAsStateWithLifecycle()
    val call by vm.call.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }

    // Сообщения модели показываются в снекбаре по очереди.
    LaunchedEffect(vm) {
        // showSnackbar suspends until the current snackbar is dismissed or times out, so
        // collection pauses and each message waits for the previous one. The effect restarts only
        // if vm changes.
        vm.messages.collect { snackbar.showSnackbar(it) }
    }

    // Диалоги обновления ждут в фоне, пока идёт звонок, и показываются после него.
    if (!call.active) {
        // Exactly one dialog is drawn for each prompt step.
        when (val p = state.prompt) {
            is UpdatePrompt.Offer -> OfferDialog(
                info = p.info,
                onLater = vm::later,
                onUpdate = { vm.update(p.info) },
            )
            is UpdatePrompt.Downloading -> DownloadDialog(
                progress = p.progress,
                onCancel = vm::cancelDownload,
            )
            UpdatePrompt.Installing -> InstallingDialog()
            // A null prompt means there is no update step, so nothing is drawn.
            null -> Unit
        }
    }
    // This full-size box only places the snackbar host at the bottom centre, 24 dp up. It sits
    // outside the call check, so messages still show during a call.
    Box(Modifier.fillMaxSize()) {
        SnackbarHost(
            hostState = snackbar,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 24.dp),
        )
    }
}

/** Предложение обновиться. `mandatory` ⇒ обязательное: без «Позже» и без закрытия. */
@Composable
private fun OfferDialog(
    info: AppVersionInfo,
    onLater: () -> Unit,
    onUpdate: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = {
            if (!info.mandatory) onLater()
        },
        confirmButton = { Button(onClick = onUpdate) { Text(UpdateStrings.btnUpdate) } },
        dismissButton = if (info.mandatory) {
            // A null dismissButton leaves the dialog with no Later button at all.
            null
        } else {
            { TextButton(onClick = onLater) { Text(UpdateStrings.btnLater) } }
        },
        title = { Text(info.offerTitle) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(info.offerText)
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !info.mandatory,
            dismissOnClickOutside = !info.mandatory,
        ),
    )
}

/** Индикатор скачивания с процентами и отменой. */
@Composable
private fun DownloadDialog(
    progress: Double,
    onCancel: () -> Unit,
) {
    val pct = RuFormats.updateDownloadProgress(progress)
    // The dialog ignores back presses and outside taps. Only Cancel, or a new prompt from the view
    // model, removes it.
    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            TextButton(onClick = onCancel) { Text(UpdateStrings.btnCancelDownload) }
        },
        title = { Text(UpdateStrings.downloadTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                val bar = Modifier.fillMaxWidth().height(8.dp)
                // At 0 or below the bar is indeterminate. Above 0 it is determinate, and the
                // indicator reads the value as a fraction, so 0.42 fills 42% of the bar.
                if (progress > 0.0) {
                    LinearProgressIndicator(
                        progress = { progress.toFloat() },
                        modifier = bar,
                    )
                } else {
                    LinearProgressIndicator(modifier = bar)
                }
                Text(pct, style = MaterialTheme.typography.bodyLarge)
            }
        },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    )
}

/** Диалог установки: без кнопок и без закрытия. */
@Composable
private fun InstallingDialog() {
    // With an empty confirm slot and no way to dismiss it, this dialog stays until state.prompt
    // leaves Installing or a call becomes active.
    AlertDialog(
        onDismissRequest = { },
        confirmButton = { },
        title = { Text(UpdateStrings.installingTitle) },
        text = { Text(UpdateStrings.installingText) },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    )
}
