package veldenia.ambi.gateway.hue;

import androidx.lifecycle.Lifecycle;

import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.model.Domain;

/**
 * Each get() builds a new HueConnector from the providers' current values.
 */
public final class HueConnectorFactory implements c.b.d_2<HueConnector> {
    private final d.a.a_2<Lifecycle> contextProvider;

    private final d.a.a_2<Domain> domainProvider;

    private final d.a.a_2<DeviceVariants.VariantSelection> manufacturerProvider;

    public HueConnectorFactory(
            d.a.a_2<Lifecycle> contextProvider,
            d.a.a_2<Domain> domainProvider,
            d.a.a_2<DeviceVariants.VariantSelection> manufacturerProvider) {
        this.contextProvider = contextProvider;
        this.domainProvider = domainProvider;
        this.manufacturerProvider = manufacturerProvider;
    }

    @Override
    public HueConnector get() {
        return new HueConnector(contextProvider.get(), domainProvider.get(), manufacturerProvider.get());
    }

    public static HueConnectorFactory create(
            d.a.a_2<Lifecycle> contextProvider,
            d.a.a_2<Domain> domainProvider,
            d.a.a_2<DeviceVariants.VariantSelection> manufacturerProvider) {
        return new HueConnectorFactory(contextProvider, domainProvider, manufacturerProvider);
    }
}
