package veldenia.ambi.gateway.bluetooth;

import java.util.TimerTask;

/**
 * Timer task that runs the update process's version check.
 */
class ConnectionTimeoutTask extends TimerTask
{
    final UpdateProcess owner;

    ConnectionTimeoutTask(UpdateProcess owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        // Runs on the Timer's thread, not the thread that scheduled it.
        owner.checkVersion();
    }
}
