/*
 * Six-byte hardware address read from a DataReader or parsed from hex text. Bytes are compared,
 * hashed and packed into a number as unsigned values, so ordering follows the hex text.
 */
package veldenia.ambi.model;

import java.io.IOException;
import java.util.Arrays;

import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.DataReader;
import veldenia.ambi.util.UiUtils;

public class MacAddress implements Comparable<MacAddress> {
	
	private final byte[] bytes = new byte[6];
	private String cachedText = null;
	
	private MacAddress(byte[] bytes) {
		if (bytes != null && bytes.length >= 6) {
			System.arraycopy(bytes, 0, this.bytes, 0, 6);
		}
	}
	
	public static MacAddress read(DataReader reader) throws IOException {
		byte[] sixBytes = reader.readBytes(6);
		return new MacAddress(sixBytes);
	}
	
	/**
	 * Example: "aa:bb:cc:dd:ee:ff" has 17 characters and becomes "aabbccddeeff" with 12, which is
	 * converted; any other length after that step, such as 17 characters without colons, gives
	 * null.
	 */
	public static MacAddress parse(String macAddress) {
		if (macAddress != null) {
			if (macAddress.length() == 17) {
				// Strip all colons and try again
				macAddress = macAddress.replace(":", "");
			}
			if (macAddress.length() == 12) {
				byte[] asBytes = UiUtils.hexToBytes(macAddress);
				return new MacAddress(asBytes);
			}
		}
		return null;
	}

	@Override
	public int compareTo(MacAddress rhs) {
		if (equals(rhs)) {
			return 0;
		}
		if (rhs == null) {
			return 1;
		}
		for (int i = 0; i < 6; ++i) {
			int lb = (int) bytes[i] & 0xff;
			int rb = (int) rhs.bytes[i] & 0xff;
			if (lb < rb) {
				return -1;
			}
			if (lb > rb) {
				return 1;
			}
		}
		return 0;
	}
	
	public String toHex() {
		// Lowercase text is built once and cached; toString gives the uppercase colon form.
		if (cachedText == null) {
			cachedText = String.format("%02x%02x%02x%02x%02x%02x",
					bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]);
		}
		return cachedText;
	}
	
	public void write(ByteWriter writer) throws IOException {
		writer.write(bytes);
	}
	
	public byte[] getBytes() {
		return bytes;
	}
	
	/**
	 * Packs the bytes big-endian into the low 48 bits, e.g. 00:00:00:00:01:02 gives 258.
	 */
	public long toLong() {
		long result = 0;
		for (int i = 0; i < 6; ++i) {
			result = (result << 8) | (((int) bytes[i]) & 0xff);
		}
		return result;
	}
	
    @Override
	public boolean equals(Object rhs) {
		if (rhs == this)
			return true;
		if (!(rhs instanceof MacAddress)) {
			return false;
		}
		return Arrays.equals(((MacAddress) rhs).bytes, bytes);
	}

	@Override
	public int hashCode() {
		long result = 0;
		for (byte ch : bytes) {
			result = 31 * result + (((int) ch) & 255);
		}
		return (int) result;
	}

	@Override
	public String toString() {
		return String.format("%02X:%02X:%02X:%02X:%02X:%02X",
				bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]);
	}

}
