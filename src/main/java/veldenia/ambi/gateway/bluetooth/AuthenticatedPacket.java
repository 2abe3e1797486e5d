/*
 * Builds one outgoing packet for a BluetoothGatewayDevice. The constructors reserve a zeroed
 * header sized by device mode and auth type, and callers then append the payload through the
 * ByteWriter methods. writeTo seals the packet and sends it. Sealing either passes the packet to
 * owner.encryptPacket on gateway-only devices, or writes a CMAC tag keyed with the network's
 * visitor or manager key into the reserved header. The payload must therefore be complete before
 * writeTo is called.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import veldenia.ambi.model.Network2;
import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.CmacCipher;
import veldenia.ambi.util.UiUtils;

public class AuthenticatedPacket extends ByteWriter {
    private final BluetoothGatewayDevice owner;

    private final AuthType authType;
    private final boolean encrypted;
    private int maxWriteLength = 16;
    /**
     * Bytes before the header: 4 when encrypted, 1 with alternate UUIDs, otherwise 0. The
     * package-private constructor always uses 1.
     */
    private final int prefixLength;
    /**
     * Length of the zeroed area after the prefix that receives the tag; it stays 0 when
     * writeHeader returns early for AuthTypeNone.
     */
    private int headerLength;

    public boolean pending;

    AuthenticatedPacket(BluetoothGatewayDevice owner, int op, AuthType authType) {
        super(16);

        this.owner = owner;
        this.encrypted = owner.isGatewayOnly();

        this.authType = authType;
        this.prefixLength = 1;

        writeHeader(op);
    }

    public AuthenticatedPacket(BluetoothGatewayDevice owner, AuthType authType, int maxWriteLength, boolean appended, int op) {
        // Gateway-only packets that are not appended pass 16 less to ByteWriter: a maxWriteLength
        // of 20 gives 4, while 16 or less is passed unchanged.
        super(owner.isGatewayOnly() && !appended && maxWriteLength > 16 ?
                maxWriteLength - 16 : maxWriteLength);

        this.maxWriteLength = maxWriteLength;
        this.owner = owner;
        this.encrypted = owner.isGatewayOnly();

        this.authType = authType;
        this.prefixLength = encrypted ? 4 : owner.usesAltUuids() ? 1 : 0;

        // Only encrypted, non-appended packets put op in the header; every other case passes -1,
        // so no op byte is written here.
        writeHeader(!encrypted || appended ? -1 : op);
    }

    private void computeCrc(int opOrIndex) {
        if (encrypted) {
            owner.encryptPacket(this, opOrIndex);
            return;
        }

        Network2 network = owner.getNetworkInfo();
        byte[] key = null;

        // Master auth leaves the key null; that, a missing network or an empty key ends without a
        // tag, and the header stays zeroed.
        switch (authType) {
            case AuthTypeVisitor:
                if (network != null) {
                    key = network.getVisitorKey();
                }

                break;
            case AuthTypeMaster:
                break;
            case AuthTypeManager:
                if (network != null) {
                    key = network.getManagerKey();
                }

                break;
            default:
                return;
        }

        if (key == null || key.length <= 0) {
            return;
        }

        // With alternate UUIDs, opOrIndex is written at offset prefixLength + headerLength before
        // the MAC is computed, so the tag covers it.
        if (owner.usesAltUuids()) {
            writeAt(opOrIndex, prefixLength + headerLength);
        }

        try {
            CmacCipher cmac = new CmacCipher(key);
            // The MAC covers the first 8 bytes of the device's response data, then every byte
            // after the header. Any byte changed after this point would no longer match the tag.
            cmac.update(owner.getResponseData(), 0, 8);
            cmac.update(getBuffer(), prefixLength + headerLength,
                    getCount() - prefixLength - headerLength);

            byte[] crc = new byte[16];
            cmac.finish(crc);
            writeBytesAt(crc, prefixLength, headerLength);
        } catch (Exception e) {
            CasaLog.error("BtDevice.calculateCRC failed " + e, e);
        }

        return;
    }

    private void writeHeader(int op) {
        try {
            // In the encrypted layout, a 4-byte zero value fills the prefix, headerLength is set
            // to 16, and the op byte follows when one is given.
            if (encrypted) {
                writeInt(0);
                headerLength = 16;

                if (op != -1) {
                    writeByte(op);
                }

                return;
            }

            if (op != -1) {
                if (owner.usesAltUuids()) {
                    writeHeader(-1);
                    writeByte(op);
                    return;
                } else {
                    writeByte(op);
                }
            }

            if (owner.usesAltUuids()) {
                // The auth type's ordinal is the single prefix byte. Visitor then reserves 6 zero
                // bytes with headerLength 4, Manager reserves 18 with headerLength 16, and None
                // reserves nothing.
                writeByte(authType.ordinal());

                switch (authType) {
                    case AuthTypeVisitor:
                        writeInt(0);
                        writeShort(0);

                        break;
                    case AuthTypeManager:
                        writeLong(0);
                        writeLong(0);
                        writeShort(0);

                        headerLength = 16;

                        return;
                    case AuthTypeNone:
                    default:
                        return;
                }
            } else if (authType == AuthType.AuthTypeNone) {
                return;
            } else {
                // Without alternate UUIDs, a header after an op byte reserves 16 zero bytes, and
                // one without an op byte reserves 4.
                if (op != -1) {
                    writeLong(0);
                    writeLong(0);
                    headerLength = 16;

                    return;
                }

                writeInt(0);
            }

            headerLength = 4;

            return;
        } catch (Exception e) {
            CasaLog.error(this + " writeHeader " + e, e);
        }

        return;
    }

    /**
     * Seals the packet first, even when the characteristic is null. Returns true only when
     * setValue succeeds, a GATT connection exists and writeCharacteristic accepts the write.
     */
    public boolean writeTo(BluetoothGattCharacteristic characteristic, int writeType, int opOrIndex) {
        computeCrc(opOrIndex);

        if (characteristic != null) {
            CasaLog.info("writePacket: " + characteristic);

            byte[] data = toByteArray();

            if (characteristic.setValue(data)) {
                CasaLog.info("writePacket setValue ok, data=" + UiUtils.toHex(data));
            } else {
                return false;
            }

            // Example: with a maxWriteLength of 16, a 20-byte packet goes out as
            // WRITE_TYPE_DEFAULT, whatever writeType requested.
            characteristic.setWriteType(data.length > maxWriteLength ?
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : writeType);

            if (owner.getGatt() != null) {
                CasaLog.info("writePacket has gatt: prop=" + characteristic.getProperties() +
                        " v=" + UiUtils.toHex(characteristic.getValue()) + " s=" +
                        characteristic.getService());

                if (owner.getGatt().writeCharacteristic(characteristic)) {
                    return true;
                } else {
                    CasaLog.info("writePacket writeCharacteristic failed");
                }
            }
        }

        return false;
    }
}
