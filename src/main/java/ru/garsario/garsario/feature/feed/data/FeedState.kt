package ru.garsario.garsario.feature.feed.data

/** Состояние ленты [FeedRepository]: посты первых страниц и флаги загрузки. */
data class FeedState(
    val posts: List<Post> = emptyList(),
    /** Первая страница (или её копия с диска) уже показана. */
    val loaded: Boolean = false,
    /** Ошибка последней загрузки первой страницы. */
    val firstPageError: Throwable? = null,
    val loadingMore: Boolean = false,
    /** Последняя догрузка упала. */
    val loadMoreError: Boolean = false,
    val endReached: Boolean = false,
)
