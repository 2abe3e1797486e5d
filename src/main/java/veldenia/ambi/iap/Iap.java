/*
 * Connects in-app billing when the activity starts and releases it on destroy. On ON_START it
 * creates one BillingHelper with the public key and starts setup, with IapSetupListener receiving
 * the outcome, unless the domain reports unlimited access. On ON_DESTROY, disposeBilling tears the
 * helper down and clears the field so a later start can connect again. Activity results reach the
 * helper through handleActivityResult.
 */
package veldenia.ambi.iap;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;

public class Iap implements LifecycleObserver {

    public Iap(Lifecycle lifecycle, Casa casa, Domain domain) {
        this.casa = casa;
        this.domain = domain;
        lifecycle.addObserver(this);
    }

    BillingHelper billing;
    final Domain domain;
    private final Casa casa;

    private void connectBilling() {
        // At most one helper exists; further starts keep the existing one.
        if (this.billing != null)
            return;
        String publicKey = this.publicKey();

        this.billing = new BillingHelper(this.casa, publicKey);
        this.billing.enableDebugLogging(false, "CASA");
        this.billing.startSetup(new IapSetupListener(this));
    }

    final void disposeBilling() {
        if (this.billing == null)
            return;
        try {
            this.billing.dispose();
        } catch (Throwable e) {
            CasaLog.error("closeIAP " + e, e);
        } finally {
            // Cleared even when dispose throws, so the next connectBilling builds a fresh helper.
            this.billing = null;
        }
    }

    private String publicKey() {
        return "YOUR_BASE64_PUBLIC_KEY";
    }

    public String getProductId() {
        return "YOUR_SENDER_ID";
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The field is read once, so the null check and the call use the same helper.
        BillingHelper billing = this.billing;
        // Returns false when no helper is connected.
        return billing != null && billing.handleActivityResult(requestCode, resultCode, data);
    }

    public boolean isProductId(String productId) {
        // productId must be non-null, since equals is called on it.
        return productId.equals(this.getProductId());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        this.disposeBilling();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        if (!this.domain.isUnlimitedAccess()) {
            // Setup failures are only logged, so the start itself is not interrupted.
            try {
                this.connectBilling();
            } catch (Throwable e) {
                CasaLog.error("checkBilling failed " + e, e);
            }
        }
    }

}
