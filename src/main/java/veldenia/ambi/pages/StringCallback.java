/*
 * Passes each scanned barcode string to the page network's addByCode, with the arguments 0, null
 * and true.
 */
package veldenia.ambi.pages;

class StringCallback implements UI.BarcodeCallback
{
	final SensorListPage page;
	StringCallback(SensorListPage container)
	{
		page = container;
	}
	@Override
	public void onBarcode(String value)
	{
		page.network.addByCode(value, 0, null, true);
	}
}
