/*
 * Reloads the network list page's networks, then its list, then its navigation, but only while the
 * page is still added and the activity is not finishing.
 */
package veldenia.ambi.pages;

class RefreshRunnable2 implements Runnable
{
    final NetworkListPage page;

    RefreshRunnable2(NetworkListPage page)
    {
        this.page = page;
    }

    @Override
    public void run()
    {
        if (page.isAdded() && !page.getCasa().isFinishing())
        {
            page.loadNetworks();
            page.updateList();
            page.updateNavigation(false);
        }
    }
}
