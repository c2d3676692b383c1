package ru.garsario.garsario.feature.chats.ui.media.voice

/**
 * Прослушано ли голосовое сообщение. Своё — если среди слушателей есть кто-то кроме отправителя;
 * чужое — если среди слушателей есть текущий пользователь.
 */
fun voiceListened(mine: Boolean, senderId: String, listeners: List<String>, myId: String?): Boolean =
    if (mine) {
        // The sender's own playback does not count, and an empty list gives false.
        listeners.any { it != senderId }
    } else {
        // A null or blank myId always gives false.
        !myId.isNullOrBlank() && listeners.contains(myId)
    }
