/*
 * Dagger factory that builds the singleton-scoped GroupCallEngine from seventeen dependencies,
 * from RtcBackend and CallSignaling through CallClock, a parent CoroutineScope and a
 * CoroutineDispatcher. create() stores one provider per dependency, and get() resolves every
 * provider and passes the results to newInstance(), which calls the constructor. The factory holds
 * no state beyond those providers. MultiCallEngine_Factory takes a GroupCallEngine as its
 * template, so this engine is an input to that one.
 */
package ru.garsario.garsario.core.calls.engine;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.app.nav.NavRequests;
import ru.garsario.garsario.core.calls.log.CallLog;

/**
 * Lists the two qualifiers used by this binding's dependencies; CallMainDispatcher is also the
 * qualifier on the dispatcher supplied by CallApiModule_Companion_ProvideCallDispatcherFactory.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({
    "ru.garsario.garsario.core.di.ApplicationScope",
    "ru.garsario.garsario.core.calls.engine.CallMainDispatcher"
})
@DaggerGenerated
public final class GroupCallEngine_Factory implements Factory<GroupCallEngine> {
  // Each field holds one provider per constructor parameter for the factory's lifetime, and none
  // is called until get().
  private final Provider<RtcBackend> rtcProvider;

  private final Provider<CallSignaling> signalingProvider;

  private final Provider<CallAudioControl> audioProvider;

  private final Provider<CallSoundControl> soundsProvider;

  private final Provider<CallServiceControl> callServiceProvider;

  private final Provider<ProximityControl> proximityProvider;

  private final Provider<CallPermissionsGate> permissionsProvider;

  private final Provider<CallNetSource> netProvider;

  private final Provider<CallPrefs> prefsProvider;

  private final Provider<CallIdentity> identityProvider;

  private final Provider<CallRoomInfo> roomsProvider;

  private final Provider<CallsIceApi> iceApiProvider;

  private final Provider<NavRequests> navProvider;

  private final Provider<CallLog> logProvider;

  private final Provider<CallClock> clockProvider;

  private final Provider<CoroutineScope> parentProvider;

  private final Provider<CoroutineDispatcher> dispatcherProvider;

  // The constructor is private, so instances come only from create(), which takes the providers in
  // the same order as these parameters.
  private GroupCallEngine_Factory(Provider<RtcBackend> rtcProvider,
      Provider<CallSignaling> signalingProvider, Provider<CallAudioControl> audioProvider,
      Provider<CallSoundControl> soundsProvider, Provider<CallServiceControl> callServiceProvider,
      Provider<ProximityControl> proximityProvider,
      Provider<CallPermissionsGate> permissionsProvider, Provider<CallNetSource> netProvider,
      Provider<CallPrefs> prefsProvider, Provider<CallIdentity> identityProvider,
      Provider<CallRoomInfo> roomsProvider, Provider<CallsIceApi> iceApiProvider,
      Provider<NavRequests> navProvider, Provider<CallLog> logProvider,
      Provider<CallClock> clockProvider, Provider<CoroutineScope> parentProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    this.rtcProvider = rtcProvider;
    this.signalingProvider = signalingProvider;
    this.audioProvider = audioProvider;
    this.soundsProvider = soundsProvider;
    this.callServiceProvider = callServiceProvider;
    this.proximityProvider = proximityProvider;
    this.permissionsProvider = permissionsProvider;
    this.netProvider = netProvider;
    this.prefsProvider = prefsProvider;
    this.identityProvider = identityProvider;
    this.roomsProvider = roomsProvider;
    this.iceApiProvider = iceApiProvider;
    this.navProvider = navProvider;
    this.logProvider = logProvider;
    this.clockProvider = clockProvider;
    this.parentProvider = parentProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public GroupCallEngine get() {
    // All seventeen providers are resolved eagerly, left to right, before the constructor runs, so
    // every dependency is obtained even if the engine never uses it. An exception from any
    // provider aborts the call and no engine is created. Each successful get() returns a new
    // GroupCallEngine.
    return newInstance(rtcProvider.get(), signalingProvider.get(), audioProvider.get(), soundsProvider.get(), callServiceProvider.get(), proximityProvider.get(), permissionsProvider.get(), netProvider.get(), prefsProvider.get(), identityProvider.get(), roomsProvider.get(), iceApiProvider.get(), navProvider.get(), logProvider.get(), clockProvider.get(), parentProvider.get(), dispatcherProvider.get());
  }

  public static GroupCallEngine_Factory create(Provider<RtcBackend> rtcProvider,
      Provider<CallSignaling> signalingProvider, Provider<CallAudioControl> audioProvider,
      Provider<CallSoundControl> soundsProvider, Provider<CallServiceControl> callServiceProvider,
      Provider<ProximityControl> proximityProvider,
      Provider<CallPermissionsGate> permissionsProvider, Provider<CallNetSource> netProvider,
      Provider<CallPrefs> prefsProvider, Provider<CallIdentity> identityProvider,
      Provider<CallRoomInfo> roomsProvider, Provider<CallsIceApi> iceApiProvider,
      Provider<NavRequests> navProvider, Provider<CallLog> logProvider,
      Provider<CallClock> clockProvider, Provider<CoroutineScope> parentProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    // Argument order must match the private constructor exactly; because the seventeen provider
    // types all differ, a misordering fails to compile instead of silently swapping values.
    return new GroupCallEngine_Factory(rtcProvider, signalingProvider, audioProvider, soundsProvider, callServiceProvider, proximityProvider, permissionsProvider, netProvider, prefsProvider, identityProvider, roomsProvider, iceApiProvider, navProvider, logProvider, clockProvider, parentProvider, dispatcherProvider);
  }

  public static GroupCallEngine newInstance(RtcBackend rtc, CallSignaling signaling,
      CallAudioControl audio, CallSoundControl sounds, CallServiceControl callService,
      ProximityControl proximity, CallPermissionsGate permissions, CallNetSource net,
      CallPrefs prefs, CallIdentity identity, CallRoomInfo rooms, CallsIceApi iceApi,
      NavRequests nav, CallLog log, CallClock clock, CoroutineScope parent,
      CoroutineDispatcher dispatcher) {
    // Static entry that takes ready instances, so a caller holding resolved dependencies can build
    // the engine without providers; the parameter order mirrors get().
    return new GroupCallEngine(rtc, signaling, audio, sounds, callService, proximity, permissions, net, prefs, identity, rooms, iceApi, nav, log, clock, parent, dispatcher);
  }
}
