/*
 * Sits between the backend Config and the variant selection: AppModule.provideModel wraps a Config
 * in DeviceVariants, and the helper's checkNotNull guards against a null result. Nothing is
 * cached, so callers share one model only if something outside this class keeps it.
 */
package veldenia.ambi.di.dagger.module;

import com.typesafe.config.Config;
import veldenia.ambi.model.DeviceVariants;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Each get() constructs a new DeviceVariants around the Config instance that backendProvider returns.
 */
public final class AppModule_ProvideModelFactory implements Factory<DeviceVariants> {
    private final Provider<Config> backendProvider;
    private final AppModule module;

    public AppModule_ProvideModelFactory(AppModule appModule, Provider<Config> backendProvider) {
        this.module = appModule;
        this.backendProvider = backendProvider;
    }

    public static AppModule_ProvideModelFactory create(AppModule appModule, Provider<Config> backendProvider) {
        return new AppModule_ProvideModelFactory(appModule, backendProvider);
    }

    /**
     * The Config argument itself is not null-checked here; it is handed to the DeviceVariants
     * constructor as is.
     */
    public static DeviceVariants provideModel(AppModule appModule, Config backend) {
        return Preconditions.checkNotNull(appModule.provideModel(backend), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public DeviceVariants get() {
        return provideModel(this.module, this.backendProvider.get());
    }
}
