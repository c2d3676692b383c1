/*
 * Parses a voter's id and name from JSON; each field becomes an empty string when its lookup
 * returns null.
 */
package ru.garsario.garsario.feature.voting.data

import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.events.common.sectionString

data class PollVoter(val userId: String, val userName: String) {
    companion object {
        fun fromJson(j: JsonObject): PollVoter = PollVoter(
            userId = j.sectionString("userId") ?: "",
            userName = j.sectionString("userName") ?: "",
        )
    }
}
