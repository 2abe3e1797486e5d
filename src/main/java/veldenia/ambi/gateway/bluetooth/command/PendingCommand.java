/*
 * Tracks one command to a unit until its reply or its deadline. createCommand records the sequence
 * and builds a Command from it, and complete accepts a reply only with the matching unit id and
 * sequence. expireIfDue fires the callback with null data once the deadline passes, 10 seconds
 * after creation unless resetTimeout moves it. Both paths clear the callback after firing, so
 * between them it runs at most once.
 */
package veldenia.ambi.gateway.bluetooth.command;

import veldenia.ambi.gateway.bluetooth.IncomingDataListener;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.State;
import veldenia.ambi.model.Unit;

public class PendingCommand {
	private final Unit unit;
	private final CommandType type;
	private final byte data[];
	private int sequence;
	private IncomingDataListener callback;
	private final Network2 network;
	private long deadline;

	public PendingCommand(Unit unit, CommandType type, byte[] data, IncomingDataListener callback) {
		// Takes the network from unit.getOwner(), so unit must be non-null here. Pass the network
		// explicitly for a command with no unit.
		this(unit, unit.getOwner(), type, data, callback);
	}

	public PendingCommand(Unit unit, Network2 network, CommandType type, byte[] data, IncomingDataListener callback) {
		this.unit = unit;
		this.network = network;
		this.type = type;
		this.data = data;
		this.callback = callback;
		resetTimeout(10000);
	}

	public IncomingDataListener getCallback() { return callback; }

	/**
	 * The sequence doubles as the divisor byte, and a sequence of 0 or less leaves that byte out
	 * of the exported command.
	 */
	public Command createCommand(int sequence) {
		this.sequence = sequence;

		Command command = new Command();
		command.setType(type);
		if (unit != null) {
			command.setTarget(unit.getDeviceId());
		}
		command.setPayload(new State(data));
		command.setDivisor(sequence);
		return command;
	}

	public boolean complete(int unitId, int seqId, State state) {
		// A null unit accepts a reply from any unit id. For example, with sequence 5 a reply
		// carrying seqId 4 is rejected.
		if (unit != null && unit.getDeviceId() != unitId)
			return false;
		if (sequence != seqId)
			return false;
		if (callback != null) {
			callback.onData(network.findUnitById(unitId), type, state != null ? state.toBytes() : null);
			callback = null;
		}
		return true;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public boolean expireIfDue() {
		if (System.currentTimeMillis() > deadline) {
			if (callback != null) {
				callback.onData(unit, type, null);
				callback = null;
			}
			return true;
		}
		return false;
	}

	public CommandType getType() {
		return type;
	}

	public int getSequence() {
		return sequence;
	}

	public byte[] getData() {
		return data;
	}

	public Unit getUnit() {
		return unit;
	}

	public void resetTimeout(int ms) {
		deadline = System.currentTimeMillis() + ms;
	}
}
