/*
 * Stores a picked value, divided by 60, in the page's weekday options: the day timeout when
 * isStartup is set, else the night timeout.
 */
package veldenia.ambi.pages;

class IntervalCallback implements ValueListener
{
	final NetworkWeekdayOptionsPage page;
	final boolean isStartup;

	IntervalCallback(NetworkWeekdayOptionsPage page, boolean startup)
	{
		this.page = page;
		isStartup = startup;
	}

	@Override
	public void onValueChanged(int value)
	{
		// Integer division, so 150 becomes 2.
		if (isStartup)
			page.weekdayOptions.setDayTimeout(value / 60);
		else
			page.weekdayOptions.setNightTimeout(value / 60);
	}
}
