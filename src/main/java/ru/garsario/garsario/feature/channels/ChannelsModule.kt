/*
 * Dagger wiring: builds one ChannelsApi from the shared Retrofit and adds ChannelHeaders to the
 * multibound set of SessionHooks.
 */
package ru.garsario.garsario.feature.channels

import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoSet
import javax.inject.Singleton
import retrofit2.Retrofit
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module
object ChannelsModule {
    @Provides @Singleton
    fun api(retrofit: Retrofit): ChannelsApi = retrofit.create(ChannelsApi::class.java)

    /**
     * Returns the injected ChannelHeaders as-is, so ChannelHeaders must implement SessionHooks.
     */
    @Provides @IntoSet
    fun headerSessionHook(headers: ChannelHeaders): SessionHooks = headers
}
