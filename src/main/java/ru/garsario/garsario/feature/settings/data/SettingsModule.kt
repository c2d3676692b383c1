/*
 * Dagger module that builds one SettingsApi for the singleton scope from the injected Retrofit
 * instance.
 */
package ru.garsario.garsario.feature.settings.data

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import retrofit2.Retrofit

@Module
object SettingsModule {
    @Provides
    @Singleton
    fun provideSettingsApi(retrofit: Retrofit): SettingsApi = retrofit.create(SettingsApi::class.java)
}
