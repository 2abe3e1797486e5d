/*
 * Shows the page reached through two owner links in that page's parent popup, using the page's own
 * Casa.
 */
package veldenia.ambi.pages;

import veldenia.ambi.util.UiUtils;

class UpdateRunnable implements Runnable {

    final ChangeRoleResultCallback owner;

    UpdateRunnable(ChangeRoleResultCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        UiUtils.showFragment(owner.owner.getCasa(), owner.owner.getParentPopup(), owner.owner);
    }
}
