package veldenia.ambi.pages;

import android.view.MotionEvent;
import android.view.View;

class MoveTouchFilter implements View.OnTouchListener {
    final NearbyDevicesPage owner;

    MoveTouchFilter(NearbyDevicesPage nearbyDevicesPage) {
        owner = nearbyDevicesPage;
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Consumes only ACTION_MOVE; down, up and other events pass through.
        return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
    }
}
