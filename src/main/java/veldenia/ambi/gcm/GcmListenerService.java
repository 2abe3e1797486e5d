/*
 * Receives Firebase push messages and records each through Gcm.recordGcmMessage for the next sync.
 * The exception is a network of "w:closed" while closedAlerts is set: that message brings Casa
 * forward as the home activity, and only when a gw file exists. storage comes from injection in
 * onCreate and must be set before a message is handled.
 */
package veldenia.ambi.gcm;

import android.content.Context;
import android.content.Intent;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DocumentFolder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dagger.android.AndroidInjection;

import java.io.File;
import java.util.Map;

public class GcmListenerService extends FirebaseMessagingService {

    /**
     * While false, "w:closed" messages are recorded like any other.
     */
    public static boolean closedAlerts = false;

    DocumentFolder storage;

    public void launchHome(Context ctx) {
        // Without the gw file the closed message is dropped: it is neither launched nor recorded.
        if (this.hasGatewayFile() == false)
            return;
        Intent homeIntent = new Intent(ctx, Casa.class);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is needed because the intent is started from the application context rather
        // than an activity.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(homeIntent);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String mf = message.getFrom();
        Map<String, String> data = message.getData();
        CasaLog.info("got message from " + mf + " data=" + data);
        String network = data != null ? (String) data.get("network") : null;
        if (network != null && network.equals("w:closed") && closedAlerts) {
            this.launchHome(this.getApplicationContext());
            return;
        }
        Gcm.recordGcmMessage(network, this.storage.getDocumentDirectory());
    }

    public boolean hasGatewayFile() {
        return new File(this.storage.getDocumentDirectory(), "gw").exists();
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onCreate() {
        // Injection runs before super.onCreate so storage is set before any callback can use it.
        AndroidInjection.inject(this);
        super.onCreate();
    }

}
