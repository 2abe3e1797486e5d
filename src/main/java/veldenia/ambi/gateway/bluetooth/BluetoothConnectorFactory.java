/*
 * Dagger factory that builds a BluetoothConnector from five injected providers: the lifecycle, the
 * Casa activity, the location manager, the Bluetooth adapter and the Domain. The constructor and
 * the static create method only store the providers. get resolves each provider at call time and
 * returns a new connector on every call.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BluetoothConnectorFactory implements Factory<BluetoothConnector> {
    private final Provider<androidx.lifecycle.Lifecycle> lifecycleOwner;
    private final Provider<Casa> activity;
    private final Provider<LocationManager> locationManager;
    private final Provider<BluetoothAdapter> bluetoothAdapter;
    private final Provider<Domain> domain;

    public BluetoothConnectorFactory(Provider<androidx.lifecycle.Lifecycle> lifecycleOwner, Provider<Casa> activity, Provider<LocationManager> locationManager, Provider<BluetoothAdapter> bluetoothAdapter, Provider<Domain> domain) {
        this.lifecycleOwner = lifecycleOwner;
        this.activity = activity;
        this.locationManager = locationManager;
        this.bluetoothAdapter = bluetoothAdapter;
        this.domain = domain;
    }

    public static BluetoothConnectorFactory create(Provider<androidx.lifecycle.Lifecycle> lifecycleOwner, Provider<Casa> activity, Provider<LocationManager> locationManager, Provider<BluetoothAdapter> bluetoothAdapter, Provider<Domain> domain) {
        return new BluetoothConnectorFactory(lifecycleOwner, activity, locationManager, bluetoothAdapter, domain);
    }

    @Override
    public BluetoothConnector get() {
        // Providers are read in constructor argument order, and each get uses whatever instance
        // each provider supplies at that moment.
        return new BluetoothConnector(lifecycleOwner.get(), activity.get(), locationManager.get(), bluetoothAdapter.get(), domain.get());
    }
}
