/*
 * Declares the media dependencies the chats UI reads; rememberChatMedia remembers the app graph
 * once per composition and casts it to this interface, so that graph object must implement it, or
 * the cast throws ClassCastException at runtime.
 */
package ru.garsario.garsario.feature.chats.ui.media.common

import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.MessagesRepository
import ru.garsario.garsario.feature.chats.data.OutboxFiles
import ru.garsario.garsario.feature.chats.data.UploadProgress
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache
import ru.garsario.garsario.feature.chats.ui.media.cache.PcVideoRescue
import ru.garsario.garsario.feature.chats.ui.media.view.MediaFileOpener
import ru.garsario.garsario.feature.chats.ui.media.view.RemoteVideoFrames
import ru.garsario.garsario.feature.chats.ui.media.voice.VoicePlayer

/**
 * The media-playback dependencies the chats UI needs, obtained from the app graph
 * (auth, voice/video players, files, upload progress, caches, messages).
 */
internal interface ChatMediaEntryPoint {
    /**
     * Every accessor here is called on that one remembered graph object, so what each returns
     * depends on how the graph provides it.
     */
    fun authRepository(): AuthRepository

    fun voicePlayer(): VoicePlayer

    fun fileOpener(): MediaFileOpener

    fun videoFrames(): RemoteVideoFrames

    fun outboxFiles(): OutboxFiles

    fun uploadProgress(): UploadProgress

    fun playerCache(): ChatPlayerCache

    fun videoRescue(): PcVideoRescue

    fun messages(): MessagesRepository
}
