/*
 * Uploads each prepared photo in turn, turning every upload response into an image media entry,
 * then creates a post from the text, visibility and collected media. The created post is prepended
 * to the repository's feed state and returned. The photos, progress callback, text and family id
 * are fixed at construction, so each instance describes a single post.
 */
package ru.garsario.garsario.feature.feed.data

import java.io.IOException
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

private class FeedRepositoryCreatePostLambda(
    private val photos: List<PreparedPhoto>,
    private val repository: FeedRepository,
    private val onUpload: (Int) -> Unit,
    private val text: String,
    private val familyId: String?
) {
    suspend fun run(): Post {
        val media = mutableListOf<JsonElement>()
        photos.forEachIndexed { i, p ->
            onUpload(i + 1)
            val part = MultipartBody.Part.createFormData(
                "file", "photo.jpg", p.file.asRequestBody("image/jpeg".toMediaType())
            )
            // Resumable upload falls back to a plain multipart upload when unavailable or when it yields nothing
            val up = repository.resumable?.upload(
                p.file,
                "photo.jpg",
                "image/jpeg"
            ) { repository.api.upload(part) } ?: repository.api.upload(part)
            // A response without "url" aborts the whole run with IOException before createPost is
            // called, so no post is created.
            val url = up.str("url")
                ?: throw IOException("сервер не вернул адрес фото")
            media.add(
                buildJsonObject {
                    put("kind", "image")
                    put("url", url)
                    // Server-reported name, size and mime win; the local name, file length and
                    // image/jpeg fill in only when the response lacks them, while width and height
                    // always come from the prepared photo.
                    put("name", up.str("name") ?: "photo.jpg")
                    put("size", up.long_("size") ?: p.file.length())
                    put("mime", up.str("mime") ?: "image/jpeg")
                    put("width", p.width)
                    put("height", p.height)
                }
            )
        }
        val data = buildJsonObject {
            put("text", text)
            if (familyId != null) put("familyId", familyId)
            // A non-null familyId adds the familyId key and sets visibility to "family"; null
            // gives "public" with no familyId key.
            put("visibility", if (familyId != null) "family" else "public")
            // A text-only post carries no media key at all rather than an empty array.
            if (media.isNotEmpty()) put("media", JsonArray(media))
        }
        val post = Post.fromJson(repository.api.createPost(data))
        // update reapplies the copy if the state changes concurrently, so a post is not lost to a
        // parallel write.
        repository._state.update { it.copy(posts = FeedLogic.prepend(it.posts, post)) }
        return post
    }
}
