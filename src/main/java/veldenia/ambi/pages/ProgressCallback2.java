/*
 * Result callback that moves each cloud result onto the UI thread, handing the result and its
 * object to an AppVersionCheckTask along with this callback, which holds the progress bar, title
 * and subtitle views.
 */
package veldenia.ambi.pages;

import android.widget.ProgressBar;
import android.widget.TextView;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

class ProgressCallback2 implements ResultCallback {
    final SettingsPage owner;
    final ProgressBar progressBar;
    final TextView titleView;
    final TextView subtitleView;

    ProgressCallback2(SettingsPage owner, ProgressBar progressBar, TextView titleView, TextView subtitleView){
        this.owner = owner;
        this.progressBar = progressBar;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    @Override
    public void onResult(Result result, Object object) {
        this.owner.getCasa().runOnUiThread(new AppVersionCheckTask(this, result, object));
    }

}
