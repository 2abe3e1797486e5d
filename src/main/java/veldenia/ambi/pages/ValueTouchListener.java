/*
 * Turns touches on a control into press and release signals for the fixture, keyed by the
 * control's channel count.
 */
package veldenia.ambi.pages;

import android.view.MotionEvent;
import android.view.View;

import veldenia.ambi.util.CasaLog;

class ValueTouchListener implements View.OnTouchListener {
    final FixtureControlView owner;

    ValueTouchListener(FixtureControlView owner) {
        this.owner = owner;
    }

    /**
     * Without a fixture nothing is sent.
     */
    private void notifyValue(boolean pressed) {
        if (owner.fixture != null) {
            CasaLog.info("setting value " + pressed);
            owner.fixture.setPressed(owner.control.getChannelCount(), pressed);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                notifyValue(false);
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                notifyValue(true);
                break;
            }
        }
        return true;
    }
}
