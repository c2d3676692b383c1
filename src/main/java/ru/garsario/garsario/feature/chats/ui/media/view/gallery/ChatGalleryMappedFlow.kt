/*
 * Turns each message list from source into gallery items via GalleryRules.collect, handing it
 * origin as an extra argument until a list holding origin's id arrives.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import ru.garsario.garsario.feature.chats.data.ChatMessage

class ChatGalleryMappedFlow(
    private val source: Flow<List<ChatMessage>>,
    private val seenOrigin: Ref.BooleanRef,
    private val origin: ChatMessage,
) : Flow<List<GalleryItem>> {
    override suspend fun collect(collector: FlowCollector<List<GalleryItem>>) {
        source.collect(object : FlowCollector<List<ChatMessage>> {
            override suspend fun emit(value: List<ChatMessage>) {
                val feed = value
                // The origin message is forced into the gallery until the feed itself contains it.
                if (feed.any { it.id == origin.id }) seenOrigin.element = true
                // seenOrigin is never reset here, so after the first match null is passed even if
                // the origin later leaves the feed.
                val list = GalleryRules.collect(feed, origin.takeUnless { seenOrigin.element })
                collector.emit(list)
            }
        })
    }
}
