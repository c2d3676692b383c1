/*
 * A function object that calls MessagesRepository.onNewMessageCurrent with the repository,
 * account, visibility and epoch it captured.
 */
package ru.garsario.garsario.feature.chats.data

private class OnNewMessageCurrentRef(private val repository: MessagesRepository, private val account: String, private val visibility: Long, private val epoch: Long?) : () -> Boolean {
            override fun invoke(): Boolean =
                MessagesRepository.onNewMessageCurrent(repository, account, visibility, epoch)
        }
