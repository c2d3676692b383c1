package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/** Карточка конкретного канала. */
@Serializable data class ChannelRoute(val channelId: String)
