/*
 * Maps a chat summary to a Room row in the chats table and back. A row is built with from, using a
 * ChatSummary plus a list position, and toModel turns it back into a summary, leaving position
 * out. Timestamps cross this boundary as epoch milliseconds. The flag and count columns marked
 * with a default of 0 get that default from SQLite.
 */
package ru.garsario.garsario.feature.chats.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import ru.garsario.garsario.feature.chats.data.ChatSummary

// Строка чата. Даты хранятся как epoch-миллисекунды.
@Entity(tableName = "chats")
data class ChatRow(
    @PrimaryKey val id: String,
    val position: Int,
    val type: String,
    val title: String?,
    val avatarUrl: String?,
    val peerId: String?,
    val systemKey: String?,
    val isPrivate: Boolean,
    val familyId: String?,
    val lastText: String?,
    val lastAt: Long?,       // epoch millis
    val unread: Int,
    val pinned: Boolean,
    val muted: Boolean,
    val lastSenderId: String? = null,
    val lastSenderName: String? = null,
    val lastKind: String? = null,
    val lastDurationMs: Long? = null,
    @ColumnInfo(defaultValue = "0") val lastListened: Boolean = false,
    @ColumnInfo(defaultValue = "0") val lastCallMissed: Boolean = false,
    @ColumnInfo(defaultValue = "0") val lastCallVideo: Boolean = false,
    val lastStatus: String? = null,
    @ColumnInfo(defaultValue = "0") val peerHasStatus: Boolean = false,
    @ColumnInfo(defaultValue = "0") val membersCount: Int = 0,
    @ColumnInfo(defaultValue = "0") val archived: Boolean = false,
    // Флаг «отмечен как непрочитанный».
    @ColumnInfo(defaultValue = "0") val markedUnread: Boolean = false,
    val clearedAt: Long? = null,
    // Флаг блокировки собеседника.
    @ColumnInfo(defaultValue = "0") val peerBlocked: Boolean = false,
    // Чат с самим собой.
    @ColumnInfo(defaultValue = "0") val isSelf: Boolean = false,
) {
    /**
     * Arguments are passed by position up to peerBlocked, so their order must match ChatSummary's
     * constructor. lastAt and clearedAt are turned from epoch millis back into Instant, and a null
     * stays null.
     */
    fun toModel(): ChatSummary = ChatSummary(
        id, type, title, avatarUrl, peerId, systemKey, isPrivate, familyId,
        lastText, lastAt?.let { Instant.ofEpochMilli(it) }, unread, pinned, muted,
        lastSenderId, lastSenderName, lastKind, lastDurationMs, lastListened,
        lastCallMissed, lastCallVideo, lastStatus, peerHasStatus,
        membersCount, archived, markedUnread, clearedAt?.let { Instant.ofEpochMilli(it) },
        peerBlocked, isSelf = isSelf,
    )

    companion object {
        // The position comes from the caller, not from the summary. Instant.toEpochMilli drops
        // sub-millisecond parts, so an Instant 1.0015 s after the epoch is stored as 1001 and
        // reads back as 1.001 s. A round trip through from and toModel is therefore not exact for
        // such times.
        fun from(c: ChatSummary, position: Int) = ChatRow(
            id = c.id, position = position, type = c.type, title = c.title,
            avatarUrl = c.avatarUrl, peerId = c.peerId, systemKey = c.systemKey,
            isPrivate = c.isPrivate, familyId = c.familyId, lastText = c.lastText,
            lastAt = c.lastAt?.toEpochMilli(), unread = c.unread, pinned = c.pinned,
            muted = c.muted, lastSenderId = c.lastSenderId,
            lastSenderName = c.lastSenderName, lastKind = c.lastKind,
            lastDurationMs = c.lastDurationMs, lastListened = c.lastListened,
            lastCallMissed = c.lastCallMissed, lastCallVideo = c.lastCallVideo,
            lastStatus = c.lastStatus, peerHasStatus = c.peerHasStatus,
            membersCount = c.membersCount, archived = c.archived,
            markedUnread = c.markedUnread, clearedAt = c.clearedAt?.toEpochMilli(),
            peerBlocked = c.peerBlocked,
            isSelf = c.isSelf,
        )
    }
}
