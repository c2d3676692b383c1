package ru.garsario.garsario.feature.feed.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.app.nav.ChannelRoute
import ru.garsario.garsario.feature.channels.ChannelLinks
import ru.garsario.garsario.feature.channels.ChannelPostBubble
import ru.garsario.garsario.feature.channels.copyContent
import ru.garsario.garsario.feature.channels.forwardContent
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryFiles
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

// The post item above the comments: the post with its actions, or a placeholder
// while the post loads or when it is unavailable. Hidden (reported) posts are not shown.
@Composable
private fun LazyItemScope.CommentsPostItem(
    vm: CommentsViewModel,
    reportVm: ReportViewModel,
    state: State<CommentsViewModel.UiState>,
    hidden: State<Set<String>>,
    scope: CoroutineScope,
    gallery: GalleryFiles,
    context: Context,
    snackbar: SnackbarHostState,
    photoIndex: MutableState<Int?>,
    video: MutableState<Attachment?>,
    deletingPost: MutableState<Boolean>,
) {
    // A post whose report key is in the hidden set is treated as absent, so it falls to the
    // placeholder branch below, like a post that has not loaded.
    val post = state.value.post?.takeIf { hidden.value.contains(ReportKeys.key(ReportTargetType.Post, it.id)).not() }
    if (post != null) {
        ChannelPostBubble(
            post,
            post.canDeletePost,
            post.canReact ?: vm.canComment,
            { vm.reactPost("like") },
            {},
            { photoIndex.value = it },
            { video.value = it },
            { deletingPost.value = true },
            {
                // The report target carries the author's id and name along with the post id.
                reportVm.start(ReportTarget(ReportTargetType.Post, post.id, post.author.id, post.author.name))
            },
            false,
            true,
            vm::reactPost,
            buildList {
                // Copy, forward and open-in-channel entries exist only when the post has a channel
                // id; without one the menu may hold only the save entry, or nothing.
                post.channelId?.let { cid ->
                    val link = ChannelLinks.postUrl(cid, post.id)
                    add("Копировать ссылку" to { copyContent(context, link) })
                    // A null channel name leaves the forwarded text as a bare newline followed by
                    // the link.
                    add("Переслать" to { forwardContent(context, (post.channelName ?: "") + "\n" + link) })
                    add("Просмотреть в канале" to { Xion.graph.navRequests().open(ChannelRoute(cid)) })
                }
                // Offered only when the post has photos or videos; the save runs in the given
                // scope, so it is cancelled along with that scope.
                if (post.photos.isNotEmpty() || post.videos.isNotEmpty()) add("Сохранить фото и видео" to { scope.launch { saveMediaFor(post, gallery, snackbar) } })
            },
            post.author.id != reportVm.myId,
        )
    } else Text(
        if (state.value.postError) "Публикация недоступна" else "Загрузка публикации…",
        Modifier.padding(12.dp),
    )
}
