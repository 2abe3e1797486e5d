package veldenia.ambi.ui;

import android.bluetooth.BluetoothAdapter;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;

import dagger.MembersInjector;

import veldenia.ambi.di.dagger.factory.DaggerFragmentFactory;
import veldenia.ambi.di.dagger.factory.ViewModelFactory;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gateway.hue.HueConnector;
import veldenia.ambi.gcm.Gcm;
import veldenia.ambi.iap.Iap;
import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.ambi.util.PermissionChecker;

/**
 * Static helpers that each assign one field of Casa directly, with no null checks, so they can be
 * called in any order. Several parameter names differ from the field they fill: setModelListener
 * stores fragmentFactory and setSessionStore stores viewModelFactory.
 */
public final class CasaMembersInjector implements MembersInjector<Casa> {
  public static void setBluetoothAdapter(Casa casa, BluetoothAdapter bluetoothAdapter) {
    casa.bluetoothAdapter = bluetoothAdapter;
  }

  public static void setConnectivityManager(Casa casa, ConnectivityManager connectivityManager) {
    casa.connectivityManager = connectivityManager;
  }

  public static void setNfcAdapter(Casa casa, NfcAdapter nfcAdapter) {
    casa.nfcAdapter = nfcAdapter;
  }

  public static void setInjectorHelper(Casa casa, dagger.android.DispatchingAndroidInjector<Object> injectorHelper) {
    casa.injector = injectorHelper;
  }

  public static void setModelListener(Casa casa, DaggerFragmentFactory modelListener) {
    casa.fragmentFactory = modelListener;
  }

  public static void setSessionStore(Casa casa, ViewModelFactory sessionStore) {
    casa.viewModelFactory = sessionStore;
  }

  public static void setBluetoothConnector(Casa casa, BluetoothConnector bluetoothConnector) {
    casa.bluetoothConnector = bluetoothConnector;
  }

  public static void setCloudConnector(Casa casa, CloudConnector cloudConnector) {
    casa.cloudConnector = cloudConnector;
  }

  public static void setHueConnector(Casa casa, HueConnector hueConnector) {
    casa.hueConnector = hueConnector;
  }

  public static void setGcm(Casa casa, Gcm gcm) {
    casa.gcm = gcm;
  }

  public static void setIap(Casa casa, Iap iap) {
    casa.iap = iap;
  }

  public static void setDomain(Casa casa, Domain domain) {
    casa.domain = domain;
  }

  public static void setEventDispatcher(Casa casa, EventDispatcher eventDispatcher) {
    casa.eventDispatcher = eventDispatcher;
  }

  /**
   * Stores into variantSelection. setModel stores deviceVariants and setUtil stores
   * permissionChecker.
   */
  public static void setAppInfoProvider(Casa casa,
      DeviceVariants.VariantSelection appInfoProvider) {
    casa.variantSelection = appInfoProvider;
  }

  public static void setModel(Casa casa, DeviceVariants model) {
    casa.deviceVariants = model;
  }

  public static void setUi(Casa casa, UI ui) {
    casa.ui = ui;
  }

  public static void setUtil(Casa casa, PermissionChecker util) {
    casa.permissionChecker = util;
  }
}
