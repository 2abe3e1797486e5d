/*
 * Touch listener that claims every touch on the view it is set on by returning true, so the event
 * counts as handled and the view's own touch handling does not run.
 */
package veldenia.ambi.pages;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener2 implements android.view.View.OnTouchListener
{

    final PopupFragment page;

    ConsumeTouchListener2( final PopupFragment page)
    {
        super();
        this.page = page;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        return true;
    }

}
