/*
 * Immutable pair of counts; nothing enforces that picked stays within total.
 */
package ru.garsario.garsario.feature.chats.ui.chat

data class DayTally(val total: Int, val picked: Int)
