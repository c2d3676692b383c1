/*
 * Builds one app-wide ModerationApi from the injected Retrofit, so it shares that instance's base
 * URL and converters.
 */
package ru.garsario.garsario.feature.moderation.data

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

/** DI-привязка модерационного API. */
@Module
object ModerationModule {

    @Provides
    @Singleton
    fun provideModerationApi(retrofit: Retrofit): ModerationApi =
        retrofit.create(ModerationApi::class.java)
}
