/*
 * Takes the Firebase instance token requested by Gcm.registerGcm, stores it on Gcm.regId and logs
 * it, then reports it to the domain.
 */
package veldenia.ambi.gcm;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.InstanceIdResult;

import veldenia.ambi.util.CasaLog;

class GcmRegistrationCallback implements OnSuccessListener<InstanceIdResult> {

    final Gcm gcm;

    GcmRegistrationCallback(Gcm gcm) {
        this.gcm = gcm;
    }

    @Override
    public void onSuccess(InstanceIdResult result) {
        // regId must be set first because reportRegId reads it.
        this.gcm.regId = result.getToken();
        CasaLog.info("regid(" + this.gcm.regId + ")");
        this.gcm.reportRegId();
    }
}
