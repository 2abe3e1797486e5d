package veldenia.ambi.pages;

/**
 * The first run re-posts itself to the UI thread, and the second updates the dimmer's temperature
 * display now that its pin has a height.
 */
class DeferredMenuShow
implements Runnable {
    private boolean posted;
    final HeightWaitListener owner;

    DeferredMenuShow(HeightWaitListener heightWaitListener) {
        this.owner = heightWaitListener;
    }

    @Override
    public void run() {
        if (!this.posted) {
            this.posted = true;
            this.owner.dimmerView.getActivity().runOnUiThread(this);
            return;
        }
        this.owner.dimmerView.updateTemperatureDisplay();
    }
}
