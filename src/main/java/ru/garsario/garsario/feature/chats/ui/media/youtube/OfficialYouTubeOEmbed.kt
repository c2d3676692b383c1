package ru.garsario.garsario.feature.chats.ui.media.youtube

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Title and preview of a video from YouTube's public oEmbed endpoint. Anything but a 200 JSON
 * answer with a title gives null; the caller checks the result with validFor.
 */
class OfficialYouTubeOEmbed(
    private val client: OkHttpClient = newBareClient(),
    private val endpoint: String = "https://www.youtube.com/oembed",
) : YouTubeMetadataSource {
    override suspend fun fetch(video: YouTubeVideo): YouTubeMetadata? = withContext(Dispatchers.IO) {
        val url = endpoint.toHttpUrl().newBuilder()
            .addQueryParameter("url", "https://www.youtube.com/watch?v=${video.id}")
            .addQueryParameter("format", "json")
            .build()
        client.newCall(Request.Builder().url(url).header("Accept", "application/json").get().build()).execute().use { response ->
            val body = response.body ?: return@use null
            // A missing or oversized answer is no answer.
            if (response.code != 200 || body.contentLength() > MAX_BYTES) return@use null
            val text = body.byteStream().use { String(it.readNBytes(MAX_BYTES.toInt() + 1), Charsets.UTF_8) }
            if (text.length > MAX_BYTES) return@use null
            val json = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return@use null
            val title = (json["title"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return@use null
            // Only the standard preview of this video is kept; another thumbnail URL is dropped.
            val thumbnail = (json["thumbnail_url"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?.takeIf { YouTubeLink.validPreview(video, it) }
            YouTubeMetadata(title, thumbnail)
        }
    }

    companion object {
        private const val MAX_BYTES = 65_536L

        /** A client of its own: no cookies or app headers, short timeouts. */
        internal fun newBareClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
    }
}
