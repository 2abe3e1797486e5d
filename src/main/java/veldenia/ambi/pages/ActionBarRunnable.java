/*
 * Marks the page's activity action bar as embedded, sets the page's embedded flag, then removes
 * the page from navigation.
 */
package veldenia.ambi.pages;

class ActionBarRunnable implements Runnable {
    final ActionBarListener host;

    ActionBarRunnable(final ActionBarListener host) {
        this.host = host;
    }

    @Override
    public void run() {
        UI.markActionbarEmbedded(this.host.page.getActivity().getActionBar());
        this.host.page.embedded = true;
        this.host.page.removeFromNavigation();
    }
}
