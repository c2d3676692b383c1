package ru.garsario.garsario.feature.calls.screen

/** Объявление о входе/выходе участника. [female] — пол участника; null, если он неизвестен. */
data class PeerNotice(
    val id: Long,
    val userId: String,
    val name: String,
    val avatarUrl: String?,
    val joined: Boolean,
    val female: Boolean? = null,
)
