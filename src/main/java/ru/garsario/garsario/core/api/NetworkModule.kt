/*
 * Builds the shared HTTP stack for injection. A bare client holds the timeouts and the User-Agent
 * interceptor. The media and API clients are derived from it with newBuilder, so both inherit
 * those settings before adding their own. Retrofit receives the unqualified OkHttpClient, which is
 * the authenticated API client, together with the xionJson converter and the API prefix.
 */
package ru.garsario.garsario.core.api

import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ru.garsario.garsario.core.runtime.DiagnosticsInterceptor

@Module
object NetworkModule {

    /**
     * header() replaces any User-Agent set earlier instead of adding a second one.
     */
    private val userAgent: Interceptor = Interceptor { chain ->
        chain.proceed(
            chain.request().newBuilder()
                .header("User-Agent", "XION-Windows/1.12.0 (281; native)")
                .build(),
        )
    }

    @Provides
    @Singleton
    @Named("bare")
    fun provideBareClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(20L, TimeUnit.SECONDS)
        .writeTimeout(60L, TimeUnit.SECONDS)
        .addInterceptor(userAgent)
        .build()

    @Provides
    @Singleton
    @Named(PublicMedia.CLIENT)
    fun provideMediaClient(@Named("bare") bare: OkHttpClient): OkHttpClient =
        PublicMedia.client(bare)

    /**
     * Interceptors run in the order added: the inherited User-Agent interceptor, then authHeader,
     * then diagnostics. OkHttp calls the authenticator on 401 responses.
     */
    @Provides
    @Singleton
    fun provideApiClient(
        @Named("bare") bare: OkHttpClient,
        authHeader: AuthHeaderInterceptor,
        authenticator: TokenAuthenticator,
        diagnostics: DiagnosticsInterceptor,
    ): OkHttpClient = bare.newBuilder()
        .addInterceptor(authHeader)
        .addInterceptor(diagnostics)
        .authenticator(authenticator)
        .build()

    @Provides
    @Named("apiPrefix")
    fun provideApiPrefix(): String = "https://service.example/api"

    /**
     * Retrofit rejects a base URL without a trailing slash, so one is appended to the prefix.
     */
    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient, @Named("apiPrefix") apiPrefix: String): Retrofit =
        Retrofit.Builder()
            .baseUrl("$apiPrefix/")
            .client(client)
            .addConverterFactory(
                xionJson.asConverterFactory("application/json; charset=utf-8".toMediaType()),
            )
            .build()
}
