/*
 * Holds one feed post and builds it from a server JSON object. Post.fromJson reads the object's
 * fields and nested family, _count, channel and media values, and hands author, date, photo and
 * reaction-group parsing to PostAuthor, HumanDate, PostMedia and reactionGroups. Videos are built
 * here from the same media array that PostMedia.photos reads.
 */
package ru.garsario.garsario.feature.feed.data

import java.time.Instant

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.chats.data.Attachment

data class Post(
    val id: String,
    val author: PostAuthor,
    /** При разборе JSON без текста — пустая строка. */
    val text: String,
    val familyId: String? = null,
    val familyName: String? = null,
    val createdAt: Instant,
    val commentsCount: Int = 0,
    val reactionsCount: Int = 0,
    val myReaction: String? = null,
    val photos: List<PostPhoto> = emptyList(),
    val videos: List<Attachment> = emptyList(),
    val channelName: String? = null,
    val channelAvatarUrl: String? = null,
    val channelId: String? = null,
    val reactionGroups: List<ReactionGroup> = emptyList(),
    val canModerateComments: Boolean = false,
    val canDeletePost: Boolean = false,
    val canComment: Boolean? = null,
    val canReact: Boolean? = null,
) {
    /**
     * True for any non-null reaction, whatever its value.
     */
    val liked: Boolean get() = myReaction != null

    companion object {
        /**
         * Throws IllegalStateException via error() when id is missing or author is not a JSON
         * object. The now value is only passed on to HumanDate.parseServerDateOr for createdAt.
         */
        fun fromJson(j: JsonObject, now: Instant = Instant.now()): Post {
            // A family or _count value that is not an object counts as absent, so the family
            // fields become null and both counts become 0.
            val family = j["family"] as? JsonObject
            val count = j["_count"] as? JsonObject
            // A top-level familyId or channelId wins over the nested id. canModerateComments and
            // canDeletePost are true only when the content is exactly "true", so the string "true"
            // also passes. canComment and canReact use toBooleanStrictOrNull, so absent or other
            // values give null rather than false.
            return Post(
                id = str(j, "id") ?: error("запись без id"),
                author = PostAuthor.fromJson(j["author"] as? JsonObject ?: error("запись без автора")),
                text = str(j, "text") ?: "",
                familyId = str(j, "familyId") ?: family?.let { str(it, "id") },
                familyName = family?.let { str(it, "name") },
                createdAt = HumanDate.parseServerDateOr(j["createdAt"], now),
                commentsCount = count?.let { int(it, "comments") } ?: 0,
                reactionsCount = count?.let { int(it, "reactions") } ?: 0,
                myReaction = str(j, "myReaction"),
                photos = PostMedia.photos(j["media"]),
                // Берём только видео, для которых AppConfig.mediaUrl даёт адрес.
                videos = ((j["media"] as? JsonArray) ?: emptyList<JsonElement>()).mapNotNull { el ->
                    val m = el as? JsonObject ?: return@mapNotNull null
                    // Elements that are not objects and media of any other kind are dropped.
                    if (str(m, "kind") == "video" &&
                        AppConfig.mediaUrl(str(m, "url")) != null) {
                        // The kind is always "video" here. Width and height are passed through as
                        // int returns them, with no default.
                        Attachment(
                            kind = "video",
                            url = str(m, "url")!!,
                            thumbUrl = str(m, "thumbUrl"),
                            width = int(m, "width"),
                            height = int(m, "height"),
                        )
                    } else null
                },
                channelName = (j["channel"] as? JsonObject)?.let { str(it, "name") },
                channelId = str(j, "channelId") ?: (j["channel"] as? JsonObject)?.let { str(it, "id") },
                channelAvatarUrl = (j["channel"] as? JsonObject)?.let { str(it, "avatarUrl") },
                reactionGroups = reactionGroups(j),
                canModerateComments = (j["canModerateComments"] as? JsonPrimitive)?.content == "true",
                canDeletePost = (j["canDeletePost"] as? JsonPrimitive)?.content == "true",
                canComment = (j["canComment"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull(),
                canReact = (j["canReact"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull(),
            )
        }
    }
}
