/*
 * Builds Gcm for dependency injection from four providers, one for each constructor argument, with
 * create as a static shortcut for the constructor.
 */
package veldenia.ambi.gcm;

import androidx.lifecycle.Lifecycle;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.DocumentFolder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Gcm_Factory implements Factory<Gcm> {
    private final Provider<Lifecycle> lifecycleProvider;
    private final Provider<Casa> casaProvider;
    private final Provider<Domain> domainProvider;
    private final Provider<DocumentFolder> storageProvider;

    public Gcm_Factory(
            Provider<Lifecycle> lifecycleProvider,
            Provider<Casa> casaProvider,
            Provider<Domain> domainProvider,
            Provider<DocumentFolder> storageProvider) {
        this.lifecycleProvider = lifecycleProvider;
        this.casaProvider = casaProvider;
        this.domainProvider = domainProvider;
        this.storageProvider = storageProvider;
    }

    @Override
    public Gcm get() {
        // Each call asks every provider again and constructs a new Gcm, which registers itself on
        // the lifecycle, so two calls add two observers.
        return new Gcm(lifecycleProvider.get(), casaProvider.get(), domainProvider.get(), storageProvider.get());
    }

    public static Gcm_Factory create(
            Provider<Lifecycle> lifecycleProvider,
            Provider<Casa> casaProvider,
            Provider<Domain> domainProvider,
            Provider<DocumentFolder> storageProvider) {
        return new Gcm_Factory(lifecycleProvider, casaProvider, domainProvider, storageProvider);
    }
}
