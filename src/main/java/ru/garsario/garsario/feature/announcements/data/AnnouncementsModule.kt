/*
 * Dagger module creating a single announcements API proxy from the injected Retrofit.
 */
package ru.garsario.garsario.feature.announcements.data

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
object AnnouncementsModule {
    /**
     * Singleton scope shares one proxy.
     */
    @Provides
    @Singleton
    fun provideAnnouncementsApi(retrofit: Retrofit): AnnouncementsApi = retrofit.create(AnnouncementsApi::class.java)
}
