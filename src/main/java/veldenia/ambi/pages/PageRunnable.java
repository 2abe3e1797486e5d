package veldenia.ambi.pages;

/**
 * Runs the static ColorWheel.createWheelBitmap, so it does not use the manager.
 */
class PageRunnable implements Runnable {

    final PageManager manager;

    PageRunnable(PageManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        ColorWheel.createWheelBitmap();
    }
}
