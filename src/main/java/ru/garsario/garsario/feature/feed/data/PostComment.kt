/*
 * Parses one post comment from server JSON, with a nested PostAuthor and the reaction groups.
 */
package ru.garsario.garsario.feature.feed.data

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.HumanDate

/// Комментарий к посту. `myReaction` — моя реакция на коммент;
/// `reactionGroups` — агрегат реакций ([ReactionGroup]).
data class PostComment(
    val id: String,
    val author: PostAuthor,
    val text: String,
    val createdAt: Instant,
    val parentId: String? = null,
    val myReaction: String? = null,
    val reactionGroups: List<ReactionGroup> = emptyList(),
) {
    companion object {
        /**
         * Throws when id is missing, or when author is missing or not an object. Errors from
         * PostAuthor.fromJson, such as an author without id, also propagate. now defaults to the
         * current instant and goes to HumanDate.parseServerDateOr with the raw createdAt element.
         * Missing text becomes an empty string.
         */
        fun fromJson(j: JsonObject, now: Instant = Instant.now()): PostComment = PostComment(
            id = str(j, "id") ?: error("комментарий без id"),
            author = PostAuthor.fromJson(j["author"] as? JsonObject ?: error("комментарий без автора")),
            text = str(j, "text") ?: "",
            createdAt = HumanDate.parseServerDateOr(j["createdAt"], now),
            parentId = str(j, "parentId"),
            myReaction = str(j, "myReaction"),
            reactionGroups = reactionGroups(j),
        )
    }
}
