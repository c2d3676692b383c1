/*
 * Dagger module exposing one app-wide CallsLogApi created from the injected Retrofit.
 */
package ru.garsario.garsario.feature.calls.log

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

/** Provides the retrofit-built calls history API. */
@Module
object CallsLogModule {

    /**
     * Singleton scope makes every injection share one instance.
     */
    @Provides
    @Singleton
    fun provideCallsLogApi(retrofit: Retrofit): CallsLogApi = retrofit.create(CallsLogApi::class.java)
}
