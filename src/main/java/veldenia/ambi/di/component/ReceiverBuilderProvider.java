/*
 * Supplies a new ReceiverBuilder bound to the given DaggerAppComponent on each get; it is the
 * MyBroadcastReceiver entry in that component's injector map.
 */
package veldenia.ambi.di.component;

import veldenia.ambi.app.di.subcomponent.ReceiverComponent;

import javax.inject.Provider;

class ReceiverBuilderProvider implements Provider<ReceiverComponent.Builder> {
    final DaggerAppComponent receiverComponentBuilderProvider;

    ReceiverBuilderProvider(DaggerAppComponent daggerAppComponent) {
        this.receiverComponentBuilderProvider = daggerAppComponent;
    }

    @Override
    public ReceiverComponent.Builder get() {
        return this.receiverComponentBuilderProvider.new ReceiverBuilder();
    }
}
