package veldenia.ambi.pages;

class RefreshRunnable4 implements Runnable {
    final ReplaceResultHandler owner;
    final boolean run;

    RefreshRunnable4(ReplaceResultHandler owner, boolean run) {
        this.owner = owner;
        this.run = run;
    }

    /**
     * Progress and the busy indicator are always hidden. The popup is closed only when run is
     * true.
     */
    @Override
    public void run() {
        owner.progress.hide();
        if (owner.page.busyIndicator != null) {
            owner.page.busyIndicator.setActive(false);
        }
        if (run) {
            veldenia.ambi.util.UiUtils.closePopup(owner.page.getActivity(), owner.page.getParentFragment(), owner.page);
        }
    }
}
