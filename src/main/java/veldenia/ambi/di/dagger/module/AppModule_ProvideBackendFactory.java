/*
 * Supplies the Config held by CasaApplication. Nothing is copied or cached here, so whatever
 * getBackend returns at each call is passed through as is, once it has passed the null check.
 */
package veldenia.ambi.di.dagger.module;

import com.typesafe.config.Config;
import veldenia.ambi.CasaApplication;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Each get() resolves the application and returns the Config instance from its getBackend().
 */
public final class AppModule_ProvideBackendFactory implements Factory<Config> {
    private final Provider<CasaApplication> applicationProvider;
    private final AppModule module;

    public AppModule_ProvideBackendFactory(AppModule appModule, Provider<CasaApplication> applicationProvider) {
        this.module = appModule;
        this.applicationProvider = applicationProvider;
    }

    /**
     * If getBackend returns null, checkNotNull throws a NullPointerException with this message, so
     * a null backend fails here at injection rather than where the Config is first read.
     */
    public static Config provideBackend(AppModule appModule, CasaApplication casaApplication) {
        return Preconditions.checkNotNull(appModule.provideBackend(casaApplication), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static AppModule_ProvideBackendFactory create(AppModule appModule, Provider<CasaApplication> applicationProvider) {
        return new AppModule_ProvideBackendFactory(appModule, applicationProvider);
    }

    @Override
    public Config get() {
        return provideBackend(this.module, this.applicationProvider.get());
    }
}
