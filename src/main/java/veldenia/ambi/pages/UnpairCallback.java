/*
 * Handles the unpair result for a PageReloadClickListener: on success the page's unit is detached,
 * and on failure the unit is kept and the failure is only logged.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.util.CasaLog;

class UnpairCallback implements ResultListener
    {
        final PageReloadClickListener owner;

        UnpairCallback(PageReloadClickListener owner)
        {
            this.owner = owner;
        }

        public void onResult(boolean success)
        {
            if (success)
            {
                owner.page.unit.detach();
            }
            else
            {
                CasaLog.info(this+" unpair failed");
            }
        }
    }
