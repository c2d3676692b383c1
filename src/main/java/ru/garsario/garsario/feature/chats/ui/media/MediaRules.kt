package ru.garsario.garsario.feature.chats.ui.media

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.random.Random
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.Attachment

/**
 * Pure rules for chat media: voice-note waveforms and playback, photo and
 * video compression parameters, attachment names and human labels.
 */
object MediaRules {
    /** Per-file attachment size cap (24 MiB). */
    const val MAX_ATTACHMENT_BYTES: Long = 24L * 1024L * 1024L

    /** Default bar count of a voice-note waveform. */
    const val WAVE_BARS = 40

    /** Amplitude-sampling period (ms). */
    const val AMPLITUDE_PERIOD_MS = 120L

    /** Recording duration bounds (ms). */
    const val MIN_VOICE_MS = 800L
    /**
     * 20 minutes.
     */
    const val MAX_VOICE_MS = 20L * 60L * 1000L

    /** Voice-note encoder profile: mono speech at a low bitrate. */
    const val VOICE_BITRATE = 32_000
    const val VOICE_SAMPLE_RATE = 24_000
    const val VOICE_CHANNELS = 1

    /** Sample-rate fallback for devices that reject [VOICE_SAMPLE_RATE]. */
    const val VOICE_FALLBACK_SAMPLE_RATE = 44_100

    /** Display name / MIME of a finalized voice-note upload. */
    const val VOICE_NAME = "voice.m4a"
    const val VOICE_MIME = "audio/mp4"

    /**
     * Photo compression: long side ≤ [PHOTO_MAX_SIDE], WebP @ [PHOTO_QUALITY].
     * Aspect ratio is always preserved.
     */
    const val PHOTO_MAX_SIDE = 1600
    const val PHOTO_QUALITY = 80
    const val PHOTO_MIME = "image/webp"
    const val PHOTO_EXT = "webp"

    /** HD photo: long side ≤ [PHOTO_HD_MAX_SIDE] @ [PHOTO_HD_QUALITY]. */
    const val PHOTO_HD_MAX_SIDE = 3840
    const val PHOTO_HD_QUALITY = 90

    const val JPEG_MIME = "image/jpeg"

    const val GIF_MIME = "image/gif"

    /** Clamp of the width/height ratio of image and video bubbles. */
    const val MIN_BUBBLE_RATIO = 0.5f
    const val MAX_BUBBLE_RATIO = 2.5f

    /** Whether the HD video tier is enabled. */
    const val VIDEO_HD_ENABLED: Boolean = false

    /** Tolerance over the target bitrate before a video counts as too heavy. */
    private const val LIGHT_ENOUGH_MARGIN = 1.15

    /** Frame-rate cap of the compressed video. */
    const val VIDEO_MAX_FPS = 30f

    /**
     * Video-stream bitrate budget at 720p; scaled by pixel count and frame
     * rate and clamped to [VIDEO_MIN_BITRATE]..[VIDEO_MAX_BITRATE].
     */
    const val VIDEO_BITRATE_720P = 2_000_000
    private const val VIDEO_MAX_BITRATE = 4_500_000
    private const val VIDEO_MIN_BITRATE = 300_000
    /**
     * Kept as a Double (921,600) so the bitrate ratio divides in floating point.
     */
    private const val PIXELS_720P = 1280 * 720.0

    /** Audio bitrate of the compressed video. */
    const val VIDEO_AUDIO_BITRATE = 96_000

    /** Maximum video capture length (seconds). */
    const val VIDEO_CAPTURE_LIMIT_SEC = 180

    /** MIME of the compressed video output. */
    const val VIDEO_MIME = "video/mp4"

    /**
     * Extension → MIME table. The first extension listed for a MIME wins the
     * reverse lookup in [extensionForMime].
     */
    private val KNOWN_MIME: Map<String, String> = mapOf(
        // image
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "heic" to "image/heic",
        "heif" to "image/heif",
        "bmp" to "image/bmp",
        // video
        "mp4" to "video/mp4",
        "m4v" to "video/mp4",
        "mov" to "video/quicktime",
        "3gp" to "video/3gpp",
        "webm" to "video/webm",
        "mkv" to "video/x-matroska",
        // audio
        "m4a" to "audio/mp4",
        "aac" to "audio/aac",
        "mp3" to "audio/mpeg",
        "ogg" to "audio/ogg",
        "opus" to "audio/ogg",
        "wav" to "audio/wav",
        "amr" to "audio/amr",
        // documents
        "pdf" to "application/pdf",
        "txt" to "text/plain",
        "csv" to "text/csv",
        "rtf" to "application/rtf",
        "vcf" to "text/vcard",
        "doc" to "application/msword",
        "docx" to
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ppt" to "application/vnd.ms-powerpoint",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "odt" to "application/vnd.oasis.opendocument.text",
        "ods" to "application/vnd.oasis.opendocument.spreadsheet",
        // archives / installers
        "zip" to "application/zip",
        "rar" to "application/vnd.rar",
        "7z" to "application/x-7z-compressed",
        "apk" to "application/vnd.android.package-archive",
    )

    /** Visible tile cap inside a photo album bubble; extras collapse to "+N". */
    const val ALBUM_TILES = 4

    /** Kind of an attachment (the `kind` discriminator). */
    enum class Kind(val key: String) { Image("image"), Video("video"), Audio("audio"), File("file") }

    /**
     * Waveform downsampling: reduce [src] to [target] bars by taking the max
     * within each bucket. Input of at most [target] samples is returned as-is;
     * empty input yields `null`.
     */
    fun downsampleWaveform(src: List<Double>, target: Int = WAVE_BARS): List<Double>? {
        // Empty input ⇒ no waveform.
        if (src.isEmpty()) return null
        // Already small (or equal): keep every sample, no resampling loss.
        if (src.size <= target) return src.toList()
        val out = ArrayList<Double>(target)
        // Fractional bucket width. Example: 100 samples into 40 bars gives 2.5, so bar 0 covers
        // indices 0..1 and bar 1 covers 2..4.
        val bucket = src.size.toDouble() / target
        for (i in 0 until target) {
            val start = floor(i * bucket).toInt()
            // Last bucket extends to the end so rounding never drops tail samples.
            val end = if (i == target - 1) src.size else floor((i + 1) * bucket).toInt().coerceIn(start + 1, src.size)
            // Starting at 0.0 means negative samples show as 0.
            var mx = 0.0
            for (j in start until end) if (src[j] > mx) mx = src[j]
            out.add(mx)
        }
        return out
    }

    /**
     * Map a level in dB to a bar height on 0..1: `clamp((dB + 45) / 45, 0, 1)`,
     * so −45 dB and below → 0 and 0 dB → 1.
     */
    fun normalizeDb(db: Double): Double {
        // `coerceIn` lets NaN escape, so guard explicitly.
        if (db.isNaN()) return 0.0
        // Example: −22.5 dB → 0.5.
        return ((db + 45.0) / 45.0).coerceIn(0.0, 1.0)
    }

    /**
     * Map a raw max amplitude on the 16-bit PCM scale to a bar height on 0..1
     * through [normalizeDb]; `0` and negatives give 0.
     */
    fun normalizeAmplitude(maxAmplitude: Int): Double {
        if (maxAmplitude <= 0) return 0.0
        // The cap at 0 dB covers amplitudes above 32768. Example: 3277 → about −20 dB →
        // normalizeDb gives 25/45 ≈ 0.56.
        val db = minOf(0.0, 20 * log10(maxAmplitude / 32768.0))
        return normalizeDb(db)
    }

    /**
     * Deterministic pseudo-waveform for a voice note with no stored
     * `waveform`. Seeded by [seed] so the bar set is stable across
     * recompositions.
     */
    fun pseudoWaveform(seed: String, n: Int = WAVE_BARS): List<Double> {
        val rnd = Random(seed.hashCode())
        // String.hashCode depends only on the characters, so one URL always yields the same bars.
        // Values lie in 0.15 up to below 1.0, so no bar is flat.
        return List(n) { _ -> 0.15 + rnd.nextDouble() * 0.85 }
    }

    /**
     * Bar values the player renders: a non-empty stored waveform verbatim,
     * else a pseudo-waveform seeded by the attachment URL.
     */
    fun barsFor(att: Attachment): List<Double> =
        att.waveform?.takeIf { it.isNotEmpty() } ?: pseudoWaveform(att.url)

    /** Map a normalized 0..1 bar value to a bar height in dp (`4 + v*20`, clamped to 3..24). */
    fun barHeightDp(v: Double): Float = (4 + v * 20).coerceIn(3.0, 24.0).toFloat()

    /** Whether bar [i] of [n] is "played" at [progress]. */
    fun barFilled(i: Int, n: Int, progress: Double): Boolean = progress > 0 && n > 0 && (i + 0.5) / n <= progress

    /** Map a tap/drag x (px) to a 0..1 seek fraction over a strip of [width] px. */
    fun seekFraction(x: Float, width: Float): Double = if (width <= 0f) 0.0 else (x / width).toDouble().coerceIn(0.0, 1.0)

    /** Playback progress 0..1 from [positionMs]/[totalMs]; `0` while the duration is unknown. */
    fun playbackProgress(positionMs: Long, totalMs: Long): Double = if (totalMs <= 0) 0.0 else (positionMs.toDouble() / totalMs).coerceIn(0.0, 1.0)

    /**
     * The duration the player row shows: the live [positionMs] while it is
     * above zero, otherwise the stored [totalMs].
     */
    fun shownDurationMs(positionMs: Long, totalMs: Long): Long = if (positionMs > 0) positionMs else totalMs

    /** GIF magic: `GIF8` at offset 0 (GIF87a/GIF89a). */
    fun isGif(head: ByteArray): Boolean = head.size >= 4 &&
        head[0] == 0x47.toByte() && head[1] == 0x49.toByte() &&
        head[2] == 0x46.toByte() && head[3] == 0x38.toByte()

    /**
     * Bubble width/height ratio, clamped to [MIN_BUBBLE_RATIO]..[MAX_BUBBLE_RATIO].
     * `null` when either dimension is missing or not positive.
     */
    fun bubbleRatio(width: Int?, height: Int?): Float? = if (width != null && height != null && width > 0 && height > 0) {
        (width.toFloat() / height).coerceIn(MIN_BUBBLE_RATIO, MAX_BUBBLE_RATIO)
    } else {
        null
    }

    // --- Photo orientation and downscale ---

    /** Whether an EXIF orientation (5..8) swaps width and height. */
    fun exifSwapsSides(orientation: Int): Boolean = orientation in 5..8

    /** Display size of a raster under the EXIF [orientation]. */
    fun orientedSize(width: Int, height: Int, orientation: Int): Pair<Int, Int> = if (exifSwapsSides(orientation)) height to width else width to height

    /**
     * Target size of a photo downscale: the long side is scaled to
     * [maxSide], the short one follows the original aspect ratio. Photos
     * already within the box, and unreadable dimensions, pass through
     * untouched.
     */
    fun photoTargetSize(width: Int, height: Int, maxSide: Int = PHOTO_MAX_SIDE): Pair<Int, Int> {
        // Non-positive sizes are returned unchanged so the caller still sees them as unreadable.
        if (width <= 0 || height <= 0) return width to height
        val longSide = maxOf(width, height)
        if (longSide <= maxSide) return width to height
        // Example: 4000×3000 with maxSide 1600 gives scale 0.4 → 1600×1200.
        val scale = maxSide.toDouble() / longSide
        // The lower bound of 1 keeps an extreme panorama from rounding a side to 0, e.g. 10000×2 →
        // 1600×1.
        return (width * scale).roundToInt().coerceAtLeast(1) to
            (height * scale).roundToInt().coerceAtLeast(1)
    }

    /**
     * The largest power-of-two sample size that still decodes at least
     * [targetW]×[targetH]. `1` when the target fits as it is or is not
     * positive.
     */
    fun sampleSizeFor(width: Int, height: Int, targetW: Int, targetH: Int): Int {
        if (targetW <= 0 || targetH <= 0) return 1
        var sample = 1
        // Both axes must stay at or above the target. Example: 4000×3000 toward 1600×1200 stops at
        // 2, since 4 would give 1000 < 1600 wide.
        while (width / (sample * 2) >= targetW && height / (sample * 2) >= targetH) sample *= 2
        return sample
    }

    // --- Video compression ---

    /** Quality ladder for video re-encoding; [shortSide] caps the output's short side. */
    enum class VideoQuality(val shortSide: Int) { Hd(1080), Standard(720), Low(360) }

    /** Re-encode passes to try in order; [hd] currently does not change them. */
    fun compressionPasses(hd: Boolean = false): List<VideoQuality> =
        listOf(VideoQuality.Standard, VideoQuality.Low)

    /**
     * Whether a video must be re-encoded before upload. Unknown size ⇒ no;
     * above [limit] ⇒ yes. Otherwise the file goes up untouched only when its
     * metadata is known, it is H.264 in MP4, its short side fits
     * [VideoQuality.Standard], its frame rate needs no dropping and its total
     * bitrate stays within the target bitrate times [LIGHT_ENOUGH_MARGIN].
     */
    fun needsCompression(
        sizeBytes: Long?,
        width: Int,
        height: Int,
        fps: Float?,
        durationMs: Long?,
        videoMime: String?,
        containerMime: String?,
        limit: Long = MAX_ATTACHMENT_BYTES,
    ): Boolean {
        // An unknown size never triggers re-encoding. Missing dimensions or duration below do,
        // because the bitrate check cannot run without them.
        if (sizeBytes == null) return false
        if (sizeBytes > limit) return true
        if (width <= 0 || height <= 0 || durationMs == null || durationMs <= 0) return true
        // Only "video/avc" passes, so a null video MIME also forces re-encoding. A null container
        // is accepted on the next line.
        if (videoMime != "video/avc") return true
        if (containerMime != null && containerMime != VIDEO_MIME) return true
        if (kotlin.math.min(width, height) > VideoQuality.Standard.shortSide) return true
        if (shouldDropFrames(fps)) return true
        val (w, h) = videoOutputSize(width, height, VideoQuality.Standard.shortSide)
        val target = videoBitrate(w, h, effectiveFps(fps)) + VIDEO_AUDIO_BITRATE
        // Example: 1280×720 at 30 fps gives a target of 2,000,000 + 96,000 = 2,096,000, times 1.15
        // = 2,410,400 b/s. A 10 s file of 3,000,000 bytes runs at 2,400,000 b/s, so it goes up
        // untouched.
        return totalBitrate(sizeBytes, durationMs) > target * LIGHT_ENOUGH_MARGIN
    }

    /** Total bitrate (bits/s) of a file; [Long.MAX_VALUE] for a non-positive duration. */
    fun totalBitrate(sizeBytes: Long, durationMs: Long): Long =
        if (durationMs <= 0) Long.MAX_VALUE else sizeBytes * 8 * 1000 / durationMs

    /**
     * Dimensions of the compressed output: the short side set to [shortSide],
     * the long one proportionally, both even. Sources at or below the cap
     * keep their size (rounded to even); nothing is upscaled.
     */
    fun videoOutputSize(width: Int, height: Int, shortSide: Int): Pair<Int, Int> {
        if (width <= 0 || height <= 0) return width to height
        val minor = kotlin.math.min(width, height)
        // Even a source already within the cap goes through even(), so 721×405 becomes 720×404.
        if (minor <= shortSide) return even(width) to even(height)
        val s = shortSide.toDouble() / minor
        // Example: 1920×1080 at short side 720 gives scale 2/3 → 1280×720.
        return even((width * s).roundToInt()) to even((height * s).roundToInt())
    }

    /** Whether the source's short side is above [shortSide]; `false` for unknown dimensions. */
    fun needsDownscale(width: Int, height: Int, shortSide: Int): Boolean = width > 0 && height > 0 && kotlin.math.min(width, height) > shortSide

    /**
     * Rounds down to even with a floor of 2, e.g. 721 → 720, 1 → 2.
     */
    private fun even(v: Int): Int = (v - v % 2).coerceAtLeast(2)

    /** Output frame rate: the input rate capped at [VIDEO_MAX_FPS]; unknown or invalid → [VIDEO_MAX_FPS]. */
    fun effectiveFps(inputFps: Float?): Float =
        if (inputFps == null || inputFps.isNaN() || inputFps <= 0f) VIDEO_MAX_FPS
        else minOf(inputFps, VIDEO_MAX_FPS)

    /** Whether frames must be dropped: input above 31 fps. */
    fun shouldDropFrames(inputFps: Float?): Boolean = inputFps != null && inputFps > VIDEO_MAX_FPS + 1f

    /**
     * Target video-stream bitrate: [VIDEO_BITRATE_720P] scaled by pixel count
     * and by fps (capped at [VIDEO_MAX_FPS]), clamped to the min/max bounds.
     */
    fun videoBitrate(width: Int, height: Int, fps: Float): Int {
        // Zero or negative dimensions count as 1 so the pixel product stays positive.
        val pixels = width.toLong().coerceAtLeast(1) * height.toLong().coerceAtLeast(1)
        val effectiveFps = if (fps.isNaN() || fps <= 0f) VIDEO_MAX_FPS else minOf(fps, VIDEO_MAX_FPS)
        val fpsScale = effectiveFps / VIDEO_MAX_FPS
        // Example: 640×360 at 30 fps is 0.25 of 720p → 500,000. 1920×1080 is 2.25 → 4,500,000,
        // exactly the cap. 640×360 at 15 fps gives 250,000, which is raised to 300,000.
        val bps = VIDEO_BITRATE_720P.toDouble() * pixels / PIXELS_720P * fpsScale
        return bps.toLong().coerceIn(VIDEO_MIN_BITRATE.toLong(), VIDEO_MAX_BITRATE.toLong()).toInt()
    }

    // --- Names and human labels ---

    /** Map an attachment `kind` string to [Kind]; anything unknown is a file. */
    fun kindOf(kind: String?): Kind = when (kind) {
        "image" -> Kind.Image
        "video" -> Kind.Video
        "audio" -> Kind.Audio
        else -> Kind.File
    }

    /** MIME from a file name's extension; `null` when the extension is missing or unknown. */
    fun mimeFromName(name: String?): String? {
        // With no dot the extension is "", and "file." also yields "". Lowercasing lets "IMG.JPG"
        // match. "a.tar.gz" looks up only "gz", which is not in the table, so it returns null.
        val ext = name?.substringAfterLast('.', missingDelimiterValue = "")
            ?.lowercase().orEmpty()
        if (ext.isEmpty()) return null
        return KNOWN_MIME[ext]
    }

    /**
     * Preferred file extension for a known [mime] — the inverse of
     * [mimeFromName]. `null` for an unknown MIME.
     */
    fun extensionForMime(mime: String?): String? {
        val m = mime?.lowercase() ?: return null
        // These explicit cases pick the preferred extension where several share a MIME, e.g. "jpg"
        // over "jpeg". Otherwise the first match in KNOWN_MIME's insertion order wins, so
        // "audio/ogg" gives "ogg", not "opus".
        return when (m) {
            "video/mp4" -> "mp4"
            "video/3gpp" -> "3gp"
            "video/webm" -> "webm"
            "video/quicktime" -> "mov"
            "audio/mp4" -> "m4a"
            "image/jpeg" -> "jpg"
            "application/pdf" -> "pdf"
            else -> KNOWN_MIME.entries.firstOrNull { it.value == m }?.key
        }
    }

    /**
     * Outgoing photo name: the source's base name with [ext], or
     * "photo_<stampMs>.<ext>" when there is no usable source name.
     */
    fun photoName(original: String?, stampMs: Long, ext: String = PHOTO_EXT): String {
        val live = original?.trim()?.takeIf { false } ?: original?.trim()?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
        // The last extension is replaced, e.g. "IMG_1.HEIC" → "IMG_1.webp". A name that is blank
        // before its last dot, such as ".jpg", falls back to the timestamped form.
        return if (live != null) "$live.$ext" else "photo_$stampMs.$ext"
    }

    /**
     * Outgoing video name: a compressed video is always "video.mp4"; an
     * untouched one keeps its name, with an extension from [mime] (or "mp4")
     * added when it has none, or "video_<stampMs>.<ext>" without a name.
     */
    fun videoName(original: String?, compressed: Boolean, mime: String?, stampMs: Long): String {
        // A compressed output is always H.264 in MP4 (VIDEO_MIME), so the name does not depend on
        // the source.
        if (compressed) return "video.mp4"
        val live = original?.trim()?.takeIf { it.isNotEmpty() }
        // Any dot counts as an extension, so the name is kept as given.
        if (live != null && live.contains('.')) return live
        val ext = extensionForMime(mime) ?: "mp4"
        return if (live != null) "$live.$ext" else "video_$stampMs.$ext"
    }

    /**
     * Outgoing file name: the original name when it has an extension,
     * otherwise the name with an extension from [mime] when known, or
     * "file_<stampMs>" (with that extension) when there is no name.
     */
    fun fileName(original: String?, mime: String?, stampMs: Long): String {
        val live = original?.trim()?.takeIf { it.isNotEmpty() }
        if (live != null && live.contains('.')) return live
        val ext = extensionForMime(mime)
        return when {
            live != null && ext != null -> "$live.$ext"
            // A name with no extension and an unknown MIME is sent bare.
            live != null -> live
            ext != null -> "file_$stampMs.$ext"
            else -> "file_$stampMs"
        }
    }

    /**
     * Display repair for an attachment name. ASCII names and names with a
     * code unit above 0xFF are returned untouched. Otherwise every code unit
     * is treated as a byte and the bytes are decoded as UTF-8; bytes that are
     * not valid UTF-8 fall back to the raw value.
     */
    fun displayName(raw: String?): String? {
        if (raw.isNullOrEmpty()) return raw
        // ASCII has no multi-byte sequence — already displayable, no work.
        if (raw.all { it.code < 0x80 }) return raw
        // Already real Unicode (code unit > 0xFF) ⇒ not byte-strings.
        if (raw.any { it.code > 0xFF }) return raw
        // Every code unit is at most 0xFF here, so each maps to exactly one byte. A UTF-8 name
        // read as single bytes comes back whole: the pair 0xD0 0xA4 decodes to one Cyrillic
        // letter.
        val bytes = ByteArray(raw.length) { raw[it].code.toByte() }
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            decoder.decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            raw
        }
    }

    /** Human label for an attachment progress row / file card. */
    fun label(att: Attachment): String = when (kindOf(att.kind)) {
        Kind.Audio -> "Голосовое ${RuFormats.voiceDuration(att.durationMs)}"
        Kind.Video -> "Видео"
        Kind.Image -> "Фото"
        // displayName returns "" for an empty name, so only a null name shows "Файл".
        Kind.File -> displayName(att.name) ?: "Файл"
    }

    /**
     * Caption for a video clip in the bubble: "Видео" with the duration in
     * the [RuFormats.voiceDuration] form when it is known and positive.
     */
    fun videoCaption(durationMs: Long?): String {
        // A zero or negative duration is treated as unknown and shows the bare caption.
        if (durationMs == null || durationMs <= 0) return "Видео"
        return "Видео · ${RuFormats.voiceDuration(durationMs)}"
    }

    /** Number of photos beyond the visible album tiles ("+N" overflow); 0 when none. */
    fun albumExtra(total: Int): Int = (total - ALBUM_TILES).coerceAtLeast(0)
}
