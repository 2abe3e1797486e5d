/*
 * Returns the ConnectivityManager system service of CasaApplication, looked up again on each get()
 * through AppModule.provideConnectivityManager. A null lookup result passes through the module's
 * cast. The static helper's checkNotNull then stops it by throwing a NullPointerException with the
 * shown message.
 */
package veldenia.ambi.di.dagger.module;

import android.net.ConnectivityManager;

import veldenia.ambi.CasaApplication;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AppModule_ProvideConnectivityManagerFactory implements Factory<ConnectivityManager> {
    private final Provider<CasaApplication> applicationProvider;
    private final AppModule module;

    public AppModule_ProvideConnectivityManagerFactory(AppModule appModule, Provider<CasaApplication> applicationProvider) {
        this.module = appModule;
        this.applicationProvider = applicationProvider;
    }

    /**
     * Static so the lookup and check can run without a factory object; create() and the
     * constructor only store the module and provider.
     */
    public static ConnectivityManager provideConnectivityManager(AppModule appModule, CasaApplication casaApplication) {
        return Preconditions.checkNotNull(appModule.provideConnectivityManager(casaApplication), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static AppModule_ProvideConnectivityManagerFactory create(AppModule appModule, Provider<CasaApplication> applicationProvider) {
        return new AppModule_ProvideConnectivityManagerFactory(appModule, applicationProvider);
    }

    @Override
    public ConnectivityManager get() {
        return provideConnectivityManager(this.module, this.applicationProvider.get());
    }
}
