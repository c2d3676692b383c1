package ru.garsario.garsario.feature.chats.ui.list

// Состояние тела списка чатов: загрузка, ошибка или готовый список.
internal enum class ChatsListBody { Loading, Failed, Ready }
