package veldenia.ambi.iap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import veldenia.ambi.util.CasaLog;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API 3): binds to it, checks that in-app billing
 * is supported and reads the owned products, keeping only purchases whose signature verifies
 * against the app's public key. One asynchronous operation runs at a time.
 */
public class BillingHelper {

    interface SetupListener {
        void onSetupFinished(IapResult result);
    }

    interface QueryInventoryListener {
        void onQueryInventoryFinished(IapResult result, Inventory inventory);
    }

    // The service's codes are 0 and up; the helper's own codes are negative.
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int REMOTE_EXCEPTION = -1001;
    private static final int BAD_RESPONSE = -1002;

    private final Context context;
    private final String publicKey;
    private boolean debugLog;
    private String debugTag;
    private IInAppBillingService service;
    private ServiceConnection connection;
    private boolean asyncInProgress;
    boolean disposed;

    public BillingHelper(Context context, String publicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        this.debugLog = enable;
        this.debugTag = tag;
    }

    private void logDebug(String msg) {
        if (this.debugLog)
            CasaLog.info(this.debugTag + ": " + msg);
    }

    /**
     * The listener gets the result on the main thread once the service answers, or at once when
     * no billing service is installed.
     */
    public void startSetup(final SetupListener listener) {
        logDebug("starting in-app billing setup");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (disposed)
                    return;
                service = IInAppBillingService.Stub.asInterface(binder);
                try {
                    int response = service.isBillingSupported(3, context.getPackageName(), "inapp");
                    listener.onSetupFinished(new IapResult(response, response == 0 ? "Setup successful." : "In-app billing v3 not supported."));
                } catch (RemoteException e) {
                    listener.onSetupFinished(new IapResult(REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("billing service disconnected");
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        List services = this.context.getPackageManager().queryIntentServices(intent, 0);
        if (!services.isEmpty() && this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            this.connection = connection;
        } else {
            listener.onSetupFinished(new IapResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("disposing");
        this.disposed = true;
        if (this.connection != null)
            this.context.unbindService(this.connection);
        this.connection = null;
        this.service = null;
    }

    /**
     * No purchase flow is started through this helper, so no activity result is its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Runs the query on a new thread and hands the result to the listener on the main thread.
     */
    void queryInventoryAsync(boolean querySkuDetails, List moreSkus, QueryInventoryListener listener) {
        if (this.asyncInProgress)
            throw new IllegalStateException("Can't start refresh inventory because another async operation is in progress.");
        this.asyncInProgress = true;
        new Thread(new QueryInventoryRunnable(this, querySkuDetails, moreSkus, listener, new Handler(Looper.getMainLooper()))).start();
    }

    void flagEndAsync() {
        this.asyncInProgress = false;
    }

    /**
     * Reads the owned in-app products, page by page. Product details (querySkuDetails, moreSkus)
     * are not read by anything here, so they are not fetched.
     */
    Inventory queryInventory(boolean querySkuDetails, List moreSkus) throws IapResponseException {
        IInAppBillingService service = this.service;
        if (service == null)
            throw new IapResponseException(BILLING_UNAVAILABLE, "Billing service not connected.");
        Inventory inventory = new Inventory();
        String token = null;
        try {
            do {
                Bundle owned = service.getPurchases(3, this.context.getPackageName(), "inapp", token);
                int response = owned.getInt("RESPONSE_CODE");
                if (response != 0)
                    throw new IapResponseException(response, "Error refreshing inventory (querying owned items).");
                List<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (items == null || data == null || signatures == null)
                    throw new IapResponseException(BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
                for (int i = 0; i < items.size(); i++) {
                    if (verify(data.get(i), signatures.get(i)))
                        inventory.addPurchase(items.get(i));
                    else
                        CasaLog.info("purchase signature verification failed for " + items.get(i));
                }
                token = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (token != null && token.length() > 0);
        } catch (RemoteException e) {
            throw new IapResponseException(REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        }
        return inventory;
    }

    /**
     * SHA1withRSA over the purchase data, with the app's base64 X.509 public key. A key or
     * signature that does not decode fails.
     */
    private boolean verify(String data, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(this.publicKey, Base64.DEFAULT))));
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            CasaLog.error("verify " + e, e);
            return false;
        }
    }
}
