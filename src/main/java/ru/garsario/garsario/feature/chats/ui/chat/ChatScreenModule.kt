/*
 * Dagger module for the chat screen: it binds the ChatScreenGateway interface to
 * DefaultChatScreenGateway and builds the ChatScreenApi from the injected Retrofit instance.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import dagger.Binds
import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import retrofit2.Retrofit

// ── DI ────────────────────────────────────────────────────────────────────

@Module
abstract class ChatScreenModule {
    @Binds abstract fun bindGateway(impl: DefaultChatScreenGateway): ChatScreenGateway

    companion object {
        @Provides @Singleton
        fun provideChatScreenApi(retrofit: Retrofit): ChatScreenApi =
            retrofit.create(ChatScreenApi::class.java)
    }
}
