/*
 * Launches the stored intent from the page as soon as a result arrives, whether or not it
 * succeeded.
 */
package veldenia.ambi.pages;

import android.content.Intent;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class OpenActivityResultCallback implements ResultListener {
    OpenActivityResultCallback(PopupFragment page, Intent intent, int request) {
        this.page = page;
        this.intent = intent;
        this.requestCode = request;
    }
    @Override
    public void onResult(boolean success) {
        // Only the low 16 bits of the request code are passed; for example, 0x12345 becomes
        // 0x2345.
        page.launchActivityForResult(intent, (this.requestCode & 0xFFFF));
    }
    final Intent intent;
    final int requestCode;
    final PopupFragment page;
}
