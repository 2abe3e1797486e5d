/*
 * Dagger factory that builds a HueConnector from three providers, fetching a fresh lifecycle,
 * domain and variant selection on each get call.
 */
package veldenia.ambi.gateway.hue;

import androidx.lifecycle.Lifecycle;

import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.model.Domain;

public final class HueConnectorFactory implements dagger.internal.Factory<HueConnector> {
    private final javax.inject.Provider<Lifecycle> contextProvider;

    private final javax.inject.Provider<Domain> domainProvider;

    private final javax.inject.Provider<DeviceVariants.VariantSelection> manufacturerProvider;

    public HueConnectorFactory(
            javax.inject.Provider<Lifecycle> contextProvider,
            javax.inject.Provider<Domain> domainProvider,
            javax.inject.Provider<DeviceVariants.VariantSelection> manufacturerProvider) {
        this.contextProvider = contextProvider;
        this.domainProvider = domainProvider;
        this.manufacturerProvider = manufacturerProvider;
    }

    @Override
    public HueConnector get() {
        // Each call builds a new HueConnector, which registers itself with the lifecycle, so two
        // calls yield two observers.
        return new HueConnector(contextProvider.get(), domainProvider.get(), manufacturerProvider.get());
    }

    /**
     * Static creator matching the constructor; it only stores the providers and calls none of
     * them.
     */
    public static HueConnectorFactory create(
            javax.inject.Provider<Lifecycle> contextProvider,
            javax.inject.Provider<Domain> domainProvider,
            javax.inject.Provider<DeviceVariants.VariantSelection> manufacturerProvider) {
        return new HueConnectorFactory(contextProvider, domainProvider, manufacturerProvider);
    }
}
