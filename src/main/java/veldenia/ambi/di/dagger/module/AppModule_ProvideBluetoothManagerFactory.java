/*
 * Gets the BluetoothManager system service from CasaApplication through AppModule on each get(),
 * resolving the application from its provider each time. The module's cast lets a null service
 * through. The static helper's checkNotNull is therefore where a missing service surfaces, as a
 * NullPointerException with the fixed message.
 */
package veldenia.ambi.di.dagger.module;

import android.bluetooth.BluetoothManager;

import veldenia.ambi.CasaApplication;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AppModule_ProvideBluetoothManagerFactory implements Factory<BluetoothManager> {
    private final Provider<CasaApplication> applicationProvider;
    private final AppModule module;

    public AppModule_ProvideBluetoothManagerFactory(AppModule appModule, Provider<CasaApplication> applicationProvider) {
        this.module = appModule;
        this.applicationProvider = applicationProvider;
    }

    public static BluetoothManager provideBluetoothManager(AppModule appModule, CasaApplication casaApplication) {
        return Preconditions.checkNotNull(appModule.provideBluetoothManager(casaApplication), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static AppModule_ProvideBluetoothManagerFactory create(AppModule appModule, Provider<CasaApplication> applicationProvider) {
        return new AppModule_ProvideBluetoothManagerFactory(appModule, applicationProvider);
    }

    @Override
    public BluetoothManager get() {
        // A ClassCastException from the module's cast or a NullPointerException from the check
        // propagates out of get() unchanged.
        return provideBluetoothManager(this.module, this.applicationProvider.get());
    }
}
