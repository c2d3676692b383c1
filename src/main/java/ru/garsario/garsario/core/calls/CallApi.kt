package ru.garsario.garsario.core.calls

import kotlinx.coroutines.flow.StateFlow

/**
 * Контракт звонков, который видят чужие модули.
 */
interface CallApi {
    /** Текущее состояние звонка. */
    val summary: StateFlow<CallSummary>

    /**
     * Reads summary.value on each access, so it reflects the latest published CallSummary. It is a
     * snapshot and not observable; collect summary to react to changes.
     */
    val isActive: Boolean get() = summary.value.active

    /** Позвонить в [chatId]; [title] — подпись экрана звонка. */
    fun startCall(chatId: String, title: String, video: Boolean, direct: Boolean)

    /**
     * [startCall] с выбранными участниками [userIds]. По умолчанию ничего не делает.
     */
    fun startSelectedCall(
        chatId: String,
        title: String,
        video: Boolean,
        userIds: List<String>,
        minimized: Boolean = false,
    ) {
    }

    /**
     * [startCall], но без перехода на экран звонка. По умолчанию ничего не делает.
     */
    fun startCallMinimized(chatId: String, title: String, video: Boolean, direct: Boolean) {
    }

    /** Поднять фоновый звонок на экран. */
    fun openCallScreen()

    /**
     * Принять входящий звонок [roomId]. [callerName] — подпись для экрана.
     */
    fun acceptIncoming(roomId: String, callerName: String, video: Boolean, direct: Boolean?)

    /** Отклонить входящий звонок [roomId]. */
    fun declineIncoming(roomId: String)

    /** Заглушить входящий звонок как пропущенный, без отклонения. */
    fun missIncoming(roomId: String)

    /**
     * Показать входящий звонок [roomId]; [callId] может быть неизвестен (null).
     */
    fun offerWaitingCall(roomId: String, callId: String?, callerName: String, video: Boolean)

    /**
     * [offerWaitingCall], но вызывающий может знать ещё и [callerId].
     */
    fun offerWaitingCaller(
        roomId: String,
        callId: String?,
        callerName: String,
        video: Boolean,
        callerId: String?,
    ) = offerWaitingCall(roomId, callId, callerName, video)

    /** Позвать в звонок [userIds]. */
    fun invite(userIds: List<String>)

    /** Сбросить дозвон или разговор. */
    fun hangUp()
}
