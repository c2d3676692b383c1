package ru.garsario.garsario.feature.chats.ui.list

// Статусы последнего сообщения в списке; `spoken` — произносимое название статуса.
enum class LastTicks(val spoken: String) {
    /**
     * Entries run Sent, Delivered, Read; reordering changes ordinal and compareTo results.
     */
    Sent("Отправлено"),
    Delivered("Доставлено"),
    Read("Прочитано"),
}
