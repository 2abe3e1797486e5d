/*
 * Deferred task that puts a child view into a container and lifts it above its siblings.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.view.ViewGroup;

class AddViewRunnable2
implements Runnable
{
	final ViewTransitioner animator;
	final ViewGroup container;
	final View child;
	AddViewRunnable2(ViewTransitioner animator, ViewGroup container, View child)
	{
		this.animator = animator;
		this.container = container;
		this.child = child;
	}

	@Override
	public void run()
	{
		// A timestamp of zero or below skips the add entirely.
		if(animator.timestamp > 0)
		{
			// Index 0 puts the child first in the list, so bringToFront is what moves it to the
			// top of the drawing order.
			container.addView(child, 0);
			child.bringToFront();
		}
	}
}
