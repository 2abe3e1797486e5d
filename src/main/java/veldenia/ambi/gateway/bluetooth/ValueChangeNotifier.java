/*
 * Carries an update state and a level into a Runnable that passes them to the update process's
 * listener, checking for a null listener only when it runs.
 */
package veldenia.ambi.gateway.bluetooth;

class ValueChangeNotifier implements Runnable
{
    final UpdateProcess transport;
    final UpdateState value;
    final float level;

    ValueChangeNotifier(UpdateProcess transport, UpdateState value, float level)
    {
        this.transport = transport;
        this.value = value;
        this.level = level;
    }

    @Override
	public void run()
    {
        if (transport.listener != null)
        {
            transport.listener.onLevelChanged(value, level);
        }
    }
}
