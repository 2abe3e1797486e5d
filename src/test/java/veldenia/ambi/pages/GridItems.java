package veldenia.ambi.pages;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import veldenia.ambi.model.Unit;

/** Finds a lamp's item in the shown unit grid, as a user picks it out, and taps it. */
final class GridItems {

    private GridItems() {
    }

    static View lamp(View view, Unit unit) {
        if (view.getTag() instanceof UnitView && ((UnitView) view.getTag()).m_unit == unit) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = lamp(((ViewGroup) view).getChildAt(i), unit);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A finger down and up on the view's centre, each event 50 ms (model clock) after the last; the
     * tap is confirmed once the double-tap time is over. The looper idles only after the last
     * event: while an animation runs (the UI timer's cloud indicator fades in at any moment), each
     * frame moves the model clock on, so idling between the events could outlast the double-tap time.
     */
    static void touch(View view, int taps) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < 2 * taps; i++, time += 50) {
            int action = i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            MotionEvent event = MotionEvent.obtain(time - i % 2 * 50, time, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }
}
