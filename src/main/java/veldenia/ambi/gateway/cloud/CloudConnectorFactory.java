/*
 * Dagger Factory that builds a CloudConnector from five injected providers. Each get() call asks
 * every provider for a fresh value and constructs a new CloudConnector, so this factory caches
 * nothing.
 */
package veldenia.ambi.gateway.cloud;

import android.bluetooth.BluetoothAdapter;
import android.net.ConnectivityManager;

import androidx.lifecycle.Lifecycle;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CloudConnectorFactory implements Factory<CloudConnector> {
    private final Provider<BluetoothAdapter> bluetoothProvider;
    private final Provider<ConnectivityManager> connectivityProvider;
    private final Provider<Casa> casaProvider;
    private final Provider<Domain> domainProvider;
    /**
     * Holds the Lifecycle provider under the name activityProvider; it is filled from the
     * lifecycleProvider parameter.
     */
    private final Provider<Lifecycle> activityProvider;

    /**
     * The parameter order (lifecycle, Casa, Bluetooth, connectivity, domain) differs from the
     * field order. It does match the order get() passes to CloudConnector, so callers must keep to
     * it.
     */
    public CloudConnectorFactory(Provider<Lifecycle> lifecycleProvider, Provider<Casa> casaProvider, Provider<BluetoothAdapter> bluetoothProvider, Provider<ConnectivityManager> connectivityProvider, Provider<Domain> domainProvider) {
        this.activityProvider = lifecycleProvider;
        this.casaProvider = casaProvider;
        this.bluetoothProvider = bluetoothProvider;
        this.connectivityProvider = connectivityProvider;
        this.domainProvider = domainProvider;
    }

    /**
     * Static entry point with the same argument order as the constructor; it only wraps the
     * constructor.
     */
    public static CloudConnectorFactory create(Provider<Lifecycle> lifecycleProvider, Provider<Casa> casaProvider, Provider<BluetoothAdapter> bluetoothProvider, Provider<ConnectivityManager> connectivityProvider, Provider<Domain> domainProvider) {
        return new CloudConnectorFactory(lifecycleProvider, casaProvider, bluetoothProvider, connectivityProvider, domainProvider);
    }

    @Override
    public CloudConnector get() {
        // Providers are read in the order lifecycle, Casa, BluetoothAdapter, ConnectivityManager,
        // Domain, matching CloudConnector's constructor.
        return new CloudConnector(
                this.activityProvider.get(),
                this.casaProvider.get(),
                this.bluetoothProvider.get(),
                this.connectivityProvider.get(),
                this.domainProvider.get());
    }
}
