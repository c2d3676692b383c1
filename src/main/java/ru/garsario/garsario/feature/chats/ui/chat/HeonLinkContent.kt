package ru.garsario.garsario.feature.chats.ui.chat

/// Разобранное тело с карточками на ссылках.
data class HeonLinkContent(val text: String, val cards: List<HeonLinkCard>)
