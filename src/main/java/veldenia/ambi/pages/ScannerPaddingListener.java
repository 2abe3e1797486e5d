/*
 * Once the watched view has a height, adds that height to the image's bottom margin and sets the
 * scanner_content margin to the new margin plus the image's height, then stops listening.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import veldenia.regent.R;

class ScannerPaddingListener implements View.OnLayoutChangeListener {
    final ImageView image;
    final ScannerFragment page;

    ScannerPaddingListener(ScannerFragment scannerPage, ImageView imageView) {
        this.page = scannerPage;
        this.image = imageView;
    }

    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int height = view.getHeight();
        if (height > 0) {
            // For a 40 px margin, a 100 px view and a 48 px image, the image margin becomes 140
            // and the content margin becomes 188.
            int newMargin = ((ViewGroup.MarginLayoutParams) this.image.getLayoutParams()).bottomMargin + height;
            ((ViewGroup.MarginLayoutParams) this.image.getLayoutParams()).bottomMargin = newMargin;
            view.removeOnLayoutChangeListener(this);
            ((ViewGroup.MarginLayoutParams) this.page.getView().findViewById(R.id.scanner_content).getLayoutParams()).bottomMargin = newMargin + ((ViewGroup.MarginLayoutParams) this.image.getLayoutParams()).height;
        }
    }
}
