package ru.garsario.garsario.feature.chats.data

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

/** Регистрирует chats-аспекты сессии в общем наборе [SessionHooks]: сейчас — исходящая
 *  очередь чата. */
@Module
abstract class ChatsSessionModule {
    /**
     * Adds ChatOutbox to the Set<SessionHooks>, so it must implement SessionHooks.
     */
    @Binds @IntoSet abstract fun outboxHook(impl: ChatOutbox): SessionHooks
}
