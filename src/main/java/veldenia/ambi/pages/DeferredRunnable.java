/*
 * Wraps a call to finishPairing on the held pairing page so it can be run as a Runnable.
 */
package veldenia.ambi.pages;

class DeferredRunnable implements Runnable
{
    final PairingPage page;

    DeferredRunnable(PairingPage page)
    {
        this.page = page;
    }

    @Override
    public void run()
    {
        page.finishPairing();
    }
}
