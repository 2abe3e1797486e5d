/*
 * Sizes a grid view so that all its rows show at once, using the measured height of the page's
 * first step view as the row height. It gives up once the adapter is gone or the page is saved,
 * and reposts itself every 100 ms until that view has a height and the page is visible.
 */
package veldenia.ambi.pages;

import android.view.ViewGroup;
import android.widget.GridView;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class GridHeightUpdater implements Runnable
{
   final SceneSettingsPage owner;
   final GridView grid;
   GridHeightUpdater(SceneSettingsPage page, GridView g)
   {
      owner = page;
      grid = g;
   }

   @Override
   public void run()
   {
      if (owner.iconAdapter == null || owner.saved)
         return;
      // A height of 0 means layout has not happened yet, so computing now would give zero-height
      // rows.
      if (owner.firstStepView == null || owner.firstStepView.getHeight() == 0 || owner.isVisible() == false)
      {
         UiUtils.runDelayed(owner.getCasa(), this, 100);
         return;
      }
      int count = owner.iconAdapter.getCount();
      int h = owner.firstStepView.getHeight();
      int columns = grid.getNumColumns();
      // Ceiling division: 7 items in 3 columns gives 3 rows.
      int rows = (count + columns - 1) / columns;
      ViewGroup.LayoutParams params = grid.getLayoutParams();
      // Spacing is added only between rows, plus padding: 3 rows of 50 px with 10 px spacing and
      // no padding gives 170.
      params.height = rows * h + (rows - 1) * grid.getVerticalSpacing() + grid.getPaddingTop()
            + grid.getPaddingBottom();
      grid.setLayoutParams(params);
      grid.invalidateViews();
      CasaLog.info("count=" + count + " h=" + h + " columns=" + columns
            + " rows=" + rows + " height=" + params.height);
   }
}
