/*
 * Runnable that re-places a popup page's arrow when run.
 */
package veldenia.ambi.pages;

class ScreenUpdateTask implements Runnable {
    final PopupFragment page;

    ScreenUpdateTask(PopupFragment page) {
        this.page = page;
    }

    @Override
    public void run() {
        // The anchor fields are read at run time, so later changes apply.
        page.placeArrow(page.popupContainer, page.anchorView, page.anchorRect);
    }
}
