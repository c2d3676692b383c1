/*
 * Turns a post's media field into photos. photos normalises the element into a list, and photo
 * keeps an item only if AppConfig.mediaUrl accepts its URL and it is judged an image.
 */
package ru.garsario.garsario.feature.feed.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.config.AppConfig

/// Медиа поста: `media` приходит массивом `{url, kind, mime, …}`, одиночным
/// объектом или строкой — нормализуем в список фото. Забираем только
/// изображения; нерешаемые элементы пропускаем.
object PostMedia {
    fun photos(media: JsonElement?): List<PostPhoto> {
        // A missing field, JsonNull or a non-string primitive such as a number gives no photos.
        val items: List<JsonElement> = when (media) {
            is JsonArray -> media
            is JsonObject -> listOf(media)
            is JsonPrimitive -> if (media.isString) listOf(media) else emptyList()
            else -> emptyList()
        }
        return items.mapNotNull(::photo)
    }

    private fun photo(e: JsonElement): PostPhoto? = when (e) {
        is JsonPrimitive -> {
            // одиночная строка-URL: картинкой считаем по расширению
            val s = e.takeIf { it.isString }?.content?.trim()
            // A bare string counts only by its extension, so "a/b.PNG?x=1" passes while a URL with
            // no extension is dropped.
            if (s != null && AppConfig.mediaUrl(s) != null && IMAGE_EXT.containsMatchIn(s)) PostPhoto(s) else null
        }
        is JsonObject -> {
            val url = str(e, "url")?.trim().orEmpty()
            val kind = str(e, "kind") ?: str(e, "type")
            val mime = str(e, "mime")
            // kind, falling back to type, decides first. mime decides only when both are absent,
            // and the URL extension only when mime is absent too. So a kind of "video" rejects
            // even an image/jpeg mime.
            val isImage = kind?.let { it == "image" || it == "photo" }
                ?: (mime?.startsWith("image/") ?: IMAGE_EXT.containsMatchIn(url))
            if (AppConfig.mediaUrl(url) == null || !isImage) {
                null
            } else {
                PostPhoto(url, width = int_(e, "width"), height = int_(e, "height"))
            }
        }
        else -> null
    }

    /**
     * The extension must end the URL, optionally followed by a query string.
     */
    private val IMAGE_EXT = Regex("""\.(jpe?g|png|webp|gif|heic|heif|bmp)(\?.*)?$""", RegexOption.IGNORE_CASE)
}
