/*
 * A dialog button listener that asks the nearby-devices page to open its update page for the
 * stored device. It passes the target network's grade and the stored cell callback.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.model.Network2;

class ConfirmClickListener4 implements DialogInterface.OnClickListener {
	
	final NearbyDevicesPage owner;
	final GatewayInfo           device;
	final Network2              target;
	final DeviceCell      callback;
	
	ConfirmClickListener4(NearbyDevicesPage owner, GatewayInfo device, Network2 target, DeviceCell callback) {
		
		this.owner    = owner;
		this.device   = device;
		this.target   = target;
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// The which argument is ignored, so every button this listener is attached to makes the
		// same call.
		owner.openUpdatePage(device, null, target.getGrade(), callback, true, false, false);
	}
}
