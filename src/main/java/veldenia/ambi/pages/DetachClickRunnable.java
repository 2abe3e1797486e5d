/*
 * Invokes the click listener that a help fragment stores as its helpView tag. The first call posts
 * itself to the UI thread; the second call, now on that thread, calls the listener with helpView.
 * If the tag is not a click listener, nothing happens.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.util.CasaLog;

class DetachClickRunnable implements Runnable {
    final HelpFragment owner;
    private boolean posted;

    DetachClickRunnable(HelpFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (!this.posted) {
            this.posted = true;
            this.owner.getCasa().runOnUiThread(this);
        } else if (this.owner.helpView.getTag() instanceof View.OnClickListener) {
            CasaLog.info(this.owner + " onDetach call onClick of " + this.owner.helpView.getTag() + " with " + this.owner.helpView);
            ((View.OnClickListener) this.owner.helpView.getTag()).onClick(this.owner.helpView);
        }
    }
}
