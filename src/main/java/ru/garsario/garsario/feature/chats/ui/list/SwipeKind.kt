/*
 * Lists the nine kinds of swipe action available in the chat list.
 */
package ru.garsario.garsario.feature.chats.ui.list

enum class SwipeKind {
    Unread, Read, Pin, Unpin, More, Archive, Unarchive, AudioCall, VideoCall
}
