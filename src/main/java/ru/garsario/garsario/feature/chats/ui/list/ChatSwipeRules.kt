package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.ChatInfo

/**
 * Правила свайпов по чату и меню «Ещё»: какие действия доступны и что подтверждать.
 * Действия зависят от того, чей это чат и в каком мы списке (основной / архив).
 */

/** Свайп от начала строки, в основном списке: тогл «непрочитано ↔ прочитано» + закреп. В архиве — только тогл. */
fun startSwipe(c: ChatSummary, inArchive: Boolean = false): List<SwipeKind> = buildList {
    // Each toggle offers the opposite of the current state. For example, an unread chat gets Read.
    add(if (c.hasUnread) SwipeKind.Read else SwipeKind.Unread)
    if (!inArchive) add(if (c.pinned) SwipeKind.Unpin else SwipeKind.Pin)
}

/** Свайп от конца строки: аудио- и видеозвонок, если по этому чату можно позвонить. */
fun endSwipe(c: ChatSummary, myId: String?): List<SwipeKind> =
    if (chatRowCanCall(c, myId)) listOf(SwipeKind.AudioCall, SwipeKind.VideoCall) else emptyList()

/** Можно ли звонить из строки списка: не системный, не свой, не канал, собеседник не заблокирован и не я сам. */
fun chatRowCanCall(c: ChatSummary, myId: String?): Boolean {
    // Without a known own id, no row offers calls. Channels never do, whatever ChatInfo says.
    if (myId.isNullOrBlank() || c.id.isBlank() || c.isSystem || c.isSystemAccount || c.isSelf ||
        c.peerBlocked || c.type == "channel"
    ) return false
    val peerId = c.peerId
    // A null peerId still passes, and ChatInfo decides. Only a blank peer or one equal to myId is
    // refused here.
    if (peerId != null && (peerId.isBlank() || peerId == myId)) return false
    // The checks above only rule out rows early. The final answer always comes from
    // ChatInfo.canCall.
    return ChatInfo(c.id, chatDisplayTitle(c), c.peerId, c.type, c.systemKey, c.avatarUrl, c.familyId, c.isSelf).canCall
}

fun swipeLabel(k: SwipeKind): String = when (k) {
    SwipeKind.Unread -> "Непрочитанное"
    SwipeKind.Read -> "Прочитано"
    SwipeKind.Pin -> "Закрепить"
    SwipeKind.Unpin -> "Открепить"
    SwipeKind.More -> "Ещё"
    SwipeKind.Archive -> "В архив"
    SwipeKind.Unarchive -> "Из архива"
    SwipeKind.AudioCall -> "Аудио"
    SwipeKind.VideoCall -> "Видео"
}

/**
 * Pin, Unpin, More and both call kinds are not green.
 */
fun swipeIsGreen(k: SwipeKind): Boolean =
    k == SwipeKind.Unread || k == SwipeKind.Read || k == SwipeKind.Archive || k == SwipeKind.Unarchive

// ── «Ещё» ───────────────────────────────────────────────────────────────────

/** Меню «Ещё» для чата. [favorite] — уже в «Избранном» (→ «Убрать из Избранного»). */
fun moreMenu(c: ChatSummary, favorite: Boolean): MoreMenu {
    // Order here is menu order. listOfNotNull drops the pin slot for archived chats, so the
    // archive menu has one item fewer.
    val main = listOfNotNull(
        MoreItem.Select,
        if (c.hasUnread) MoreItem.Read else MoreItem.Unread,
        if (c.archived) MoreItem.Unarchive else MoreItem.Archive,
        if (!c.archived) {   // в архиве закрепление не предлагается
            if (c.pinned) MoreItem.Unpin else MoreItem.Pin
        } else null,
        if (c.muted) MoreItem.Unmute else MoreItem.Mute,
        MoreItem.Info,
        if (favorite) MoreItem.FavoriteRemove else MoreItem.FavoriteAdd,
        MoreItem.Clear,   // вне красной зоны (≠ удалить): только данные у меня
    )
    val danger = buildList {
        // Block or Unblock appears only for a direct chat with a non-blank peer that is neither
        // self nor a system account.
        if (c.isDirect && !c.isSelf && !c.isSystemAccount && !c.peerId.isNullOrBlank()) {
            add(if (c.peerBlocked) MoreItem.Unblock else MoreItem.Block)
        }
        // Delete is always present and always last in the danger group.
        add(MoreItem.Delete)
    }
    return MoreMenu(main, danger)
}

private fun who(c: ChatSummary) = chatDisplayTitle(c)

/** Текст пункта «Ещё»; для «Данных» и блокировки зависит от чата. */
fun moreTitle(item: MoreItem, c: ChatSummary): String = when (item) {
    MoreItem.Select -> "Выбрать"
    MoreItem.Read -> "Отметить прочитанным"
    MoreItem.Unread -> "Отметить непрочитанным"
    MoreItem.Archive -> "В архив"
    MoreItem.Unarchive -> "Из архива"
    MoreItem.Pin -> "Закрепить"
    MoreItem.Unpin -> "Открепить"
    MoreItem.Mute -> "Без звука"
    MoreItem.Unmute -> "Со звуком"
    // Every non-direct chat, channels included, gets the group wording.
    MoreItem.Info -> if (c.isDirect) "Данные контакта" else "Данные группы"
    MoreItem.FavoriteAdd -> "Добавить в Избранное"
    MoreItem.FavoriteRemove -> "Убрать из Избранного"
    MoreItem.Clear -> "Очистить чат"
    MoreItem.Block -> "Заблокировать ${who(c)}"
    MoreItem.Unblock -> "Разблокировать ${who(c)}"
    MoreItem.Delete -> "Удалить чат"
}

/**
 * Подтверждение для пункта «Ещё»: заголовок, объяснение последствий, текст кнопки-подтверждения.
 * null — действие выполняется сразу. Тексты зависят от того, личный это чат или группа.
 */
fun confirmFor(item: MoreItem, c: ChatSummary): Confirm? = when (item) {
    MoreItem.Clear -> Confirm("Очистить чат?",
        "Все сообщения этого чата пропадут у вас — на этом телефоне и на других ваших. " +
            (if (c.isDirect) "У собеседника они останутся." else "У остальных участников они останутся."),
        "Очистить")
    MoreItem.Block -> Confirm("Заблокировать ${who(c)}?",
        "Этот человек не сможет писать вам и звонить. Ему об этом не сообщат. " +
            "Разблокировать можно здесь же или в «Данных контакта».", "Заблокировать")
    MoreItem.Delete -> Confirm("Удалить чат?", if (c.isDirect)
        "Чат уйдёт из списка, а переписка пропадёт у вас. У собеседника всё останется. " +
            "Если он напишет снова, чат вернётся."
    else
        "Чат уйдёт из списка, а переписка пропадёт у вас. Из группы вы не выйдете: если в ней напишут, чат вернётся.",
        "Удалить")
    else -> null
}

/** Основной список — чаты вне архива; архив — только архивные. */
fun mainChats(personal: List<ChatSummary>): List<ChatSummary> = personal.filterNot { it.archived }
/**
 * Together with mainChats this splits the list, so each chat lands in exactly one of the two.
 */
fun archivedChats(personal: List<ChatSummary>): List<ChatSummary> = personal.filter { it.archived }
