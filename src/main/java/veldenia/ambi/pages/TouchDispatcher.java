/*
 * Touch listener for the scene grid. In edit mode, on a press, it checks whether the touch lands
 * on any item's visible delete button, and if so clicks that button and consumes the event.
 */
package veldenia.ambi.pages;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

class TouchDispatcher
implements View.OnTouchListener
{
	final SceneGridPage page;
	TouchDispatcher(SceneGridPage page)
	{
		this.page = page;
	}

	@Override
	public boolean onTouch(View view, MotionEvent e)
	{
		// Every touch clears the highlighted position first, including touches that are not
		// consumed.
		page.highlightPosition = -1;
		int action = e.getAction();
		if(page.editMode && 
			page.getCasa().getUi().isNotOcchio() && 
			action == MotionEvent.ACTION_DOWN)
		{
			// Forward taps that land on a visible delete button of a grid item
			Rect rect = new Rect();
			// Raw coordinates are relative to the screen, matching the global rects they are
			// tested against below.
			int x = (int)e.getRawX(), y = (int)e.getRawY();
			view.getGlobalVisibleRect(rect);
			for(SceneView item : page.snapshotGridItems())
			{
				View button = item.getDeleteButton();
				if(button == null || button.getVisibility() != View.VISIBLE)
					continue;
				button.getGlobalVisibleRect(rect);
				if(rect.contains(x, y))
				{
					item.onClick(button);
					return true;
				}
			}
		}
		// Returning false lets the grid handle the touch as usual.
		return false;
	}
}
