/*
 * Writes each new value as the event's fade time, marks the page changed and refreshes its done
 * button.
 */
package veldenia.ambi.pages;

class ProgressCallback implements ValueListener
{
	final EventPage page;
	ProgressCallback(EventPage container)
	{
		page = container;
	}
	@Override
	public void onValueChanged(int newValue)
	{
		page.event.setFadeTime(newValue);
		page.changed = true;
		page.updateDoneButton();

	}
}
