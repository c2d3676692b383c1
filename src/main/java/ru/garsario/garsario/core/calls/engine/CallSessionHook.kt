package ru.garsario.garsario.core.calls.engine

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import ru.garsario.garsario.feature.auth.data.SessionCleanup
import ru.garsario.garsario.feature.auth.data.SessionHooks

/**
 * Кладёт активный звонок перед ручным выходом из аккаунта ([SessionHooks.beforeManualLogout]).
 * Сбой сброса звонка не блокирует выход.
 */
@Singleton
class CallSessionHook @Inject constructor(
    private val engine: Provider<MultiCallEngine>,
) : SessionHooks {
    /**
     * The engine is taken from the Provider only when logout starts, never at construction.
     */
    override suspend fun beforeManualLogout() {
        try {
            engine.get().hangUpForLogout()
        } catch (e: CancellationException) {
            // Cancellation of the calling coroutine must still propagate, so only other failures
            // are swallowed.
            throw e
        } catch (e: Throwable) { /* выход важнее сброса звонка */ }
    }

    /**
     * Only delegates to the SessionHooks default.
     */
    override suspend fun wipeUserData() {
        super.wipeUserData()
    }

    override suspend fun wipeUserData(cleanup: SessionCleanup) {
        super.wipeUserData(cleanup)
    }
}
