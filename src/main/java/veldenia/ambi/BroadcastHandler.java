package veldenia.ambi;

import veldenia.ambi.util.DocumentFolder;

/**
 * Members injector of MyBroadcastReceiver.
 */
public final class BroadcastHandler {
    public static void inject(MyBroadcastReceiver receiver, DocumentFolder storage) {
        receiver.storage = storage;
    }
}
