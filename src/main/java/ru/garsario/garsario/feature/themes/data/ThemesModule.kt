/*
 * Dagger module that provides one ThemesApi built from the shared Retrofit instance.
 */
package ru.garsario.garsario.feature.themes.data

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
object ThemesModule {
    @Provides @Singleton
    fun provideThemesApi(retrofit: Retrofit): ThemesApi = retrofit.create(ThemesApi::class.java)
}
