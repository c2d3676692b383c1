package ru.garsario.garsario.feature.profile.data

import java.io.File

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.di.IoDispatcher
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Scales and JPEG-encodes the chosen avatar, uploads it, and exposes a small shared "busy" flag.
 *
 * The work runs on the application scope, so an upload keeps going even if the screen that
 * started it is gone.
 */
@Singleton
class AvatarUploader @Inject constructor(
    private val users: UsersRepository,
    @ApplicationScope private val scope: CoroutineScope,
    @IoDispatcher private val io: CoroutineDispatcher,
) {
    private val _busy = MutableStateFlow(false)

    /**
     * `true` while a started [upload] hasn't finished — including after the host screen is gone.
     */
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * Uploads an already-staged **original** ([source]); prep and cleanup of the staged copy run on
     * the IO dispatcher. The result carries the updated user, or the failure (see
     * [uploadErrorReason]).
     */
    fun upload(source: File): Deferred<Result<UserModel>> = scope.async {
        _busy.value = true
        // The millisecond timestamp gives each upload its own staged file name.
        val tmp = File(dir(), "avatar_${System.currentTimeMillis()}.jpg")
        try {
            // A failed prep skips the upload, and either failure comes back as Result.failure
            // instead of being thrown from await.
            runCatching {
                // File reading and encoding run on io, while the upload call stays on the scope's
                // dispatcher.
                withContext(io) { JpegPrep.prepare(source, tmp, AVATAR_MAX_SIDE, AVATAR_QUALITY) }
                users.uploadAvatar(tmp)
            }
        } finally {
            // Our own staged copy — never the system picker's cache file — so it can be removed.
            withContext(io) { tmp.delete() }
            // This is cleared in finally, so the flag drops after a failure or cancellation too.
            _busy.value = false
        }
    }

    /**
     * App-owned scratch dir for the avatars being uploaded; created if missing.
     */
    private fun dir(): File = File(AppDirs.cacheDir, "avatar").also { it.mkdirs() }

    private companion object {
        /**
         * Passed to JpegPrep.prepare as maxSide. Quality is on the JPEG 0–100 scale.
         */
        const val AVATAR_MAX_SIDE = 1_000
        const val AVATAR_QUALITY = 85
    }
}
