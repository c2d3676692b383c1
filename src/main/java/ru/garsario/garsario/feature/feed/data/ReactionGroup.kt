package ru.garsario.garsario.feature.feed.data

/** Сводка реакций: тип + число. */
data class ReactionGroup(
    val type: String,
    val count: Int,
)
