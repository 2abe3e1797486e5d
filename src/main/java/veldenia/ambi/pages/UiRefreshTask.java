package veldenia.ambi.pages;

import java.util.TimerTask;

class UiRefreshTask extends TimerTask
{
    UiRefreshTask(UI ui)
    {
        this.ui=ui;
    }
    @Override
    public void run()
    {
        // A refresh is posted only while the timer exists and none is pending, so UI-thread posts
        // never pile up.
        if ((ui.timer!=null) && (!ui.refreshPending))
        {
            ui.refreshPending=true;
            ui.activity.runOnUiThread(ui);
        }
    }
    final UI ui;
}
