/*
 * Merges a freshly fetched, ordered chat list with the stored rows and replaces the stored list
 * with the result. It returns the ids of stored chats that vanished from the response or whose
 * clear time or peer-block flag changed. Each summary may keep its local cached tail, and some
 * keep local unread state, when local reads or manual changes raced the request. The merged list
 * is placed in the shared adjusted reference before anything is persisted, so the caller can read
 * it after the call.
 */
package ru.garsario.garsario.feature.chats.data

import kotlin.jvm.internal.Ref
import ru.garsario.garsario.core.storage.db.checkCapturedSession
import ru.garsario.garsario.core.storage.db.publishCapturedSession
import ru.garsario.garsario.feature.chats.data.db.ChatRow

internal class RefreshInvalidatedChats(
        private val owner: ChatListRepository,
        private val adjusted: Ref.ObjectRef<List<ChatSummary>>,
        private val named: List<ChatSummary>,
        private val requestTails: Map<String, Long?>,
        private val freshIds: Map<String, String?>,
        private val requestRevision: Map<String, Long>,
) {
    suspend operator fun invoke(): List<String> {
        // Keyed by id so each summary finds its stored row in one lookup; a chat new to the
        // response gets null.
        val local = owner.dao.all().associateBy { it.id }
        adjusted.element = named
                .map { fresh ->
                    val old = local[fresh.id]
                    // A null response time counts as older than any non-null local tail in the
                    // check below.
                    val responseAt = fresh.lastAt?.toEpochMilli()
                    // Keep the cached tail when the local row is newer than the response.
                    val candidate = if (
                            old != null &&
                            old.lastAt != requestTails[old.id] &&
                            old.lastAt != null &&
                            (responseAt == null || old.lastAt > responseAt) &&
                            old.clearedAt == fresh.clearedAt?.toEpochMilli() &&
                            !fresh.peerBlocked
                    ) {
                        fresh.withCachedTail(old)
                    } else {
                        fresh
                    }
                    val freshInbound = freshIds[candidate.id]
                    val boundary = owner.readBoundaries[candidate.id]
                    // True only when the response names an inbound id not yet in the read boundary
                    // and the chat is not older than that boundary; a null time on either side
                    // becomes Long.MIN_VALUE, so a null boundary time always passes.
                    val newInbound = freshInbound != null && boundary != null &&
                            freshInbound !in boundary.ids &&
                            (candidate.lastAt?.toEpochMilli() ?: Long.MIN_VALUE) >=
                            (boundary.at ?: Long.MIN_VALUE)
                    // Branch order matters: a pending manual change wins over a read-revision
                    // mismatch, and only the mismatch keeps the local count; for example local 1
                    // and response 3 keeps 1 unless newInbound, which yields 3.
                    when {
                        old == null -> candidate
                        // A pending manual change keeps the local marked-unread flag.
                        owner.pendingManual.containsKey(candidate.id) ->
                            candidate.copy(
                                    markedUnread = old.markedUnread,
                            )
                        // A read started after the request keeps the local count
                        // unless a new inbound message raised it.
                        requestRevision[candidate.id] != owner.readRevisions[candidate.id] ->
                            candidate.copy(
                                    unread = if (newInbound && candidate.unread > old.unread) candidate.unread else old.unread,
                                    markedUnread = old.markedUnread,
                            )
                        else -> candidate
                    }
                }

        val next = adjusted.element.associateBy { it.id }
        // Stored rows missing from the merged list, or whose clear time or block flag differ, are
        // reported.
        val invalidated = local.values
                .filter { old ->
                    val fresh = next[old.id]
                    fresh == null || (
                            old.clearedAt != fresh.clearedAt?.toEpochMilli() ||
                                    old.peerBlocked != fresh.peerBlocked
                            )
                }
                .map { it.id }
        if (invalidated.isNotEmpty()) {
            owner.db.publishCapturedSession {
                owner.targetVisibility.invalidate()
            }
        }

        // Each row is built with its list position, so the stored rows follow the response order.
        owner.dao.replaceAll(adjusted.element.mapIndexed { index, row -> ChatRow.from(row, index) })
        adjusted.element.forEach { row ->
            row.clearedAt?.let {
                // The extra millisecond places a message stamped exactly at the clear time before
                // the cutoff.
                owner.messagesDao.deleteServerBefore(row.id, it.toEpochMilli() + 1)
            }
        }
        // Runs last, after the replace and every delete.
        owner.db.checkCapturedSession()
        return invalidated
    }
}
