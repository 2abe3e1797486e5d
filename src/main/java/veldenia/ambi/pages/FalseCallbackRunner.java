/*
 * Reports a false state to the updater's callback, and does nothing while no callback is set.
 */
package veldenia.ambi.pages;

class FalseCallbackRunner
implements Runnable
{
	final NetworkUpdater target;
	FalseCallbackRunner(NetworkUpdater target)
	{
		this.target = target;
	}

	@Override
	public void run()
	{
		if(target.callback != null)
			target.callback.onStateChanged(false);
	}
}
