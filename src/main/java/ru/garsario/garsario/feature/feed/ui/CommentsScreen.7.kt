package ru.garsario.garsario.feature.feed.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.channels.ChannelLinks
import ru.garsario.garsario.feature.channels.copyContent
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryFiles
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.feed.data.PostComment
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.ui.wallpaper.AppSettings
import ru.garsario.garsario.ui.wallpaper.ChatWallpaper

// This file holds one part of the comments screen: the comment list and its
// items, the loading and error states, and the actions on a single comment.

@Composable
private fun CommentsBody(
    padding: PaddingValues,
    vm: CommentsViewModel,
    state: State<CommentsViewModel.UiState>,
    hidden: State<Set<String>>,
    wallpaperSettings: State<AppSettings>,
    listState: LazyListState,
    reportVm: ReportViewModel,
    scope: CoroutineScope,
    gallery: GalleryFiles,
    context: Context,
    snackbar: SnackbarHostState,
    photoIndex: MutableState<Int?>,
    video: MutableState<PickedVideo?>,
    deletingPost: MutableState<Post?>,
    selectedComments: MutableState<Set<String>>,
    selected: MutableState<PostComment?>,
    contextAnchors: SnapshotStateMap<String, Rect>,
) {
    val comments = state.value.comments
    // Comments the user has reported are hidden from the list.
    val visibleComments = comments?.filterNot {
        // Hidden entries are report keys built from target type and id, so a reported post and a
        // comment with the same id stay apart.
        ReportKeys.key(
            ReportTargetType.Comment,
            it.id,
        ) in hidden.value
    }

    ChatWallpaper(
        wallpaperSettings.value.heritageImageUrl,
        Modifier.fillMaxSize().padding(padding),
    ) {
        when {
            // A null list with no error means the first load is still running. Only a null list
            // with an error shows the retry view, so an empty list still goes to the list branch.
            visibleComments == null && state.value.error == null -> CenterProgress()
            visibleComments == null -> ErrorRetry(
                message = feedErrorText(state.value.error),
                onRetry = remember(vm) { { vm.load() } },
                refreshing = state.value.reloading,
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The original post is always the first row, even when no comments are visible.
                item(key = "original-post") {
                    originalPostContent(
                        vm = vm,
                        reportVm = reportVm,
                        state = state,
                        hidden = hidden,
                        scope = scope,
                        gallery = gallery,
                        context = context,
                        snackbar = snackbar,
                        photoIndex = photoIndex,
                        video = video,
                        deletingPost = deletingPost,
                    )
                }
                item(key = "discussion-start") { discussionStart() }
                // This also shows when every comment is hidden by a report, not just when the post
                // has none.
                if (visibleComments.isEmpty()) {
                    item(key = "empty-comments") { emptyCommentsNotice() }
                }
                // Keys must be unique within the LazyColumn, so two comments with the same id are
                // not allowed. They also let each row keep its state when the list reloads.
                items(visibleComments, key = PostComment::id) { comment ->
                    commentItem(
                        comment = comment,
                        allComments = visibleComments,
                        vm = vm,
                        reportVm = reportVm,
                        selectedComments = selectedComments,
                        selected = selected,
                        contextAnchors = contextAnchors,
                    )
                }
            }
        }
    }
}

// Shows a message from the screen in the snackbar.
private fun snackbarMessage(scope: CoroutineScope, snackbar: SnackbarHostState): (String) -> Unit = { message ->
    scope.launch { snackbar.showSnackbar(message) }
}

private fun reactToComment(vm: CommentsViewModel, comment: PostComment): (String) -> Unit = { type ->
    vm.reactComment(comment, type)
}

/**
 * A new set is assigned so that Compose sees the change. Adding an id that is already selected
 * leaves the set as it was.
 */
private fun selectComment(comment: PostComment, selectedComments: MutableState<Set<String>>): () -> Unit = {
    selectedComments.value = selectedComments.value + comment.id
}

/**
 * The post id is read when the action runs, not when the lambda is built, so the post must be
 * loaded by then.
 */
private fun copyCommentLink(
    context: Context,
    channelId: String,
    comment: PostComment,
    state: State<CommentsViewModel.UiState>,
): () -> Unit = {
    copyContent(context, ChannelLinks.postUrl(channelId, state.value.post!!.id, comment.id))
}

// Opens the delete confirmation for the comment.
private fun askDeleteComment(comment: PostComment, deleting: MutableState<PostComment?>): () -> Unit = {
    deleting.value = comment
}

/**
 * The dialog closes before the delete request starts.
 */
private fun confirmDeleteComment(
    vm: CommentsViewModel,
    comment: PostComment,
    deleting: MutableState<PostComment?>,
): () -> Unit = {
    deleting.value = null
    vm.deleteComment(comment)
}
