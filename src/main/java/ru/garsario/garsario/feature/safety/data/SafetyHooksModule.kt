package ru.garsario.garsario.feature.safety.data

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

/**
 * SessionHooks, которыми safety участвует в lifecycle сессии:
 *  • [ReportedContent].
 */
@Module
abstract class SafetyHooksModule {

    /**
     * Adds ReportedContent to the SessionHooks set alongside hooks bound by other modules.
     */
    @Binds @IntoSet public abstract fun bindReportedHook(impl: ReportedContent): SessionHooks
}
