package ru.garsario.garsario.feature.safety.data

/** Цель жалобы: тип+id и автор контента. */
data class ReportTarget(
    val type: ReportTargetType,
    val id: String,
    val authorId: String? = null,
    val authorName: String? = null,
) {
    /**
     * Recomputed on each read; matches the keys ReportedContent stores.
     */
    val key: String get() = ReportKeys.key(type, id)
}
