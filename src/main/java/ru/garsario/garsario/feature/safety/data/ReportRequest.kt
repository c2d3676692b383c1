/*
 * Builds the JSON body for a report from the target, the reason and an optional comment.
 */
package ru.garsario.garsario.feature.safety.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Тело жалобы: comment ≤500 символов, пустой не передаётся. */
object ReportRequest {
    const val COMMENT_MAX = 500

    fun body(
        target: ReportTarget,
        reason: ReportReason,
        comment: String?,
    ): JsonObject =
        buildJsonObject {
            put("targetType", target.type.api)
            put("targetId", target.id)
            put("reason", reason.api)
            // The comment is trimmed, then cut to 500 characters, so a null, empty or
            // whitespace-only comment leaves out the key, and 600 characters of text send only the
            // first 500.
            val c = comment?.trim().orEmpty().take(COMMENT_MAX)
            if (c.isNotEmpty()) put("comment", c)
        }
}
