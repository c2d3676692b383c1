package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/** Список каналов. */
@Serializable data object ChannelsRoute
