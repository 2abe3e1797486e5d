package veldenia.ambi.pages;

class RefreshRunnable4 implements Runnable {
    final ReplaceResultHandler owner;
    final boolean run;

    RefreshRunnable4(ReplaceResultHandler owner, boolean run) {
        this.owner = owner;
        this.run = run;
    }

    /**
     * The row stops animating and the connector's network is enabled again in every case. The
     * popup is closed only when run is true.
     */
    @Override
    public void run() {
        owner.task.stopAnimation();
        if (owner.host.connector != null) {
            owner.host.connector.setNetworkDisabled(false);
        }
        if (run) {
            veldenia.ambi.util.UiUtils.closePopup(owner.host.getCasa(), owner.host.getParentPopup(), owner.host);
        }
    }
}
