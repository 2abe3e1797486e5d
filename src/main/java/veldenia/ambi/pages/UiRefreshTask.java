/*
 * Timer task that posts the UI object to the UI thread only while a timer exists and no run is
 * pending, setting the pending flag first.
 */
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
        if ((ui.m_timer!=null) && (!ui.m_timer_running))
        {
            ui.m_timer_running=true;
            ui.m_activity.runOnUiThread(ui);
        }
    }
    final UI ui;
}
