package veldenia.ambi.pages;

import android.content.SharedPreferences;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gateway.hue.HueConnector;
import veldenia.ambi.gcm.Gcm;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

/**
 * Builds a PageManager from ten injected holders, in a fixed argument order.
 */
public final class UiFactory implements c.b.d_2<PageManager> {
  private final d.a.a_2<androidx.lifecycle.h> lifecycle;
  private final d.a.a_2<Casa> activity;
  private final d.a.a_2<androidx.fragment.app.m> fragmentManager;
  private final d.a.a_2<SharedPreferences> preferences;
  private final d.a.a_2<Gcm> gcm;
  private final d.a.a_2<Domain> domain;
  private final d.a.a_2<CloudConnector> cloudConnector;
  private final d.a.a_2<BluetoothConnector> bluetoothConnector;
  private final d.a.a_2<HueConnector> hueConnector;
  private final d.a.a_2<com.google.android.gms.analytics.f> analyticsTracker;

  public UiFactory(
      d.a.a_2<androidx.lifecycle.h> lifecycle,
      d.a.a_2<Casa> activity,
      d.a.a_2<androidx.fragment.app.m> fragmentManager,
      d.a.a_2<SharedPreferences> preferences,
      d.a.a_2<Gcm> gcm,
      d.a.a_2<Domain> domain,
      d.a.a_2<CloudConnector> cloudConnector,
      d.a.a_2<BluetoothConnector> bluetoothConnector,
      d.a.a_2<HueConnector> hueConnector,
      d.a.a_2<com.google.android.gms.analytics.f> analyticsTracker) {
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
   * Same as the constructor; the argument order must match the PageManager parameters that get()
   * fills.
   */
  public static UiFactory create(
      d.a.a_2<androidx.lifecycle.h> lifecycle,
      d.a.a_2<Casa> activity,
      d.a.a_2<androidx.fragment.app.m> fragmentManager,
      d.a.a_2<SharedPreferences> preferences,
      d.a.a_2<Gcm> gcm,
      d.a.a_2<Domain> domain,
      d.a.a_2<CloudConnector> cloudConnector,
      d.a.a_2<BluetoothConnector> bluetoothConnector,
      d.a.a_2<HueConnector> hueConnector,
      d.a.a_2<com.google.android.gms.analytics.f> analyticsTracker) {
    return new UiFactory(lifecycle, activity, fragmentManager, preferences, gcm, domain, cloudConnector, bluetoothConnector, hueConnector, analyticsTracker);
  }

  /**
   * Each call builds a new PageManager and reads every dependency through its holder's get() at
   * that moment, so nothing is cached here.
   */
  @Override
  public PageManager get() {
    return new PageManager(
        lifecycle.get(), activity.get(), fragmentManager.get(), preferences.get(), gcm.get(), domain.get(), cloudConnector.get(), bluetoothConnector.get(), hueConnector.get(), analyticsTracker.get());
  }
}
