/*
 * Callback for one new int value; IntervalCallback implements it to store picked intervals.
 */
package veldenia.ambi.pages;

interface ValueListener
{
	void onValueChanged(final int newValue);
}
