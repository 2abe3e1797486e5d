package veldenia.ambi.pages;

/**
 * posted is never reset, so every run after the second only updates the padding.
 */
class PostOnceRunnable implements Runnable
{
	final HelpFragment container;
	private boolean posted;

	PostOnceRunnable(HelpFragment holder)
	{
		container = holder;
	}

	// First run re-posts itself to the UI thread, the second run updates the padding
	@Override
	public void run()
	{
		if (posted == false)
		{
			posted = true;
			this.container.getActivity().runOnUiThread(this);
		}
		else
		{
			this.container.updatePadding();
		}
	}
}
