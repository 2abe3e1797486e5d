/*
 * Supplies a new ServiceBuilder bound to the given DaggerAppComponent on each get; it is the
 * GcmListenerService entry in that component's injector map.
 */
package veldenia.ambi.di.component;

import veldenia.ambi.app.di.subcomponent.ServiceComponent;

import javax.inject.Provider;

class ServiceBuilderProvider implements Provider<ServiceComponent.Builder> {
    final DaggerAppComponent serviceComponentBuilderProvider;

    ServiceBuilderProvider(DaggerAppComponent daggerAppComponent) {
        this.serviceComponentBuilderProvider = daggerAppComponent;
    }

    @Override
    public ServiceComponent.Builder get() {
        return this.serviceComponentBuilderProvider.new ServiceBuilder();
    }
}
