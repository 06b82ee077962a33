/*
 * Dagger factory for SessionIdProvider, combining a UUID source, a time source and the preferences
 * manager. create() and the constructor only store the three providers. Nothing is resolved until
 * get(), which pulls one value from each provider and forwards them to newInstance(). Callers that
 * already hold the dependencies can use newInstance() directly and skip the providers.
 */
package com.ixsafen.android.sdk.capture.internal.analytics.inhouse;

import com.ixsafen.android.sdk.capture.common.preferences.PreferencesManager;
import com.ixsafen.android.sdk.capture.utils.TimeProvider;
import com.ixsafen.android.sdk.capture.utils.UuidProvider;
import javax.inject.Provider;

import dagger.internal.Factory;

public final class SessionIdProvider_Factory implements Factory<SessionIdProvider> {
  /**
   * The three provider fields are assigned once in the constructor and never reassigned, so each
   * instance of this factory always draws from the same bindings.
   */
  private final Provider<UuidProvider> uuidProvider;

  private final Provider<TimeProvider> timeProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  public SessionIdProvider_Factory(
      Provider<UuidProvider> uuidProvider,
      Provider<TimeProvider> timeProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    this.uuidProvider = uuidProvider;
    this.timeProvider = timeProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  public static SessionIdProvider_Factory create(
      Provider<UuidProvider> uuidProvider,
      Provider<TimeProvider> timeProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    return new SessionIdProvider_Factory(uuidProvider, timeProvider, preferencesManagerProvider);
  }

  /**
   * Arguments pass straight to the constructor in the same order, UUID, time, preferences.
   * Swapping them here would not compile, because the three types differ.
   */
  public static SessionIdProvider newInstance(UuidProvider uuidProvider, TimeProvider timeProvider,
      PreferencesManager preferencesManager) {
    return new SessionIdProvider(uuidProvider, timeProvider, preferencesManager);
  }

  @Override
  public SessionIdProvider get() {
    // Each call resolves all three providers again, so whether two SessionIdProvider objects share
    // a PreferencesManager depends only on how that binding is scoped.
    return newInstance(uuidProvider.get(), timeProvider.get(), preferencesManagerProvider.get());
  }
}
