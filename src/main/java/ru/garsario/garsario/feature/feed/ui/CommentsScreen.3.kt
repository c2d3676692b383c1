package ru.garsario.garsario.feature.feed.ui

import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.feed.data.PostComment
import ru.garsario.garsario.feature.settings.data.AppSettings
import ru.garsario.garsario.ui.icons.XionIcons

@Composable
private fun CommentInput(text: String, sending: Boolean, onText: (String) -> Unit, onSend: () -> Unit) {
    // The input row is drawn on a surface with 2 dp tonal elevation.
    Surface(tonalElevation = 2.dp) {
        commentInputLambda0(onSend, text, onText, sending)
    }
}

// Accessors for the state delegates held by the comments screen and its rows.

private fun readUiState(state: State<CommentsViewModel.UiState>): CommentsViewModel.UiState = state.value

private fun readHidden(hidden: State<Set<String>>): Set<String> = hidden.value

private fun readWallpaperSettings(wallpaperSettings: State<AppSettings>): AppSettings = wallpaperSettings.value

private fun readPhotoIndex(photoIndex: MutableState<Int?>): Int? = photoIndex.value

private fun writePhotoIndex(photoIndex: MutableState<Int?>, value: Int?) { photoIndex.value = value }

private fun readVideo(video: MutableState<Attachment?>): Attachment? = video.value

private fun writeVideo(video: MutableState<Attachment?>, value: Attachment?) { video.value = value }

private fun readInitialPositionSet(initialPositionSet: MutableState<Boolean>): Boolean = initialPositionSet.value

private fun writeInitialPositionSet(initialPositionSet: MutableState<Boolean>, value: Boolean) { initialPositionSet.value = value }

private fun readSelected(selected: MutableState<PostComment?>): PostComment? = selected.value

/**
 * Unlike most accessors here, this one and the selected-comments pair below are not private, so
 * code outside this file can read and change the selection.
 */
fun writeSelected(selected: MutableState<PostComment?>, value: PostComment?) { selected.value = value }

private fun readDeleting(deleting: MutableState<PostComment?>): PostComment? = deleting.value

private fun writeDeleting(deleting: MutableState<PostComment?>, value: PostComment?) { deleting.value = value }

private fun readDeletingPost(deletingPost: MutableState<Boolean>): Boolean = deletingPost.value

private fun writeDeletingPost(deletingPost: MutableState<Boolean>, value: Boolean) { deletingPost.value = value }

fun readSelectedComments(selectedComments: MutableState<Set<String>>): Set<String> = selectedComments.value

fun writeSelectedComments(selectedComments: MutableState<Set<String>>, value: Set<String>) { selectedComments.value = value }

private fun readMenu(menu: MutableState<Boolean>): Boolean = menu.value

private fun writeMenu(menu: MutableState<Boolean>, value: Boolean) { menu.value = value }

@Composable
private fun commentsTitle(selectedComments: MutableState<Set<String>>, state: State<CommentsViewModel.UiState>) {
    // While any comment is selected the title shows the selection count instead of the total, so a
    // selection of 3 reads "Выбрано: 3"; a null comments list counts as 0.
    val title = if (readSelectedComments(selectedComments).isEmpty()) {
        "Комментарии · ${readUiState(state).comments?.size ?: 0}"
    } else {
        "Выбрано: ${readSelectedComments(selectedComments).size}"
    }
    Text(title)
}

@Composable
private fun backButton(onBack: () -> Unit) {
    TooltipIconButton(XionIcons.arrowBack, "Назад", onBack)
}

/**
 * The author name and the comment text go on separate lines, so this gives "name\ntext".
 */
private fun describeComment(comment: PostComment): CharSequence =
    "${comment.author.name}\n${comment.text}"
