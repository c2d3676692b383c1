package ru.garsario.garsario.feature.chats.data

import dagger.Binds
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

// Adds ChatHeaderCache to the set of session hooks so its data is wiped with the session.
@dagger.Module
abstract class ChatHeaderCacheModule {
    /**
     * The bound instance is the singleton, so a session wipe clears the cache the app reads.
     */
    @Binds @IntoSet abstract fun bindHook(impl: ChatHeaderCache): SessionHooks
}
