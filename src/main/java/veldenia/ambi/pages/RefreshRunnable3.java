/*
 * Reloads the owning page after a cloud callback: it invalidates the current site if there is one,
 * sets the network and site again with a null third argument, and removes the page from
 * navigation.
 */
package veldenia.ambi.pages;

class RefreshRunnable3 implements Runnable {
    final CloudResultCallback3 owner;

    RefreshRunnable3(CloudResultCallback3 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner.owner.site != null) {
            this.owner.owner.site.invalidate();
        }
        this.owner.owner.setNetworkSite(this.owner.owner.network, this.owner.owner.site, null);
        this.owner.owner.removeFromNavigation();
    }

}
