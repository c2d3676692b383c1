/*
 * Parses a poll JSON object into an immutable Poll and decides, for a given instant, whether it is
 * closed and whether results should be shown. showsResults builds on isClosed. A closesAt equal to
 * now already counts as closed, because the check is !isAfter(now). fromJson falls back to an
 * empty question and a zero total when those fields are absent.
 */
package ru.garsario.garsario.feature.voting.data

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.events.common.sectionInstant
import ru.garsario.garsario.feature.events.common.sectionInt
import ru.garsario.garsario.feature.events.common.sectionIsNull
import ru.garsario.garsario.feature.events.common.sectionString
import ru.garsario.garsario.feature.events.common.sectionTrue

/** Голосование с вариантами ответа. */
data class Poll(
    val id: String,
    val question: String,
    val votesPublic: Boolean = false,
    val allowCustom: Boolean = false,
    val closesAt: Instant? = null,
    val closed: Boolean = false,
    val total: Int = 0,
    val myOptionId: String? = null,
    val options: List<PollOption> = emptyList(),
    val pendingApproval: Boolean = false,
) {
    /** Закрыто флагом `closed` или наступлением `closesAt`. */
    fun isClosed(now: Instant): Boolean = closed || (closesAt != null && !closesAt.isAfter(now))

    /** Результаты видны, если уже проголосовал или голосование закрыто. */
    fun showsResults(now: Instant): Boolean = myOptionId != null || isClosed(now)

    /** Хотя бы у одного варианта есть непустой список проголосовавших. */
    val hasVisibleVoters: Boolean get() = options.any { !it.voters.isNullOrEmpty() }

    companion object {
        /**
         * A missing id throws through error. Any options element that is not an object, or whose
         * PollOption.fromJson throws, is silently dropped, so options can be shorter than the JSON
         * array. pendingApproval is taken from sectionIsNull on approvedAt.
         */
        fun fromJson(j: JsonObject): Poll = Poll(
            id = j.sectionString("id") ?: error("голосование без id"),
            question = j.sectionString("question").orEmpty(),
            votesPublic = j.sectionTrue("votesPublic"),
            allowCustom = j.sectionTrue("allowCustom"),
            closesAt = j.sectionInstant("closesAt"),
            closed = j.sectionTrue("closed"),
            total = j.sectionInt("total") ?: 0,
            myOptionId = j.sectionString("myOptionId"),
            options = (j["options"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { o -> runCatching { PollOption.fromJson(o) }.getOrNull() } },
            pendingApproval = j.sectionIsNull("approvedAt"),
        )
    }
}
