/*
 * One-shot listener on a unit view's group grid. At the grid's first layout it removes itself,
 * logs the measured size and posts GridLayoutRunnable to the domain handler, so that work runs
 * after the grid has real dimensions.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.util.CasaLog;

class GridLayoutListener implements View.OnLayoutChangeListener {
    final UnitView gridView;

    GridLayoutListener(UnitView unitView) {
        this.gridView = unitView;
    }

    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        if (this.gridView.m_groupGrid == v) {
            this.gridView.m_groupGrid.removeOnLayoutChangeListener(this);
            CasaLog.info("groupgrid w=" + this.gridView.m_groupGrid.getWidth() + " h=" + this.gridView.m_groupGrid.getHeight());
            this.gridView.getCasa().getDomain().getHandler().post(new GridLayoutRunnable(this));
        }
    }
}
