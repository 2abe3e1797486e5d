package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.core.view.roundedimage.RoundedImageView;

/**
 * Rounds the icon of a unit view to a circle once its first layout gives it a width, then removes
 * itself.
 */
class ImageLayoutListener implements View.OnLayoutChangeListener {
    final UnitView view;

    ImageLayoutListener(UnitView view) {
        this.view = view;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (v.getWidth() > 0 && v == view.m_iconView) {
            ((RoundedImageView) v).setCornerRadius(v.getWidth() / 2f);
            v.removeOnLayoutChangeListener(this);
        }
    }
}
