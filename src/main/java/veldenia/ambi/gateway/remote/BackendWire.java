/*
 * A backend-type wire that sends an "open" message describing the network: its session, site id,
 * uuid and name, time-zone offsets, user email and device. It then notifies its listener, and it
 * ignores incoming telegrams. The same params object is sent on close. Callers may add entries
 * through getParams before the socket opens.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendWire extends Wire
{
	/**
	 * Shared by sendOpen and sendClose, so every entry put here, including ones added by callers,
	 * also travels in the "close" message.
	 */
	private JSONObject params = new JSONObject();

	public BackendWire(CloudStream stream, Network2 network)
	{
		super(stream, network, WireType.WireTypeBackend);
	}

	@Override
	public void dispatch(Telegram telegram)
	{
		return;
	}

	@Override
	public void sendOpen(String device)
	{
		Network2 network = getNetwork();
		if (network == null)
			return;
		Calendar calendar = Calendar.getInstance();
		TimeZone zone = network.getTimeZone();
		if (zone != null)
			calendar.setTimeZone(zone);

		// offsets in minutes
		final TimeZone timezone = calendar.getTimeZone();
		// The offset at the current instant includes daylight saving, while the raw offset does
		// not. For example, a UTC+1 zone in summer gives 120 and 60, so tz_offset is 60 and tz_dst
		// is 60.
		final int correction = timezone.getOffset(calendar.getTimeInMillis()) / 60000;
		final int base = timezone.getRawOffset() / 60000;

		try
		{
			params.put("session", UiUtils.encode(network.getSession()));
			params.put("userSession", UiUtils.encode(network.getSiteId()));
			params.put("network", network.getUuidValue());
			params.put("network_name", network.name());
			params.put("tz_offset", base);
			params.put("tz_dst", correction - base);
			params.put("user", network.getEmail());
			params.put("device", network.getDomain().getOwnerId());
			params.put("device_name", network.getActivity().getDeviceName());
		}
		catch (JSONException e)
		{
			// "open" is still sent after a failure, carrying only the entries put before the
			// exception.
			CasaLog.error("ExtWire sendOpen: " + e, e);
		}
		send("open", params);
		WireListener listener = getListener();
		if (listener != null)
		{
			listener.onOpened(this);
		}
	}

	@Override
	protected void sendClose()
	{
		send("close", params);
	}

	public JSONObject getParams()
	{
		return params;
	}
}
