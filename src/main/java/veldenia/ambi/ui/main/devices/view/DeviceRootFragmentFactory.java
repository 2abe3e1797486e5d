package veldenia.ambi.ui.main.devices.view;

import c.b.d_2;

import veldenia.ambi.di.dagger.factory.ViewModelFactory;

public final class DeviceRootFragmentFactory implements d_2<DeviceRootFragment> {

  private final d.a.a_2<ViewModelFactory> provider;

  public DeviceRootFragmentFactory(d.a.a_2<ViewModelFactory> provider) {
    this.provider = provider;
  }

  public static DeviceRootFragmentFactory create(d.a.a_2<ViewModelFactory> provider) {
    return new DeviceRootFragmentFactory(provider);
  }

  @Override
  public DeviceRootFragment get() {
    // Each get() takes the ViewModelFactory from the provider and builds a new fragment.
    return new DeviceRootFragment(provider.get());
  }
}
