/*
 * Holds a value of up to 16 bytes, packed little-endian into two longs so that byte i sits in
 * bytes[i/8] at bit (i%8)*8. The constructors, readFrom and fromHex fill it. The byte and bit
 * accessors touch only positions within size(), and out-of-range reads give 0 while out-of-range
 * writes do nothing. toBytes, toHex and writeTo serialize it, and equality compares size and both
 * words.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;

import java.io.IOException;
import java.util.Locale;

public class State {
	private final int length;
	/**
	 * Two 64-bit words give the 16-byte cap that the constructors enforce.
	 */
	private final long[] bytes = {0, 0};
	
	public State() {
		this.length = 0;
	}
	
	public State(int size) {
		// Sizes above 16 are clamped to 16.
		this.length = Math.min(size, 16);
	}
	
	public State(long value, int size) {
		this(size);
		// The value fills only the low word, so bytes 8 to 15 of a larger size start at zero.
		bytes[0] = value;
	}

	public State(byte[] buffer) {
		this(buffer.length);
		
		// Walking from the last byte down, each step shifts the word left by 8 and ORs in the
		// byte, so buffer[0] ends in the lowest bits; for example, {0x01,0x02} gives bytes[0] =
		// 0x0201.
		for (int i = this.length - 1; i >= 0; i--) {
			bytes[i/8] <<= 8;
			bytes[i/8] |= (buffer[i] & 0x00ff);
		}
	}
	
	public static State readFrom(DataReader reader, int length) {
		try {
			byte[] value = reader.readBytes(length);
			return new State(value);
		} catch (IOException e) {
			CasaLog.error("State.readFrom failed " + e, e);
			// On a read failure, an all-zero state of the requested length is returned and no
			// exception reaches the caller.
			return new State(length);
		}
	}
	
	public static State fromHex(String hex) {
		if (hex == null || hex.length() == 0) return new State();
		
		// Two hex digits make one byte, up to 16 bytes, and an odd trailing digit is ignored; for
		// example, "0a1" gives size 1 with byte 0x0a.
		int length = Math.min(16, hex.length()/2);
		State state = new State(length);
		
		for (int i = 0; i < length; i++) {
			int upper = Character.digit(hex.charAt(i*2), 16);
			int lower = Character.digit(hex.charAt(i*2+1), 16);
			// A byte with an invalid digit stays zero instead of failing the parse.
			if (upper == -1 || lower == -1) {
				continue;
			}
			// A 00 byte needs no write because the new state is already all zero.
			if (upper == 0 && lower == 0) {
				continue;
			}
			state.setByte(i, (byte)((upper << 4) | lower));
		}
		
		return state;
	}
	
	/**
	 * Shifts the 128-bit value source[1]:source[0] right, moving bits from the high word into the
	 * low one; for example, a shift of 72 first moves the high word down and then shifts by the
	 * remaining 8.
	 */
	private void shiftRight(int shift, long[] source) {
		if (shift >= 128) {
			source[1] = source[0] = 0;
		} else {
			if (shift >= 64) {
				source[0] = source[1];
				source[1] = 0;
				shift -= 64;
			}
			// The shift > 0 guard matters because Java reduces long shift counts mod 64, so
			// source[1] << 64 would act as << 0 and OR the whole high word in.
			if (shift > 0) {
				source[0] = source[0] >>> shift | source[1] << (64 - shift);
				source[1] = source[1] >>> shift;
			}
		}
	}
	
	private State shiftRightInPlace(int shift) {
		shiftRight(shift, bytes);
		return this;
	}
	
	public int getByte(int byteIdx) {
		// zero when out of bounds
		return (int)((byteIdx < size() && byteIdx >= 0)? (bytes[byteIdx/8] >> (byteIdx%8*8)) & 0xff: 0);
	}
	
	public long getBits(int startBit, int bitCount) {
		// Works on a copy, so the state is unchanged, and ranges that cross the word boundary are
		// read correctly; for example, startBit 60 with bitCount 8 joins the top 4 bits of
		// bytes[0] with the low 4 bits of bytes[1].
		if (startBit < 0 || startBit + bitCount > size() * 8 || bitCount > 64) {
			return 0;
		}
		// A bitCount of 64 needs its own case because -1L << 64 is -1L in Java, which would give
		// an empty mask.
		long mask = bitCount < 64? (-1L ^ (-1L << bitCount)): -1L;
		long[] source = new long[] {bytes[0], bytes[1]};
		shiftRight(startBit, source);
		return source[0] & mask;
	}
	
	public void setByte(int index, byte value) {
		if (index < 0|| index >= size()) {
			return;
		}
		int valshift = index%8*8;
		// The byte's 8-bit lane is cleared before the new value is ORed in, and masking with 0xffL
		// keeps a negative byte from sign-extending into the other lanes.
		bytes[index/8] &= ~(0xffL << valshift);
		bytes[index/8] |= (value & 0xffL) << valshift;
	}

	public void setBits(int startBit, int bitCount, long value) {
		if (startBit < 0 || startBit + bitCount > size() * 8 || bitCount > 64) {
			return;
		}
		// The value is cut to bitCount bits first, so stray high bits can't spill into
		// neighbouring fields.
		value = value & (bitCount < 64? (-1L ^ (-1L << bitCount)): -1L);
		
		int bitpos = startBit % 64;
		int bytepos = startBit / 64;
		
		// Writes in at most two passes, the part that fits in the current word and then the rest
		// at bit 0 of the next; for example, startBit 60 with bitCount 8 sets bits 60 to 63 of
		// bytes[0] and bits 0 to 3 of bytes[1].
		while (bitCount > 0) {
			int bitsToSet = Math.min(64 - bitpos, bitCount);
			long mask = bitsToSet < 64? (1L << bitsToSet) - 1: -1;
			
			bytes[bytepos] &= ~(mask << bitpos);
			bytes[bytepos] |= (value & mask) << bitpos;
			
			bitCount -= bitsToSet;
			value >>>= bitsToSet;
			bitpos = 0;
			bytepos++;
		}
	}

	public void writeTo(ByteWriter writer) {
		byte[] bytes = toBytes();
		try {
			writer.write(bytes);
		} catch (IOException e) {
			// Write failures are logged and not rethrown, so callers never see the exception.
			CasaLog.error("State.write failed " + e, e);
		}
	}
	
	public boolean equalsUpTo(State other, int bit) {
		if (other == null) {
			return false;
		}
		// Both sides are shifted on copies, so bits below bit are ignored and neither state
		// changes, but sizes must still match; for example, with bit 8 two states that differ only
		// in byte 0 compare equal.
		State o2 = other.copy().shiftRightInPlace(bit);
		State t2 = copy().shiftRightInPlace(bit);
		
		return o2.equals(t2);
	}
	
	public byte[] toBytes() {
		// Produces exactly size() bytes, lowest first, which is the layout the byte[] constructor
		// reads back.
		byte[] value = new byte[size()];
		for (int i = 0; i < value.length; i++) {
			value[i] = (byte)getByte(i);
		}
		return value;
	}
	
	public String toHex() {
		StringBuilder builder = new StringBuilder(length * 2);
		for (int i = 0; i < length; i++) {
			builder.append(String.format(Locale.US, "%02x", getByte(i) & 0xff));
		}
		return builder.toString();
	}
	
	public State copy() {
		State result = new State(size());
		result.bytes[0] = bytes[0];
		result.bytes[1] = bytes[1];
		return result;
	}
	
	public int size() {
		return length;
	}
	public long asLong() {
		// The low word is masked to length bytes, so length 0 gives 0, length 3 keeps 0xffffff,
		// and 8 or more returns the whole low word.
		return length >= 8? bytes[0]: bytes[0] & (-1L ^  (-1L << (length * 8)));
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (obj instanceof State) {
			State other = (State)obj;
			return size() == other.size() &&
				   bytes[0] == other.bytes[0] &&
				   bytes[1] == other.bytes[1];
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return toHex();
	}
}
