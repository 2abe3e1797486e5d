/*
 * Derives activity-level objects from the Casa activity on each call: its Lifecycle, its support
 * fragment manager and the device's default NFC adapter.
 */
package veldenia.ambi.di.dagger.module;

import android.nfc.NfcAdapter;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import veldenia.ambi.ui.Casa;

public class ActivityModule {
    public Lifecycle provideLifecycleOwner(Casa casa) {
        return casa.getLifecycle();
    }

    public FragmentManager provideFragmentManager(Casa casa) {
        return casa.getSupportFragmentManager();
    }

    public NfcAdapter provideNfcAdapter(Casa casa) {
        return NfcAdapter.getDefaultAdapter(casa);
    }
}
