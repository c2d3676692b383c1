package ru.garsario.garsario.feature.chats.ui.media.autodownload

/**
 * publish checks each kind against the network's limit separately.
 */
enum class AutoMediaKind { PHOTO, VOICE, VIDEO, FILE }
