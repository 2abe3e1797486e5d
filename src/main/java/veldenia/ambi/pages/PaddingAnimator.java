/*
 * Spreads spare width between children. The first run only marks the task started and reposts it
 * on the UI thread; the next adds the leftover width divided by the gap count to each child's
 * start padding, skipping the first.
 */
package veldenia.ambi.pages;

import android.view.View;

class PaddingAnimator implements Runnable {
    final ChildWidthLayoutListener host;
    final int itemWidth;
    final int totalWidth;
    private boolean started;

    PaddingAnimator(ChildWidthLayoutListener host, int totalWidth, int itemWidth) {
        this.host = host;
        this.totalWidth = totalWidth;
        this.itemWidth = itemWidth;
    }

    @Override
    public void run() {
        if (this.started) {
            // Example: total 600, item 300 and four modes give 300/3 = 100 extra per child.
            int remaining = totalWidth - itemWidth;
            int extra = remaining / (this.host.owner.modes.size() - 1);
            for (int index = 1; index < host.layout.getChildCount(); index++) {
                View childAt = host.layout.getChildAt(index);
                childAt.setPadding(extra + childAt.getPaddingStart(),
                        childAt.getPaddingTop(),
                        childAt.getPaddingEnd(),
                        childAt.getPaddingBottom());
            }
            return;
        }
        this.started = true;
        host.owner.getCasa().runOnUiThread(this);
    }
}
