/*
 * Parses one poll answer option from a JSON object, including its vote count and an optional list
 * of voters built with PollVoter.fromJson.
 */
package ru.garsario.garsario.feature.voting.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.events.common.sectionInt
import ru.garsario.garsario.feature.events.common.sectionString

data class PollOption(
    val id: String,
    val text: String,
    val count: Int,
    val voters: List<PollVoter>? = null,
) {
    companion object {
        /**
         * A null id throws IllegalStateException; a null text becomes empty and a null count
         * becomes 0. Voter entries that are not objects are dropped.
         */
        fun fromJson(j: JsonObject): PollOption = PollOption(
            id = j.sectionString("id") ?: error("вариант без id"),
            text = j.sectionString("text") ?: "",
            count = j.sectionInt("count") ?: 0,
            voters = (j["voters"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(PollVoter::fromJson) },
        )
    }
}
