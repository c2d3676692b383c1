/*
 * Adds JsonDiskCache to the Dagger set of SessionHooks, the same set CallApiModule also
 * contributes to.
 */
package ru.garsario.garsario.core.cache

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module
abstract class JsonDiskCacheModule {
    @Binds
    @IntoSet
    abstract fun bindHook(impl: JsonDiskCache): SessionHooks
}
