/*
 * Applies the listener's bottom padding to a layout. For the one vendor variant checked here, in
 * landscape, it also shifts the layout sideways.
 */
package veldenia.ambi.pages;

import android.util.DisplayMetrics;
import android.view.View;

import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.util.UiUtils;

class PaddingLayoutRunnable implements Runnable {
    final PageLayoutListener owner;
    final View layout;

    PaddingLayoutRunnable(PageLayoutListener pageLayoutListener, View view) {
        this.owner = pageLayoutListener;
        this.layout = view;
    }

    @Override
    public void run() {
        this.layout.setPadding(0, 0, 0, this.owner.bottomPadding);
        if (this.owner.page.getCasa().getDomain().isVendorIn(new DeviceVariants.Variant[]{DeviceVariants.Variant.Occhio})) {
            DisplayMetrics dm = UiUtils.getResources((androidx.appcompat.app.AppCompatActivity) this.owner.page.getCasa()).getDisplayMetrics();
            if (dm.widthPixels > dm.heightPixels) {
                // The shift is the centre offset for a screen as wide as the height minus the real
                // centre offset. For a 1920×1080 screen and a 1000-wide layout: (1080−1000)/2 −
                // (1920−1000)/2 = 40 − 460 = −420, moving it left.
                this.layout.setTranslationX((float) (((dm.heightPixels - this.layout.getWidth()) / 2) - ((dm.widthPixels - this.layout.getWidth()) / 2)));
            }
        }
    }
}
