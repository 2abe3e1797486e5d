package veldenia.ambi.gateway.bluetooth.command;

import veldenia.ambi.model.State;
import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;

import java.io.IOException;

/**
 * One gateway command. Export writes a length byte, a type byte, optional divisor and target
 * bytes, the lifetime, then the payload.
 */
public class Command {
	private CommandType		type;
	private int				target;
	private int				divisor;
	private int				lifetime = 200;
	private State			payload = new State();

	private int getDivisor()				{ return divisor; }
	private int getLifetime()				{ return lifetime; }

	private State getPayload()
	{
		return payload;
	}

	private int getTarget()
	{
		return target;
	}

	private CommandType getType()
	{
		return type;
	}

	/**
	 * Three fixed bytes (length, type, lifetime) plus one each for a divisor or target. They count
	 * only when above zero, as in export.
	 */
	public int size()
	{
		int size = 3;

		if (divisor > 0)
			size++;
		if (target > 0)
			size++;
		size += payload.size();
		return size;
	}

	public void setDivisor(int divisor)
	{
		this.divisor = divisor;
	}

	public void setType(CommandType type)
	{
		this.type = type;
	}

	public void setPayload(State state)
	{
		// A null state leaves the current payload in place.
		if (state != null)
			payload = state;
	}

	// writes the command; the first byte is then patched with 240 + length, the second with type and flag bits
	public void export(ByteWriter buffer) {
		// Ordinals must stay below 64 so they never overlap the 0x40 divisor bit or the 0x80
		// target bit.
		int typ = type.ordinal();
		int base = buffer.getCount();

		try {
			buffer.writeByte(0);
			buffer.writeByte(0);
			if (divisor > 0) {
				buffer.writeByte(divisor);
				typ |= 0x40;
			}
			if (target > 0) {
				buffer.writeByte(target);
				typ |= 0x80;
			}
			buffer.writeByte(lifetime);
		} catch (IOException ex) {
			CasaLog.error(this + " export: " + ex, ex);
		}
		payload.writeTo(buffer);
		// The length excludes this first byte. With no divisor or target and a 2-byte payload, 5
		// bytes are written and the byte is patched as 244.
		buffer.patchByte(240 + buffer.getCount() - base - 1, base);
		buffer.patchByte(typ, base+1);
	}

	// checks if commands match disregarding payload or lifetime
	public boolean matches(Command other) {
		// The divisor is ignored as well.
		return (type == other.getType() && target == other.getTarget());
	}

	public void setPayloadByte(int value) {
		byte[]	data = new byte[1];

		data[0] = (byte)(value & 0xff);
		payload = new State(data);
	}

	/**
	 * Checks if a command type is such that BLE-gateways should provide a reply
	 *
	 * @return true if the type is such that a response is expected
	 */
	public boolean expectsReply() {

		switch (this.type) {
			case CommandTypeReset:
			case CommandTypeSetRadioMode:
			case CommandTypeSetFirmwareVersion:
			case CommandTypeDeleteNode:
			case CommandTypeButton3Pressed:
			case CommandTypeSetCanvas3:
				return true;
			default:
				return false;
		}
	}

	public void setTarget(int target) {
		this.target = target;
	}

	@Override
	public String toString() {
		return "Command: typ=" + getType() + ", lft=" + getLifetime() + ", div=" + getDivisor() + ", trg=" + getTarget() + ", pld=" + getPayload().toHex();
	}

}
