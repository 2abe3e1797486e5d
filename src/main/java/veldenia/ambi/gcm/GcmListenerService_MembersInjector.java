/*
 * Fills GcmListenerService's storage field for the injector; injectStorage does the assignment,
 * and injectMembers leaves the instance unchanged.
 */
package veldenia.ambi.gcm;

import veldenia.ambi.util.DocumentFolder;

import dagger.MembersInjector;

public final class GcmListenerService_MembersInjector implements MembersInjector<GcmListenerService> {
    public static void injectStorage(GcmListenerService instance, DocumentFolder storage) {
        instance.storage = storage;
    }

    @Override
    public void injectMembers(GcmListenerService instance) {
        // The storage is set through injectStorage
    }
}
