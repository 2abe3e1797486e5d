/*
 * Builds the color wheel bitmap when run. The stored manager is not used by run.
 */
package veldenia.ambi.pages;

class PageRunnable implements Runnable {

    final UI manager;

    PageRunnable(UI manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        ColorWheel.createWheelBitmap();
    }
}
