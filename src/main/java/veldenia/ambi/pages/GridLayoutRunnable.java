/*
 * Lays out a two-column group grid scaled to its current width. The first run only re-posts itself
 * to the UI thread, and later runs apply the sizes. For a width of 880, spacing is 160, column
 * width 200, vertical padding 100 and vertical spacing 20 pixels, all rounded from multiples of
 * width over 88.
 */
package veldenia.ambi.pages;

class GridLayoutRunnable implements Runnable {
    private boolean posted;
    final GridLayoutListener owner;

    GridLayoutRunnable(GridLayoutListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (!posted) {
            posted = true;
            owner.gridView.getCasa().runOnUiThread(this);
            return;
        }
        // Nothing is laid out when either the grid or the cell is missing.
        if (owner.gridView.m_groupGrid != null && owner.gridView.m_groupCell != null) {
            int width = owner.gridView.m_groupGrid.getWidth();
            owner.gridView.m_groupGrid.setNumColumns(2);

            float measuredWidth = width;
            int spacing = Math.round(16.0F * measuredWidth / 88.0F);
            int columnWidth = Math.round(20.0F * measuredWidth / 88.0F);
            int verticalPadding = Math.round(10.0F * measuredWidth / 88.0F);
            int verticalSpacing = Math.round(measuredWidth * 2.0F / 88.0F);
            owner.gridView.m_groupGrid.setColumnWidth(columnWidth);
            owner.gridView.m_groupGrid.setHorizontalSpacing(spacing);
            owner.gridView.m_groupGrid.setVerticalSpacing(verticalSpacing);
            owner.gridView.m_groupGrid.setPadding(spacing, verticalPadding, spacing, verticalPadding);
            owner.gridView.m_groupGrid.invalidateViews();
            owner.gridView.m_groupGrid.requestLayout();
            owner.gridView.m_groupCell.requestLayout();
        }
    }
}
