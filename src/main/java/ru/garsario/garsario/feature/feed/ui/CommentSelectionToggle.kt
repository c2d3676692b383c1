/*
 * Maps a Boolean checked callback onto a shared set of selected comment ids.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.feed.data.PostComment

// Добавляет id комментария в выбранные или убирает его оттуда.
@Suppress("UNCHECKED_CAST")
internal class CommentSelectionToggle(
    private val comment: PostComment,
    private val selectedCommentsState: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // A new set is assigned rather than mutated, so the state change is observed. Adding an id
        // that is already present, or removing an absent one, leaves the contents unchanged: {a} +
        // a is {a}.
        selectedCommentsState.value =
            if (checked) selectedCommentsState.value + comment.id else selectedCommentsState.value - comment.id
    }
}
