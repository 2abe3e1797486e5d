package veldenia.ambi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DocumentFolder;

import dagger.android.AndroidInjection;

import java.io.File;

/**
 * After the device boots, starts Casa again when this device was last recorded as a gateway (the
 * "gw" file Casa keeps in the document directory), as CrashHandler does after a crash.
 */
public class MyBroadcastReceiver extends BroadcastReceiver {

    DocumentFolder storage;

    @Override
    public void onReceive(Context context, Intent intent) {
        AndroidInjection.inject(this, context);
        CasaLog.info(this + " onReceive " + intent);
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || !new File(this.storage.getDocumentDirectory(), "gw").exists())
            return;
        Intent start = new Intent(context, Casa.class);
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(start);
    }
}
