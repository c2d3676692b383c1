package ru.garsario.garsario.core.realtime

import kotlinx.coroutines.flow.Flow

/**
 * Состояние socket-соединения.
 */
interface SocketConnectionState {
   /** Сигнал об изменениях состояния соединения. */
   val connectionChanges: Flow<Unit>
   fun isConnected(): Boolean
   /**
    * Unless overridden, ready means the same as connected.
    */
   fun isReady(): Boolean = isConnected()
}
