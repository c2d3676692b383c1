package ru.garsario.garsario.feature.chats.ui.media.autodownload

/**
 * publish090 checks each kind against the network's limit separately.
 */
enum class AutoMediaKind090 { PHOTO, VOICE, VIDEO, FILE }
