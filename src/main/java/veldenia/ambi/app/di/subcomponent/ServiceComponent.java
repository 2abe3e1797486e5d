package veldenia.ambi.app.di.subcomponent;

import veldenia.ambi.gcm.GcmListenerService;

import dagger.android.AndroidInjector;

/**
 * Per-service graph: injects the push message service.
 */
public interface ServiceComponent extends AndroidInjector<GcmListenerService> {

    interface Builder extends AndroidInjector.Factory<GcmListenerService> {
        @Override
        ServiceComponent create(GcmListenerService gcmListenerService);
    }
}
