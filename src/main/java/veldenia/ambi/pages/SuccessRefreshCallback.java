/*
 * Calls observeRoles on the GalleryPage only when the result is a success; a failed result leaves
 * the page untouched.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class SuccessRefreshCallback implements ResultListener {

    final GalleryPage owner;

    SuccessRefreshCallback(GalleryPage owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            owner.observeRoles();
        }
    }

}
