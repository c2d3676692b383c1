package ru.garsario.garsario.feature.statuses.data

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.HumanDate

/** Комментарий к истории. */
data class StatusComment(
    val id: String,
    val text: String,
    val author: StatusAuthor,
    val createdAt: Instant? = null,
) {
    companion object {
        fun fromJson(j: JsonObject): StatusComment = StatusComment(
            id = j.text("id").orEmpty(),
            text = j.text("text").orEmpty(),
            author = StatusAuthor.fromJson(j["author"] as? JsonObject)
                .let { a -> if (a.id.isEmpty()) a.copy(id = j.text("authorId").orEmpty()) else a },
            createdAt = HumanDate.parseServerDate(j["createdAt"]),
        )
    }
}
