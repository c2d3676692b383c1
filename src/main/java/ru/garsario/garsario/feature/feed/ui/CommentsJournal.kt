package ru.garsario.garsario.feature.feed.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.feature.feed.data.Post

/** Бейдж непрочитанных комментариев на карточке: включён ли и сколько минут после публикации держится. */
data class PostCardJournalSlot(val enabled: Boolean = true, val graceMinutes: Long = 7 * 24 * 60L)

/** [graceComments] — пост можно удалить (свой) и он ещё моложе срока бейджа. */
data class CommentsBadgeDecision(val graceComments: Boolean)

fun wantCommentsBadge(canDelete: Boolean, ageMs: Long, graceMinutes: Long) =
    CommentsBadgeDecision(graceComments = canDelete && ageMs < graceMinutes * 60_000)

/**
 * Журнал комментариев: сколько комментариев поста было загружено, когда обсуждение видели в
 * последний раз (prefs «comments_journal»). Непрочитанные — пришедшие после этого.
 */
object CommentsJournal {
    private val prefs by lazy { AppDirs.prefs("comments_journal") }
    private val seen = mutableStateMapOf<String, Int>()

    fun unreadCountFor(post: Post): Int =
        (post.commentsCount - (seen[post.id] ?: prefs.getInt(post.id, 0))).coerceAtLeast(0)

    /** Обсуждение открыто: все комментарии поста прочитаны. */
    fun markOpened(post: Post) = record(post.id, post.commentsCount)

    fun record(postId: String, count: Int) {
        seen[postId] = count
        prefs.edit().putInt(postId, count).apply()
    }
}

@Composable
fun rememberLoadedCommentsJournal(): CommentsJournal = CommentsJournal
