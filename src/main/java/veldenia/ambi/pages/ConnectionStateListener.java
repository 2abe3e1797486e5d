/*
 * Advances an upgrade page through its fixtures: on success it moves fixtureIndex on and resets
 * refreshCount, then always refreshes the current fixture.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class ConnectionStateListener implements ResultListener
{
   final NetworkUpgradePage page;
   ConnectionStateListener(NetworkUpgradePage p)
   {
      page = p;
   }

   @Override
   public void onResult(boolean success)
   {
      if (success)
      {
         page.fixtureIndex++;
         page.refreshCount = 0;
      }

      // This also runs on failure, so a failed fixture is refreshed again with its index
      // unchanged.
      page.refreshNextFixture();
   }
}
