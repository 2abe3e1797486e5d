package veldenia.ambi.app.di.subcomponent;

import veldenia.ambi.MyBroadcastReceiver;

import dagger.android.AndroidInjector;

/**
 * Per-receiver graph: injects the boot receiver.
 */
public interface ReceiverComponent extends AndroidInjector<MyBroadcastReceiver> {

    interface Builder extends AndroidInjector.Factory<MyBroadcastReceiver> {
        @Override
        ReceiverComponent create(MyBroadcastReceiver myBroadcastReceiver);
    }
}
