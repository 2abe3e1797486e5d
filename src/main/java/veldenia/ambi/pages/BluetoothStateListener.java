/*
 * Handles the result of enabling Bluetooth for an ExtendedUpgradePage: it starts the device update
 * on success, otherwise clears pairingDevice.
 */
package veldenia.ambi.pages;

class BluetoothStateListener implements veldenia.ambi.gateway.bluetooth.ResultListener
{
  @Override
  public void onResult(boolean enabled)
  {
    if (enabled)
      page.startDeviceUpdate();
    else
      page.pairingDevice=null;
  }
  BluetoothStateListener(ExtendedUpgradePage page)
  {
    this.page=page;
  }
  final ExtendedUpgradePage page;
}
