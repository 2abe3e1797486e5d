/*
 * Provides the app's preferences file. Each get() resolves CasaApplication and opens, through
 * AppModule, the private preferences file named after Casa's simple class name. Android returns
 * the same SharedPreferences instance for the same name within a process, so repeated injections
 * share data without any caching here.
 */
package veldenia.ambi.di.dagger.module;

import android.content.SharedPreferences;

import veldenia.ambi.CasaApplication;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AppModule_ProvideSharedPreferencesFactory implements Factory<SharedPreferences> {
    private final Provider<CasaApplication> applicationProvider;
    private final AppModule module;

    public AppModule_ProvideSharedPreferencesFactory(AppModule appModule, Provider<CasaApplication> applicationProvider) {
        this.module = appModule;
        this.applicationProvider = applicationProvider;
    }

    /**
     * checkNotNull turns a null from getSharedPreferences into a NullPointerException with the
     * fixed message.
     */
    public static SharedPreferences provideSharedPreferences(AppModule appModule, CasaApplication casaApplication) {
        return Preconditions.checkNotNull(appModule.provideSharedPreferences(casaApplication), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static AppModule_ProvideSharedPreferencesFactory create(AppModule appModule, Provider<CasaApplication> applicationProvider) {
        return new AppModule_ProvideSharedPreferencesFactory(appModule, applicationProvider);
    }

    @Override
    public SharedPreferences get() {
        return provideSharedPreferences(this.module, this.applicationProvider.get());
    }
}
