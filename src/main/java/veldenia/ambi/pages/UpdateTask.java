package veldenia.ambi.pages;

import java.util.TimerTask;

/**
 * Posts the pairing page to the UI thread while polling is active, unless a run is already pending.
 */
class UpdateTask extends TimerTask
{
   final PairingPage page;
   UpdateTask(PairingPage p)
   {
      page = p;
   }

   @Override
   public void run()
   {
      // Polling has stopped, so a late timer run is dropped.
      if (page.pollTask == null)
      {
         return;
      }
      // Keeps at most one pending post. The flag is only set here, so further posts wait until it
      // is cleared.
      if (page.scanScheduled == false)
      {
         page.scanScheduled = true;
         page.getCasa().runOnUiThread(page);
      }
   }
}
