package veldenia.ambi.model;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.DocumentFolder;

/**
 * Builds a new Domain on every get(), reading each of the four held sources at that moment.
 * Nothing is cached between calls.
 */
public final class DomainFactory implements c.b.d_2<Domain> {
    private final d.a.a_2<androidx.lifecycle.h> lifecycle;
    private final d.a.a_2<Casa> casa;
    private final d.a.a_2<DocumentFolder> utilities;
    private final d.a.a_2<EventDispatcher> dispatcher;

    public DomainFactory(d.a.a_2<androidx.lifecycle.h> lifecycleProvider, d.a.a_2<Casa> casaProvider, d.a.a_2<DocumentFolder> utilitiesProvider, d.a.a_2<EventDispatcher> dispatcherProvider) {
        this.lifecycle = lifecycleProvider;
        this.casa = casaProvider;
        this.utilities = utilitiesProvider;
        this.dispatcher = dispatcherProvider;
    }

    /**
     * Same as calling the constructor.
     */
    public static DomainFactory create(d.a.a_2<androidx.lifecycle.h> lifecycleProvider, d.a.a_2<Casa> casaProvider, d.a.a_2<DocumentFolder> utilitiesProvider, d.a.a_2<EventDispatcher> dispatcherProvider) {
        return new DomainFactory(lifecycleProvider, casaProvider, utilitiesProvider, dispatcherProvider);
    }

    @Override // d.a.a_2
    public Domain get() {
        return new Domain(this.lifecycle.get(), this.casa.get(), this.utilities.get(), this.dispatcher.get());
    }
}
