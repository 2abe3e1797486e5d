package veldenia.ambi.pages;

import java.util.TimerTask;

class UiTimerTask2 extends TimerTask {

    final UpdatePage task;
    UiTimerTask2(UpdatePage task) {
        this.task = task;
    }

    /**
     * Timer callbacks run on a background thread, so the page runnable is posted to the UI thread.
     */
    @Override
    public void run() {
        // Make sure we call to the UI thread at each update
        task.getCasa().runOnUiThread(task);
    }

}
