/*
 * Hands out a Tracker by resolving CasaApplication from its provider and running
 * AppModule.provideAnalyticsTracker through the static helper on each get(). Each call therefore
 * creates a new tracker and switches auto activity reports on again. Preconditions.checkNotNull
 * rejects a null tracker with a NullPointerException carrying the fixed message.
 */
package veldenia.ambi.di.dagger.module;

import com.google.android.gms.analytics.Tracker;

import veldenia.ambi.CasaApplication;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AppModule_ProvideAnalyticsTrackerFactory implements Factory<Tracker> {
    private final Provider<CasaApplication> applicationProvider;
    private final AppModule module;

    public AppModule_ProvideAnalyticsTrackerFactory(AppModule appModule, Provider<CasaApplication> applicationProvider) {
        this.module = appModule;
        this.applicationProvider = applicationProvider;
    }

    public static AppModule_ProvideAnalyticsTrackerFactory create(AppModule appModule, Provider<CasaApplication> applicationProvider) {
        return new AppModule_ProvideAnalyticsTrackerFactory(appModule, applicationProvider);
    }

    /**
     * Callable without a factory instance; the null check is its only addition to the module
     * method.
     */
    public static Tracker provideAnalyticsTracker(AppModule appModule, CasaApplication casaApplication) {
        return Preconditions.checkNotNull(appModule.provideAnalyticsTracker(casaApplication), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Tracker get() {
        return provideAnalyticsTracker(this.module, this.applicationProvider.get());
    }
}
