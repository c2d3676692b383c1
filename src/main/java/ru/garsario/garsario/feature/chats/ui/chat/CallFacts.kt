package ru.garsario.garsario.feature.chats.ui.chat

/** Plain facts about a single call. */
internal data class CallFacts(val missed: Boolean, val video: Boolean, val durationSec: Int)
