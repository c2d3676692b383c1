/*
 * Adds the uploader and the runtime diagnostics to the Dagger multibound set of SessionHooks, so
 * both are reached wherever that set is injected.
 */
package ru.garsario.garsario.core.runtime

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

/** Хуки сессии рантайма: загрузки и диагностика стираются вместе с данными аккаунта. */
@Module
abstract class RuntimeSessionModule {
    @Binds
    @IntoSet
    abstract fun uploadsHook(impl: ResumableUploader): SessionHooks

    @Binds
    @IntoSet
    abstract fun diagnosticsHook(impl: RuntimeDiagnostics): SessionHooks
}
