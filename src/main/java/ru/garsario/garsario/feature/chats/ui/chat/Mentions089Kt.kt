@file:JvmName("Mentions089Kt")

package ru.garsario.garsario.feature.chats.ui.chat

/**
 * Upper limit on the suggestions results() returns.
 */
const val MENTIONS089_MAX_RESULTS = 8
