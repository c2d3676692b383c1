package ru.garsario.garsario.feature.chats.ui.info

/**
 * The defaults are the idle state: nothing confirming, pending, completed or failed.
 */
data class GroupLeaveState(val confirming: Boolean = false, val pending: Boolean = false, val completed: Boolean = false, val error: String? = null)
