/*
 * Dagger factory for the singleton-scoped WebRtcBackend, whose only dependency is a CallLog.
 */
package ru.garsario.garsario.core.calls.engine;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.calls.log.CallLog;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class WebRtcBackend_Factory implements Factory<WebRtcBackend> {
  private final Provider<CallLog> logProvider;

  private WebRtcBackend_Factory(Provider<CallLog> logProvider) {
    this.logProvider = logProvider;
  }

  @Override
  public WebRtcBackend get() {
    // The CallLog is resolved eagerly on each get() and handed to a new WebRtcBackend; this class
    // keeps neither, so the singleton scope is not enforced here.
    return newInstance(logProvider.get());
  }

  public static WebRtcBackend_Factory create(Provider<CallLog> logProvider) {
    return new WebRtcBackend_Factory(logProvider);
  }

  public static WebRtcBackend newInstance(CallLog log) {
    return new WebRtcBackend(log);
  }
}
