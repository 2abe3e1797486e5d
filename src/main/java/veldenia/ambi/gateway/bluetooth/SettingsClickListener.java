/*
 * Dialog button listener that opens the system location settings screen through the connector's
 * context, with request code 2 to tell the result apart.
 */
package veldenia.ambi.gateway.bluetooth;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class SettingsClickListener implements DialogInterface.OnClickListener
{
    final BluetoothConnector connector;

    SettingsClickListener(BluetoothConnector connector)
    {
        this.connector = connector;
    }
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        this.connector.context.startActivityForResult(intent, 2);
    }
}
