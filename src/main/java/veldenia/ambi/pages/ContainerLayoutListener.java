/*
 * Waits for the first layout change of a BigPhotoFragment container, then posts a
 * ChildSwapRunnable to the domain handler so that it runs outside the layout callback.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.widget.LinearLayout;

class ContainerLayoutListener implements View.OnLayoutChangeListener {
    final BigPhotoFragment page;
    final LinearLayout container;

    ContainerLayoutListener(BigPhotoFragment bigPhotoFragment, LinearLayout linearLayout) {
        this.page = bigPhotoFragment;
        this.container = linearLayout;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Unregistering first makes this a one-shot listener, so later layouts of the container
        // post nothing more.
        this.container.removeOnLayoutChangeListener(this);
        ChildSwapRunnable childSwapRunnable = new ChildSwapRunnable(this);
        this.page.getCasa().getDomain().getHandler().post(childSwapRunnable);
    }
}
