/*
 * Produces the NFC adapter for the Casa activity by passing the activity from casaProvider to
 * ActivityModule.provideNfcAdapter on each get(). Unlike the other ActivityModule factories, this
 * one has no null check. NfcAdapter.getDefaultAdapter returns null on devices without NFC, and
 * that null reaches the caller unchanged.
 */
package veldenia.ambi.di.dagger.module;

import android.nfc.NfcAdapter;

import veldenia.ambi.ui.Casa;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class ActivityModule_ProvideNfcAdapterFactory implements Factory<NfcAdapter> {
    private final Provider<Casa> casaProvider;
    private final ActivityModule module;

    public ActivityModule_ProvideNfcAdapterFactory(ActivityModule activityModule, Provider<Casa> casaProvider) {
        this.module = activityModule;
        this.casaProvider = casaProvider;
    }

    public static NfcAdapter provideNfcAdapter(ActivityModule activityModule, Casa casa) {
        return activityModule.provideNfcAdapter(casa);
    }

    public static ActivityModule_ProvideNfcAdapterFactory create(ActivityModule activityModule, Provider<Casa> casaProvider) {
        return new ActivityModule_ProvideNfcAdapterFactory(activityModule, casaProvider);
    }

    @Override
    public NfcAdapter get() {
        return provideNfcAdapter(this.module, this.casaProvider.get());
    }
}
