/*
 * Performs the delayed hide that DelayedStateUpdate posts: the first run, from the handler,
 * reposts itself to the UI thread, and the second run hides the slot's indicator.
 */
package veldenia.ambi.pages;

class DelayedStateCheck implements Runnable
    {
        final DelayedStateUpdate owner;
        private boolean posted;

        DelayedStateCheck(DelayedStateUpdate owner)
        {
            this.owner = owner;
        }

        public void run()
        {
            if (!posted)
            {
                posted = true;
                owner.owner.getActivity().runOnUiThread(this);
            }
            else if (owner.owner.pendingHide[owner.slot])
            {
                owner.owner.pendingHide[owner.slot] = false;
                owner.owner.animateView(owner.owner.indicatorView(owner.slot), false, false);
            }
        }
    }
