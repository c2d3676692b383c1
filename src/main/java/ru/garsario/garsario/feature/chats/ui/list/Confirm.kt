package ru.garsario.garsario.feature.chats.ui.list

/**
 * Content of a confirmation prompt: its [title], body [text] and the label of the confirming [button].
 */
data class Confirm(
    val title: String,
    val text: String,
    val button: String,
)
