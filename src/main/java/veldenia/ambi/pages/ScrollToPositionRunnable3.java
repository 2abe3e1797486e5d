/*
 * Runs in two passes. The first run only marks itself as posted and hands itself to runOnUiThread.
 * The second run scrolls the grid to the position with the given top offset and zero duration,
 * then makes the grid visible.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.widget.GridView;

import veldenia.ambi.util.CasaLog;

class ScrollToPositionRunnable3
  implements Runnable
{

	private boolean posted;
	final SceneGridAdapter owner;
	final int position;
	final int offset;
	final GridView gridView;

    ScrollToPositionRunnable3(SceneGridAdapter sceneGridAdapter, final int position, final int offset, final GridView gridView2)
    {
        super();
				this.owner = sceneGridAdapter;
				this.position = position;
				this.offset = offset;
				gridView = gridView2;
    }

	@Override
	public void run() 
	{
		if (!posted) {
			posted = true;
			// runOnUiThread runs the task at once when already on the UI thread, so the second
			// pass may happen inside this call.
			owner.host.getCasa().runOnUiThread(this);
	    } else {
	    	CasaLog.info(this+" scroll to "+position+" offset="+offset);
	    	gridView.smoothScrollToPositionFromTop(position, offset, 0);
	    	gridView.setVisibility(View.VISIBLE);
	    }
	}
}
