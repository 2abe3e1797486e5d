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
        // Only on success is the captured view passed to access$200. Otherwise nothing happens.
        if (ok) {
            GalleryPage.access$200(this.page, this.view);
        }
    }

}
