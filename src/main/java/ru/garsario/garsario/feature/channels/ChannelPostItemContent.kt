/*
 * Renders one channel post as a lazy-list item: it looks up the post by index, shows a selection
 * checkbox row while multi-select is active, and passes the post to ChannelPostBubble with
 * permission flags, menu actions and callbacks. State is shared through the MutableState holders
 * passed in. selectedPosts drives selection, while viewing, video and deleting are only written
 * here by callbacks.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryFiles
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.ui.motion.Checkbox

internal class ChannelPostItemContent(
    private val items: List<Post>,
    private val channel: HeonChannel?,
    private val reports: ReportViewModel,
    private val vm: ChannelsViewModel,
    private val channelId: String,
    private val nav: NavHostController,
    private val selectedPosts: MutableState<Set<String>>,
    private val state: State<ChannelsViewModel.State>,
    private val scope: CoroutineScope,
    private val gallery: GalleryFiles,
    private val context: Unit,
    private val snackbar: SnackbarHostState,
    private val viewing: MutableState<Pair<Post, Int>?>,
    private val video: MutableState<String?>,
    private val deleting: MutableState<Post?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie inside items, or the lookup throws IndexOutOfBoundsException.
        val post = items[index]
        // Reading the state during composition makes this item recompose whenever the selection
        // changes.
        val selected = selectedPosts.value
        // While a selection is active, every post shows its own selection checkbox
        if (selected.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = post.id in selected,
                    onCheckedChange = { checked ->
                        selectedPosts.value =
                            if (checked) selectedPosts.value + post.id else selectedPosts.value - post.id
                    }
                )
                Text("Выбрать публикацию")
            }
        }
        ChannelPostBubble(
            post = post,
            canPublish = channel?.canPublish == true,
            likesEnabled = channel?.subscribed == true && channel.likesEnabled && !state.value.busy,
            canReport = post.author.id != reports.myId,
            extraActions = buildList {
                // Adding the first id makes the set non-empty, which turns selection mode on for
                // every item.
                add("Выбрать" to { selectedPosts.value = selectedPosts.value + post.id })
                val link = ChannelLinks.postUrl(channelId, post.id)
                add("Копировать ссылку" to CopyLinkAction(context, link))
                add("Переслать" to ForwardLinkAction(context, channel, link))
                // Saving is offered only when the post has at least one photo or video.
                if (post.photos.isNotEmpty() || post.videos.isNotEmpty()) {
                    add("Сохранить фото и видео" to SaveAttachmentsAction(scope, post, snackbar, gallery))
                }
            },
            onLike = LikeAction(channel, vm, channelId, post),
            onComments = CommentsAction(nav, post, channel),
            onPhoto = { photoIndex -> viewing.value = post to photoIndex },
            onVideo = { video.value = it.url },
            onDelete = { deleting.value = post },
            onReport = ReportAction(reports, post),
            onReact = ReactAction(vm, channelId, post),
        )
    }
}
