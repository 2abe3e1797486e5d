/*
 * Handles a cloud site-delete result when run. Success reloads the domain's user from the cloud
 * connector, failure shows an alert, and in both cases the page is removed from navigation.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.regent.R;

class SiteDeleteResult implements Runnable
{
   final CloudResultCallback2 holder;
   final Result result;
   SiteDeleteResult(CloudResultCallback2 h, Result r)
   {
      holder = h;
      result = r;
   }
   @Override
   public void run()
   {
      if (result == Result.ResultOk)
      {
         holder.dialog.page.getCasa().getCloudConnector().getUser(holder.dialog.page.getCasa().getDomain().getUser(), null);
      }
      else
      {
         holder.dialog.page.showAlert(R.string.site_delete_failed);
      }
      holder.dialog.page.removeFromNavigation();

   }
}
