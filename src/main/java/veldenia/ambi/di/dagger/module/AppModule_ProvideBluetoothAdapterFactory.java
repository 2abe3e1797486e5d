/*
 * Turns the BluetoothManager from managerProvider into its BluetoothAdapter through
 * AppModule.provideBluetoothAdapter on each get(). Unlike the BluetoothManager factory, this one
 * applies no null check. On a device without Bluetooth, the adapter is null and is returned to the
 * caller as is.
 */
package veldenia.ambi.di.dagger.module;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class AppModule_ProvideBluetoothAdapterFactory implements Factory<BluetoothAdapter> {
    private final Provider<BluetoothManager> managerProvider;
    private final AppModule module;

    public AppModule_ProvideBluetoothAdapterFactory(AppModule appModule, Provider<BluetoothManager> managerProvider) {
        this.module = appModule;
        this.managerProvider = managerProvider;
    }

    public static BluetoothAdapter provideBluetoothAdapter(AppModule appModule, BluetoothManager bluetoothManager) {
        return appModule.provideBluetoothAdapter(bluetoothManager);
    }

    public static AppModule_ProvideBluetoothAdapterFactory create(AppModule appModule, Provider<BluetoothManager> managerProvider) {
        return new AppModule_ProvideBluetoothAdapterFactory(appModule, managerProvider);
    }

    @Override
    public BluetoothAdapter get() {
        return provideBluetoothAdapter(this.module, this.managerProvider.get());
    }
}
