/*
 * Supplies the DeviceVariants.VariantSelection obtained from selectDefault of the DeviceVariants
 * that modelProvider returns. The provider is asked again on each get(). With a provider that
 * builds a new DeviceVariants per call, such as AppModule_ProvideModelFactory, each selection
 * comes from its own model instance. A null selection is rejected with a NullPointerException by
 * checkNotNull.
 */
package veldenia.ambi.di.dagger.module;

import veldenia.ambi.model.DeviceVariants;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AppModule_ProvideModelBuilderFactory implements Factory<DeviceVariants.VariantSelection> {
    private final AppModule module;
    private final Provider<DeviceVariants> modelProvider;

    public AppModule_ProvideModelBuilderFactory(AppModule appModule, Provider<DeviceVariants> modelProvider) {
        this.module = appModule;
        this.modelProvider = modelProvider;
    }

    public static AppModule_ProvideModelBuilderFactory create(AppModule appModule, Provider<DeviceVariants> modelProvider) {
        return new AppModule_ProvideModelBuilderFactory(appModule, modelProvider);
    }

    public static DeviceVariants.VariantSelection provideModelBuilder(AppModule appModule, DeviceVariants deviceVariants) {
        return Preconditions.checkNotNull(appModule.provideModelBuilder(deviceVariants), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public DeviceVariants.VariantSelection get() {
        return provideModelBuilder(this.module, this.modelProvider.get());
    }
}
