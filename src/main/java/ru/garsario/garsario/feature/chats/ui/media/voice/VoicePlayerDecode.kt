/*
 * Turns a voice URI into 16-bit signed little-endian mono PCM plus its format, timed under the PCM
 * stage. A set decode function takes over entirely; otherwise the WAV from wavFor is read through
 * Java Sound, converted to 16-bit at the source rate and channel count, then folded to mono.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem

internal suspend fun VoicePlayer.decodeToPcm(uri: String): Pair<AudioFormat, ByteArray> {
    decode?.let { return timings.measure(VoiceStage.PCM) { it(uri) } }
    val wav = wavFor(uri)
    return timings.measure(VoiceStage.PCM) {
        AudioSystem.getAudioInputStream(wav).use { source ->
            val sourceFormat = source.format
            // Only mono or stereo sources at 8 to 192 kHz are converted; anything else throws.
            require(
                sourceFormat.channels in 1..2 &&
                    sourceFormat.sampleRate.isFinite() &&
                    sourceFormat.sampleRate in 8_000f..192_000f
            ) { "Unsupported voice format" }
            val target = AudioFormat(
                sourceFormat.sampleRate,
                16,
                sourceFormat.channels,
                true,
                false,
            )
            AudioSystem.getAudioInputStream(target, source).use { pcm ->
                val max = 32 * 1024 * 1024
                // One byte past the limit is read so an oversized voice can be detected.
                val bytes = pcm.readNBytes(max + 1)
                require(bytes.size <= max) { "Voice exceeds local PCM limit" }
                require(bytes.isNotEmpty()) { "Empty voice PCM" }
                // Reports one channel because mono folds the frames, so a 2-channel 44.1 kHz
                // source yields 44.1 kHz mono.
                AudioFormat(
                    sourceFormat.sampleRate,
                    16,
                    1,
                    true,
                    false,
                ) to VoicePcmStretch.mono(bytes, sourceFormat.channels)
            }
        }
    }
}
