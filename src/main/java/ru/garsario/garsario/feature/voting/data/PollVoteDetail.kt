/*
 * Parses one row of a poll's who-voted-how listing from JSON and puts display placeholders in
 * place of missing fields.
 */
package ru.garsario.garsario.feature.voting.data

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.events.common.sectionInstant
import ru.garsario.garsario.feature.events.common.sectionString

/** «Кто как проголосовал» — имя участника, выбранный вариант и время голоса. */
data class PollVoteDetail(
    val userName: String,
    val optionText: String,
    val createdAt: Instant?,
) {
    companion object {
        /**
         * A null userName becomes the participant placeholder and a null optionText becomes a
         * dash, while a missing createdAt stays null.
         */
        fun fromJson(j: JsonObject): PollVoteDetail = PollVoteDetail(
            userName = j.sectionString("userName") ?: "Участник",
            optionText = j.sectionString("optionText") ?: "—",
            createdAt = j.sectionInstant("createdAt"),
        )
    }
}
