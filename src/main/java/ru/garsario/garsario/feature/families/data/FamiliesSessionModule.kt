/*
 * Adds FamiliesRepository to Dagger's multibound Set<SessionHooks>, so any code injected with that
 * set also receives the repository. This requires FamiliesRepository to implement SessionHooks.
 */
package ru.garsario.garsario.feature.families.data

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoSet

import ru.garsario.garsario.feature.auth.data.SessionHooks

/** Регистрация семейного хука сессии (мульти-байндинг в SessionHooks). */
@Module
abstract class FamiliesSessionModule {
    @Binds
    @IntoSet
    abstract fun familiesSessionHook(impl: FamiliesRepository): SessionHooks
}
