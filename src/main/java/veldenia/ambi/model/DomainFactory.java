/*
 * A Dagger factory that builds a new Domain on every get call from four injected providers:
 * lifecycle, Casa, DocumentFolder and EventDispatcher. The providers are stored at construction
 * and queried only inside get, so each Domain gets whatever instances the providers hand out at
 * that moment. create is a static shortcut for the constructor.
 */
package veldenia.ambi.model;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.DocumentFolder;

public final class DomainFactory implements dagger.internal.Factory<Domain> {
    private final javax.inject.Provider<androidx.lifecycle.Lifecycle> lifecycle;
    private final javax.inject.Provider<Casa> casa;
    private final javax.inject.Provider<DocumentFolder> utilities;
    private final javax.inject.Provider<EventDispatcher> dispatcher;

    public DomainFactory(javax.inject.Provider<androidx.lifecycle.Lifecycle> lifecycleProvider, javax.inject.Provider<Casa> casaProvider, javax.inject.Provider<DocumentFolder> utilitiesProvider, javax.inject.Provider<EventDispatcher> dispatcherProvider) {
        this.lifecycle = lifecycleProvider;
        this.casa = casaProvider;
        this.utilities = utilitiesProvider;
        this.dispatcher = dispatcherProvider;
    }

    public static DomainFactory create(javax.inject.Provider<androidx.lifecycle.Lifecycle> lifecycleProvider, javax.inject.Provider<Casa> casaProvider, javax.inject.Provider<DocumentFolder> utilitiesProvider, javax.inject.Provider<EventDispatcher> dispatcherProvider) {
        return new DomainFactory(lifecycleProvider, casaProvider, utilitiesProvider, dispatcherProvider);
    }

    @Override // javax.inject.Provider
    public Domain get() {
        // Argument order follows the Domain constructor: lifecycle, Casa, folder, dispatcher.
        return new Domain(this.lifecycle.get(), this.casa.get(), this.utilities.get(), this.dispatcher.get());
    }
}
