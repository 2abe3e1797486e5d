/*
 * Passes each scanned barcode text to the SwitchListPage network's addDeviceByCode, with 0, no
 * group and sensor mode off.
 */
package veldenia.ambi.pages;

class TextInputCallback implements UI.BarcodeCallback {
    final SwitchListPage page;

    TextInputCallback(final SwitchListPage page) {
        this.page = page;
    }

    @Override
    public void onBarcode(String text) {
        this.page.network.addDeviceByCode(text, 0, null, false);
    }
}
