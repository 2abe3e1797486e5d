/*
 * Forwards each pairing result to the page's UI thread through runOnUiThread, wrapped in a
 * PairResultRunnable together with the page, progress cell and unit.
 */
package veldenia.ambi.pages;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.ResultListener;

class PairingResultHandler implements ResultListener
{
    final DeviceFoundPage page;
    /**
     * May be null; PairResultRunnable checks it before stopping its animation.
     */
    final DeviceCell progress;
    final GatewayInfo unit;

    PairingResultHandler(DeviceFoundPage page, DeviceCell progress, GatewayInfo unit)
    {
        this.page = page;
        this.progress = progress;
        this.unit = unit;
    }

    @Override public void onResult(boolean result)
    {
        page.getActivity().runOnUiThread(new PairResultRunnable(this, result));
    }
}
