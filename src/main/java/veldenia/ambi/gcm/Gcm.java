/*
 * Counts push messages and hands them to the domain when the activity starts, and registers the
 * device's push token. On each ON_START, onStart checks Google Play services and asks Firebase for
 * the instance token, which arrives later in GcmRegistrationCallback and reaches the domain
 * through reportRegId. It then reloads the stored count, and syncGcm drains it. The static
 * gcmCount and gcmIds are shared with GcmListenerService, which adds to them through
 * recordGcmMessage. Each change happens under the same lock and is written to the gcm_count file
 * in the document directory, so counts recorded while no activity runs survive until the next
 * start.
 */
package veldenia.ambi.gcm;

import android.app.Dialog;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DocumentFolder;
import veldenia.ambi.util.UiUtils;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;

import org.json.JSONObject;

public class Gcm implements LifecycleObserver {

    /**
     * Registering as an observer lets the lifecycle drive onStart and onDestroy; a lifecycle
     * already past STARTED dispatches ON_START to this observer straight away.
     */
    public Gcm(Lifecycle lifecycle, Casa casa, Domain domain, DocumentFolder storage) {
        this.casa = casa;
        this.domain = domain;
        this.storage = storage;
        lifecycle.addObserver(this);
    }

    private FirebaseInstanceId instanceId;

    /**
     * Messages recorded since the last sync; it is static so the listener service and this
     * observer share one value, reset to 0 by syncGcm and reloaded from gcm_count by registerGcm.
     */
    private static int gcmCount;
    /**
     * Space-separated network values of the counted messages, or null when none had one; messages
     * with network "a" then "b" give "a b".
     */
    private static String gcmIds;
    private final Casa casa;
    private final Domain domain;
    private final DocumentFolder storage;
    /**
     * Token from the last successful Firebase request, set by GcmRegistrationCallback just before
     * it calls reportRegId; null until then.
     */
    String regId;

    /**
     * Writes the count and ids as one JSON object; any failure is only logged, so the in-memory
     * values can then be ahead of the file.
     */
    private static void storeGcmCount(File documentDirectory) {
        try {
            JSONObject object = new JSONObject();

            object.put("gcmCount", gcmCount);
            object.put("ids", gcmIds);

            File file = new File(documentDirectory, "gcm_count");
            UiUtils.writeJsonFile(file, object);
        } catch (Exception e) {
            CasaLog.error("storeGcmCount " + e, e);
        }
    }

    static void recordGcmMessage(String network, File documentDirectory) {
        // Increment, append and write share one lock so a concurrent syncGcm cannot clear the
        // values between them.
        synchronized ("gcmCount") {
            gcmCount++;
            // A null or empty network still counts the message but adds nothing to the ids.
            if (network != null && network.length() > 0)
                gcmIds = gcmIds != null ? gcmIds + " " + network : network;
            storeGcmCount(documentDirectory);
        }
    }

    private boolean checkPlayServices() {
        // A result of 0 means the services are available; any other code returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.casa);
        if (resultCode != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this.casa, 9000);
                dialog.show();
            } else {
                CasaLog.info("This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Any Throwable from the check, including one from showing the dialog, is logged and counts as
     * unavailable, so onStart still reloads and syncs.
     */
    private boolean checkPlayServicesSafely() {
        boolean result = false;
        try {
            result = this.checkPlayServices();
        } catch (Throwable e) {
            CasaLog.error("checkPlayServices throw " + e, e);
        }
        return result;
    }

    private void registerGcm() {
        if (this.checkPlayServicesSafely()) {
            this.instanceId = FirebaseInstanceId.getInstance();
            // Only success is listened for; on failure regId keeps its old value and nothing is
            // reported.
            this.instanceId.getInstanceId().addOnSuccessListener(new GcmRegistrationCallback(this));
        } else
            CasaLog.info("No valid Google Play Services APK found.");
        // The count is reloaded whether or not Play services were found.
        synchronized ("gcmCount") {
            gcmCount = this.loadGcmCount();
        }
    }

    /**
     * Returns 0 and leaves gcmIds null when readConfigFile gives null; missing keys fall back to 0
     * and null.
     */
    private int loadGcmCount() {
        gcmIds = null;
        JSONObject root = this.domain.readConfigFile(new File(this.storage.getDocumentDirectory(), "gcm_count"));
        if (root == null)
            return 0;
        int result = root.optInt("gcmCount", 0);
        gcmIds = root.optString("ids", null);
        return result;
    }

    final void reportRegId() {
        // The token is sent with an "fb:" prefix, so "abc" becomes "fb:abc".
        this.domain.registerPushToken("fb:" + this.regId);
    }

    private void saveGcmCount() {
        storeGcmCount(this.storage.getDocumentDirectory());
    }

    /**
     * Takes a snapshot and clears and persists the shared values under the lock, then calls the
     * domain outside it, so a message arriving during applyPushPayload counts toward the next
     * sync.
     */
    public void syncGcm() {
        boolean shouldSync = false;
        String ids = null;
        synchronized ("gcmCount") {
            if (gcmCount > 0) {
                CasaLog.info("gcm syncing " + gcmCount);
                shouldSync = true;
                ids = gcmIds;
                gcmCount = 0;
                gcmIds = null;
                this.saveGcmCount();
            }
        }
        if (shouldSync) {
            // ids is null when none of the counted messages carried a network.
            this.domain.applyPushPayload(ids);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Drops the reference; the next onStart fetches a new instance.
        if (this.instanceId != null)
            this.instanceId = null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // registerGcm reloads the stored count first, so this sync also covers messages recorded
        // while no activity was running.
        this.registerGcm();
        this.syncGcm();
    }

}
