/*
 * Drives drag-and-drop over the scene grid while the page is in edit mode. It maps each drag
 * event's pointer to a grid position and sends synthesised enter, location, exit, drop and end
 * events to the matching SceneView. The page fields dragStartIndex, touchIndex and dropIndex carry
 * state from one event to the next. dropIndex holds the position last entered, or -1.
 */
package veldenia.ambi.pages;

import android.view.DragEvent;
import android.view.View;

import veldenia.ambi.model.Scene2;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class DragListener
implements View.OnDragListener
{
	final SceneGridPage page;
	DragListener(SceneGridPage page)
	{
		this.page = page;
	}

	/**
	 * Linear search over a snapshot of the grid items for the one whose scene position equals
	 * index. An index of -1, or no match, gives null.
	 */
	private SceneView findDragItemAt(int index)
	{
		if(index != -1)
		{
			for(SceneView item : page.snapshotGridItems())
			{
				Scene2 scene = item.getScene();
				if(scene != null)
				{
					if(scene.position() == index)
						return item;
				}
			}
		}
		return null;
	}

	@Override
	public boolean onDrag(
		View view,
		DragEvent event)
	{
		if(page.editMode && page.gridView != null)
		{
			// A successful drag end lets the page apply the move before the position tracking
			// below runs.
			if(event.getAction() == DragEvent.ACTION_DRAG_ENDED && event.getResult())
			{
				page.onDragMoved(event);
			}
			if(event.getAction() == DragEvent.ACTION_DRAG_STARTED ||
				event.getAction() == DragEvent.ACTION_DRAG_ENTERED)
			{
				// A start or enter resets both indices, so findDragPosition begins from scratch.
				page.dragStartIndex = -1;
				page.touchIndex = -1;
			}
			page.dragStartIndex = UiUtils.findDragPosition(
				page.getCasa(),
				page.gridView,
				event,
				page.dragStartIndex);
			if(page.dragStartIndex >= 0)
				page.touchIndex = page.dragStartIndex;
			int idx = page.gridView.pointToPosition(
				Math.round(event.getX()),
				Math.round(event.getY()));
			if(idx == -1)
			{
				// Pointer left the grid: tell the last item the drag exited
				if(page.dropIndex != -1)
				{
					SceneView item = findDragItemAt(page.dropIndex);
					if(item != null)
					{
						item.handleDrag(
							item.getItemView(),
							event,
							DragEvent.ACTION_DRAG_EXITED,
							false);
					}
				}
				page.dropIndex = -1;
				return true;
			}
			else
			{
				// Moving to a different cell sends an exit to the old one. For example, with
				// dropIndex 3 and idx 5, item 3 gets an exit and item 5 then gets an enter.
				if(page.dropIndex != -1 && page.dropIndex != idx)
				{
					SceneView dest = findDragItemAt(page.dropIndex);
					CasaLog.info(this + " sent exit to " + dest);
					if(dest != null)
						dest.handleDrag(dest.getItemView(), event, DragEvent.ACTION_DRAG_EXITED, false);
				}
				SceneView dest = findDragItemAt(idx);
				if(dest != null)
				{
					// The same cell as last time gets a location update; a new cell gets an enter.
					dest.handleDrag(
						dest.getItemView(),
						event,
						page.dropIndex == idx ? 
							DragEvent.ACTION_DRAG_LOCATION : 
							DragEvent.ACTION_DRAG_ENTERED,
						false);
					// If the item accepts the drop, it also gets an end event with result true,
					// and tracking resets to -1.
					if(event.getAction() == DragEvent.ACTION_DROP &&
						dest.handleDrag(dest.getItemView(), event, DragEvent.ACTION_DROP, false))
					{
						dest.handleDrag(dest.getItemView(), event, DragEvent.ACTION_DRAG_ENDED, true);
						page.dropIndex = -1;
						return true;
					}
				}
				page.dropIndex = idx;
			}
		}
		// True is returned in every case so the view keeps getting the rest of the drag events.
		return true;
	}
}
