package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.app.nav.ChatRoute

/** События экрана звонка: закрытие, открытие приглашения в комнату и открытие чата. */
sealed interface CallScreenEvent {
    /**
     * A data object, so every Close event compares equal to another.
     */
    data object Close : CallScreenEvent
    data class OpenInvite(val roomId: String) : CallScreenEvent
    data class OpenChat(val chat: ChatRoute) : CallScreenEvent
}
