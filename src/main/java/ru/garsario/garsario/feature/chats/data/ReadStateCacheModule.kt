/*
 * Binds ReadStateCache into the multibound set of SessionHooks, so that wiping user data reaches
 * this cache.
 */
package ru.garsario.garsario.feature.chats.data

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

/** Registers [ReadStateCache] as a session hook. */
@Module
abstract class ReadStateCacheModule {
    @Binds @IntoSet
    abstract fun bindHook(impl: ReadStateCache): SessionHooks
}
