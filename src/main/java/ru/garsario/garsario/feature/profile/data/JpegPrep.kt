/*
 * Fixes the output format of Images.prepare to JPEG: prepare writes into the caller's target file
 * and returns it, and targetSize passes straight through to Images.fit.
 */
package ru.garsario.garsario.feature.profile.data

import java.io.File

import org.jetbrains.skia.EncodedImageFormat

import ru.garsario.garsario.core.platform.Images

/**
 * JPEG flavour of [ru.garsario.garsario.core.platform.Images.prepare].
 */
object JpegPrep {
    /** Delegates to [ru.garsario.garsario.core.platform.Images.prepare] and returns [target]. */
    fun prepare(source: File, target: File, maxSide: Int, quality: Int): File {
        // Exceptions from this call are not caught here; AvatarUploader's runCatching turns them
        // into a failed Result.
        Images.prepare(source, target, maxSide, EncodedImageFormat.JPEG, quality)
        // The caller owns target and deletes it afterwards.
        return target
    }

    /** See [Images.fit]. */
    fun targetSize(width: Int, height: Int, maxSide: Int): Pair<Int, Int> =
        Images.fit(width, height, maxSide)
}
