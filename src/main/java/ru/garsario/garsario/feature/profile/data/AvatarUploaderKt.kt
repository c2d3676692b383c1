@file:JvmName("AvatarUploaderKt")

package ru.garsario.garsario.feature.profile.data

import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.platform.ImagePrepException

/**
 * A human-readable reason for a [AvatarUploader.upload]'s failure: the message of an
 * [ImagePrepException] (or a fallback if it has none), otherwise the API layer's message.
 */
fun uploadErrorReason(t: Throwable): String =
    if (t is ImagePrepException) {
        // This is used only when the prep exception has no message. Every other throwable is
        // worded by ApiErrors.
        t.message ?: "картинка не читается"
    } else {
        ApiErrors.message(t)
    }
