/*
 * Models one status post, video or photo, with counters, ownership, audience and expiry. It is
 * built from a loosely typed server JSON object through the lenient text, number and flag helpers,
 * so absent or mistyped fields fall back to defaults rather than throwing.
 */
package ru.garsario.garsario.feature.statuses.data

import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.HumanDate
import java.time.Instant

data class StatusItem(
    val id: String,
    val kind: String = KIND_VIDEO,
    val videoUrl: String,
    val thumbUrl: String? = null,
    val caption: String? = null,
    val durationMs: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val views: Int = 0,
    val likes: Int = 0,
    val comments: Int = 0,
    val likedByMe: Boolean = false,
    val mine: Boolean = false,
    val author: StatusAuthor = StatusAuthor(""),
    val createdAt: Instant? = null,
    val audience: String = "legacy_public",
    val protectedMedia: Boolean = false,
    val expiresAt: Instant? = null,
) {
    /**
     * Any kind other than KIND_PHOTO counts as video.
     */
    val isPhoto: Boolean get() = kind == KIND_PHOTO

    /**
     * Blank captions become null: "  " gives null, while " hi " gives "hi".
     */
    val cleanCaption: String?
        get() = caption?.trim()?.takeIf { it.isNotEmpty() }

    companion object {
        const val KIND_VIDEO = "video"
        const val KIND_PHOTO = "photo"

        /**
         * Only the exact kind "photo" yields a photo, and anything else becomes video. Counters
         * default to 0 when absent, null or quoted, and fractional numbers truncate, so 12.9 likes
         * reads as 12. The author parser receives null when that field is missing or not an
         * object.
         */
        fun fromJson(j: JsonObject): StatusItem = StatusItem(
            id = j.text("id").orEmpty(),
            kind = if (j.text("kind") == "photo") KIND_PHOTO else KIND_VIDEO,
            videoUrl = j.text("videoUrl").orEmpty(),
            thumbUrl = j.text("thumbUrl"),
            caption = j.text("caption"),
            durationMs = j.number("durationMs"),
            width = j.number("width")?.toInt(),
            height = j.number("height")?.toInt(),
            views = j.number("views")?.toInt() ?: 0,
            likes = j.number("likes")?.toInt() ?: 0,
            comments = j.number("comments")?.toInt() ?: 0,
            likedByMe = j.flag("likedByMe"),
            mine = j.flag("mine"),
            author = StatusAuthor.fromJson(j["author"] as? JsonObject),
            createdAt = HumanDate.parseServerDate(j["createdAt"]),
            audience = j.text("audience") ?: "legacy_public",
            protectedMedia = j.flag("protectedMedia"),
            expiresAt = HumanDate.parseServerDate(j["expiresAt"]),
        )
    }
}
