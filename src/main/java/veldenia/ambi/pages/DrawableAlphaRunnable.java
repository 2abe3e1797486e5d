/*
 * Shows or hides the owner's sync drawable through its alpha: fully opaque (255) while the owner
 * is syncing, fully transparent (0) otherwise.
 */
package veldenia.ambi.pages;

import android.graphics.drawable.Drawable;

class DrawableAlphaRunnable implements Runnable {
    final DaliDetailPage owner;

    DrawableAlphaRunnable(DaliDetailPage owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Drawable drawable = this.owner.syncDrawable;
        drawable.setAlpha(owner.syncing ? 255 : 0);
    }

}
