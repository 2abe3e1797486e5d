/*
 * Dispatches lifecycle events to the stream. ON_START calls onStart and ON_STOP calls onStop, each
 * only when no logger is given or the logger approves the call. The onAny pass and all other
 * events do nothing.
 */
package veldenia.ambi.gateway.remote;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class CloudStream_LifecycleAdapter implements GeneratedAdapter
{
	final CloudStream stream;

	CloudStream_LifecycleAdapter(CloudStream stream)
	{
		this.stream = stream;
	}

	@Override
	public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
							MethodCallsLogger logger)
	{
		boolean hasLogger = logger != null;
		if (onAny)
		{
			return;
		}
		if (event == Lifecycle.Event.ON_START)
		{
			if (!hasLogger || logger.approveCall("onStart", 1))
			{
				stream.onStart();
			}
			return;
		}
		if (event == Lifecycle.Event.ON_STOP)
		{
			if (!hasLogger || logger.approveCall("onStop", 1))
			{
				stream.onStop();
			}
			return;
		}
	}
}
