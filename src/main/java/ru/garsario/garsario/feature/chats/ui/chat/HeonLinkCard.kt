package ru.garsario.garsario.feature.chats.ui.chat

/// Карточка ссылки: адрес, канал (если есть) и заголовок.
data class HeonLinkCard(val url: String, val channelId: String?, val title: String)
