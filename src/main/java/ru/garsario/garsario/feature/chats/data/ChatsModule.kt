/*
 * Provides one ChatsApi per singleton component, built by Retrofit.create from the injected
 * Retrofit.
 */
package ru.garsario.garsario.feature.chats.data

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
object ChatsModule {
    @Provides @Singleton
    fun provideChatsApi(retrofit: Retrofit): ChatsApi = retrofit.create(ChatsApi::class.java)
}
