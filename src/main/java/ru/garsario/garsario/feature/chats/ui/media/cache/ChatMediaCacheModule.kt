/*
 * Dagger module that makes ChatSentMediaCache the injected SentMediaCache implementation.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import dagger.Binds
import dagger.Module
import ru.garsario.garsario.feature.chats.data.SentMediaCache

@Module
abstract class ChatMediaCacheModule {
    @Binds
    abstract fun sentMediaCache(impl: ChatSentMediaCache): SentMediaCache
}
