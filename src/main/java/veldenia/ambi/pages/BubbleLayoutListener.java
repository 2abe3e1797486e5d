/*
 * One-shot layout listener that styles a unit view's near-count badge once it has a measured size.
 * On the badge's first layout it removes itself; if no background is set yet, it adds a
 * pill-shaped background whose corner radius is half the badge height. Root cells get their own
 * color and are placed on the parent's circle. updateNearCount(0) then refreshes the badge.
 */
package veldenia.ambi.pages;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import veldenia.ambi.model.CellType;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

class BubbleLayoutListener implements View.OnLayoutChangeListener {
    final UnitView gridView;

    BubbleLayoutListener(UnitView unitView) {
        this.gridView = unitView;
    }

    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        if (v == this.gridView.nearCountLabel) {
            // Removing the listener first means later relayouts never restyle or move the badge.
            this.gridView.nearCountLabel.removeOnLayoutChangeListener(this);
            if (this.gridView.nearCountLabel.getBackground() == null) {
                GradientDrawable drawable = new GradientDrawable();
                // Shape 0 is GradientDrawable.RECTANGLE; the corner radius below rounds its ends.
                drawable.setShape(0);
                drawable.setColor(UiUtils.getResources((androidx.appcompat.app.AppCompatActivity) this.gridView.getCasa()).getColor(this.gridView.m_cellType == CellType.CellTypeRoot ? R.color.bubbleColor : R.color.nearbybuttoncountbg));
                // Integer division happens before the cast: a height of 25 gives a radius of 12.
                drawable.setCornerRadius((float) (this.gridView.nearCountLabel.getHeight() / 2));
                this.gridView.nearCountLabel.setBackground(drawable);
                if (this.gridView.m_cellType == CellType.CellTypeRoot) {
                    // Put the badge on the parent's circle at 45 degrees, mirrored for right-to-left layouts.
                    float width = (float) ((View) this.gridView.nearCountLabel.getParent()).getWidth();
                    double half = width / 2.0f;
                    // x is the distance from the parent's edge to the point at 45 degrees on a
                    // circle of radius half. Width 100 gives half 50 and x ≈ 50 − 35.36 = 14.64.
                    float x = (float) (half - Math.sqrt(0.5d) * half);
                    float h = (float) this.gridView.nearCountLabel.getHeight();
                    // Both branches set the badge's left edge so its centre sits on that point.
                    // With width 100 and h 20, the hidden case gives 14.64 − 10 = 4.64, and the
                    // other gives 100 − 14.64 − 10 = 75.36, centred at 85.36.
                    if (this.gridView.getCasa().getUi().isSelectedHidden()) {
                        this.gridView.nearCountLabel.setX(x - h / 2.0f);
                    } else {
                        this.gridView.nearCountLabel.setX(-x + h / 2.0f + width - h);
                    }
                    // The vertical offset is the same in both cases, so the badge sits on the
                    // upper part of the circle.
                    this.gridView.nearCountLabel.setY(x - h / 2.0f);
                }
                this.gridView.updateNearCount(0.0f);
            }
        }
    }
}
