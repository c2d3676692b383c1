/*
 * Enum of three values, None, Some and All, with no behaviour beyond the constants.
 */
package ru.garsario.garsario.feature.chats.ui.chat

enum class DayCheck { None, Some, All }
