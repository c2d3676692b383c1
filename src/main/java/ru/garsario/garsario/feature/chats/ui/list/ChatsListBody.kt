package ru.garsario.garsario.feature.chats.ui.list

// Состояние тела списка чатов: загрузка, ошибка или готовый список.
enum class ChatsListBody { Loading, Failed, Ready }
