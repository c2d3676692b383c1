/*
 * Shows a notice instead of the input when the view model disallows commenting; otherwise it shows
 * an optional reply preview above the input, both driven by one UiState.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Comment-entry section of the comments screen: the reply preview and the input row.
@Composable
internal fun CommentsScreenBody(
    vm: CommentsViewModel,
    stateDelegate: androidx.compose.runtime.State<CommentsViewModel.UiState>,
) {
    if (vm.canComment) {
        Column {
            // Reading the State value during composition subscribes this body, so it recomposes
            // whenever a new UiState is published.
            val state = stateDelegate.value
            state.reply?.let { reply ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1 gives the preview text the width left after the cancel button, so
                    // long replies never push the button out.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "Ответ: ${reply.author.name}",
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(reply.text, maxLines = 2)
                    }
                    // Remembered per view model so recompositions reuse one lambda; it passes null
                    // to vm.reply.
                    TextButton(onClick = remember(vm) { { vm.reply(null) } }) { Text("Отмена") }
                }
            }
            // Both handlers are built once per vm instance and rebuilt only when vm changes.
            CommentInput(
                text = stateDelegate.value.draft,
                sending = stateDelegate.value.sending,
                onText = remember(vm) { CommentsDraftHandler(vm) },
                onSend = remember(vm) { CommentsSendHandler(vm) },
            )
        }
    } else {
        Text(
            "Комментирование недоступно. Проверьте подписку и настройки канала.",
            modifier = Modifier.padding(16.dp),
        )
    }
}
