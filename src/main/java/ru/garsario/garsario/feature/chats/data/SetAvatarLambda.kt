package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.feature.chats.data.db.ChatsDao

/** Сохраняет новый аватар чата в локальной базе. */
internal fun ChatsDao.setAvatarAction(chatId: String, url: String): suspend () -> Unit = {
    setAvatar(chatId, url)
}
