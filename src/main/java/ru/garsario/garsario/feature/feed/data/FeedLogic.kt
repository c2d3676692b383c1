package ru.garsario.garsario.feature.feed.data

import ru.garsario.garsario.feature.families.data.Membership

/**
 * Чистая логика списков ленты и прав на удаление поста.
 */
internal object FeedLogic {
    /** Размер страницы ленты. */
    const val PAGE_SIZE = 20

    /**
     * Свежая первая страница плюс посты старше её дна из текущего списка.
     * `full` — страница пришла полной.
     */
    fun mergeFirstPage(
        fresh: List<Post>,
        current: List<Post>,
        full: Boolean,
    ): List<Post> {
        // A short page means nothing older remains to keep. An empty page has no bottom to compare
        // against.
        if (!full || fresh.isEmpty()) return fresh
        // Example: fresh ends at time T. Current posts at or newer than T that are missing from
        // fresh are dropped, and only strictly older ones are kept.
        val bottom = fresh.last().createdAt
        val freshIds = fresh.mapTo(HashSet()) { it.id }
        return fresh + current.filter { it.id !in freshIds && it.createdAt < bottom }
    }

    /**
     * Конец ленты после refresh. Неполная страница — конец всегда; полная —
     * конец, только если к ней добавились посты из текущего списка и конец
     * уже был достигнут.
     */
    fun endReachedAfterRefresh(
        full: Boolean,
        freshSize: Int,
        mergedSize: Int,
        wasEndReached: Boolean,
    ): Boolean = if (!full) true else mergedSize > freshSize && wasEndReached

    /** Следующая (более старая) страница: дедуп, порядок сохраняем. */
    fun appendOlder(
        current: List<Post>,
        older: List<Post>,
    ): List<Post> {
        // Items already in the list win. Repeats in the older page are skipped.
        val known = current.mapTo(HashSet()) { it.id }
        return current + older.filter { it.id !in known }
    }

    /** Пост — в голову списка, прежняя копия с тем же id убирается. */
    fun prepend(
        current: List<Post>,
        post: Post,
    ): List<Post> = listOf(post) + current.filter { it.id != post.id }

    /** Удалён — убираем из ленты. */
    fun remove(
        current: List<Post>,
        postId: String,
    ): List<Post> = current.filter { it.id != postId }

    /** Локально обновить один пост. */
    fun update(
        current: List<Post>,
        postId: String,
        change: (Post) -> Post,
    ): List<Post> = current.map { if (it.id == postId) change(it) else it }

    /** Оптимистичное переключение лайка: счётчик и своя реакция. */
    fun toggledLike(post: Post): Post =
        if (post.liked) {
            // Clamped at zero so the count never goes negative.
            post.copy(
                reactionsCount = (post.reactionsCount - 1).coerceAtLeast(0),
                myReaction = null,
            )
        } else {
            post.copy(reactionsCount = post.reactionsCount + 1, myReaction = LIKE)
        }

    /**
     * Удалить пост может его автор или модератор семьи, в которой пост опубликован.
     */
    fun canDelete(
        post: Post,
        myId: String?,
        memberships: List<Membership>?,
    ): Boolean {
        // A null myId skips the author check, but the moderator check still applies.
        if (myId != null && post.author.id == myId) return true
        // A post without a family can be deleted only by its author.
        val familyId = post.familyId ?: return false
        // Null memberships are treated as an empty list.
        return memberships.orEmpty().any {
            it.family.id == familyId && it.isModerator
        }
    }

    const val LIKE = "like"
}
