/*
 * Stores into currentKey the key of the item at each received index of latest's current list.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class GalleryKeySyncCollector(
    private val latest: State<List<GalleryItem>>,
    private val currentKey: MutableState<String?>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // An out-of-range index leaves the previous key untouched.
        latest.value.getOrNull(value)?.let { currentKey.value = it.key }
    }
}
