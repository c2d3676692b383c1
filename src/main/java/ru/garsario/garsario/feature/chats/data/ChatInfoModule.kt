/*
 * Builds one shared ChatInfoApi by having the injected Retrofit instance implement that interface.
 */
package ru.garsario.garsario.feature.chats.data

import dagger.Module
import dagger.Provides
import retrofit2.Retrofit
import javax.inject.Singleton

@Module
object ChatInfoModule {

    /**
     * Singleton scope gives every injection point the same Retrofit-created proxy.
     */
    @Provides
    @Singleton
    fun provideChatInfoApi(retrofit: Retrofit): ChatInfoApi = retrofit.create(ChatInfoApi::class.java)
}
