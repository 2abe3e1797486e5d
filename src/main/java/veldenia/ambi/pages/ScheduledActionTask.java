/*
 * Timer tick that toggles the blinker only while a blink task exists and no toggle is animating;
 * it sets animating first.
 */
package veldenia.ambi.pages;

import java.util.TimerTask;

class ScheduledActionTask extends TimerTask {
    final LampBlinker owner;

    ScheduledActionTask(LampBlinker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.blinkTask != null && !owner.animating) {
            owner.animating = true;
            owner.toggle();
        }
    }
}
