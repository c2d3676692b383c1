/*
 * Dagger module that provides a MissedCallsApi implementation generated by Retrofit from that
 * interface.
 */
package ru.garsario.garsario.feature.chats.ui.list

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import retrofit2.Retrofit

/** Выдача [MissedCallsApi] из [Retrofit]. */
@Module
object MissedCallsModule {

    /**
     * Singleton scope gives every injection site in the component one shared generated client.
     */
    @Provides
    @Singleton
    fun provideMissedCallsApi(retrofit: Retrofit): MissedCallsApi = retrofit.create(MissedCallsApi::class.java)
}
