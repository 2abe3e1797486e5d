package veldenia.ambi.pages;

// The first run re-posts itself to the UI thread, the second run invokes the
// page's dismiss listener.
class DelayedClickRunnable implements Runnable
{
    final PopupFragment page;
    private boolean posted;

    DelayedClickRunnable(PopupFragment page)
    {
        this.page = page;
    }

    @Override
    public void run()
    {
        if (!this.posted)
        {
            this.posted = true;
            // Re-posting itself puts the listener call on the UI thread. posted is never reset, so
            // later runs call the listener directly.
            this.page.getCasa().runOnUiThread(this);
        }
        else
        {
            if (this.page.dismissListener != null)
            {
                // The listener receives a null view.
                this.page.dismissListener.onClick(null);
            }
        }
    }
}
