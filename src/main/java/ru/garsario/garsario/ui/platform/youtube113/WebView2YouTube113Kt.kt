@file:JvmName("WebView2YouTube113Kt")

package ru.garsario.garsario.ui.platform.youtube113

import java.io.File

public fun YouTube113Panel(videoId: String, profileDir: File): WebView2YouTube113.Host {
    // prepared is set even when native loading failed, so check isAvailable.
    val bridge = checkNotNull(WebView2YouTube113.prepared) {
        "Preload WebView2YouTube113 off the UI thread before creating a panel"
    }
    return bridge.Host(profileDir.toPath(), videoId)
}
