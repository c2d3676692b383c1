/*
 * Exposes EventsApi as a singleton built by the Retrofit instance taken from the Dagger graph.
 */
package ru.garsario.garsario.feature.events.data

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

/** DI фичи «Мероприятия»: Api. */
@Module
object EventsModule {

    @Provides
    @Singleton
    fun provideEventsApi(retrofit: Retrofit): EventsApi = retrofit.create(EventsApi::class.java)
}
