/*
 * Dagger module that injects SocketService wherever SocketConnectionState is requested, so
 * consumers see only the interface.
 */
package ru.garsario.garsario.core.realtime

import dagger.Binds
import dagger.Module

/**
 * Привязывает [SocketConnectionState] к реализации [SocketService].
 */
@Module
abstract class RealtimeModule {
   @Binds
   abstract fun bindSocketConnectionState(impl: SocketService): SocketConnectionState
}
