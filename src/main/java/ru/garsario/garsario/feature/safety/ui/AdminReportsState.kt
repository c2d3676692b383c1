package ru.garsario.garsario.feature.safety.ui

import ru.garsario.garsario.feature.safety.data.AdminReport

/**
 * Состояние экрана очереди жалоб.
 */
data class AdminReportsState(
    val items: List<AdminReport> = emptyList(),
    val loaded: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null,
    val notSupported: Boolean = false,
    val busyId: String? = null,
)
