/*
 * Reports a true state to the updater's callback, and does nothing while no callback is set.
 */
package veldenia.ambi.pages;

class TrueCallbackRunner
implements Runnable
{
	final NetworkUpdater target;
	TrueCallbackRunner(NetworkUpdater target)
	{
		this.target = target;
	}

	@Override
	public void run()
	{
		if(target.callback != null)
			target.callback.onStateChanged(true);
	}
}
