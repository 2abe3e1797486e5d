/*
 * Closes the given WebSocket client when run, so a close can be posted to the domain handler
 * rather than done inline.
 */
package veldenia.ambi.gateway.remote;

class CloseConnectionTask implements Runnable
{
	final CloudStream stream;
	final org.java_websocket.client.WebSocketClient socket;

	CloseConnectionTask(CloudStream stream, org.java_websocket.client.WebSocketClient socket)
	{
		this.stream = stream;
		this.socket = socket;
	}

	@Override
	public void run()
	{
		socket.close();
	}
}
