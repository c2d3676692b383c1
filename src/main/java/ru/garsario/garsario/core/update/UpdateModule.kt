/*
 * Dagger module that builds a single UpdateApi for its component from the injected Retrofit
 * instance.
 */
package ru.garsario.garsario.core.update

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
object UpdateModule {
    @Provides @Singleton
    fun provideUpdateApi(retrofit: Retrofit): UpdateApi = retrofit.create(UpdateApi::class.java)
}
