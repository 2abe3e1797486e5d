package veldenia.ambi.iap;

import androidx.lifecycle.Lifecycle;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Providers are read on each get(), not when the factory is built.
 */
public final class IapFactory implements Factory<Iap> {
    private final Provider<Lifecycle> lifecycleProvider;
    private final Provider<Casa> casaProvider;
    private final Provider<Domain> domainProvider;

    public IapFactory(
            Provider<Lifecycle> lifecycleProvider,
            Provider<Casa> casaProvider,
            Provider<Domain> domainProvider) {
        this.lifecycleProvider = lifecycleProvider;
        this.casaProvider = casaProvider;
        this.domainProvider = domainProvider;
    }

    @Override
    public Iap get() {
        return new Iap(lifecycleProvider.get(), casaProvider.get(), domainProvider.get());
    }

    public static IapFactory create(
            Provider<Lifecycle> lifecycleProvider,
            Provider<Casa> casaProvider,
            Provider<Domain> domainProvider) {
        return new IapFactory(lifecycleProvider, casaProvider, domainProvider);
    }
}
