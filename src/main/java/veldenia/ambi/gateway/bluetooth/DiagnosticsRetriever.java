package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the diagnostics record of each Bluetooth device of a network, one device after the other.
 * The result maps each device address to its record in hex; a device that gives no record is left
 * out.
 */
public class DiagnosticsRetriever implements BytesCallback
{
	private final Network2 network;
	private final ProgressListener listener;
	private final List<BluetoothGatewayDevice> devices = new ArrayList<>();
	private final JSONObject result = new JSONObject();
	private int index;

	public DiagnosticsRetriever(Network2 network, ProgressListener listener)
	{
		this.network = network;
		this.listener = listener;
	}

	public void start()
	{
		BluetoothConnector connector = network.getCasa().getBluetoothConnector();
		if (connector != null)
			devices.addAll(connector.devicesOf(network));
		next();
	}

	private void next()
	{
		if (index < devices.size())
		{
			listener.onProgress((float) index / devices.size(), null);
			devices.get(index).startProcedure(this);
		}
		else
		{
			listener.onProgress(1.0f, result);
		}
	}

	@Override
	public void onBytes(byte[] data)
	{
		BluetoothGatewayDevice device = devices.get(index++);
		if (data != null && device.getGatewayModel() != null)
		{
			try
			{
				result.put(device.getGatewayModel().toHex(), UiUtils.toHex(data));
			}
			catch (JSONException e)
			{
				CasaLog.error(this + " onBytes " + e, e);
			}
		}
		next();
	}
}
