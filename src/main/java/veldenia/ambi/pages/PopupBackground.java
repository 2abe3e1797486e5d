package veldenia.ambi.pages;

import android.graphics.drawable.ColorDrawable;

import veldenia.regent.R;

/**
 * Window background behind a unit grid shown as a popup: clear, so the page below stays visible.
 */
class PopupBackground extends ColorDrawable {
    PopupBackground(PopupFragment page) {
        super(page.getCasa().getResources().getColor(R.color.transparent));
    }
}
