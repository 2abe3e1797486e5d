/*
 * Dialog button handler that starts a Bluetooth connection on its UnitView, whichever button it is
 * attached to.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class DialogCancelListener implements android.content.DialogInterface.OnClickListener
{
   final UnitView page;
   DialogCancelListener(UnitView p)
   {
      page = p;
   }
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      page.connectBluetooth();
   }
}
