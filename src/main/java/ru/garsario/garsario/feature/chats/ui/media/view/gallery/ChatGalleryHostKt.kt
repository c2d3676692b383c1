/*
 * Exposes the gallery host to composables; reads give null unless a host is provided.
 */
@file:JvmName("ChatGalleryHostKt")

package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Static local, so a new host recomposes the whole provided subtree.
 */
val LocalChatGalleryHost = staticCompositionLocalOf<ChatGalleryHost?> { null }
