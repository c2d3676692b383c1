/*
 * Wraps a prepared photo file in a multipart form part, sends it through the view model's feed and
 * returns the JSON that the upload yields.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.garsario.garsario.feature.feed.data.PreparedPhoto

// Кастом: шлёт файл аватарки на сервер
private class AvatarUpload(
    private val viewModel: ChannelsViewModel,
    private val photo: PreparedPhoto,
) {
    // Кастом: загружает аватар
    suspend operator fun invoke(): JsonObject {
        // The part is always named "file" and marked image/jpeg, whatever the file's real format
        // is.
        val part = MultipartBody.Part.createFormData(
            "file", photo.file.name, photo.file.asRequestBody("image/jpeg".toMediaType()),
        )
        return viewModel.feed.upload(part)
    }
}
