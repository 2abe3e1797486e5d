/*
 * Builds application-wide services from CasaApplication: an analytics tracker, the backend Config
 * and the device-variant model built on it, the Bluetooth, connectivity and location system
 * services, and a preferences file. Several methods feed one another. provideBackend's Config can
 * go into provideModel, and its DeviceVariants into provideModelBuilder. Likewise,
 * provideBluetoothManager's result is the input that provideBluetoothAdapter takes.
 */
package veldenia.ambi.di.dagger.module;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import com.typesafe.config.Config;
import veldenia.ambi.CasaApplication;
import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.ui.Casa;

public class AppModule {
    public Tracker provideAnalyticsTracker(CasaApplication casaApplication) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(casaApplication.getApplicationContext());
        // Automatic activity reporting is switched on for the application before the tracker is
        // created.
        analytics.enableAutoActivityReports(casaApplication);
        return analytics.newTracker("UA-00000000-0");
    }

    public Config provideBackend(CasaApplication casaApplication) {
        return casaApplication.getBackend();
    }

    public DeviceVariants provideModel(Config backend) {
        return new DeviceVariants(backend);
    }

    public DeviceVariants.VariantSelection provideModelBuilder(DeviceVariants model) {
        return model.selectDefault();
    }

    public BluetoothManager provideBluetoothManager(CasaApplication casaApplication) {
        // A returned service of another type throws ClassCastException.
        return (BluetoothManager) casaApplication.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public BluetoothAdapter provideBluetoothAdapter(BluetoothManager bluetoothManager) {
        // On a device without Bluetooth, getAdapter returns null, and this method passes that null
        // on.
        return bluetoothManager.getAdapter();
    }

    public ConnectivityManager provideConnectivityManager(CasaApplication casaApplication) {
        // If the service lookup returns null, the cast keeps it null rather than throwing, leaving
        // the null check to the caller.
        return (ConnectivityManager) casaApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public LocationManager provideLocationManager(CasaApplication casaApplication) {
        return (LocationManager) casaApplication.getSystemService(Context.LOCATION_SERVICE);
    }

    public SharedPreferences provideSharedPreferences(CasaApplication casaApplication) {
        // The preferences file is named after Casa's simple class name and opened with mode 0,
        // which is Context.MODE_PRIVATE.
        return casaApplication.getSharedPreferences(Casa.class.getSimpleName(), 0);
    }
}
