/*
 * Contract for the host of unit grid views, giving access to the scene, cell list, selected
 * position and cell selection, view mode, grid, grid page, callbacks and activity.
 */
package veldenia.ambi.pages;

import android.widget.GridView;

import veldenia.ambi.model.Cell;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;

import java.util.List;

interface UnitViewHost {
	void setSelectedPosition(int position);

	boolean isCellSelected(Cell cell);

	Unit getUnit();

	SceneFilter getCallbacks();

	List<Cell> getItems();

	Scene2 getScene();

	UnitViewMode getViewMode();

	UnitGridPage getGridPage();

	Casa getCasa();

	int getSelectedPosition();

	GridView getGrid();
}
