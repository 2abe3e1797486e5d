package veldenia.ambi.gateway.remote;

/**
 * Runnable posted to the domain handler by closeSocket, so the call on the socket runs on the
 * handler and not on the thread holding the stream's lock.
 */
class CloseConnectionTask implements Runnable
{
	final CloudStream stream;
	final e.a.a.b socket;

	CloseConnectionTask(CloudStream stream, e.a.a.b socket)
	{
		this.stream = stream;
		this.socket = socket;
	}

	@Override
	public void run()
	{
		socket.b();
	}
}
