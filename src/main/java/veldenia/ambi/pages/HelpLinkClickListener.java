package veldenia.ambi.pages;

import android.view.View;

/**
 * The help overlay's help button: closes the overlay and opens the help link page.
 */
class HelpLinkClickListener implements View.OnClickListener {
    final HelpFragment owner;

    HelpLinkClickListener(HelpFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.onClick(view);
        owner.getCasa().getUi().showAboutPage();
    }
}
