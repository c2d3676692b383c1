package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.ChatMembers
import ru.garsario.garsario.feature.chats.data.CommonGroup
import ru.garsario.garsario.feature.chats.data.GroupAvatar
import ru.garsario.garsario.feature.chats.ui.chat.ChatInfo
import ru.garsario.garsario.feature.profile.data.PublicCard

/**
 * Screen state for chat info. The counts are derived, not stored. Once [members] is loaded,
 * [membersCount] is its list size, even 0, and [membersCountHint] is ignored. So a hint of 12 with
 * an empty loaded list shows 0. Until then, [canChangeGroupAvatar] gets a null role. [mediaCount]
 * uses null for unknown, but [starredCount] uses 0 for none.
 */
data class ChatInfoUiState(
    val info: ChatInfo,
    /** Вариант меню экрана информации о чате. */
    val menu: InfoMenu,
    val me: UserModel? = null,
    val presence: String? = null,
    /** Публичная визитка чужого профиля. */
    val card: PublicCard? = null,
    val cardLoading: Boolean = false,
    val inChatList: Boolean = false,
    val muted: Boolean = false,
    val pinned: Boolean = false,
    val favorite: Boolean = false,
    /** Собеседник заблокирован. */
    val peerBlocked: Boolean = false,
    /** Кол-во медиа-файлов в чате. null = неизвестно. */
    val mediaCount: Int? = null,
    /** Кол-во отмеченных звёздочкой сообщений этого чата. 0 = пусто. */
    val starredCount: Int = 0,
    val members: ChatMembers? = null,
    val membersLoading: Boolean = false,
    /** Список участников недоступен (скрыт), а не пуст. */
    val membersUnavailable: Boolean = false,
    /** Число участников, известное без полного списка; используется в [membersCount],
     *  пока [members] не загружен. */
    val membersCountHint: Int = 0,
    /** Общие группы с собеседником; null = нет данных. */
    val common: List<CommonGroup>? = null,
    /** Идёт экспорт чата. */
    val exporting: Boolean = false,
    /** Идёт загрузка аватара группы. */
    val avatarUploading: Boolean = false,
    /** Состояние выхода из группы. */
    val leave: GroupLeaveState = GroupLeaveState(),
) {
    /** Можно ли менять аватар группы; роль берётся из списка участников, если он загружен,
     *  иначе передаётся null. */
    val canChangeGroupAvatar: Boolean
        get() = GroupAvatar.canChange(
            info.type, info.peerId, info.systemKey, info.familyId, members?.myRole,
        )

    /** Число участников: размер загруженного списка, иначе [membersCountHint]. */
    val membersCount: Int get() = members?.members?.size ?: membersCountHint
}
