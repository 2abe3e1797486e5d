/*
 * Dagger factory that builds an EventDispatcher from a Lifecycle and a Casa, both taken from
 * providers.
 */
package veldenia.ambi.model;

import androidx.lifecycle.Lifecycle;

import veldenia.ambi.ui.Casa;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventDispatcherFactory implements Factory<EventDispatcher> {

    private final Provider<Lifecycle> lifecycleProvider;

    private final Provider<Casa> casaProvider;

    public EventDispatcherFactory(Provider<Lifecycle> provider, Provider<Casa> provider2) {
        this.lifecycleProvider = provider;
        this.casaProvider = provider2;
    }

    public static EventDispatcherFactory create(Provider<Lifecycle> provider, Provider<Casa> provider2) {
        return new EventDispatcherFactory(provider, provider2);
    }

    @Override
    public EventDispatcher get() {
        // Both providers are asked on every call, so each get returns a new dispatcher bound to
        // whatever they supply at that moment.
        return new EventDispatcher(this.lifecycleProvider.get(), this.casaProvider.get());
    }
}
