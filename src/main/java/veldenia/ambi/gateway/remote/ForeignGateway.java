/*
 * Mirrors the units of its model to an external bridge over a backend wire. open builds that wire
 * with client and token read from the query of the model's external bridge URL, and it wraps each
 * unit's device in a RemoteUnit. Each unit change sends a "unitChanged" snapshot and gathers
 * changed sensor readings into pendingSensors. A SensorFlushTask posted 600 ms later sends that
 * batch as one "data" message. Parameter changes go out at once as "parameter" messages. When the
 * wire reports opened, caches are reset and every unit is sent again.
 */
package veldenia.ambi.gateway.remote;

import android.net.UrlQuerySanitizer;
import android.util.SparseArray;

import veldenia.ambi.model.FixtureControl;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Parameter;
import veldenia.ambi.model.ParamValue;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForeignGateway extends BackendGateway
{
	/**
	 * Keyed by device id, this holds the last reported value per sensor key. It is cleared on open
	 * and when the wire opens, so every reading is reported again.
	 */
	private final SparseArray<Map<Object,Double>> lastSensorValues = new SparseArray<>();
	JSONArray pendingSensors;

	public ForeignGateway(Network2 network)
	{
		super(network, null);
	}

	/**
	 * Appends to result, creating it lazily, and returns it unchanged when nothing changed. For
	 * example, a previous {1: 20.0} and current {1: 20.0, 2: 5.0} add only key 2. All entries from
	 * one call share one timestamp.
	 */
	private JSONArray collectSensorChanges(Unit unit, JSONArray result)
	{
		if (unit == null || session == null || unit.getOwner() != model)
			return result;
		Map<Object,Double> values=unit.getSensorValues();
		if (values==null || values.size()==0)
			return result;
		Map<Object,Double> sensors = lastSensorValues.get(unit.getDeviceId());
		if (sensors==null)
		{
			sensors = new HashMap<>();
			lastSensorValues.put(unit.getDeviceId(),sensors);
		}
		String timestamp=null;
		for(Map.Entry<Object,Double> entry:values.entrySet())
		{
			Object key = entry.getKey();
			double value=entry.getValue();
			// only report values that changed since the last report
			if (sensors.containsKey(key) && sensors.get(key)==value)
				continue;
			sensors.put(key,value);

			if (timestamp==null)
				timestamp = timestamp();
			FixtureControl control=null;
			if (key instanceof Integer)
				control = unit.getFixture().findControlByRelayIndex((Integer)key);
			JSONObject json=new JSONObject();
			try
			{
				json.put("unit",unit.getDeviceId());
				json.put("data",control!=null?control.getName():""+key);
				json.put("value", value);
				json.put("ts", timestamp);
			}
			catch (JSONException e)
			{
				CasaLog.error(this+" unitSensorsChanged: "+e,e);
				// On a JSON failure, the entries gathered so far are returned.
				return result;
			}
			if (result==null)
				result=new JSONArray();
			result.put(json);
		}
		return result;
	}

	void sendSensorChanges(JSONArray sensorChanges)
	{
		if (session==null || sensorChanges==null || sensorChanges.length()==0)
			return;

		JSONObject message=new JSONObject();
		try
		{
			message.put("data",sensorChanges);
		}
		catch (JSONException e)
		{
			CasaLog.error(this+" sendSensorChanges "+e,e);
			return;
		}
		session.send("data",message);
	}

	private void scheduleSensorFlush(Unit unit)
	{
		pendingSensors=collectSensorChanges(unit,pendingSensors);
		if (pendingSensors!=null && pendingSensors.length()>0)
		{
			// Each change posts another flush. The first task to run sends the whole batch and
			// clears it, and later tasks then find null and send nothing.
			UiUtils.postDelayed(ui,new SensorFlushTask(this),600);
		}
	}

	private static String timestamp()
	{
		return Casa.createTimestampFormat().format(new Date());
	}

	@Override
	public void close()
	{
		CasaLog.info("ForeignGateway closed");
		super.close();
	}

	@Override
	public void onOpened(Wire wire)
	{
		// Opens of other wires are ignored.
		if (wire == session)
		{
			unitStates.clear();
			lastSensorValues.clear();
			pendingSensors=null;
			for (Unit unit : model.copyUnits())
			{
				onUnitChanged(unit);
			}
		}
	}

	@Override
	public void onParameterValueChanged(ParamValue value)
	{
		Unit unit = value!=null?value.getUnitRef():null;
		if (session==null || unit==null || unit.getOwner() != model)
			return;
		JSONObject obj = new JSONObject();
		Parameter param = unit.getFixture().findParameterByTag(value.getTag());
		String paramName = param!=null?param.getName():null;
		try
		{
			obj.put("unit", unit.getDeviceId());
			obj.put("tag",value.getTag());
			obj.put("param",paramName!=null?paramName:"");
			obj.put("value",value.getValue());
		}
		catch (JSONException e)
		{
			CasaLog.error(this+" parameterValueChanged: "+e,e);
			return;
		}
		session.send("parameter",obj);
	}

	@Override
	public void open()
	{
		if (session != null)
			return;
		if (model == null)
			return;
		// The stream is fetched once, keyed by the external bridge URL, and only after the model
		// is loaded and has an id.
		if (cloudStream == null && model.isLoaded() && model.getId()!=null)
		{
			CasaLog.info("Foreign gateway: open " + model.name());
			String query = getQuery();
			if (query != null)
			{
				cloudStream = model.getActivity().getStream(query);
			}
		}
		if (cloudStream == null)
		{
			CasaLog.info(this + " open: No CloudStream");
			return;
		}
		String query = getQuery();
		String client = null;
		String token = null;
		if (query!=null)
		{
			UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(query);
			client = sanitizer.getValue("client");
			token = sanitizer.getValue("token");
		}
		BackendWire wire = new BackendWire(cloudStream,model);
		JSONObject params = wire.getParams();
		try
		{
			// Absent client or token values are sent as empty strings.
			params.put("client",client != null?client:"");
			params.put("token",token != null?token:"");
		}
		catch (JSONException e)
		{
			CasaLog.error(this+" open: client,token "+e,e);
			return;
		}
		// session is set only after the params succeed. Because open returns early while session
		// is non-null, later calls do nothing.
		session = wire;
		session.setListener(this);

		for (Unit unit : model.copyUnits())
			unit.setDevice(new RemoteUnit(unit));
		pendingSensors=null;
		lastSensorValues.clear();
	}

	@Override
	public void onUnitChanged(Unit unit)
	{
		if (session == null || unit == null || unit.getOwner() != model)
			return;
		UnitSnapshot snapshot = new UnitSnapshot(unit);
		session.send("unitChanged",snapshot.asPayload(null));
		scheduleSensorFlush(unit);
	}

	public String getQuery()
	{
		return model != null? model.getExternalBridgeUrl() : null;
	}
}
