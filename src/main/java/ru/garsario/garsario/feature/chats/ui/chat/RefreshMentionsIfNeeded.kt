/*
 * Asks the view model to refresh mentions when the input holds a mention query or mentions are not
 * allowed.
 */
package ru.garsario.garsario.feature.chats.ui.chat

fun refreshMentionsIfNeeded(vm: ChatViewModel, mentionsAllowed: Boolean) {
    if (Mentions.query(vm.input) != null || !mentionsAllowed) vm.refreshMentions()
}
