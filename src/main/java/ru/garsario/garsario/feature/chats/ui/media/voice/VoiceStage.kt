package ru.garsario.garsario.feature.chats.ui.media.voice

/**
 * A named stage of the voice pipeline whose duration [VoiceTimings] records.
 */
enum class VoiceStage {
    /**
     * Only the constant's name is emitted, so renaming one changes logged lines.
     */
    SOURCE,

    WAV,

    PCM,

    PREPARE,

    DEVICE_OPEN,

    DEVICE_CLOSE,
}
