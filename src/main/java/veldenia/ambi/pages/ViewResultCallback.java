package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class ViewResultCallback implements ResultListener {
    final GalleryPage page;
    final View view;

    ViewResultCallback(GalleryPage page, View view) {
        this.page = page;
        this.view = view;
    }

    @Override
    public void onResult(boolean ok) {
        // Only on success is the add menu shown at the captured view. Otherwise nothing happens.
        if (ok) {
            this.page.showAddMenu(this.view);
        }
    }

}
