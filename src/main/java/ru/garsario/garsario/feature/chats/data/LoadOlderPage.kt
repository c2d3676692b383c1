/*
 * Fetches the page of chat messages older than the oldest stored server timestamp and merges it
 * into the local database. If a session commit is captured, its epoch goes with the request. The
 * session is checked after the network call, rows are stored in one transaction, and media
 * prefetch runs inside publishCapturedSession.
 */
package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import java.util.concurrent.CancellationException
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.storage.db.CapturedCommit
import ru.garsario.garsario.core.storage.db.checkCapturedSession
import ru.garsario.garsario.core.storage.db.publishCapturedSession
import ru.garsario.garsario.core.storage.db.withTransaction

internal suspend fun MessagesRepository.loadOlderPage(chatId: String): OlderResult {
        val oldest = dao.oldestServerAt(chatId) ?: return OlderResult(0, hasMore = false)
        return try {
            val before = Instant.ofEpochMilli(oldest).let { MessagesRepository.iso(it) }
            val sessionCommit = CapturedCommit.current.get()
            val sessionEpoch = sessionCommit?.let { RequestSessionEpoch(it.epoch) }
            val now = api.messages(chatId, before = before, session = sessionEpoch).parsedAscending()
            db.checkCapturedSession()
            // Counted before storing, because afterwards every fetched id would be found.
            val seen = now.count { dao.get(it.id) != null }
            db.withTransaction {
                storeOlder(now)
            }
            db.publishCapturedSession {
                autoMedia?.get()?.recent(now, true)
            }
            // For example, 40 fetched with 5 already stored gives added 35 and hasMore true; under
            // 40 ends paging.
            OlderResult(now.size - seen, hasMore = now.size >= 40)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            db.checkCapturedSession()
            OlderResult(added = 0, hasMore = true, failed = true)
        }
    }
