/*
 * Runnable that removes the host's owner from navigation when run.
 */
package veldenia.ambi.pages;

class PageRefreshRunnable implements Runnable {
  final CloudResultListener host;

  PageRefreshRunnable(CloudResultListener host){
    this.host = host;
  }

  @Override
  public void run() {
    this.host.owner.removeFromNavigation();
  }
}
