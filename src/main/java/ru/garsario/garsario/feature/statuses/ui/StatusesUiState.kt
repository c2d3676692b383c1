package ru.garsario.garsario.feature.statuses.ui

/**
 * Immutable screen state, changed through copy(). Defaults give the opening screen: first page,
 * idle, nothing open.
 */
data class StatusesUiState(
    val grid: Boolean = false,
    val page: Int = 0,
    val busy: StatusesBusy = StatusesBusy.Idle,
    val captionForPhoto: Boolean? = null,
    val captionDraft: String = "",
    /** Ошибка публикации для снэкбара либо null. */
    val publicationError: String? = null,
    val publicAudience: Boolean = false,
    val share: ShareRequest? = null,
    /** Открытая панель комментариев либо null. */
    val comments: CommentsState? = null,
    val focusId: String? = null,
)
