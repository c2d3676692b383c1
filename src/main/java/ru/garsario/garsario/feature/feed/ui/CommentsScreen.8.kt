package ru.garsario.garsario.feature.feed.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.feature.feed.data.PostComment
import ru.garsario.garsario.ui.motion.contextAnchor103

@Composable
private fun deleteCommentButton(
    vm: CommentsViewModel,
    comment: PostComment,
    deleting: MutableState<PostComment?>,
) {
    // Keyed on vm and comment so the lambda is rebuilt when either changes; deleting is captured
    // from the first composition.
    val onDelete: () -> Unit = remember(vm, comment) {
        {
            // Clearing the pending comment first closes the confirmation before the deletion
            // request starts.
            deleting.value = null
            vm.deleteComment(comment)
        }
    }

    TextButton(onClick = onDelete) { Text("Удалить") }
}

@Composable
private fun deleteCommentCancelButton(deleting: MutableState<PostComment?>) {
    val onCancel: () -> Unit = remember {
        { deleting.value = null }
    }

    TextButton(onClick = onCancel) { Text("Отмена") }
}


@Composable
private fun deletePostButton(
    vm: CommentsViewModel,
    onBack: () -> Unit,
    deletingPost: MutableState<Boolean>,
) {
    // Keyed on vm and onBack so a new back callback replaces the lambda.
    val onDelete: () -> Unit = remember(vm, onBack) {
        {
            deletingPost.value = false
            vm.deletePost(onBack)
        }
    }

    TextButton(onClick = onDelete) { Text("Удалить") }
}

@Composable
private fun cancelDeletePostButton(deletingPost: MutableState<Boolean>) {
    val onCancel: () -> Unit = remember {
        { deletingPost.value = false }
    }

    TextButton(onClick = onCancel) { Text("Отмена") }
}

/**
 * Shared no-op callbacks, one instance reused wherever text or bounds are ignored.
 */
private val commentRowIgnoreText: (String) -> Unit = {}
private val commentRowIgnoreBounds: (IntRect) -> Unit = {}

// Reports the row's window bounds as a context-menu anchor.
private val commentRowAnchorClick: (anchor: (IntRect) -> Unit, layoutCoordinates: LayoutCoordinates) -> Unit =
    { anchor, layoutCoordinates ->
        anchor(contextAnchor103(layoutCoordinates.boundsInWindow()))
    }
