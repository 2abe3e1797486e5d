/*
 * Sizes the gateways list on the UI thread. The first call posts itself there; the second measures
 * the first item's height once, caching it in the shared adapter state where 0 means not yet
 * measured, and applies that height to the list.
 */
package veldenia.ambi.pages;

class UiPollRunnable implements Runnable {
    final GatewaysAdapter state;
    private boolean posted;

    UiPollRunnable(GatewaysAdapter state) {
        this.state = state;
    }

    @Override
    public void run() {
        if (this.posted) {
            if (this.state.height == 0) {
                this.state.height = this.state.page.measureFirstItemHeight(this.state.page.gatewaysList);
            }
            this.state.page.setListHeight(this.state.page.gatewaysList, this.state.height);
            return;
        }
        this.posted = true;
        this.state.page.getActivity().runOnUiThread(this);
    }
}
