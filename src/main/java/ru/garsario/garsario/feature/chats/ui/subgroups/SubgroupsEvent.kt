package ru.garsario.garsario.feature.chats.ui.subgroups

import ru.garsario.garsario.app.nav.ChatRoute

/** Разовые события: открыть чат подгруппы или показать сообщение. */
sealed interface SubgroupsEvent {
    data class Open(val route: ChatRoute) : SubgroupsEvent
    data class Message(val text: String) : SubgroupsEvent
}
