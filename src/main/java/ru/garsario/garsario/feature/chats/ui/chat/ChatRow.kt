package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant

import ru.garsario.garsario.feature.chats.data.ChatMessage

/**
 * A laid-out row of the chat list. Each row carries a content-derived [key], fed to the
 * lazy list as explicit keys.
 */
sealed interface ChatRow {
    val key: String

    /** An own or peer message. */
    data class Message(
        val message: ChatMessage,
        val mine: Boolean,
        /** The delivery mark; null when none is shown for this row. */
        val delivery: Delivery?,
        val withWord: Boolean,
        /** The message's day key, used for the date-divider boundary. */
        val dayKey: Int,
        /** Whether long-press selection is offered on this row. */
        val selectable: Boolean,
        /** This row is in the selection set. */
        val picked: Boolean,
        /** Series bracketing flags for this row. */
        val seriesStart: Boolean = true,
        val seriesEnd: Boolean = true,
    ) : ChatRow {
        /**
         * The "m:" prefix keeps message keys apart from "d:" divider keys; flags don't enter the
         * key.
         */
        override val key: String get() = "m:${message.id}"
    }

    /** A day divider. [occurrence] makes the key unique when the same day appears more than once. */
    data class Day(
        val dayKey: Int,
        val at: java.time.Instant,
        val label: String,
        val check: DayCheck,
        val partlyLoaded: Boolean,
        val occurrence: Int = 0,
    ) : ChatRow {
        /**
         * Occurrence 0 keeps the plain form: dayKey 19000 gives "d:19000", occurrence 1 gives
         * "d:19000#1", so a repeated day never duplicates a lazy-list key.
         */
        override val key: String get() = if (occurrence == 0) "d:$dayKey" else "d:$dayKey#$occurrence"
    }

    /** "…is typing" row. */
    data class Typing(val typers: List<Typer>) : ChatRow {
        /**
         * Fixed key: at most one Typing row may be in the list.
         */
        override val key: String get() = "typing"
    }

    /**
     * The loader row. Its key is CONSTANT (`loader`).
     */
    data object Loader : ChatRow {
        override val key: String get() = "loader"
    }
}
