package ru.garsario.garsario.feature.chats.ui.chat

/** Single-shot UI events from the VM: snackbars and one-time navigations. */
sealed interface ChatEvent {
    /**
     * Carries the text for a one-time snackbar; two events with equal text are equal.
     */
    data class Snack(val text: String) : ChatEvent

    /** Scroll the list to [messageId]. */
    data class ScrollToMessage(val messageId: String, val positionCorrection: Int = 0) : ChatEvent

    /** Navigate to [route]. */
    data class Open(val route: Any) : ChatEvent

    /** Focus the composer. */
    data object FocusInput : ChatEvent

    /** We left the group [chatId]. */
    data class LeftGroup(val chatId: String) : ChatEvent
}
