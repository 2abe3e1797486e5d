/*
 * Builds DeviceRootFragment instances for dependency injection, passing each one the
 * ViewModelFactory obtained from the provider.
 */
package veldenia.ambi.ui.main.devices.view;

import dagger.internal.Factory;

import veldenia.ambi.di.dagger.factory.ViewModelFactory;

public final class DeviceRootFragmentFactory implements Factory<DeviceRootFragment> {

  private final javax.inject.Provider<ViewModelFactory> provider;

  public DeviceRootFragmentFactory(javax.inject.Provider<ViewModelFactory> provider) {
    this.provider = provider;
  }

  public static DeviceRootFragmentFactory create(javax.inject.Provider<ViewModelFactory> provider) {
    return new DeviceRootFragmentFactory(provider);
  }

  @Override
  public DeviceRootFragment get() {
    // The provider is queried on every call, not once at construction.
    return new DeviceRootFragment(provider.get());
  }
}
