/*
 * Forwards check changes from the page's prototypes toggle to NetworkPage.onClick, but only when
 * the new state differs from page.allowPrototypes, so a matching state triggers nothing.
 */
package veldenia.ambi.pages;

import android.widget.CompoundButton;

class CompoundCheckListener implements CompoundButton.OnCheckedChangeListener {
    final NetworkPage page;

    CompoundCheckListener(NetworkPage p) {
        this.page = p;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView != this.page.prototypesToggle) {
            return;
        }
        if (isChecked != this.page.allowPrototypes) {
            this.page.onClick(this.page.prototypesToggle);
        }
    }
}
