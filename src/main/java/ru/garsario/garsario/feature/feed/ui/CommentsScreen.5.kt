package ru.garsario.garsario.feature.feed.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.chats.data.Attachment

// Snackbar host slot of the comments screen scaffold.
@Composable
private fun CommentsSnackbarHost(snackbar: SnackbarHostState) {
    SnackbarHost(snackbar)
}

// Stores the index of the photo picked for full-screen viewing.
private fun OnPhotoIndexChanged(photoIndex: MutableState<Int?>, it: Int) {
    // The state type allows null, but this handler only passes a non-null index.
    setPhotoIndex(photoIndex, it)
}

// Stores the video attachment picked for playback.
private fun OnVideoSelected(video: MutableState<Attachment?>, it: Attachment) {
    // Only a non-null attachment reaches here, although the state type allows null.
    setVideo(video, it)
}
