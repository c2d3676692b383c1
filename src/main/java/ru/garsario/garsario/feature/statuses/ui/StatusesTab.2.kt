package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.safety.ui.ReportFlowHost
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

@Composable
fun StatusOverlays(
    vm: StatusesViewModel,
    reportVm: ReportViewModel,
    snackbar: SnackbarHostState
) {
    val ui by vm.ui.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Keyed on vm, so collection restarts for a new view model and stops when this leaves
    // composition.
    LaunchedEffect(vm) {
        vm.events.collect { event ->
            when (event) {
                is StatusesEvent.ShowMessage -> {
                    val message = event.message
                    // showSnackbar suspends until the snackbar is dismissed, so it runs in its own
                    // coroutine and the collector keeps receiving events while a message is on
                    // screen.
                    scope.launch { snackbar.showSnackbar(message.resolve()) }
                }
                is StatusesEvent.UnreadChanged -> Unit
            }
        }
    }

    // Null hides the dialog; otherwise the Boolean says whether the story is a photo.
    ui.captionForPhoto?.let { isPhoto ->
        CaptionDialog(
            isPhoto = isPhoto,
            caption = ui.captionDraft,
            onCaptionChange = vm::editStoryCaption,
            publicAudience = ui.publicAudience,
            publicationError = ui.publicationError,
            publishing = ui.busy == StatusesBusy.Uploading,
            onSubmit = vm::onCaption
        )
    }

    ReportFlowHost(
        vm = reportVm,
        onSubmitted = { message ->
            scope.launch { snackbar.showSnackbar(message) }
        }
    )

    // The chat choice is sent together with the same pending share that opened the sheet.
    ui.share?.let { pending ->
        ShareSheet(
            chats = pending.chats,
            onDismiss = vm::dismissShare,
            onChatSelected = { chat -> vm.shareToChat(pending, chat) }
        )
    }

    ui.comments?.let { thread ->
        CommentsSheet(
            thread = thread,
            events = vm.commentEvents,
            canDelete = vm::canDeleteComment,
            onClose = vm::closeComments,
            onSend = vm::sendComment,
            onDelete = vm::removeComment
        )
    }
}
