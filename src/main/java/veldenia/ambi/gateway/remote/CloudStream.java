/*
 * Keeps one WebSocket to the cloud bridge, shared by a list of wires that are told apart by
 * numeric id. The socket field is guarded by the stream's monitor. The socket's close, error and
 * nameless-open callbacks clear the field when it still points at them, so the next openSocket
 * builds a fresh client. When the socket opens, each wire sends its open message. Incoming binary
 * frames are parsed into telegrams and routed to the wire whose id they name. Start resolves the
 * URI and starts a 4000 ms KeepAliveTask timer. Stop closes the socket, drops all wires and stops
 * the timer.
 */
package veldenia.ambi.gateway.remote;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.model.Domain;
import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudStream implements LifecycleObserver
{
	private final Domain domain;
	private final URI configuredUri;
	/**
	 * Resolved in the constructor and again on each start. If building the URI fails, the previous
	 * value is kept, which is null the first time.
	 */
	URI uri;
	private org.java_websocket.client.WebSocketClient socket;
	private final List<Wire> wires = new CopyOnWriteArrayList<Wire>();
	private Timer timer;
	TimerTask timerTask;
	/**
	 * Pre-incremented, so the first wire gets id 1 and ids are not reused within one stream.
	 */
	private int nextWireId;
	/**
	 * Set on start and on each closeWire. With no wires left, checkWires keeps the socket until
	 * 4000 ms have passed since this time.
	 */
	private long lastActivity;
	/**
	 * Reset whenever a new socket is created, so the ping count restarts per connection.
	 */
	private int checkCount;

	public CloudStream(Lifecycle lifecycle, Domain domain, URI uri)
	{
		this.domain = domain;
		this.configuredUri = uri;
		resolveUri();
		lifecycle.addObserver(this);
	}

	private class CloudSocket extends org.java_websocket.client.WebSocketClient
	{
		CloudSocket(URI uri)
		{
			super(uri);
		}

		@Override
		public void onClose(int code, String reason, boolean wasClean)
		{
			CasaLog.info(this + " onClose code=" + code + " reason=" + reason
						 + " wasClean=" + wasClean);
			// Clearing the field lets the next openSocket create a fresh socket. A socket that
			// was already replaced leaves the field alone.
			synchronized (CloudStream.this)
			{
				if (CloudStream.this.socket == this)
					CloudStream.this.socket = null;
			}
		}

		@Override
		public void onOpen(org.java_websocket.handshake.ServerHandshake handshakedata)
		{
			CasaLog.info(this + " onOpen " + CloudStream.this.wires.size());
			if (UiUtils.hasText(domain.getDeviceName()))
			{
				for (Wire w : wires)
					if (w != null)
						w.sendOpen(domain.getDeviceName());
			}
			else
			{
				// Without a device name, no wire can be opened, so the socket is closed and
				// opened again later.
				synchronized (CloudStream.this)
				{
					if (CloudStream.this.socket == this)
						CloudStream.this.socket = null;
				}
				// Posted to the handler instead of closing from inside the socket's own open
				// callback.
				domain.getHandler().post(new CloseConnectionTask(CloudStream.this, this));
			}
		}

		@Override
		public void onError(Exception ex)
		{
			CasaLog.error(this + " onError " + ex, ex);
			synchronized (CloudStream.this)
			{
				if (CloudStream.this.socket == this)
					CloudStream.this.socket = null;
			}
		}

		@Override
		public void onMessage(String message)
		{
			CasaLog.info(this + " onMessage string " + message);
		}

		@Override
		public void onMessage(ByteBuffer data)
		{
			Telegram telegram = new Telegram();
			// Copies only the remaining bytes. Frames that fail to import, or that name no known
			// wire, are dropped.
			byte[] buffer = new byte[data.remaining()];
			data.get(buffer);
			if (telegram.importFromJSON(buffer))
			{
				Wire wire = findWire(telegram.getWire());
				if (wire != null)
					wire.dispatch(telegram);
			}
		}
	}

	private Wire findWire(int wire)
	{
		for (Wire w : wires)
		{
			if (w != null)
			{
				if (w.getWireId() == wire)
				{
					return w;
				}
			}
		}
		return null;
	}

	final void checkWires()
	{
		if (wires.size() > 0)
		{
			openSocket();
			if (isSocketOpen())
			{
				// A ping goes out on every 15th call that finds the socket open, counted from
				// socket creation.
				if (++checkCount % 15 == 0)
					sendPing();
			}
		}
		else
		{
			synchronized (this)
			{
				if (socket != null && (System.currentTimeMillis() - lastActivity > 4000))
				{
					CasaLog.info(this + " checkWires closing no wires");
					closeSocket();
				}
			}
		}
	}

	/**
	 * Swaps the field to null under the lock and posts the close outside it. A later openSocket
	 * therefore sees null and may create a new client while the old one is still closing.
	 */
	private void closeSocket()
	{
		final org.java_websocket.client.WebSocketClient s;
		synchronized (this)
		{
			if (socket != null)
			{
				s = socket;
				socket = null;
			}
			else
				s = null;
		}
		if (s != null)
			domain.getHandler().post(new CloseConnectionTask(this, s));
	}

	private void resolveUri()
	{
		if (configuredUri == null)
		{
			String baseUrl = domain.getCloudConnector().getBaseUrl();
			// Only the first four characters are replaced, so "http" becomes "ws" and "https"
			// becomes "wss".
			if (baseUrl.startsWith("http"))
				baseUrl = "ws" + baseUrl.substring(4);
			try
			{
				// the built-in servers use a "bridge." host prefix, a custom server a path
				if (domain.getCloudConnector().getUrlIndex() < 2)
				{
					// Inserts "bridge." directly after "://", in front of the host name.
					int pos = baseUrl.indexOf("://");
					uri = new URI(
						baseUrl.substring(0, pos + 3) + "bridge." + baseUrl.substring(pos + 3));
				}
				else
				{
					uri = new URI(baseUrl + "/bridge/");
				}
				CasaLog.info(this + " m_uri=" + uri);
			}
			catch (URISyntaxException e)
			{
				CasaLog.error(this + " creating uri:" + e, e);
			}
		}
		else
		{
			uri = configuredUri;
		}
	}

	private synchronized boolean isSocketOpen()
	{
		return socket != null && socket.isOpen();
	}

	/**
	 * Creates a client only when none is held. The new client is posted to the domain handler in a
	 * SocketProbeTask outside the lock.
	 */
	private void openSocket()
	{
		org.java_websocket.client.WebSocketClient s = null;
		synchronized (this)
		{
			if (socket == null)
			{
				checkCount = 0;
				socket = new CloudSocket(uri);
				s = socket;
			}
		}
		if (s != null)
			domain.getHandler().post(new SocketProbeTask(this, s));
	}

	private void sendPing()
	{
		CasaLog.info(this + "ping");
		Telegram p = new Telegram();
		p.setMethod("ping");
		sendTelegram(p);
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onStart()
	{
		CasaLog.info(this + " onStart");
		lastActivity = System.currentTimeMillis();
		resolveUri();
		startTimer();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void onStop()
	{
		CasaLog.info(this + " onStop");
		closeSocket();
		// Wires are not kept across a stop, so owners must open their wires again after the next
		// start.
		wires.clear();
		stopTimer();
	}

	private void startTimer()
	{
		// Idempotent while a timer exists. The task first runs at once and then every 4000 ms.
		if (timer != null)
			return;
		timer = new Timer();
		timerTask = new KeepAliveTask(this);
		timer.scheduleAtFixedRate(timerTask, 0, 4000);
		CasaLog.info(this + " start timer " + timer);
	}

	private void stopTimer()
	{
		CasaLog.info(this + " stopTimer " + timer);
		if (timerTask != null)
		{
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null)
		{
			timer.purge();
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * The open message is sent right away only if the socket is already open and a device name
	 * exists. Otherwise the socket's onOpen sends it to every wire later.
	 */
	public Wire openWire(Wire wire)
	{
		wire.setWireId(++nextWireId);
		wires.add(wire);
		CasaLog.info(this + " openWire " + wire);
		if (isSocketOpen() && UiUtils.hasText(domain.getDeviceName()))
			wire.sendOpen(domain.getDeviceName());
		openSocket();
		return wire;
	}

	public Wire createWire(Network2 network, WireType wireType)
	{
		return openWire(new Wire(this, network, wireType));
	}

	public void sendTelegram(Telegram telegram)
	{
		CasaLog.info("sendTelegram: " + telegram);
		byte[] bytes = telegram.exportToJSON();
		// The telegram is dropped without queuing when the socket is not open or export returns
		// null. Send failures are only logged.
		if (bytes != null && isSocketOpen())
		{
			try
			{
				socket.send(bytes);
			}
			catch (Exception e)
			{
				CasaLog.error("sendTelegram failed " + e, e);
			}
		}
	}

	public void closeWire(Wire wire)
	{
		CasaLog.info(this + " closeWire " + wire);
		wires.remove(wire);
		lastActivity = System.currentTimeMillis();
	}
}
