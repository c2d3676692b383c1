/*
 * Dagger module that supplies singleton Retrofit implementations of the auth and email-recovery
 * APIs and declares the SessionHooks set.
 */
package ru.garsario.garsario.feature.auth.data

import dagger.Module
import dagger.Provides
import dagger.multibindings.Multibinds

import javax.inject.Singleton

import retrofit2.Retrofit

@Module
abstract class AuthModule {
    @Multibinds
    abstract fun sessionHooks(): Set<SessionHooks>

    companion object {
        @Provides
        @Singleton
        fun provideAuthApi(retrofit: Retrofit): AuthApi = retrofit.create(AuthApi::class.java)

        @Provides
        @Singleton
        fun provideEmailRecovery(retrofit: Retrofit): EmailRecoveryApi =
            retrofit.create(EmailRecoveryApi::class.java)
    }
}
