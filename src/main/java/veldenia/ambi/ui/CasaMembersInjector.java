/*
 * Lets code outside Casa set Casa's dependencies one field at a time. Each static method takes the
 * target Casa and one value, and writes that value straight into one of Casa's non-private fields.
 * Every method is a single assignment, so calling one twice keeps only the last value, and passing
 * null leaves that field null.
 */
package veldenia.ambi.ui;

import android.bluetooth.BluetoothAdapter;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;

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
 * called in any order. Several parameter names differ from the field they fill: injectModelListener
 * stores pageListener and injectSessionStore stores viewModelFactory.
 */
public final class CasaMembersInjector {
  public static void injectBluetoothAdapter(Casa casa, BluetoothAdapter bluetoothAdapter) {
    casa.bluetoothAdapter = bluetoothAdapter;
  }

  /**
   * The ConnectivityManager is stored in the field named connectivity.
   */
  public static void injectConnectivityManager(Casa casa, ConnectivityManager connectivityManager) {
    casa.connectivity = connectivityManager;
  }

  public static void injectNfcAdapter(Casa casa, NfcAdapter nfcAdapter) {
    casa.nfcAdapter = nfcAdapter;
  }

  /**
   * The dispatching injector passed as injectorHelper ends up in fragmentInjector.
   */
  public static void injectInjectorHelper(Casa casa, dagger.android.DispatchingAndroidInjector<Object> injectorHelper) {
    casa.fragmentInjector = injectorHelper;
  }

  public static void injectModelListener(Casa casa, DaggerFragmentFactory modelListener) {
    casa.pageListener = modelListener;
  }

  public static void injectSessionStore(Casa casa, ViewModelFactory sessionStore) {
    casa.viewModelFactory = sessionStore;
  }

  /**
   * The three connectors go into short fields: this one into bluetooth, and the next two into
   * cloud and hue.
   */
  public static void injectBluetoothConnector(Casa casa, BluetoothConnector bluetoothConnector) {
    casa.bluetooth = bluetoothConnector;
  }

  public static void injectCloudConnector(Casa casa, CloudConnector cloudConnector) {
    casa.cloud = cloudConnector;
  }

  public static void injectHueConnector(Casa casa, HueConnector hueConnector) {
    casa.hue = hueConnector;
  }

  public static void injectGcm(Casa casa, Gcm gcm) {
    casa.gcm = gcm;
  }

  public static void injectIap(Casa casa, Iap iap) {
    casa.iap = iap;
  }

  public static void injectDomain(Casa casa, Domain domain) {
    casa.domain = domain;
  }

  public static void injectEventDispatcher(Casa casa, EventDispatcher eventDispatcher) {
    casa.eventDispatcher = eventDispatcher;
  }

  /**
   * Stores into appInfoProvider. injectModel stores appInfo and injectUtil stores
   * permissionHelper.
   */
  public static void injectVariantSelection(Casa casa,
      DeviceVariants.VariantSelection appInfoProvider) {
    casa.appInfoProvider = appInfoProvider;
  }

  /**
   * This stores a whole DeviceVariants, while injectVariantSelection stores only its nested
   * VariantSelection type.
   */
  public static void injectModel(Casa casa, DeviceVariants model) {
    casa.appInfo = model;
  }

  public static void injectUi(Casa casa, UI ui) {
    casa.ui = ui;
  }

  public static void injectUtil(Casa casa, PermissionChecker util) {
    casa.permissionHelper = util;
  }
}
