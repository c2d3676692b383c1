/*
 * Builds the singleton RuntimeApi for Dagger from the injected Retrofit instance.
 */
package ru.garsario.garsario.core.runtime

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
object RuntimeModule {
    @Provides @Singleton fun api(retrofit: Retrofit): RuntimeApi = retrofit.create(RuntimeApi::class.java)
}
