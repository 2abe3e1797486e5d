/*
 * Sends the prepare command that opens a firmware upload in an UpdateProcess and handles the
 * device's reply. onRequest resets the block index, encodes a header from the firmware package and
 * writes it without response. Any failure finishes the action and fails the process. matches reads
 * the reply through consumeNotifyValue and records whether the blocks are already prepared. It
 * then loads the next block and schedules the process callback. onComplete forwards timeouts.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.IOException;

import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class PrepareOperation extends DeviceAction
{
	final UpdateProcess process;

	PrepareOperation(UpdateProcess process,BluetoothGatewayDevice device) 
	{
		super(device);
		this.process=process;
	}
	@Override public void onRequest(DeviceAction request) 
	{
		ByteWriter writer=new ByteWriter(20);

		// Reset before encoding, so each prepare restarts the upload at block 0.
		process.blockIndex=0;
		
		try
		{		
			writer.writeByte(1); // Prepare.
			
			// There are two header layouts. For this format only the version and block count are
			// sent, as ints masked to 16 bits. Otherwise five shorts are sent, followed by the
			// add-on data.
			if (process.firmware.getFormat()==-900071423)
			{
				writer.writeInt(process.firmware.getVersion()&0xffff);
				writer.writeInt(process.firmware.getBlockCount()&0xffff);
			}
			else
			{
				writer.writeShort(process.firmware.getVersion());
				writer.writeShort(process.firmware.getDevice());
				writer.writeShort(process.firmware.getBoard());
				writer.writeShort(process.firmware.getFlags());
				writer.writeShort(process.firmware.getBlockCount());
				
				writer.write(process.firmware.getAddonData());
			}
		}
		catch (IOException e)
		{
			CasaLog.error(process+"prepare "+e,e);
			process.fail(request);
			request.device.finishAction(request, true);
			return;
		}
		
		byte block[]=writer.toByteArray();

		CasaLog.info(process+"prepare "+UiUtils.toHexString(block));
		
		boolean error=false;
		
		synchronized (request.device)
		{
			// The characteristic is not looked up here, so it must already be set on the action;
			// otherwise this is an error.
			if (request.characteristic==null || request.device.getGatt()==null || !request.characteristic.setValue(block))
			{
				error=true;
			}
			else
			{
				// Written without response. The reply is read in matches through
				// consumeNotifyValue.
				request.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				error=!request.device.getGatt().writeCharacteristic(request.characteristic);
			}			
		}
		
		if (error)
		{
			request.device.finishAction(request, true);
			process.fail(request);
		}
	}

	@Override
	public boolean matches(DeviceAction action, DeviceEvent event)
	{
		CasaLog.info(this+"prepare accept "+event);
		int params[]=new int[1];
		
		if (!process.consumeNotifyValue(action,event, params))
		{
			return false;
		}
				
		// A reply of 0xFFFF sets blocksPrepared to true and 0xFFFA sets it to false. Any other
		// value fails the process, but the method still returns true.
		if (params[0]==0xFFFF)
		{
			process.blocksPrepared=true;
		}
		else if (params[0]==0xFFFA)
		{
			process.blocksPrepared=false;
		}
		else
		{
			process.fail(action);
			return true;
		}
		
		// Both accepted replies go on to the next block; only blocksPrepared differs between them.
		process.loadNextBlock();
		
		process.scheduleCallback(action);
		
		return true;
	}
	@Override public void onComplete(DeviceAction action) 
	{
		process.onTimeout(action);		
	}	
}
