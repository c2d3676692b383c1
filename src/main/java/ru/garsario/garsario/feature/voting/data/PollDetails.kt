/*
 * Builds PollDetails from a JSON object: id, question, creation and closing instants, total and
 * the list of individual votes, with an empty question and a zero total as fallbacks.
 */
package ru.garsario.garsario.feature.voting.data

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.events.common.sectionInstant
import ru.garsario.garsario.feature.events.common.sectionInt
import ru.garsario.garsario.feature.events.common.sectionString

/** Детали голосования со списком голосов. */
data class PollDetails(
    val id: String,
    val question: String,
    val createdAt: Instant? = null,
    val closesAt: Instant? = null,
    val total: Int = 0,
    val votes: List<PollVoteDetail> = emptyList(),
) {
    companion object {
        /**
         * A missing id throws. Votes entries that are not objects are skipped. Unlike option
         * parsing in Poll.fromJson, an exception from PollVoteDetail.fromJson is not caught and
         * aborts the whole call.
         */
        fun fromJson(j: JsonObject): PollDetails = PollDetails(
            id = j.sectionString("id") ?: error("голосование без id"),
            question = j.sectionString("question").orEmpty(),
            createdAt = j.sectionInstant("createdAt"),
            closesAt = j.sectionInstant("closesAt"),
            total = j.sectionInt("total") ?: 0,
            votes = (j["votes"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { o -> PollVoteDetail.fromJson(o) } },
        )
    }
}
