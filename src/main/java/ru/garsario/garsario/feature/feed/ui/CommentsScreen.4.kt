package ru.garsario.garsario.feature.feed.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.garsario.garsario.feature.channels.copyContent
import ru.garsario.garsario.feature.channels.forwardContent
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun commentsTopBar(
    selectedComments: MutableState<Set<String>>,
    state: State<CommentsViewModel.UiState>,
    onBack: () -> Unit,
    hidden: State<Set<String>>,
    context: Context
) {
    TopAppBar(
        title = { commentsTitle(selectedComments, state) },
        navigationIcon = {
            backNavigationIcon(onBack = onBack)
        },
        actions = {
            topBarActions(selectedComments, state, hidden, context)
        }
    )
}

@Composable
private fun RowScope.topBarActions(
    selectedComments: MutableState<Set<String>>,
    state: State<CommentsViewModel.UiState>,
    hidden: State<Set<String>>,
    context: Context,
) {
    // Actions appear only while at least one comment is selected.
    if (selectedIds(selectedComments).isNotEmpty()) {
        val comments = uiState(state).comments.orEmpty()
        // Text follows the order of the loaded comments, not the order of selection, with a blank
        // line between entries; a null list gives empty text.
        val text = comments
            .filter {
                // Hidden comments are dropped even when selected, so forwarded or copied text
                // never includes them; an entry needs a selected id and no matching report key.
                it.id in selectedIds(selectedComments) &&
                    ReportKeys.key(ReportTargetType.Comment, it.id) !in hiddenKeys(hidden)
            }
            .joinToString("\n\n") { commentText(it) }
        // Forward and copy both clear the selection afterwards, which removes these actions.
        IconButton(onClick = {
            forwardContent(context, text)
            setSelectedIds(selectedComments, emptySet())
        }) {
            Text("↗")
        }
        TextButton(onClick = {
            copyContent(context, text)
            setSelectedIds(selectedComments, emptySet())
        }) {
            Text("Copy")
        }
        TextButton(onClick = { setSelectedIds(selectedComments, emptySet()) }) { Text("x") }
    }
}
