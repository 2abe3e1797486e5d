/*
 * Layout-change listener for the color wheel. Once the wheel image has a nonzero width, it posts a
 * ColorDotsUpdater on the domain's handler, so the update runs after the current layout pass
 * instead of inside it.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.view.ViewGroup;

class PostLayoutScroll implements View.OnLayoutChangeListener
{
    final ColorWheel host;
    final ViewGroup container;
    boolean pending;

    PostLayoutScroll(ColorWheel host, ViewGroup container)
    {
        this.host = host;
        this.container = container;
    }

    @Override
    public void onLayoutChange(View view, int l, int t, int r, int b, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // Layout events from other views, or from the wheel before it has any width, are ignored.
        if (view == host.wheelImage && host.wheelImage.getWidth() > 0)
        {
            ColorDotsUpdater runnable = new ColorDotsUpdater(this);
            host.getActivity().getDomain().getHandler().post(runnable);
        }
    }
}
