/*
 * Handles the back button of a popup page: it empties the top fragment manager's back stack one
 * entry at a time, then refreshes the page's navigation. If the UI's back key handler declines and
 * the activity's own back stack still has entries, the page is also popped at the global level.
 */
package veldenia.ambi.pages;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class PopupBackClickListener implements View.OnClickListener
{
    PopupBackClickListener(PopupFragment fragment)
    {
        f=fragment;
    }
    @Override
    public void onClick(View v)
    {
        CasaLog.info(f+" onClick popup backcountglobal="+f.casa.getSupportFragmentManager().getBackStackEntryCount()+" curcount="+f.getManager().getBackStackEntryCount());

        // Move back in history all the way to the root fragment
        FragmentManager fm=f.getTopManager();
        for (;;)
        {
            int count=fm.getBackStackEntryCount();
            if (count<=0)
                 break;

            // The shared navigating flag is set before every pop.
            PopupFragment.navigating=true;
            FragmentManager.BackStackEntry backEntry=fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1);
            CasaLog.info(f+" popping "+backEntry+" id="+backEntry.getId()+" name="+backEntry.getName());
            // An immediate pop lowers the count the loop checks again, so the loop stops at zero.
            fm.popBackStackImmediate();
        }

        f.updateNavigation(false);

        // If nothing more to do on this level, then continue at global back function handler
        if (!f.getCasa().getUi().handleBackKey(4) && f.casa.getSupportFragmentManager().getBackStackEntryCount()>0)
        {
            CasaLog.info("global back");
            UiUtils.popPage(f.casa,(PopupFragment)null,f);
        }
    }
    final PopupFragment f;
}
