/*
 * Declares one compile-time constant, exposed to Java as a static field of MentionsKt.
 */
@file:JvmName("MentionsKt")

package ru.garsario.garsario.feature.chats.ui.chat

const val MENTIONS_MAX_RESULTS = 8
