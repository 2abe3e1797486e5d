/*
 * Stores the latest vertical scroll offset in the page's pendingScroll and drops the horizontal
 * and old values.
 */
package veldenia.ambi.pages;

import android.view.View;

class ScrollListener
implements View.OnScrollChangeListener
{
	final PopupFragment page;
	ScrollListener(PopupFragment page)
	{
		this.page = page;
	}

	@Override
	public void onScrollChange(
		View view, 
		int x, 
		int y, 
		int oldX, 
		int oldY)
	{
		page.pendingScroll = y;
	}
}
