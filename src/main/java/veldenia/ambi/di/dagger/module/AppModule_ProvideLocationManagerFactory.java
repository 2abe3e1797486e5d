/*
 * Provides the LocationManager system service. Each get() resolves CasaApplication, asks
 * AppModule.provideLocationManager for the service and passes the result through checkNotNull. A
 * null from getSystemService therefore ends as a NullPointerException carrying the shown message
 * rather than a null reaching the caller.
 */
package veldenia.ambi.di.dagger.module;

import android.location.LocationManager;

import veldenia.ambi.CasaApplication;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AppModule_ProvideLocationManagerFactory implements Factory<LocationManager> {
    private final Provider<CasaApplication> applicationProvider;
    private final AppModule module;

    public AppModule_ProvideLocationManagerFactory(AppModule appModule, Provider<CasaApplication> applicationProvider) {
        this.module = appModule;
        this.applicationProvider = applicationProvider;
    }

    public static LocationManager provideLocationManager(AppModule appModule, CasaApplication casaApplication) {
        return Preconditions.checkNotNull(appModule.provideLocationManager(casaApplication), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static AppModule_ProvideLocationManagerFactory create(AppModule appModule, Provider<CasaApplication> applicationProvider) {
        return new AppModule_ProvideLocationManagerFactory(appModule, applicationProvider);
    }

    @Override
    public LocationManager get() {
        // No result is cached, so each injection repeats the system-service lookup.
        return provideLocationManager(this.module, this.applicationProvider.get());
    }
}
