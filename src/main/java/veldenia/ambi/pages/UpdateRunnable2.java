package veldenia.ambi.pages;

/**
 * Brings a control row's bar and value label in line with its level once the UI thread gets to
 * it.
 */
class UpdateRunnable2 implements Runnable {
    final FixtureControlView owner;

    UpdateRunnable2(FixtureControlView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.updateDisplay(owner.canAcceptUpdate());
    }
}
