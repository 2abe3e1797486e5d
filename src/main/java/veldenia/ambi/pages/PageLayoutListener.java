/*
 * Reveals a scanner page's view once it has been laid out with a non-zero height, and sets the
 * page's viewReady flag. On phones this happens on the first such layout. On tablets it waits
 * until the view's visible top is at or above zero, or until its bottom padding equals the value
 * computed from that top. Between checks it posts a PaddingLayoutRunnable and stays attached for
 * the next layout.
 */
package veldenia.ambi.pages;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class PageLayoutListener implements View.OnLayoutChangeListener {
    int bottomPadding;
    final ScannerFragment page;

    PageLayoutListener(ScannerFragment scannerPage) {
        this.page = scannerPage;
        this.bottomPadding = -1;
    }

    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        CasaLog.info(" v=" + view + " h=" + view.getHeight() + " pad=" + this.bottomPadding + " bpad=" + view.getPaddingBottom());
        if (view.getHeight() > 0) {
            if (this.page.getCasa().isTablet()) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                if (rect.top <= 0 || view.getPaddingBottom() == this.bottomPadding) {
                    this.page.viewReady = true;
                    view.setVisibility(View.VISIBLE);
                    view.removeOnLayoutChangeListener(this);
                    return;
                }
                // The value is 30% of the visible top, rounded; a top of 250 px gives 75.
                this.bottomPadding = Math.round(((float) rect.top) * 0.3f);
                UiUtils.postDelayed(this.page.getCasa(), new PaddingLayoutRunnable(this, view), 10);
                return;
            }
            view.removeOnLayoutChangeListener(this);
            view.setVisibility(View.VISIBLE);
            this.page.viewReady = true;
        }
    }
}
