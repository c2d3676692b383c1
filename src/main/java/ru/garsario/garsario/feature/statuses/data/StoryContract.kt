package ru.garsario.garsario.feature.statuses.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import okhttp3.Headers

/**
 * The protected story contract: what the client accepts from the server and sends to it. Every
 * check fails with IllegalArgumentException.
 */
object StoryContract {
    /** Protected media of a story lives at `MEDIA/<id>/original` and `MEDIA/<id>/thumb`. */
    const val MEDIA = "/api/statuses/stories/media/"

    private val ID = Regex("[A-Za-z0-9_-]{1,128}")

    data class Page(val items: List<StatusItem>, val next: String?)

    /** The server must speak schema 1 with protected media; a reply that only mentions it is refused. */
    fun capabilities(raw: JsonObject) {
        val schema = (raw["schemaVersion"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
        require(schema == 1) { "Unsupported story schema" }
        require(raw.flag("protectedMedia")) { "Story protection unavailable" }
    }

    fun id(value: String): String = value.also { require(ID.matches(it)) { "Invalid story id" } }

    /** A page holds at most [limit] items under "items"; "nextCursor" is absent or a non-blank string. */
    fun page(data: JsonObject, limit: Int): Page {
        val items = data["items"] as? JsonArray ?: throw IllegalArgumentException("Invalid story page")
        require(items.size <= limit) { "Story page too long" }
        val next = data.text("nextCursor")
        require(next == null || next.isNotBlank()) { "Invalid story cursor" }
        return Page(items.map { item(it as? JsonObject ?: throw IllegalArgumentException("Invalid story")) }, next)
    }

    /** The uploaded asset: an "/uploads/…" path of this server. */
    fun asset(json: JsonObject): String {
        val url = json.text("url")
        require(url != null && legacy(url)) { "Invalid story asset" }
        return url
    }

    fun create(
        videoUrl: String,
        kind: String,
        thumbUrl: String?,
        caption: String?,
        durationMs: Long?,
        audience: String,
    ): JsonObject {
        require(kind == StatusItem.KIND_VIDEO || kind == StatusItem.KIND_PHOTO)
        require(audience == "contacts" || audience == "public")
        require(legacy(videoUrl) && (thumbUrl == null || legacy(thumbUrl)))
        return buildJsonObject {
            put("kind", kind)
            put("videoUrl", videoUrl)
            thumbUrl?.let { put("thumbUrl", it) }
            caption?.trim()?.takeIf { it.isNotEmpty() }?.let { put("caption", it) }
            durationMs?.let { put("durationMs", it) }
            put("audience", audience)
        }
    }

    /** A story item; protected media must sit at the contract paths of its own id. */
    fun item(json: JsonObject): StatusItem {
        val item = StatusItem.fromJson(json)
        id(item.id)
        if (item.protectedMedia) {
            require(item.videoUrl == "$MEDIA${item.id}/original")
            require(item.thumbUrl == null || item.thumbUrl == "$MEDIA${item.id}/thumb")
        }
        return item
    }

    /** A protected media reply must forbid storing and sniffing. */
    fun privateHeaders(headers: Headers) {
        val cache = headers.values("Cache-Control").joinToString(",").lowercase()
        require("no-store" in cache) { "Protected story media may be stored" }
        require(headers["X-Content-Type-Options"].equals("nosniff", ignoreCase = true)) { "Protected story media may be sniffed" }
    }

    /** A plain upload path of this server, with no way out of it. */
    fun legacy(path: String): Boolean =
        path.startsWith("/uploads/") && path.length > 9 && ".." !in path && "//" !in path && '\\' !in path &&
            path.none { it.isWhitespace() || it == '?' || it == '#' || it == '%' }
}
