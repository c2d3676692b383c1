package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/** Отдельный экран списка архивных диалогов. */
@Serializable
data object ArchivedChatsRoute
