/*
 * Listeners are wrapped in ControlGate filters. fire snapshots the gates, drops the event when no
 * gate accepts it, and otherwise queues an EventDispatchTask and posts it with runOnUiThread.
 * dispatchTo maps each event type to the matching ModelListener callback. The listener list has
 * its own lock, and a second lock on pendingRunnables guards both runnable lists.
 */
package veldenia.ambi.model;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.List;

/**
 * EventDispatcher takes model events and posts them on the UI thread to the registered listeners.
 * Everything is cleared when the lifecycle is destroyed.
 */

public class EventDispatcher implements LifecycleObserver {
	
	/**
	 * Holds at most one gate per listener object, each carrying that listener's sources and
	 * threshold.
	 */
	private final List<ControlGate> listeners = new ArrayList<>();
	/**
	 * Every dispatch that passes the gate check is appended here, and this list's lock also guards
	 * activeRunnables.
	 */
	final List<Runnable> pendingRunnables = new ArrayList<Runnable>();
	/**
	 * Dispatches that were actually posted to the UI thread; a dispatch is added only while
	 * pendingRunnables holds 64 or fewer entries.
	 */
	final List<Runnable> activeRunnables = new ArrayList<Runnable>();

	final Casa activity;
	
	public EventDispatcher(Lifecycle lifecycle, Casa activity) {
		this.activity = activity;
		// Registering as an observer is what delivers ON_DESTROY to onDestroy.
		lifecycle.addObserver(this);
	}
	
	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	public void onDestroy() {
		clearAll();
	}
	
	private void clearAll() {
		synchronized (listeners) {
			listeners.clear();
		}
		synchronized (pendingRunnables) {
			pendingRunnables.clear();
			// activeRunnables is cleared under the pendingRunnables lock, the same lock fire holds
			// when adding to both lists.
			activeRunnables.clear();
		}
	}
		
	/**
	 * Casts data to the type each callback expects, so a payload of the wrong class throws
	 * ClassCastException; an event type without a case here results in no call.
	 */
	void dispatchTo(ModelListener l, EventType type, Object data) {
		
		switch (type) {
		case nearbyUnitsChanged:
			l.onNearbyUnitsChanged((Network2) data);
			break;
		case cellWasAdded:
			l.onCellAdded((Cell) data);
			break;
		case cellWasChanged:
			l.onCellChanged((Cell) data);
			break;
		case cellWasRemoved:
			l.onCellRemoved((Cell) data);
			break;
		case fixtureWasLoaded:
			l.onFixtureLoaded((Fixture) data);
			break;
		case deviceIgnoreChanged:
			l.onDeviceIgnoreChanged((GatewayInfo) data);
			break;
		case deviceLost:
			l.onDeviceLost((GatewayInfo) data);
			break;
		case deviceFound:
			l.onDeviceFound((GatewayInfo) data);
			break;
		case networkOnlineChanged:
			l.onNetworkOnlineChanged((Network2) data);
			break;
		case networkWasSynced:
			l.onNetworkSynced((Network2) data);
			break;
		case networkWillUpdate:
			l.onNetworkWillUpdate((Network2) data);
			break;
		case networkWasRemoved:
			l.onNetworkRemoved((Network2) data);
			break;
		case networkWasChanged:
			l.onNetworkChanged((Network2) data);
			break;
		case networkWasAdded:
			l.onNetworkAdded((Network2) data);
			break;
		case sceneWasRemoved:
			l.onSceneRemoved((Scene2) data);
			break;
		case sceneStateWasChanged:
			l.onSceneStateChanged((Scene2) data);
			break;
		case sceneWasChanged:
			l.onSceneChanged((Scene2) data);
			break;
		case sceneWasAdded:
			l.onSceneAdded((Scene2) data);
			break;
		case controlWasRemoved:
			l.onControlRemoved((NetworkControl) data);
			break;
		case controlWasMoved:
			l.onControlMoved((NetworkControl) data);
			break;
		case controlWasAdded:
			l.onControlAdded((NetworkControl) data);
			break;
		case parameterValueChanged:
			l.onParameterValueChanged((ParamValue) data);
			break;
		case unitWasRemoved:
			l.onUnitRemoved((Unit) data);
			break;
		case unitPendingWasChanged:
			l.onUnitPendingChanged((Unit) data);
			break;
		case unitStateWasChanged:
			l.onUnitStateChanged((Unit) data);
			break;
		case unitWasChanged:
			l.onUnitChanged((Unit)data);
			break;
		case unitWasAdded:
			l.onUnitAdded((Unit) data);
			break;
		case photoWasRemoved:
			l.onPhotoRemoved((Photo) data);
			break;
		case photoWasAdded:
			l.onPhotoAdded((Photo) data);
			break;
		case unlimitedAccessWasAuthorized:
			l.onUnlimitedAccessAuthorized((Network2) data);
			break;
		}
	}
	
	// returns true if at least one listener is interested in this event
	private boolean anyAccepts(List<ControlGate> reflections, EventType type, Object sender) {
		for (ControlGate d: reflections) {
			// A gate counts only when it still has an owner and its allows check passes for this
			// sender and type.
			Object owner = d.getOwner();
			if (owner != null && d.allows(sender, type)) {
				return true;
			}
		}
		return false;
	}
	
	public void addListener(ModelListener listener) {
		// Delegates with null sources and a threshold of -1.
		addListener(listener, null, -1);
	}
	
	public void addListener(ModelListener listener, Object[] sources) {
		addListener(listener, sources, -1);
	}
	
	public void addListener(ModelListener listener, Object[] sources, long threshold) {
		if (listener == null) {
			return;
		}
		synchronized (listeners) {
			// Duplicates are matched by listener identity, so a second add with different sources
			// or threshold is ignored and the first gate stays.
			for (ControlGate cg: listeners) {
				if (cg.getOwner() == listener) {
					// Already added
					return;
				}
			}
		
			ControlGate newFilter = new ControlGate(listener, sources, threshold);
		
			listeners.add(newFilter);
		}
	}
	
	public void fire(EventType type, Object data) {
        // Events are dropped while the activity is finishing or destroyed, or while a dimmer
        // sheet is active (getUi().getActiveSheet() returns non-null).
        if (activity.isDestroyedOrFinishing() || activity.getUi().getActiveSheet() != null) {
            return;
        }

		// The gates are copied under the lock so the rest of fire, and the task that receives this
		// copy, run without holding it.
		ArrayList<ControlGate> listeners2 = new ArrayList<>();
		synchronized (listeners) {
			listeners2.addAll(listeners);
		}

		// When no gate accepts the event, nothing is queued and nothing is posted to the UI
		// thread.
		if (!anyAccepts(listeners2, type, data)) {
		    // None accepts the event, cancel notification
			return;
		}

		EventDispatchTask dispatch = new EventDispatchTask(this, listeners2, data, type);

        synchronized (pendingRunnables) {
            // Example: with 64 entries already pending, this add makes 65, so the task stays in
            // pendingRunnables but is neither marked active nor posted.
            pendingRunnables.add(dispatch);
            // Beyond 64 pending dispatches, new ones are queued but not posted
            if (pendingRunnables.size() <= 64) {
                activeRunnables.add(dispatch);
            } else {
                return;
            }
        }

		// Posted outside the lock; the task carries the gate snapshot, the data and the type.
		activity.runOnUiThread(dispatch);
	}
	
	public void removeListener(ModelListener listener) {
		synchronized (listeners) {
			// Searches from the end and stops at the first match, and because addListener keeps
			// owners unique, this removes the listener's only gate.
			for (int i = listeners.size() - 1; i >= 0; i--) {
				ControlGate cg = listeners.get(i);
				if (cg.getOwner() == listener) {
					listeners.remove(i);
					break;
				}
			}
		}
	}
}
