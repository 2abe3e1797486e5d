package veldenia.ambi.pages;

import android.os.Handler;

class DelayedStateUpdate implements Runnable
    {
        final ConnectionIndicators owner;
        final int index;
        final int slot;
        final boolean indicatorFlag;
        final boolean visible;
        final int delay;

        DelayedStateUpdate(ConnectionIndicators owner, int index, int slot, boolean indicatorFlag, boolean visible, int delay)
        {
            this.owner = owner;
            this.index = index;
            this.slot = slot;
            this.indicatorFlag = indicatorFlag;
            this.visible = visible;
            this.delay = delay;
        }

        /**
         * A positive index refreshes the indicator first. A request matching the pending
         * visibility returns early. A show while a hide is pending only cancels that hide, so the
         * indicator stays on.
         */
        public void run()
        {
            if (index > 0)
                owner.updateIndicator(slot, index, indicatorFlag);

            if (visible == owner.pendingShow[slot])
                return;

            owner.pendingShow[slot] = visible;

            if (!visible)
            {
                owner.pendingHide[slot] = true;
            }
            else if (owner.pendingHide[slot])
            {
                owner.pendingHide[slot] = false;
                return;
            }

            if (visible)
            {
                owner.animateView(owner.indicatorView(slot), true, false);
            }
            else
            {
                // wait minimum interval - if last visible change was too fast ago
                long waitInterval = 0;
                if (owner.timestamp > 0)
                    waitInterval = System.currentTimeMillis() - owner.timestamp;

                // make sure we don't switch too fast
                Handler handler = owner.domain.getHandler();
                // The hide waits until delay ms have passed since timestamp. With delay 1000
                // and 300 ms elapsed, it runs after 700 ms. If timestamp is 0, the full delay
                // is used.
                handler.postDelayed(new DelayedStateCheck(this), waitInterval < delay ? (delay - waitInterval) : 0);
            }
        }
    }
