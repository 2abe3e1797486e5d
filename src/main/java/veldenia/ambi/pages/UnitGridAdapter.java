/*
 * Supplies grid cells for the host's Cell list, building one UnitView per cell and tracking every
 * UnitView it hands out so the group can be released, unbound, paused or refreshed together. The
 * host's item list is cached on first use and dropped when the data set is invalidated. getView
 * reuses a tracked UnitView already bound to the same cell or creates one, prunes stale entries,
 * binds it and records it. In edit mode a detached convert view swaps its grid and child views
 * with the view already showing the target cell.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import veldenia.ambi.model.Cell;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;

final class UnitGridAdapter extends UnitGridPage.BaseUnitAdapter {
	final UnitViewHost owner;

    /**
     * An entry counts as live only while its root view's tag still points back to it; findItemFor
     * and removeStaleItems both rely on that check.
     */
    final ArrayList<UnitView> itemViews = new ArrayList<>();
    
    /**
     * Fetched from the host lazily; null means the next getCount or getView refetches.
     */
    private List<Cell> cachedUnits;

    UnitGridAdapter(UnitViewHost owner) {
    	this.owner = owner;
    }
    
    /**
     * Returns the first tracked UnitView bound to this cell whose root still tags it, or null; a
     * null cell matches views whose node is also null.
     */
    private UnitView findItemFor(Cell originalNode) {
    	for (UnitView unitView: itemViews) {
    		View view = unitView.getRootView();
    		if (view != null && unitView.getNode() == originalNode) {
    			if (view.getTag() == unitView) {
    				return unitView;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Removes entries whose root is gone or retagged, entries using the convert view, entries
     * showing the same cell, and the ignoring view itself, which getView re-adds right after so it
     * is never listed twice.
     */
    private void removeStaleItems(Cell node, View convertView, UnitView ignoring) {
    	ArrayList<UnitView> stale = new ArrayList<UnitView>();
		for (UnitView unitView: itemViews) {
    		View view = unitView.getRootView();
    		if (view == null || view.getTag() != unitView || unitView == ignoring || view == convertView || unitView.getNode() == node) {
        		stale.add(unitView);
    		}
    	}
		itemViews.removeAll(stale);
    }
    
    /**
     * Set when a visibility update is posted; updateViews posts nothing more while it stays set.
     */
    boolean loadScheduled;

    @Override
    public void updateViews() {
        if (!loadScheduled) {
            loadScheduled = true;
            // Coalesces the updateViews call made by each getView into one VisibilityUpdater run
            // 100 ms later.
            owner.getCasa().getDomain().getHandler().postDelayed(new VisibilityUpdater(this), 100L);
        }
    }

    @Override
    public void release() {
        List<UnitView> unitViews = getUnitViews();
        if (unitViews != null) {
            for (UnitView unitView: unitViews) {
                unitView.release();
            }
            // Empties the tracked list after releasing each view.
            unitViews.clear();
        }
    }

    @Override
    public List<UnitView> getUnitViews() {
    	return itemViews;
    }

    @Override
    public void unregister() {
        List<UnitView> unitViews = getUnitViews();
        if (unitViews != null) {
            for (UnitView unitView: unitViews) {
                unitView.unbind();
            }
        }
    }

    @Override
    public void onViewsBuilt() {
        List<UnitView> unitViews = getUnitViews();
        if (unitViews != null) {
            for (UnitView unitView: unitViews) {
                unitView.refreshAll();
            }
        }
    }

    @Override
    public void onPauseViews() {
        List<UnitView> unitViews = getUnitViews();
        if (unitViews != null) {
            for (UnitView unitView: unitViews) {
                unitView.releaseAdapter();
            }
        }
    }

	@Override
	public int getCount() {
		if (cachedUnits == null) {
			// Fills the cache on first use.
			cachedUnits = owner.getItems();
		}
		return cachedUnits.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Refetches when the cache is missing or the position is outside it; a position still out
		// of range afterwards yields a null cell.
		if (cachedUnits == null || position < 0 || position >= cachedUnits.size()) {
			cachedUnits = owner.getItems();
		}
		Cell node;
		if (position >= 0 && position < cachedUnits.size()) {
			node = cachedUnits.get(position);
		} else {
			node = null;
		}
		UnitView unitView = null;
	    // Swapping is attempted only in edit mode and only for a convert view that has no parent.
	    if (owner.getViewMode() == UnitViewMode.UnitViewModeEdit && convertView != null && convertView.getParent() == null) {
	    	unitView = UnitView.fromView(convertView);
			if (unitView != null) {
				UnitView oldView = findItemFor(node);
				if (oldView != null && unitView != oldView) {
					List<UnitView> oldChildViews = oldView.getChildViews();
					List<UnitView> newChildViews = unitView.getChildViews();
					GridView oldGrid = oldView.getGroupGridView();
					oldView.setGridView(unitView.getGroupGridView());
					oldView.setNode(unitView.getNode());
					if (newChildViews != null && newChildViews.size() > 0) {
						oldView.setChildViews(newChildViews);
					}
					unitView.setGridView(oldGrid);
					if (oldChildViews != null && oldChildViews.size() > 0) {
						unitView.setChildViews(oldChildViews);
					}
				}
			}
		}
	    // Reuse the view already bound to this item if there is one
		if (unitView == null) {
			unitView = findItemFor(node);
		}
		View view = (unitView == null) ? null : unitView.getRootView();
		if (unitView == null) {
			unitView = new UnitView(owner.getGrid(), owner.getGridPage(), owner.getCasa(), owner.getCallbacks());
		}
		if (view == null) {
			view = owner.getCasa().getLayoutInflater().inflate(R.layout.unit, null);
		}
		// With a scene, selection means the cell is used in it; in multi-select-from-root mode the
		// host decides; otherwise the cell is selected when it contains the host's unit.
		boolean selected = false;
		if (owner.getScene() != null) {
			selected = UnitGridPage.isUsedInScene(node, owner.getScene());
		} else {
			if (owner.getViewMode() == UnitViewMode.UnitViewModeSelectMultipleFromRoot) {
				selected = owner.isCellSelected(node);
			} else {
				if (owner.getUnit() != null && node != null) {
					if (node.findByUnit(owner.getUnit()) != null) {
						selected = true;
					}
				}
			}
		}
		removeStaleItems(node, view, unitView);
		unitView.setNode(node, (ViewGroup)view, owner.getViewMode(), owner.getScene(), selected, owner.getGridPage());
		itemViews.add(unitView);
		UiUtils.layoutGridCell(owner.getGrid(), this.getCount(), position, view);
		this.updateViews();
		return view;
	}
	
	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
		if (cachedUnits != null) {
			final GridView grid = owner.getGrid();
			if (grid != null) {
				int initialPosition;
				// The host's selected position wins over the first visible one, and the host's
				// selection is reset to -1; the cell's pixel offset is measured before the grid is
				// hidden and its views reclaimed, then a ScrollToPositionTask is posted 10 ms
				// later.
				int unitPagePosition = owner.getSelectedPosition();
				if (unitPagePosition != -1) {
					initialPosition = unitPagePosition;
				} else {
					initialPosition = grid.getFirstVisiblePosition();
				}
				owner.setSelectedPosition(-1);
				grid.setSelection(initialPosition);
				Cell node = null;
				if (initialPosition >= 0 && cachedUnits.size() > initialPosition) {
					node = cachedUnits.get(initialPosition);
				}
				UnitView unitView = findItemFor(node);
				final int scroll;
				if (unitView == null) {
					scroll = 0;
				} else {
					scroll = UiUtils.getScrollOffset(unitView.getRootView(), grid);
				}
				final ArrayList<View> scrapList = new ArrayList<View>();
				grid.setVisibility(View.INVISIBLE);
				grid.reclaimViews(scrapList);
				owner.getCasa().getDomain().getHandler().postDelayed(new ScrollToPositionTask(this, initialPosition, scroll, grid), 10L);
			}
		}
		// Runs even without a cache: the next getCount refetches, and every tracked view is
		// unbound.
		cachedUnits = null;
		unregister();
	}
};
