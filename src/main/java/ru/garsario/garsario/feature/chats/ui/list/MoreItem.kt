/*
 * Actions a MoreMenu can list; most come as opposite pairs such as Pin and Unpin.
 */
package ru.garsario.garsario.feature.chats.ui.list

enum class MoreItem {
    Select, Read, Unread, Archive, Unarchive, Pin, Unpin, Mute, Unmute,
    Info, FavoriteAdd, FavoriteRemove, Clear, Block, Unblock, Delete
}
