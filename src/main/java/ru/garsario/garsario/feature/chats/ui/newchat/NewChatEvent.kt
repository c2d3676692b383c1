package ru.garsario.garsario.feature.chats.ui.newchat

import ru.garsario.garsario.app.nav.ChatRoute

/** One-shot effects of the new-chat screen. */
sealed interface NewChatEvent {
    /** Создание удалось — навигация в открытый чат. */
    data class Open(val route: ChatRoute) : NewChatEvent

    /** Скоро / ошибка — краткое сообщение. */
    data class Message(val text: String) : NewChatEvent
}
