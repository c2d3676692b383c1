/*
 * Gives Java callers a YouTubePanel function that builds a Host on the most recently constructed
 * bridge, and throws IllegalStateException if no bridge was ever constructed.
 */
@file:JvmName("WebView2YouTubeKt")

package ru.garsario.garsario.ui.platform.youtube113

import java.io.File

public fun YouTubePanel(videoId: String, profileDir: File): WebView2YouTube.Host {
    // prepared is set even when native loading failed, so check isAvailable.
    val bridge = checkNotNull(WebView2YouTube.prepared) {
        "Preload WebView2YouTube113 off the UI thread before creating a panel"
    }
    return bridge.Host(profileDir.toPath(), videoId)
}
