/*
 * Wires the call subsystem's interfaces to their implementations for Dagger. The public CallApi
 * resolves through CallEngine to MultiCallEngine. The engine's collaborators each get one concrete
 * class: media backend, signaling, audio, sounds, service, proximity, permissions, network, prefs,
 * identity and rooms. The platform-facing ones are the Desktop classes. The call session hook
 * joins the shared SessionHooks set, and the companion adds the Retrofit ICE API, the clock and
 * the main dispatcher.
 */
package ru.garsario.garsario.core.calls

import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoSet
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import retrofit2.Retrofit
import ru.garsario.garsario.core.calls.devices.CallDevices
import ru.garsario.garsario.core.calls.engine.AuthCallIdentity
import ru.garsario.garsario.core.calls.engine.CallAudioControl
import ru.garsario.garsario.core.calls.engine.CallClock
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.core.calls.engine.CallIdentity
import ru.garsario.garsario.core.calls.engine.CallMainDispatcher
import ru.garsario.garsario.core.calls.engine.CallNetSource
import ru.garsario.garsario.core.calls.engine.CallPermissionsGate
import ru.garsario.garsario.core.calls.engine.CallPrefs
import ru.garsario.garsario.core.calls.engine.CallRoomInfo
import ru.garsario.garsario.core.calls.engine.CallServiceControl
import ru.garsario.garsario.core.calls.engine.CallSessionHook
import ru.garsario.garsario.core.calls.engine.CallSignaling
import ru.garsario.garsario.core.calls.engine.CallSoundControl
import ru.garsario.garsario.core.calls.engine.CallsIceApi
import ru.garsario.garsario.core.calls.engine.ChatCallRooms
import ru.garsario.garsario.core.calls.engine.LocalCallPrefs
import ru.garsario.garsario.core.calls.engine.MultiCallEngine
import ru.garsario.garsario.core.calls.engine.NetWatchCallNet
import ru.garsario.garsario.core.calls.engine.ProximityControl
import ru.garsario.garsario.core.calls.engine.RtcBackend
import ru.garsario.garsario.core.calls.engine.SocketCallSignaling
import ru.garsario.garsario.core.calls.engine.WebRtcBackend
import ru.garsario.garsario.core.calls.platform.DesktopCallAudio
import ru.garsario.garsario.core.calls.platform.DesktopCallPermissions
import ru.garsario.garsario.core.calls.platform.DesktopCallService
import ru.garsario.garsario.core.calls.platform.DesktopProximity
import ru.garsario.garsario.core.calls.sound.CallSounds
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module
abstract class CallApiModule {
    /**
     * MultiCallEngine is the single CallEngine, and a second CallEngine binding in the same
     * component would be a Dagger duplicate-binding error.
     */
    @Binds
    abstract fun bindCallEngine(impl: MultiCallEngine): CallEngine

    /**
     * This is bound to CallEngine rather than to MultiCallEngine, so changing the engine binding
     * above also changes what CallApi callers get. CallEngine must be a subtype of CallApi for
     * this to compile.
     */
    @Binds
    abstract fun bindCallApi(engine: CallEngine): CallApi

    @Binds
    abstract fun bindRtc(impl: WebRtcBackend): RtcBackend

    // Устройства отдаёт тот же WebRtcBackend, что и RtcBackend.
    @Binds
    abstract fun bindDevices(impl: WebRtcBackend): CallDevices

    @Binds
    abstract fun bindSignaling(impl: SocketCallSignaling): CallSignaling

    /**
     * Audio, foreground service, proximity and permissions come from Desktop classes, while
     * CallSoundControl comes from CallSounds instead.
     */
    @Binds
    abstract fun bindAudio(impl: DesktopCallAudio): CallAudioControl

    @Binds
    abstract fun bindSounds(impl: CallSounds): CallSoundControl

    @Binds
    abstract fun bindService(impl: DesktopCallService): CallServiceControl

    @Binds
    abstract fun bindProximity(impl: DesktopProximity): ProximityControl

    @Binds
    abstract fun bindPermissions(impl: DesktopCallPermissions): CallPermissionsGate

    @Binds
    abstract fun bindNet(impl: NetWatchCallNet): CallNetSource

    @Binds
    abstract fun bindPrefs(impl: LocalCallPrefs): CallPrefs

    @Binds
    abstract fun bindIdentity(impl: AuthCallIdentity): CallIdentity

    @Binds
    abstract fun bindRooms(impl: ChatCallRooms): CallRoomInfo

    /** Звонки подключаются к набору SessionHooks. */
    @Binds
    @IntoSet
    abstract fun bindSessionHook(impl: CallSessionHook): SessionHooks

    companion object {
        /**
         * This is scoped so Retrofit.create builds the CallsIceApi proxy once per component, using
         * whatever Retrofit the graph supplies.
         */
        @Provides
        @Singleton
        fun provideIceApi(retrofit: Retrofit): CallsIceApi = retrofit.create(CallsIceApi::class.java)

        /** Часы движка: System.currentTimeMillis. */
        @Provides
        fun provideClock(): CallClock = CallClock { System.currentTimeMillis() }

        /** Главный поток с немедленным исполнением. */
        @Provides
        @CallMainDispatcher
        fun provideCallDispatcher(): CoroutineDispatcher = Dispatchers.Main.immediate
    }
}
