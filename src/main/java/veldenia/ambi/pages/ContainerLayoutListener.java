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
    public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        this.container.removeOnLayoutChangeListener(this);
        ChildSwapRunnable childSwapRunnable = new ChildSwapRunnable(this);
        this.page.getCasa().getDomain().getHandler().post(childSwapRunnable);
    }
}
