/*
 * Dagger module that builds one StatusesApi for the singleton scope from the shared Retrofit
 * instance.
 */
package ru.garsario.garsario.feature.statuses.data

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
object StatusesModule {
    @Provides
    @Singleton
    fun provideStatusesApi(retrofit: Retrofit): StatusesApi =
        retrofit.create(StatusesApi::class.java)
}
