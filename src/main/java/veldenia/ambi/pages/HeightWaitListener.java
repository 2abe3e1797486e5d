/*
 * Waits until the dimmer view's vertical pin has a positive height. Until then each layout pass
 * returns early and leaves it registered. After that it posts a DeferredMenuShow to the domain
 * handler, if one exists, and unregisters itself.
 */
package veldenia.ambi.pages;

import android.os.Handler;
import android.view.View;

class HeightWaitListener implements View.OnLayoutChangeListener {

    final DimmerView dimmerView;

    HeightWaitListener(DimmerView dimmerView) {
        this.dimmerView = dimmerView;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if(this.dimmerView.verticalPin.getHeight() <= 0)
            return;

        Handler handler = this.dimmerView.getCasa().getDomain().getHandler();
        if (handler != null) {
            handler.post(new DeferredMenuShow(this));
        }
        view.removeOnLayoutChangeListener(this);
    }
}
