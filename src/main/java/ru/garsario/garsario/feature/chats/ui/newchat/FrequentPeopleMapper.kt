/*
 * Turns an owner-tagged activity result into an owner-tagged frequent-people result, handing
 * directory, chats and activity rows to frequentPeople and keeping the same (epoch, user id) pair
 * for later matching.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.db.NewChatActivityRow

internal class FrequentPeopleMapper {
    suspend operator fun invoke(
        list: List<ChatSummary>,
        directory: List<UserPick>,
        measured: Pair<Pair<Long, String?>, List<NewChatActivityRow>>,
    ): Pair<Pair<Long, String?>, List<FrequentPerson>> =
        measured.first to
            frequentPeople(
                people = directory,
                chats = list,
                activity = measured.second,
                ownerId = measured.first.second,
            )
}
