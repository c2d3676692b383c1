/*
 * Provides a single Dagger-scoped PollsApi implementation that Retrofit generates from the
 * injected Retrofit instance.
 */
package ru.garsario.garsario.feature.voting.data

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
object PollsModule {
    @Provides @Singleton
    fun providePollsApi(retrofit: Retrofit): PollsApi = retrofit.create(PollsApi::class.java)
}
