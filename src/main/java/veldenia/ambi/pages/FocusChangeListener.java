/*
 * When a view on the More page gains focus, this listener schedules a FocusClickRunnable on the
 * domain handler to run 10 ms later; losing focus does nothing.
 */
package veldenia.ambi.pages;

import android.view.View;

class FocusChangeListener implements View.OnFocusChangeListener {
    final MorePage page;

    FocusChangeListener(MorePage page) {
        this.page = page;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            this.page.getCasa().getDomain().getHandler().postDelayed(new FocusClickRunnable(this, view), 10);
        }
    }
}
