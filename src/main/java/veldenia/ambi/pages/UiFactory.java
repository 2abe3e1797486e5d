/*
 * Turns ten javax.inject.Provider fields into UI instances. Construction or the static create only
 * stores the providers; each get() call pulls one value from every provider, in field order from
 * lifecycle to analyticsTracker, and passes them to the UI constructor. Because
 * dagger.internal.Factory is itself a javax.inject.Provider, an instance fits wherever a Provider
 * of UI is expected.
 */
package veldenia.ambi.pages;

import android.content.SharedPreferences;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gateway.hue.HueConnector;
import veldenia.ambi.gcm.Gcm;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

/**
 * Builds a UI from ten injected holders, in a fixed argument order.
 */
public final class UiFactory implements dagger.internal.Factory<UI> {
  /**
   * get() reads the fields in this order, so a new dependency must take the same position in the
   * fields, both parameter lists and the get() call.
   */
  private final javax.inject.Provider<androidx.lifecycle.Lifecycle> lifecycle;
  private final javax.inject.Provider<Casa> activity;
  private final javax.inject.Provider<androidx.fragment.app.FragmentManager> fragmentManager;
  private final javax.inject.Provider<SharedPreferences> preferences;
  private final javax.inject.Provider<Gcm> gcm;
  private final javax.inject.Provider<Domain> domain;
  private final javax.inject.Provider<CloudConnector> cloudConnector;
  private final javax.inject.Provider<BluetoothConnector> bluetoothConnector;
  private final javax.inject.Provider<HueConnector> hueConnector;
  private final javax.inject.Provider<com.google.android.gms.analytics.Tracker> analyticsTracker;

  public UiFactory(
      javax.inject.Provider<androidx.lifecycle.Lifecycle> lifecycle,
      javax.inject.Provider<Casa> activity,
      javax.inject.Provider<androidx.fragment.app.FragmentManager> fragmentManager,
      javax.inject.Provider<SharedPreferences> preferences,
      javax.inject.Provider<Gcm> gcm,
      javax.inject.Provider<Domain> domain,
      javax.inject.Provider<CloudConnector> cloudConnector,
      javax.inject.Provider<BluetoothConnector> bluetoothConnector,
      javax.inject.Provider<HueConnector> hueConnector,
      javax.inject.Provider<com.google.android.gms.analytics.Tracker> analyticsTracker) {
    // Providers are stored without being called, so nothing is resolved until get(); a null
    // provider fails only there, with a NullPointerException.
    this.lifecycle = lifecycle;
    this.activity = activity;
    this.fragmentManager = fragmentManager;
    this.preferences = preferences;
    this.gcm = gcm;
    this.domain = domain;
    this.cloudConnector = cloudConnector;
    this.bluetoothConnector = bluetoothConnector;
    this.hueConnector = hueConnector;
    this.analyticsTracker = analyticsTracker;
  }

  /**
   * Same as the constructor; the argument order must match the UI parameters that get()
   * fills.
   */
  public static UiFactory create(
      javax.inject.Provider<androidx.lifecycle.Lifecycle> lifecycle,
      javax.inject.Provider<Casa> activity,
      javax.inject.Provider<androidx.fragment.app.FragmentManager> fragmentManager,
      javax.inject.Provider<SharedPreferences> preferences,
      javax.inject.Provider<Gcm> gcm,
      javax.inject.Provider<Domain> domain,
      javax.inject.Provider<CloudConnector> cloudConnector,
      javax.inject.Provider<BluetoothConnector> bluetoothConnector,
      javax.inject.Provider<HueConnector> hueConnector,
      javax.inject.Provider<com.google.android.gms.analytics.Tracker> analyticsTracker) {
    // A plain pass-through that returns a separate factory on each call.
    return new UiFactory(lifecycle, activity, fragmentManager, preferences, gcm, domain, cloudConnector, bluetoothConnector, hueConnector, analyticsTracker);
  }

  /**
   * Each call builds a new UI and reads every dependency through its holder's get() at
   * that moment, so nothing is cached here.
   */
  @Override
  public UI get() {
    // Arguments are evaluated left to right, so lifecycle is resolved first and analyticsTracker
    // last; an exception from any provider ends the call with no UI returned.
    return new UI(
        lifecycle.get(), activity.get(), fragmentManager.get(), preferences.get(), gcm.get(), domain.get(), cloudConnector.get(), bluetoothConnector.get(), hueConnector.get(), analyticsTracker.get());
  }
}
