package ru.garsario.garsario.feature.statuses.data

/**
 * Чистая (без Android/Flow) логика локального фида статусов: мутации списка, прогресс-бары,
 * пагинация.
 */
object StatusFeedOps {

    /** Порог числа полос в прогресс-баре; при большем фиде ([count] > [MAX_BARS]) — полосы-сегменты. */
    const val MAX_BARS = 20

    /** Добавляет [item] в голову фида, убрав возможный дубль с тем же id. */
    fun prepend(items: List<StatusItem>, item: StatusItem): List<StatusItem> =
        listOf(item) + items.filter { it.id != item.id }

    /** Применяет [change] к элементу с [id]; остальные — без изменений. */
    fun patch(items: List<StatusItem>, id: String, change: (StatusItem) -> StatusItem): List<StatusItem> =
        items.map { if (it.id == id) change(it) else it }

    /** Убирает элемент с [id]. */
    fun remove(items: List<StatusItem>, id: String): List<StatusItem> =
        items.filter { it.id != id }

    /**
     * Добавляет [page] в хвост, пропуская id, уже присутствующие в фиде (и повторы внутри самой [page]).
     */
    fun appendPage(items: List<StatusItem>, page: List<StatusItem>): List<StatusItem> {
        val known = items.mapTo(HashSet()) { it.id }
        // known.add returns false for an id already seen, so the filter drops ids present in the
        // feed and later repeats within the page; the first occurrence wins.
        return items + page.filter { known.add(it.id) }
    }

    /**
     * Обновляет счётчики (views/likes/comments/likedByMe) в уже загруженной ленте по свежим данным
     * [fresh], не меняя порядок и остальные поля. Элементы, для которых в [fresh] нет id, — без изменений.
     */
    fun mergeCounters(items: List<StatusItem>, fresh: List<StatusItem>): List<StatusItem> {
        // Returns the same list instance, skipping the copy.
        if (fresh.isEmpty()) return items
        // If fresh repeats an id, associateBy keeps the last one.
        val byId = fresh.associateBy { it.id }
        return items.map { old ->
            val update = byId[old.id] ?: return@map old
            old.copy(
                views = update.views,
                likes = update.likes,
                comments = update.comments,
                likedByMe = update.likedByMe,
            )
        }
    }

    /** Ограничивает текущую страницу доступным [count]: 0 при пустом фиде, иначе в `0..count-1`. */
    fun clampPage(page: Int, count: Int): Int =
        if (count <= 0) 0 else page.coerceIn(0, count - 1)

    /** true — пора тянуть следующую страницу: до конца загруженного фида осталось не больше 2 элементов. */
    fun shouldLoadMore(page: Int, count: Int): Boolean =
        count > 0 && page >= count - 2

    /**
     * Полосы прогресс-бара для ([count], [page]) элементов ленты, либо null, когда полос < 2.
     * При [count] <= [MAX_BARS] — полоса на пост; иначе [MAX_BARS] полос-сегментов, а индекс
     * заполненной считается как `floor(page * MAX_BARS / count)`.
     */
    fun progressBars(count: Int, page: Int): FeedProgressBars? {
        // At count exactly MAX_BARS both branches agree: 20 bars, one per post.
        val bars = if (count < MAX_BARS) count else MAX_BARS
        // Returns null for an empty or single-item feed.
        if (bars < 2) return null
        // Segment index scales page onto 20 bars: count 50, page 49 gives 49*20/50 = 19; page 25
        // gives 10.
        val done = if (count <= MAX_BARS) page else (page * bars) / count
        return FeedProgressBars(bars, done)
    }
}
