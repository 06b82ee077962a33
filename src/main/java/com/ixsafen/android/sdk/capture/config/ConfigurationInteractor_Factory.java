/*
 * Wires the SDK's IxsafenConfig into ConfigurationInteractor for injection, as that interactor's
 * single constructor argument.
 */
package com.ixsafen.android.sdk.capture.config;

import com.ixsafen.android.sdk.capture.IxsafenConfig;
import javax.inject.Provider;

import dagger.internal.Factory;

/**
 * Builds a ConfigurationInteractor around the IxsafenConfig its provider yields on each get().
 */
public final class ConfigurationInteractor_Factory implements Factory<ConfigurationInteractor> {
  private final Provider<IxsafenConfig> ixsafenConfigProvider;

  public ConfigurationInteractor_Factory(Provider<IxsafenConfig> ixsafenConfigProvider) {
    this.ixsafenConfigProvider = ixsafenConfigProvider;
  }

  @Override
  public ConfigurationInteractor get() {
    // The config provider is queried once per call. If it returns a shared config, every
    // interactor built here sees that same object.
    return newInstance(ixsafenConfigProvider.get());
  }

  /**
   * Unlike the no-argument factories, this creates a new factory on each call, because each
   * factory is bound to a particular config provider.
   */
  public static ConfigurationInteractor_Factory create(Provider<IxsafenConfig> ixsafenConfigProvider) {
    return new ConfigurationInteractor_Factory(ixsafenConfigProvider);
  }

  public static ConfigurationInteractor newInstance(IxsafenConfig ixsafenConfig) {
    return new ConfigurationInteractor(ixsafenConfig);
  }
}
