/*
 * Holds the shared auto-download constants: the allowed MiB limits checked by
 * AutoDownloadProfile's init, and the JSON settings used to store AutoDownloadConfig.
 */
@file:JvmName("AutoDownloadSettingsKt")

package ru.garsario.garsario.feature.chats.ui.media.autodownload

import kotlinx.serialization.json.Json

/**
 * Bytes per MiB: 1,048,576.
 */
const val AUTO_DOWNLOAD_MIB = 1024L * 1024L
val AUTO_DOWNLOAD_LIMITS_MIB = listOf(1, 5, 10, 25, 50)
internal val policyJson = Json {
    // Stored JSON with extra fields still decodes instead of falling back to all-disabled.
    ignoreUnknownKeys = true
    encodeDefaults = true
}
