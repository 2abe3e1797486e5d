/*
 * Parses a raw firmware package byte array into header fields and a list of blocks, and records
 * whether the package is usable in passed. After the format and stored checksum, a checksum is
 * computed over all remaining bytes before the other header fields are read. Only when the two
 * sums match does the format choose the block layout. One format value yields legacy blocks
 * rebuilt with their own checksum, a second yields add-on blocks followed by an add-on version and
 * data, and any other format marks the package failed. Read errors are logged, not thrown.
 */
package veldenia.ambi.model;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class FirmwarePackage {
    private long createdAt;
    private int format;
    /**
     * These fields are read as unsigned 16-bit values but stored in shorts, so values above 0x7FFF
     * read back negative.
     */
    private short version;
    private short device;
    private short board;
    private short flags;
    private short blockCount;
    /**
     * Stays null if reading fails before the header is complete.
     */
    private ArrayList<byte[]> blocks;
    private boolean passed;
    private short addonVersion;
    private byte[] addonData;

    public FirmwarePackage(byte[] packet) {
        createdAt = System.currentTimeMillis();
        DataReader reader = new DataReader(packet);
        try {
            format = reader.readInt();
            int storedChecksum = reader.readInt();
            // Computed before the remaining header is read, so it covers those header fields and
            // every block.
            int computedChecksum = UiUtils.checksum(0, reader.getBuffer(), reader.getOffset(), reader.available());
            version = (short) reader.readUnsignedShort();
            device = (short) reader.readUnsignedShort();
            board = (short) reader.readUnsignedShort();
            flags = (short) reader.readUnsignedShort();
            blockCount = (short) reader.readUnsignedShort();
            blocks = new ArrayList<>();

            passed = storedChecksum == computedChecksum;
            if(passed) {
                if(format == -900071423) {
                    // Loops until 8 or fewer bytes remain, and the block number comes from the
                    // loop counter, not the packet.
                    for(int i = 0; reader.available() > 8; ++i) {
                        blocks.add(readLegacyBlock(reader, i));
                    }
                } else {
                    if(format == -900071422) {
                        // This layout is driven by the header's blockCount instead of the
                        // remaining length.
                        for(int i = 0; i < blockCount; ++i) {
                            blocks.add(readAddonBlock(reader));
                        }
                        // A missing add-on version or data is logged but leaves passed true.
                        try {
                            addonVersion = (short) reader.readUnsignedShort();
                            addonData = reader.readBytes(0x40);
                        } catch (IOException ex) {
                            CasaLog.error("" + this + " readAddonVersion failed " + ex, ex);
                        }
                    } else {
                        passed = false;
                    }
                }
            }
            // Logged whether or not the checks passed, including both checksums.
            CasaLog.info(String.format(Locale.US,
                    "Firmware: format=%08x length=%d, version=%x, flags=%x, device=%x, board=%x, blockCount=%d, passed=%b, crc1=%x, crc2=%x, signature=%s",
                    format, packet.length, (int) version, (int) flags, (int) device, (int) board, (int) blockCount, passed, storedChecksum, computedChecksum, UiUtils.bytesToHex(addonData)
            ));
        } catch (IOException ex) {
            CasaLog.error("FirmwarePackage failed " + ex, ex);
        }
    }

    /**
     * Each add-on block is a 16-byte header whose byte 14 gives a payload length of 0 to 255,
     * followed by that payload, all copied into one array. For example, header byte 14 equal to
     * 0x20 gives a 48-byte block. On a read error, whatever was copied so far is returned.
     */
    private byte[] readAddonBlock(DataReader reader) {
        ByteWriter w = new ByteWriter(256);
        try {
            reader.writeBytesTo(w, 0x10);
            byte[] header = w.getBuffer();
            int length = header[14] & 0xFF;
            reader.writeBytesTo(w, length);
        } catch (IOException ex) {
            CasaLog.error("consumeBlockFrom " + ex, ex);
        }
        return w.getBytes();
    }

    /**
     * Rebuilds a legacy block as four ints followed by the payload: a checksum placeholder, the
     * block number, the first int read, and the length.
     */
    private byte[] readLegacyBlock(DataReader reader, int i) {
        ByteWriter w = new ByteWriter(256);
        try {
            int x = reader.readInt();
            int length = reader.readInt();
            w.clear();
            w.writeInt(0);
            w.writeInt(i);
            w.writeInt(x);
            w.writeInt(length);
            reader.writeBytesTo(w, length);
        } catch (IOException ex) {
            CasaLog.error("consumeLegacyBlockFrom " + ex, ex);
        }

        // checksum over everything after the leading placeholder, stored little-endian in its place
        int crc = UiUtils.checksum(0, w.getBuffer(), 4, w.getCount() - 4);
        // For example, a checksum of 0x12345678 is written as bytes 78 56 34 12.
        w.overwrite(new byte[] { (byte) (crc & 0xFF), (byte) ((crc >> 8) & 0xFF), (byte) ((crc >> 16) & 0xFF), (byte) ((crc >> 24) & 0xFF) }, 0, 4);
        return w.getBytes();
    }

    /**
     * Config-only packages get the profile label and device number instead of a version. Otherwise
     * the checks run in order add-on, vendor, regular grade, and anything left, including the
     * higher grades, is labelled extended.
     */
    public String describe(Casa context) {
        short flags = getFlags();
        if((FirmwarePackageFlag.FirmwarePackageFlagOnlyConfig.getValue() & flags) != 0) {
            return UiUtils.getString(context, R.string.devices_firmwareProfile) + "/" + getDevice();
        }
        int type = R.string.devices_firmwareExtended;
        if((FirmwarePackageFlag.FirmwarePackageFlagAddon.getValue() & flags) != 0) {
            type = R.string.devices_firmwareAddon;
        } else if((flags & FirmwarePackageFlag.FirmwarePackageFlagVendor.getValue()) != 0) {
            type = R.string.devices_firmwareVendor;
        } else if(getGrade() == FirmwareGrade.FirmwareGradeRegular) {
            type = R.string.devices_firmwareRegular;
        }
        String name = UiUtils.getString(context, type);
        return String.format(Locale.US, "%s/%s", name, UiUtils.formatVersion(getVersion()));
    }

    public short getBlockCount() {
        return blockCount;
    }

    public ArrayList<byte[]> getBlocks() {
        return blocks;
    }

    public short getBoard() {
        return board;
    }

    public boolean isPassed() {
        return passed;
    }

    public FirmwareGrade getGrade() {
        // Masks the extended flag bits and shifts right by 2. For example, a masked value of 4
        // gives 1, FirmwareGradeExtended, and any result past the last grade falls back to regular
        // through fromIndex.
        int i = (flags & FirmwarePackageFlag.FirmwarePackageFlagExtended.getValue()) >> 2;
        return FirmwareGrade.fromIndex(i);
    }

    public short getDevice() {
        return device;
    }

    public short getFlags() {
        return flags;
    }

    public int getFormat() {
        return format;
    }

    public byte[] getAddonData() {
        // Returns an empty array when no add-on data was read, so callers never get null.
        return addonData != null ? addonData : new byte[0];
    }

    public short getVersion() {
        return version;
    }
}
