/*
 * Provides Dagger's singleton-scoped UsersApi, implemented by the injected Retrofit instance from
 * the interface's annotations.
 */
package ru.garsario.garsario.feature.users.data

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
object UsersModule {
    @Provides
    @Singleton
    fun provideUsersApi(retrofit: Retrofit): UsersApi = retrofit.create(UsersApi::class.java)
}
