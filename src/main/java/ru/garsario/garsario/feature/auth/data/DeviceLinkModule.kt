/*
 * Dagger provides one singleton DeviceLinkApi built from the injected Retrofit, with its client
 * replaced by a derived copy of the bare client.
 */
package ru.garsario.garsario.feature.auth.data

import dagger.Module
import dagger.Provides

import java.time.Duration

import javax.inject.Named
import javax.inject.Singleton

import okhttp3.OkHttpClient

import retrofit2.Retrofit

/**
 * Отдельный DeviceLinkApi поверх клиента "bare" с увеличенным read-timeout (40 с).
 */
@Module
object DeviceLinkModule {

    @Provides @Singleton
    fun provideDeviceLinkApi(
        retrofit: Retrofit,
        @Named("bare") bare: OkHttpClient,
    ): DeviceLinkApi {
        // newBuilder derives a new client, so the shared bare instance keeps its own timeouts.
        val client = bare.newBuilder()
            .readTimeout(Duration.ofSeconds(40))
            .build()
        // Retrofit's base URL and converters carry over; only the client changes.
        return retrofit.newBuilder()
            .client(client)
            .build()
            .create(DeviceLinkApi::class.java)
    }
}
