/*
 * Wraps one addView call in a Runnable so it can be posted; run puts the child at index 0, ahead
 * of existing children.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.view.ViewGroup;

class AddViewRunnable implements Runnable
{
	final UI host;
	final ViewGroup container;
	final View child;

	AddViewRunnable(UI ui, ViewGroup c, View v)
	{
		host = ui;
		container = c;
		child = v;
	}

	@Override
	public void run()
	{
		container.addView(child, 0);
	}
}
