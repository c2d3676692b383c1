package ru.garsario.garsario.feature.chats.ui.chat

/// Стадия доставки сообщения.
enum class Delivery { Sending, Failed, Sent, Delivered, Read }
