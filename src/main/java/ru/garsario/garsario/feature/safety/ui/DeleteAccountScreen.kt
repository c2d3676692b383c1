/*
 * Renders the in-app account deletion screen: a warning header, the bullet list from
 * DELETE_ACCOUNT_POINTS, a confirmation text field and a red button that passes the typed text to
 * the view model's delete. The composable collects two flows from DeleteAccountViewModel. state
 * drives the deleting, error and notSupported branches, and urls supplies the support link. The
 * typed confirmation lives only in a saveable local variable. The button is enabled only when
 * DeleteAccountRules.canSubmit accepts that text and no deletion is running. While deleting, the
 * top-bar back button, the field and the button are all disabled, so the request cannot be sent
 * twice from this screen.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.safety.data.DeleteAccountRules
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.TextButton

/** Что удаляется вместе с аккаунтом — список на экране. */
val DELETE_ACCOUNT_POINTS = listOf(
    "профиль: имя, телефон, логин, дата рождения и всё, что вы о себе указали;",
    "фото профиля;",
    "ваши статусы и записи в ленте;",
    "ваши сообщения — у всех собеседников; в личных чатах вместо вашего " +
        "имени будет «Удалённый аккаунт»;",
    "переписка и файлы на этом телефоне.",
)

/**
 * Удаление аккаунта прямо в приложении: описание последствий, подтверждение
 * вводом в поле и кнопка удаления. Если сервер удаление ещё не поддерживает,
 * показывается ссылка на поддержку.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeleteAccountScreen(
    onBack: () -> Unit,
    vm: DeleteAccountViewModel = viewModel {
        // ViewModel берётся из графа зависимостей, SavedStateHandle — из CreationExtras.
        val provider = Xion.graph.viewModels()[DeleteAccountViewModel::class.java]
            ?: error("${DeleteAccountViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        // This initializer runs only when the store holds no instance yet, so recompositions and
        // configuration changes reuse the existing view model. provider.get() runs inside
        // SavedStateHolder.with, which receives the handle built from this factory's
        // CreationExtras. The cast assumes the graph maps the class key to a provider of that same
        // type.
        SavedStateHolder.with(createSavedStateHandle()) { provider.get() as DeleteAccountViewModel }
    },
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new value recomposes the screen.
    val state by vm.state.collectAsStateWithLifecycle()
    val urls by vm.urls.collectAsStateWithLifecycle()
    val open = rememberOpenLegal()
    // rememberSaveable keeps the typed text across configuration changes and process recreation.
    // It starts empty, so canSubmit is first evaluated on an empty string.
    var input by rememberSaveable { mutableStateOf("") }
    val scheme = MaterialTheme.colorScheme
    // This is recomputed on each recomposition caused by input or state. For example, while
    // state.deleting is true the button stays disabled even if the text satisfies the rule.
    val canSubmit = DeleteAccountRules.canSubmit(input) && !state.deleting

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Удалить аккаунт") },
                navigationIcon = {
                    IconButton(onClick = onBack, enabled = !state.deleting) {
                        Icon(XionIcons.arrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    XionIcons.deleteForever,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = scheme.error,
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    "Аккаунт будет удалён навсегда",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(16.dp))
            Text("Что удалится:", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // Each point becomes its own row. weight(1f) on the text gives it the width left after
            // the bullet and spacer, so long items wrap under themselves rather than under the
            // bullet.
            DELETE_ACCOUNT_POINTS.forEach { point ->
                Row(modifier = Modifier.padding(vertical = 4.dp)) {
                    Text("•", style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.width(10.dp))
                    Text(point, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(
                "Отменить удаление нельзя. Чтобы снова пользоваться HEON, " +
                    "понадобится новая регистрация.",
                style = MaterialTheme.typography.bodyMedium,
                color = scheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(20.dp))
            // The field is disabled while deleting, so the text sent to delete cannot change
            // mid-request.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.deleting,
                singleLine = true,
                label = { Text("Подтверждение") },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                    imeAction = ImeAction.Done,
                ),
            )
            // This block appears only when state.error is non-null, and the value is interpolated
            // as-is into the message.
            state.error?.let { err ->
                Spacer(Modifier.height(8.dp))
                Text(
                    "Не удалось удалить: $err",
                    style = MaterialTheme.typography.bodyMedium,
                    color = scheme.error,
                )
            }
            // The server-not-supported notice and the support link are shown independently of the
            // error text, so both can appear at once.
            if (state.notSupported) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Удаление из приложения заработает после обновления сервера. " +
                        "Пока можно попросить об удалении через поддержку.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = scheme.error,
                )
                // open is the function returned by rememberOpenLegal, and it is called with the
                // current urls.support value at tap time.
                TextButton(onClick = { open(urls.support) }) { Text("Написать в поддержку") }
            }
            Spacer(Modifier.height(20.dp))
            Button(
                onClick = { vm.delete(input) },
                enabled = canSubmit,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = scheme.error,
                    contentColor = scheme.onError,
                ),
            ) {
                // The spinner replaces the label only while state.deleting is true. It takes
                // LocalContentColor so it matches the onError content color set above.
                if (state.deleting) {
                    // Цвет индикатора — текущий цвет содержимого кнопки.
                    @Suppress("ComposeUnstableReceiver")
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                        color = LocalContentColor.current,
                    )
                } else {
                    Text("Удалить аккаунт", style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}
